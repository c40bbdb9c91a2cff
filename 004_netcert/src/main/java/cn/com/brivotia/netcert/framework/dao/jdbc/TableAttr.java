/*
 * Holds one table's name and the attributes of its fields.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import java.util.ArrayList;
import java.util.List;

class TableAttr {
	String tableName;
	List<FieldAttr> fieldSet = new ArrayList<FieldAttr>();
}
