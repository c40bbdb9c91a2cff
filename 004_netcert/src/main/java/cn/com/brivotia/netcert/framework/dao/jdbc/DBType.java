/*
 * Database kinds that storage helpers are built for, each with a display name returned by
 * dispName.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

public enum DBType {
	ORACLE("ORACLE"), DB2("DB2"),SYBASE("SYBASE"),MariaDB("MariaDB"),GBase("GBase"),
	GBase8s("GBase8s"),DM("达梦"),PostgreSQL("PostgreSQL");
	private String dispName;

	private DBType(String name) {
		this.dispName = name;
	}

	public String dispName() {
		return this.dispName;
	}
}
