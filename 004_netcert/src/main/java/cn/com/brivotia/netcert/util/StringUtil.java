/*
 * Turns the five XML special characters into entities for double-quoted attributes and turns them
 * back; null passes through unchanged.
 */
package cn.com.brivotia.netcert.util;

/**
 * Escapes values written into double-quoted XML attributes and reads them back.
 */
public class StringUtil {

	public static String escapeForXML(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String decodeForXML(String s) {
		if (s == null)
			return null;
		// &amp; is replaced last, so escaped text such as "&amp;lt;" decodes to "&lt;" rather than
		// "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
