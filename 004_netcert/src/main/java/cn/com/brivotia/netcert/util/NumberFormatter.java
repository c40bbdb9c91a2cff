package cn.com.brivotia.netcert.util;

/**
 * The 16-character ASCII length header of BasicCommunicator: the number, zero-padded on the left.
 */
public class NumberFormatter {

	public static final int LENGTH = 16;

	public static String format(int n) {
		String s = String.valueOf(n);
		StringBuffer sb = new StringBuffer(LENGTH);
		// 42 gives 0000000000000042; a number of 16 or more characters is not cut.
		for (int i = s.length(); i < LENGTH; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	public static long parse(String s) {
		return Long.parseLong(s.trim());
	}
}
