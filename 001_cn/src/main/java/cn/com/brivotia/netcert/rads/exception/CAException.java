/*
 * Checked exception pairing a numeric code with a message: the two-argument constructor passes the
 * text to Exception and stores the number, while errMsg stays null until setErrMsg is called.
 */
package cn.com.brivotia.netcert.rads.exception;

public class CAException extends Exception
{
	private int errorNum;
	private String errMsg;


	public CAException()
	{
		super();
	}

	public CAException(String message)
	{
		super(message);
	}

	public CAException(int number, String ErrorMsg)
	{
		super(ErrorMsg);
		setErrorNum(number);
	}


	public int getErrorNum()
	{
		return errorNum;
	}

	public void setErrorNum(int n)
	{
		errorNum= n;
	}

	public String getErrMsg()
	{
		return errMsg;
	}

	public void setErrMsg(String e)
	{
		errMsg= e;
	}

}
