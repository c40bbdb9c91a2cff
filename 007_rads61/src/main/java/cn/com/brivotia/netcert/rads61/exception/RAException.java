/*
 * Checked exception that carries an error number and message for a failed step. The cause-only
 * constructor leaves both fields null, while the others also build the exception text from them.
 */
package cn.com.brivotia.netcert.rads61.exception;

/**
 * RA错误异常
 * 执行操作某步骤出错，抛出此类异常
 * 
 */

public class RAException extends Exception {

	private String errorNum;
	private String errorMsg;

	public  RAException(Throwable cause){
		super(cause);
	}

	
    public RAException(String errorNum, String errorMsg){ 	 		
    	super("Error Number:"+ errorNum + 
				"\nError Message" + errorMsg );	
    	this.errorNum = errorNum;
    	this.errorMsg = errorMsg;
    }


    public RAException(Throwable cause,String errorNum, String errorMsg){ 	 		
    	// Same text as the two-string constructor plus a trailing newline, with the cause kept for
    	// getCause.
    	super("Error Number:"+ errorNum + 
				"\nError Message" + errorMsg + "\n",
				cause);	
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
