/*
 * Holds the SQL with "?" placeholders, the placeholder names in order of appearance, and the
 * original named-parameter SQL that getStatement uses for its debug log line.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import java.util.List;

public class ParsedSql {
	
	private String sql;
	
	private List<String> paramName = null;
	
	private String originalSql;
	
	public ParsedSql(String sql, List<String> paramName,String originalSql){
		this.sql = sql;
		if(paramName == null){
			this.paramName = paramName;
		}else{
			this.paramName = paramName;
		}
		
		this.originalSql = originalSql;
	}

	public String getSql() {
		return sql;
	}

	public List<String> getParamName() {
		return paramName;
	}

	public String getOriginalSql() {
		return originalSql;
	}
}
