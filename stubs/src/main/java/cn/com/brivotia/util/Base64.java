/*
 * STAND-IN. The project calls cn.com.brivotia.util.Base64 from its maker's library, which is not
 * part of the project. This class stands in for it, written from what the callers use; the
 * coding itself is BouncyCastle 1.45's Base64 (relocated to cn.com.brivotia.util.encoders by
 * bcprov-relocated).
 */
package cn.com.brivotia.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 (RFC 4648 alphabet, with '=' padding) on a single line.
 */
public class Base64 {
    /**
     * Character set of the text that encode(String) takes, the GBK of the 2.4 protocol (the
     * callers read such values back with new String(decode(value), "GBK")).
     */
    private static final String TEXT_CHARSET = "GBK";

    /**
     * Encodes bytes.
     * 
     * @param data the bytes.
     * @return the Base64 text, on one line with no line breaks.
     * @throws IOException never in practice; kept for the callers that catch it.
     */
    public static String encode(byte[] data) throws IOException {
        return new String(cn.com.brivotia.util.encoders.Base64.encode(data), "US-ASCII");
    }

    /**
     * Encodes text, taken as its GBK bytes.
     * 
     * @param text the text.
     * @return the Base64 text, on one line with no line breaks.
     */
    public static String encode(String text) {
        try {
            return new String(cn.com.brivotia.util.encoders.Base64.encode(text.getBytes(TEXT_CHARSET)),
                    "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes Base64 text; white space (line breaks included) is skipped.
     * 
     * @param base64 the Base64 text.
     * @return the bytes.
     * @throws RuntimeException if the text is not Base64.
     */
    public static byte[] decode(String base64) {
        // an empty element (the certificate of an unsigned 2.4 request) is no bytes
        if (base64.trim().length() == 0)
            return new byte[0];
        return cn.com.brivotia.util.encoders.Base64.decode(base64);
    }
}
