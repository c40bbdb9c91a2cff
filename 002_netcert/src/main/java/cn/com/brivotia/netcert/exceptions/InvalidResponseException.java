package cn.com.brivotia.netcert.exceptions;

/**
 * 响应数据错误异常类
 */
public class InvalidResponseException extends NetCertProtocolException {

    /**
     * Constructor for InvalidResponseException.
     */
    public InvalidResponseException() {
        // Raised when a response parses as XML but lacks a required tag or has a non-numeric error
        // number.
        super();
    }
  /**
     * Constructor for InvalidResponseException.
     * @param message the Message
     */
    public InvalidResponseException(String message) {
        super(message);
    }
}
