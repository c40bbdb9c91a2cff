/*
 * Stand-in for the user-management SDK's transport (the SDK is a third-party library not in the
 * project): AddUser and DelUser send their operation as GET /operate.sap over plain HTTP, the query
 * fields form-encoded in GB2312, and read the key=value lines of the reply up to "--end--".
 * The system property usermanage.server (host:port) replaces the host and port the caller gives,
 * so a caller that names a fixed server can be pointed at this machine.
 */
package com.copsec.allerex.appinterface.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class SapClient {
	static final String SERVER_PROPERTY = "usermanage.server";

	/**
	 * Sends operation td with the given name, value pairs (null values left out). Returns null
	 * when the server answers status 0, else the server's message or what went wrong.
	 */
	static String send(String host, int port, String td, String... fields) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && server.length() > 0) {
			int colon = server.lastIndexOf(':');
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		try {
			StringBuilder query = new StringBuilder("td=").append(td);
			for (int i = 0; i < fields.length; i += 2)
				if (fields[i + 1] != null)
					query.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "GB2312"));
			HttpURLConnection c = (HttpURLConnection) new URL("http", host, port, "/operate.sap?" + query).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (c.getResponseCode() != 200)
				return "HTTP " + c.getResponseCode() + " from " + host + ":" + port;
			String status = null, message = null;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "GB2312"))) {
				for (String line; (line = in.readLine()) != null && !line.trim().equals("--end--");) {
					if (line.startsWith("status="))
						status = line.substring(7);
					else if (line.startsWith("message="))
						message = line.substring(8);
				}
			}
			if ("0".equals(status))
				return null;
			return "status=" + status + (message != null ? " " + message : "");
		} catch (Exception e) {
			return e.toString();
		}
	}
}
