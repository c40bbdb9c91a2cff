package cn.com.brivotia.netcert.framework.dao.jdbc;

/**
 * Cached mapping of one bean field: its column, type, getter name and key flags.
 */
class FieldAttr {
	String name;
	String colName;
	String type;
	String getter;
	boolean isKey;
	boolean isAutoGen;
	FieldAttr(String name, String colName, String type, String getter, boolean isKey, boolean isAutoGen) {
		this.name = name;
		this.colName = colName;
		this.type = type;
		this.getter = getter;
		this.isKey = isKey;
		this.isAutoGen = isAutoGen;
	}
}
