/*
 * Gives the rads61 module static Base64 entry points that add no checks of their own, so any
 * IOException from the library reaches the caller unchanged.
 */
package cn.com.brivotia.netcert.rads61.util;

import cn.com.brivotia.util.Base64;

import java.io.IOException;

/**
 * Thin wrapper delegating all Base64 work to cn.com.brivotia.util.Base64.
 */
public class Base64Util {

    public static String encode(byte data[]) throws IOException {
        return Base64.encode(data);
    }

    public static byte[] decode(String base64) throws IOException {
        return Base64.decode(base64);
    }

}
