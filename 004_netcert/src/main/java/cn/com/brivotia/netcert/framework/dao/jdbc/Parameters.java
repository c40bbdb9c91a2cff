/*
 * Maps parameter names to typed values; each setter records the java.sql.Types code that makes
 * getStatement call setString, setBigDecimal or setInt, and setting a name again replaces its
 * earlier value.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class Parameters {
	
	private Map<String, Parameter> p = new HashMap<String, Parameter>();
	
	public void setString(String col, String v) {
		Parameter p1 = new Parameter(Types.VARCHAR, v);
		p.put(col, p1);
	}

	public void setBigDecimal(String col, BigDecimal bd) {
		Parameter p1 = new Parameter( Types.NUMERIC, bd );
		p.put(col, p1);
	}

	public void setInt(String col, int v) {
		Parameter p1 = new Parameter( Types.INTEGER, new Integer(v) );
		p.put(col, p1);
	}
	
	public boolean containsKey(String col) {
		return p.containsKey(col);
	}

	public Parameter get(String col) {
		return p.get(col);
	}
}
