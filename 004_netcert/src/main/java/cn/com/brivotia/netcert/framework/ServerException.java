/*
 * Exception that carries an error number and message alongside the standard message.
 */
package cn.com.brivotia.netcert.framework;

public class ServerException extends Exception {
	private String errorNum;
	private String errorMsg;

	public ServerException(Throwable e) {
		// Leaves errorNum and errorMsg null.
		super(e);
	}

	public ServerException(String num, String msg) {
		// With num "501" and msg "bad", the message is Error Number:501, then a newline, then
		// Error Messagebad.
		super("Error Number:" + num + "\n" + "Error Message" + msg);
		errorNum = num;
		errorMsg = msg;
	}

	public ServerException(Throwable e, String num, String msg) {
		super("Error Number:" + num + "\n" + "Error Message" + msg + "\n", e);
		errorNum = num;
		errorMsg = msg;
	}

	public String getErrorNum() {
		return errorNum;
	}

	public void setErrorNum(String errorNum) {
		this.errorNum = errorNum;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
