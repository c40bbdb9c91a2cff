package cn.com.brivotia.netcert.framework.transport;

/**
 * 底层传送器接口标准
 */
public interface ITransport {

	/**
	 * 发送数据
	 * 
	 * @param bytes
	 * @throws TransportException
	 */
	public void send(byte[] bytes) throws TransportException;

	/**
	 * 处理出错时，向对端发送错误码，如 400 : 解析错误 500 : 一般应用错误
	 * 
	 * @param msg
	 */
	public void error( String msg);

	/**
	 * 接收数据
	 * 
	 * @return
	 * @throws TransportException
	 */
	public byte[] receive() throws TransportException;

	/**
	 * 发送并接收数据
	 * 
	 * @param b
	 * @return
	 * @throws TransportException
	 */
	public byte[] sendAndReceive(byte[] b) throws TransportException;

	/**
	 * 关闭连接
	 */
	public void close();

	/**
	 * 获取远端IP地址
	 * 
	 * @return
	 */
	public String getRemoteIp();

}
