/*
 * Checked exception carrying a numeric code and message text: the two-argument constructor stores
 * the code and hands the text to Exception, so getErrMsg returns null unless setErrMsg was called.
 */
package cn.com.brivotia.netcert.rads.exception;

public class RAException extends Exception{
	private int errorNum;
	private String errMsg;


	public RAException()
	{
		super();
	}

	public RAException(String message)
	{
		super(message);
	}

	public RAException(int errNum, String errMessage)
	{
		super(errMessage);
		this.errorNum = errNum;
	}

	public int getErrorNum()
	{
		return errorNum;
	}

	public void setErrorNum(int err)
	{
		errorNum= err;
	}

	public String getErrMsg()
	{
		return errMsg;
	}

	public void setErrMsg(String err)
	{
		errMsg= err;
	}
}
