/*
 * Stand-in for the user-management SDK's AddUser (a third-party library not in the project): the
 * fields set are sent to the user-management server as operation 1 (add a user) by SapClient.
 */
package com.copsec.allerex.appinterface.client;

public class AddUser {
	private String userId;
	private String userName;
	private String email;
	private String addr;
	private String phone;
	private String message = "";

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** Adds the user on the server at host:port; false with getMessage telling why. */
	public boolean add(String host, int port) {
		String error = SapClient.send(host, port, "1", "userid", userId, "username", userName, "email", email,
				"address", addr, "phone", phone);
		message = error == null ? "" : error;
		return error == null;
	}

	public String getMessage() {
		return message;
	}
}
