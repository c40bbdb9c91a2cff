/*
 * Checked exception that carries an error number and message. The cause-only constructor leaves
 * both fields null, while the others also build the exception text from them.
 */
package cn.com.brivotia.netcert.rads61.exception;

/**
 * CA错误异常
 * 执行操作后CA返回结果，如果ErrorNum不为0，抛出此类异常
 * 
 */

public class CAException extends Exception {

	private String errorNum;
	private String errorMsg;
	
	public  CAException(Throwable cause){
		super(cause);
	}
	
    public CAException(String errorNum, String errorMsg){ 	 		
    	// The text reads "Error Number:" plus the number, a newline, then "Error Message" directly
    	// followed by the message; a null value prints as "null".
    	super("Error Number:"+ errorNum + 
				"\nError Message" + errorMsg );	
    	this.errorNum = errorNum;
    	this.errorMsg = errorMsg;
    }
    
    public CAException(Throwable cause,String errorNum, String errorMsg){ 	 		
    	super("Error Number:"+ errorNum + 
				"\nError Message" + errorMsg + "\n", cause);	
    	this.errorNum = errorNum;
    	this.errorMsg = errorMsg;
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
