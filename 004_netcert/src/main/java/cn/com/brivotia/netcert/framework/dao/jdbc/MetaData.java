/*
 * Keeps a column name and maps its type name, ignoring case, to a JDBC code: varchar-like, clob
 * and text give VARCHAR, names starting "int" give INTEGER, numeric-like and serial types give
 * NUMERIC, and others give -1.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import java.sql.Types;

class MetaData {

	private String columnName;
	
	private int type = -1;

	MetaData(String name, String colType) {
		this.columnName = name;

		String colType2 = colType.toLowerCase();
		if (colType2.indexOf("varchar") > -1 || colType2.equals("clob") || colType2.equals("text")) {
			type = Types.VARCHAR;
		} else if (colType2.startsWith("int")) {
			type = Types.INTEGER;
		} else {
			if (colType2.startsWith("numeric") || colType2.startsWith("number") || colType2.startsWith("decimal")
					|| colType2.startsWith("bigint") || colType2.equals("serial") || colType2.equals("bigserial")) {
				type = Types.NUMERIC;
			}
		}
	}

	String getColumnName() {
		return columnName;
	}

	int getType() {
		return type;
	}

}
