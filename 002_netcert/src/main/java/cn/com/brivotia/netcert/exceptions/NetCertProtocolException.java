package cn.com.brivotia.netcert.exceptions;

/**
 * 数据格式错误异常基类
 */
public class NetCertProtocolException extends Exception {

    /**
     * Constructor for NetCertProtocolException.
     */
    public NetCertProtocolException() {
        // Checked base type, so callers can catch XML and structure errors from either parser in
        // one clause.
        super();
    }

    /**
     * Constructor for NetCertProtocolException.
     *
     * @param msg the Message
     */
    public NetCertProtocolException(String msg) {
        super(msg);
    }
}
