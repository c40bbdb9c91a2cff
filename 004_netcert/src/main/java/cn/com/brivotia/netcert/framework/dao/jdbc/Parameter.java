/*
 * Pairs a java.sql.Types code with the value getStatement binds under it.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

public class Parameter {
	
	private int type;
	
	private Object v;
	
	protected Parameter(int type,Object v){
		this.type = type;
		this.v = v;
	}

	public int getType() {
		return type;
	}

	public Object getV() {
		return v;
	}

}
