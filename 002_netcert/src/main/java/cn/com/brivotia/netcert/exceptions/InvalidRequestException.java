package cn.com.brivotia.netcert.exceptions;

/**
 * 请求数据格式错误异常类
 */
public class InvalidRequestException extends NetCertProtocolException {

    /**
     * Constructor for InvalidRequestException.
     */
    public InvalidRequestException() {
        // Raised when a request parses as XML but lacks a required tag, attribute or a decodable
        // certificate.
        super();
    }

    /**
     * Constructor for InvalidRequestException.
     *
     * @param msg the Message
     */
    public InvalidRequestException(String msg) {
        super(msg);
    }
}
