/*
 * Stand-in for the user-management SDK's DelUser (a third-party library not in the project): sends
 * operation 3 (delete a user) to the user-management server by SapClient.
 */
package com.copsec.allerex.appinterface.client;

public class DelUser {
	private String message = "";

	/** Deletes userId on the server at host:port; false with getMessage telling why. */
	public boolean delUser(String host, int port, String userId) {
		String error = SapClient.send(host, port, "3", "userid", userId);
		message = error == null ? "" : error;
		return error == null;
	}

	public String getMessage() {
		return message;
	}
}
