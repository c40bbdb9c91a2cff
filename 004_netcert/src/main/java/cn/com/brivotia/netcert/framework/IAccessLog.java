/*
 * Callback to record one handled request's timing, caller, path, bodies and error.
 */
package cn.com.brivotia.netcert.framework;

public interface IAccessLog {
    void access(long consumeTime, long startTime, String remoteAddr, String path, Object reqBody, Object respBody, Throwable error);
}
