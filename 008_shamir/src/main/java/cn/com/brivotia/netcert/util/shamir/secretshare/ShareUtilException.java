package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * The ShareUtil class throws ShareUtilException's when it has a problem
 * splitting or recovering a secret.
 */

public class ShareUtilException extends SecretShareException {
    /**
     * This no-argument constructor creates an exception with no message.
     */
    public ShareUtilException () {}
    public ShareUtilException (String msg) {
        super(msg);
    }
}
