/*
 * Thin wrapper over cn.com.brivotia.util.Base64, plus value conversion keyed by an encoding name.
 * Values tagged IA5String or UTF8String, matched case-insensitively, are Base64 decoded or
 * encoded; values with any other tag pass through unchanged.
 */
package cn.com.brivotia.netcert.rads.util;

import cn.com.brivotia.util.Base64;

import java.io.IOException;

public class Base64Util {
	private final static String IA5STRING = "IA5String";
	private final static String UTF8STRING = "UTF8String";
	private final static String OCTETSTRING = "OCTETString";
	private final static String DERINTEGER = "Integer";
	private final static String DERBOOLEAN = "Boolean";
	private final static String SEQUENCE = "Sequence";

	public static String encode(byte[] data) throws IOException {

		return Base64.encode(data);

	}

	public static byte[] decode(String str) throws IOException {

		return Base64.decode(str);
	}

	/**
	 * Decoded bytes are read as GBK. For example, decodeValue("utf8string", v) decodes v, while
	 * decodeValue("Integer", v) returns v itself; a null encoding throws.
	 */
	public static String decodeValue(String encoding, String value)
			throws Exception {
		if (encoding.equalsIgnoreCase(IA5STRING)
				|| encoding.equalsIgnoreCase(UTF8STRING)) {
			return new String(Base64.decode(value), "GBK");
		}
		return value;
	}

	public static String encodeValue(String encoding, String value)
			throws Exception {
		if (encoding.equalsIgnoreCase(IA5STRING)
				|| encoding.equalsIgnoreCase(UTF8STRING)) {
			return Base64.encode(value);
		}
		return value;
	}

}
