package cn.com.brivotia.netcert.rads61.util;

/**
 * Checks on request values before they are sent to the CA.
 */
public final class DataChecker {

	/** True for null, an empty string or one of blanks only. */
	public static boolean isStrNull(String s) {
		// trim strips every character up to U+0020, so tabs and newlines also count as blank.
		return s == null || s.trim().length() == 0;
	}

	/** True when the string is one or more decimal digits. */
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			// There is no length limit, so a true result can still be too large for
			// Integer.parseInt.
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}
}
