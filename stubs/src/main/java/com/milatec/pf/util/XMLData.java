/*
 * Stand-in for the host platform's XMLData, the record of named values the host hands its plug-ins
 * (user_code, user_name, email, address, telephone). The plug-ins only read it with get; a missing
 * name gives null.
 */
package com.milatec.pf.util;

import java.util.HashMap;

public class XMLData extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
