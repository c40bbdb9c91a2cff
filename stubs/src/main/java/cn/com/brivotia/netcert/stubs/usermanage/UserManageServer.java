/*
 * Stand-in for the user-management server that AlleRex.UserManage.UserManage (over TLS) and the
 * SDK's AddUser and DelUser (over plain HTTP) talk to; the real server is not part of the project.
 * It listens on 127.0.0.1 at the two ports it is given and serves GET /operate.sap, its query
 * fields form-encoded in GB2312: td the operation (1 add, 2 modify, 3 delete, 4 query), userid, and
 * the user's fields (username, company, account, email, and address and phone from the SDK);
 * license is passed on and not judged. Users are kept in memory. The reply is key=value lines
 * ended by "--end--": status=0 and the user's userid, username, company and email (those with a
 * value; the bank account is not sent back) when it did the work, else a status other than 0 and
 * a message: 1 a missing td or userid, 2 a user that already exists, 3 an unknown user, 4 an
 * unknown operation. Each request and its answer are logged on stdout.
 */
package cn.com.brivotia.netcert.stubs.usermanage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UserManageServer implements HttpHandler {
	public static final String S_FIELD = "1";
	public static final String S_EXISTS = "2";
	public static final String S_UNKNOWN = "3";
	public static final String S_TD = "4";

	private static final String[] REPLIED = { "userid", "username", "company", "email" };

	private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
	private final PrintStream log;
	private HttpsServer tls;
	private HttpServer http;

	public UserManageServer(PrintStream log) {
		this.log = log;
	}

	/** Serves TLS on tlsPort with the key in the JKS store (store and key password alike), HTTP on httpPort. */
	public void start(int tlsPort, int httpPort, String keyStore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
		tls.createContext("/operate.sap", this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/operate.sap", this);
		tls.start();
		http.start();
	}

	public void stop() {
		tls.stop(0);
		http.stop(0);
	}

	/** The fields kept for userId, or null. */
	public synchronized Map<String, String> user(String userId) {
		Map<String, String> u = users.get(userId);
		return u == null ? null : new LinkedHashMap<String, String>(u);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GB2312"));
			}
		String reply = operate(q);
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
		log.println("[UserManage " + time + "] <- " + (ex instanceof com.sun.net.httpserver.HttpsExchange ? "tls" : "http")
				+ " " + q);
		log.println("[UserManage " + time + "] -> " + reply.replace("\r\n", " ").trim());
		byte[] body = reply.getBytes("GB2312");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=GB2312");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String operate(Map<String, String> q) {
		String td = q.remove("td");
		q.remove("license");
		String id = q.get("userid");
		if (td == null || td.length() == 0)
			return refuse(S_FIELD, "missing field td");
		if (id == null || id.length() == 0)
			return refuse(S_FIELD, "missing field userid");
		Map<String, String> u = users.get(id);
		if ("1".equals(td)) {
			if (u != null)
				return refuse(S_EXISTS, "user " + id + " already exists");
			users.put(id, u = q);
		} else if ("2".equals(td) || "3".equals(td) || "4".equals(td)) {
			if (u == null)
				return refuse(S_UNKNOWN, "unknown user " + id);
			if ("2".equals(td)) {
				for (Map.Entry<String, String> e : q.entrySet())
					if (e.getValue().length() > 0)
						u.put(e.getKey(), e.getValue());
			}
			else if ("3".equals(td))
				users.remove(id);
		} else
			return refuse(S_TD, "unknown operation td=" + td);
		StringBuilder b = new StringBuilder("status=0\r\n");
		for (String name : REPLIED) {
			String v = u.get(name);
			if (v != null && v.length() > 0)
				b.append(name).append('=').append(v).append("\r\n");
		}
		return b.append("--end--\r\n").toString();
	}

	private static String refuse(String status, String message) {
		return "status=" + status + "\r\nmessage=" + message + "\r\n--end--\r\n";
	}

	/** Arguments: tlsPort httpPort keyStore.jks password */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("usage: UserManageServer <tlsPort> <httpPort> <keyStore.jks> <password>");
			return;
		}
		new UserManageServer(System.out).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				args[3].toCharArray());
		System.out.println("listening on 127.0.0.1:" + args[0] + " (tls) and 127.0.0.1:" + args[1] + " (http)");
	}
}
