/*
 * Copies a JDBC ResultSet into memory as a list of per-row Parameters keyed by upper-cased column
 * label, then offers a cursor over those rows with typed getters. Column labels and types are read
 * from the result metadata once per query string and kept in a static cache shared by all
 * instances, so later results for the same query reuse the first column list. Only INTEGER,
 * VARCHAR and NUMERIC columns are copied, because the switch has no other cases. Call next() and
 * get true before any getter, since getters read the row at the cursor.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryResult {
	/**
	 * Keyed by the exact query text, so two spellings of the same SQL get separate entries.
	 */
	private static Map<String, List<MetaData>> metaDataCache = new HashMap<String, List<MetaData>>();
	/**
	 * Cursor index; -1 means before the first row, and next() advances it.
	 */
	private int point = -1;
	private List<Parameters> rows = new ArrayList<Parameters>();

	public QueryResult(String query, ResultSet rawResult) throws SQLException {
		List<MetaData> metaList = null;
		if (metaDataCache.containsKey(query)) {
			metaList = metaDataCache.get(query);
		} else {
			ResultSetMetaData metaData = rawResult.getMetaData();
			metaList = new ArrayList<MetaData>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				metaList.add(new MetaData(metaData.getColumnLabel(i).toUpperCase(), metaData.getColumnTypeName(i)));
			}
			metaDataCache.put(query, metaList);
		}
		while (rawResult.next()) {
			Parameters parameters = new Parameters();
			for (int i = 0, size = metaList.size(); i < size; i++) {
				String clnName = metaList.get(i).getColumnName();
				switch (metaList.get(i).getType()) {
				case Types.INTEGER:
					parameters.setInt(clnName, rawResult.getInt(clnName));
					break;
				case Types.VARCHAR:
					// A SQL NULL string is stored as "" so VARCHAR values are never null in the
					// row.
					String val = rawResult.getString(clnName);if(val==null){
						val = "";
					}
					parameters.setString(clnName, val);
					break;
				case Types.NUMERIC:
					parameters.setBigDecimal(clnName, rawResult.getBigDecimal(clnName));
					break;
				}
			}
			rows.add(parameters);
		}

	}

	public boolean next() {
		if (rows.isEmpty())
			return false;
		point++;
		// For 2 rows the calls return true, true, then false, with point left at 2.
		return !(point >= rows.size());
	}

	public String getString(String col) throws SQLException {
		Object obj = getParameter(col).getV();
		return obj == null ? "" : obj.toString();
	}

	public BigDecimal getBigDecimal(String col) throws SQLException {
		Parameter p = getParameter(col);
		// A null value reads as zero in both numeric getters.
		if (p.getV() == null) {
			return new BigDecimal(0);
		} else if (p.getType() == Types.NUMERIC) {
			return (BigDecimal) p.getV();
		} else if (p.getType() == Types.INTEGER) {
			return new BigDecimal(((Integer) p.getV()).intValue());
		}
		throw new SQLException("colnum '" + col + "' is Not BigDecimal.");
	}

	public int getInt(String col) throws SQLException {
		Parameter p = getParameter(col);
		if (p.getV() == null)
			return 0;
		if (p.getType() == Types.INTEGER)
			return (Integer) p.getV();
		if (p.getType() == Types.NUMERIC) {
			BigDecimal v = (BigDecimal) p.getV();
			// Values outside int range are rejected instead of truncated; e.g. 2147483648 exceeds
			// Integer.MAX_VALUE and throws.
			if (v.compareTo(new BigDecimal(Integer.MAX_VALUE)) == 1) {
				throw new SQLException("colnum '" + col + "' value is bigger than Integer.");
			}

			if (v.compareTo(new BigDecimal(Integer.MIN_VALUE)) == -1) {
				throw new SQLException("colnum '" + col + "' value is lesser than Integer.");
			}
			// intValue drops any fraction, so 3.7 gives 3.
			return v.intValue();
		}
		throw new SQLException("colnum '" + col + "' is Not Integer.");
	}

	private Parameter getParameter(String col) throws SQLException {
		// Upper-casing matches the keys stored at construction, so lookups ignore case.
		col = col.toUpperCase();
		Parameters p = rows.get(point);
		if (p.containsKey(col)) {
			return p.get(col);
		}
		throw new SQLException("colnum '" + col + "' Not found.");
	}

}
