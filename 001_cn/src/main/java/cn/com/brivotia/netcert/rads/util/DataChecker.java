/*
 * Finds the first character from fobiddenChars, in array order, that appears in a string, or '\0'
 * when none does.
 */
package cn.com.brivotia.netcert.rads.util;

public final class DataChecker {

	public final static char[] fobiddenChars = {'*', '?', '&', '<', '>', '"' };

	public final static char checkForbiddenChar(String bechecked) {

		char result = '\0';
		int len = fobiddenChars.length;
		for (int i = 0; i < len; i++) {
			if (bechecked.indexOf(String.valueOf(fobiddenChars[i])) >= 0) {
				return fobiddenChars[i];
			}
		}
		return result;

	}

}
