/*
 * Routes a request object to handling; WorkingThread casts the result to Response.
 */
package cn.com.brivotia.netcert.framework;

public interface ProcessorManager {
	public Object dispatch(Object obj);
}
