package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * The ShareUtil class throws SplitException's when it has a problem
 * splitting a secret.
 */

public class SplitException extends SecretShareException {
        /**
         * This no-argument constructor creates an exception with no message.
         */
        public SplitException () {}
        public SplitException(String msg){
                super(msg);
        }
}
