package cn.com.brivotia.netcert.exceptions;

/**
 * XML错误异常类
 */
public class InvalidMessageException extends NetCertProtocolException {

    /**
     * Constructor for InvalidMessageException.
     */
    public InvalidMessageException() {
        // Raised when the text cannot be parsed as XML or is null, before any structure is
        // checked.
        super();
    }

    /**
     * Constructor for InvalidMessageException.
     *
     * @param msg the Message
     */
    public InvalidMessageException(String msg) {
        super(msg);
    }
}
