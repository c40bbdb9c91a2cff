/*
 * Maps an error code to message text from the RADSMsgRes bundle, falling back to the NO_ERROR_DESC
 * text with the code appended, then re-decodes the result as GB2312.
 */
package cn.com.brivotia.netcert.rads.infosecca;

import cn.com.brivotia.netcert.rads.ErrNumRes;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class InfosecResourceBundle {
	
	private static PropertyResourceBundle p = null;
	
	public static String getString(String language, int index) {
		// The bundle is loaded once, for the first caller's language; later calls reuse it
		// whatever language they pass.
		if (p == null) {
			String CONFIG_BUNDLE_NAME = "cn.com.brivotia.netcert.rads.RADSMsgRes_" + language;
			p = (PropertyResourceBundle)ResourceBundle.getBundle(CONFIG_BUNDLE_NAME);			
		}
		String s = null;
		
		try {
			s = p.getString(String.valueOf(index));
		} catch (Exception e) {
			s = null;
		}
		
		if (s == null) {
			int oldIndex = index;
			index = ErrNumRes.NO_ERROR_DESC;
			try {
				s = p.getString(String.valueOf(index)) + oldIndex;
			} catch (Exception e) {
				s = null;
			}
		}

		try {
			// The ISO-8859-1 bytes are reinterpreted as GB2312. If s is null, the exception is
			// swallowed and null is returned.
			s = new String(s.getBytes("8859_1"), "GB2312");
		} catch (Exception e1) {
		}
		
		return s;
	}
}
