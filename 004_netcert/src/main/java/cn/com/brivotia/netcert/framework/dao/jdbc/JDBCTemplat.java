/*
 * Runs SQL written with named ":name" placeholders on a connection given through setCon. parseSql
 * turns each placeholder into "?" and records the names in order, and getStatement binds each name
 * from a Parameters map by its JDBC type before execUpdate, execQuery or execPaging run the
 * statement. execPaging first counts the rows of the query without its trailing order by. It then
 * stores the 1-based first and last row numbers under two reserved parameter names and wraps the
 * query in the paging SQL for the DBType given to the constructor. setCon must be called before
 * any execute method, because every statement is prepared on that shared connection field.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import cn.com.brivotia.netcert.framework.dao.StoragerException;
import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCTemplat {
	/**
	 * Reserved parameter names under which execPaging stores the last and first row of the page;
	 * the Oracle, DB2 and Sybase paging SQL refers to them as ":infosecEndRow" and
	 * ":infosecStartRow", so caller parameters must not use these names.
	 */
	private static String EndRow = "infosecEndRow";

	private static String StartRow = "infosecStartRow";

	private FileLogger log = FileLogger.getLogger(JDBCTemplat.class);
	
	private DBType dbType;

	/**
	 * Every statement this object prepares uses this connection; it is assigned only through
	 * setCon and this class never closes it.
	 */
	private Connection con = null;
	

	public JDBCTemplat(DBType type) {
		this.dbType = type;
	}

	/**
	 * Returns the update count as a string. When useGeneratedKeys names a key column, the SQL
	 * starts with "insert " and exactly one row changed, it returns the first generated key
	 * instead, so inserting one row into a table with a generated id returns that id rather than
	 * "1".
	 */
	public String execUpdate(String sql, Parameters p, String useGeneratedKeys) throws StoragerException {
		ParsedSql ps = parseSql(sql);
		PreparedStatement ps1 = null;
		try {
			ps1 = getStatement(ps, p, useGeneratedKeys);
			int i = ps1.executeUpdate();
			String rt = String.valueOf(i);

			String s = sql.toLowerCase();

			// The count must be exactly 1 so that the single key read below belongs to this row;
			// getStatement passed the same column name to prepareStatement so the driver returns
			// it.
			if (useGeneratedKeys != null && useGeneratedKeys.trim().length() > 0 && s.trim().toLowerCase().startsWith("insert ") && i == 1) {
				ResultSet rs = ps1.getGeneratedKeys();
				if (rs.next()) {
					rt = rs.getObject(1).toString();
				}
				rs.close();
			}
			return rt;
		} catch (Exception e) {
			log.errlog("execUpdate", e);
			throw new StoragerException(e);
		} finally {
			try {
				if(ps1 != null ) ps1.close();
			} catch (Exception e) {
				throw new StoragerException(e);
			}
		}
	}

	public QueryResult execQuery(String sql, Parameters p) throws StoragerException {

		ParsedSql ps = parseSql(sql);
		PreparedStatement ps1 = null;
		try {
			ps1 = getStatement(ps, p,null);
			ResultSet rs = ps1.executeQuery();
			// The result set is closed right after the QueryResult is built, so any rows the
			// QueryResult keeps must be read during its construction.
			QueryResult qr = new QueryResult(ps.getSql(), rs);
			rs.close();
			return qr;
		} catch (Exception e) {
			log.errlog("execQuery", e);
			throw new StoragerException(e);
		} finally {
			try {
				if(ps1 != null ) ps1.close();
			} catch (Exception e) {
				throw new StoragerException(e);
			}
		}
	}

	/**
	 * pageNum is 1-based: with pageNum 3 and pageSize 10, startRow is 21 and endRow is 30, and the
	 * dialects that take an offset receive startRow-1, which is 20. The caller's Parameters object
	 * gains the two reserved row entries, and a new one is made when p is null.
	 */
	public PagingResult execPaging(String sql, Parameters p, int pageNum, int pageSize) throws StoragerException {

		String oriSql = sql;
		String orderBy = "";

		PagingResult pr = new PagingResult();
		
		// The last " order by " is split off so the count query runs without it: for "select *
		// from t order by id", orderBy becomes " order by id" and oriSql becomes "select * from
		// t".
		int pos = getOrderBy(sql);
		if (pos > 0) {
			orderBy = sql.substring(pos);
			oriSql = sql.substring(0, pos);
		}

		PreparedStatement ps = null;

		try {
			// Sybase, MariaDB and PostgreSQL require an alias on a derived table, so " t" is
			// appended for those types only.
			String sql_count = "select count(*) from (" + oriSql+ ")";
					
			if( dbType.equals(DBType.SYBASE) || dbType.equals(DBType.MariaDB) || dbType.equals(DBType.PostgreSQL) ){
				sql_count += " t";
			}

			ps = getStatement(parseSql(sql_count), p,null);
			ResultSet rs = ps.executeQuery();
			// A count(*) query returns exactly one row, so the single next() reaches the total.
			rs.next();
			
			int count = rs.getInt(1);
			pr.setTotalRow(count);
			rs.close();
						
			pr.setPageNum(pageNum);
			pr.setPageSize(pageSize);
			
			int startRow = (pageNum - 1) * pageSize + 1;
			int endRow = pageNum * pageSize;
			
			if(p == null)p = new Parameters();
			
			p.setInt(StartRow, startRow);
			p.setInt(EndRow, endRow);

			if( dbType.equals(DBType.ORACLE) ){
				pr.setQueryResult(
						execQuery(oraclePaging(oriSql,orderBy), p) );
			}else if(dbType.equals(DBType.DB2)){
				pr.setQueryResult(
						execQuery(db2Paging(oriSql,orderBy), p) );
			}else if(dbType.equals(DBType.SYBASE)){
				String sybaseSql = sybasePaging(oriSql,orderBy,p,endRow);
				ArrayList<String> tls = new ArrayList<String>();
				// Collects each distinct temporary table name, a "#" word between whitespace, from
				// the Sybase SQL and appends a drop for each, so the #tmp tables made by
				// sybasePaging are removed in the same batch after the final select.
				Pattern pa = Pattern.compile("\\s(#\\w+)\\s");
				Matcher m = pa.matcher(sybaseSql);
				while(m.find()){
					String t = m.group(1);
					if(!tls.contains(t))tls.add(t);
				}
				
				for(String t:tls)sybaseSql += " drop table "+t;
				
				pr.setQueryResult(
						execQuery(sybaseSql, p) );
			}else if(dbType.equals(DBType.MariaDB)){
				// MariaDB, GBase, DM and PostgreSQL get a zero-based offset (startRow-1) and the
				// page size written into the SQL instead of the reserved row parameters.
				pr.setQueryResult(
						execQuery( mariaDBPaging(oriSql,orderBy,startRow-1,pageSize), p) );
			}else if(dbType.equals(DBType.GBase) || dbType.equals(DBType.GBase8s)){
				pr.setQueryResult(
						execQuery( gbasePaging(oriSql,orderBy,startRow-1,pageSize), p) );
			}else if(dbType.equals(DBType.DM)){
				pr.setQueryResult(
						execQuery( dmPaging(oriSql,orderBy,startRow-1,pageSize), p) );
			}else if(dbType.equals(DBType.PostgreSQL)){
				pr.setQueryResult(
						execQuery( postgreSQLPaging(oriSql,orderBy,startRow-1,pageSize), p) );
			}
			else{
					// Any other DBType ends here, and the catch below reports it as a
					// StoragerException.
					throw new Exception("Not support paging for unknow Database.");
			}
			
			return pr;
		} catch (Exception e) {
			log.errlog("execPaging", e);
			throw new StoragerException(e);
		} finally {
			try {
				if(ps != null ) ps.close();
			} catch (Exception e) {
				throw new StoragerException(e);
			}
		}
	}

	/**
	 * Index of the last " order by " in any letter case, or -1 when there is none.
	 */
	private int getOrderBy(String sql){
		return sql.toLowerCase().lastIndexOf(" order by ");
	}
	
	/**
	 * For page 3 of size 10 the offset passed in is 20, so the SQL ends " limit 10 offset 20";
	 * orderBy already starts with a space.
	 */
	protected String postgreSQLPaging(String sql, String orderBy, int startRow, int pageSize){
		return sql + orderBy + " limit " + pageSize + " offset " + startRow;
	}

	/**
	 * Uses the "limit offset,count" form, e.g. " limit 20,10" for page 3 of size 10.
	 */
	protected String dmPaging(String sql, String orderBy, int startRow, int pageSize){
		return sql + orderBy + " limit " + startRow + "," + pageSize;
	}
	
	/**
	 * Removes the first "select " in any case and writes "select skip N first M" in its place:
	 * "select a from t" for page 2 of size 5 becomes "select skip 5 first 5 a from t " followed by
	 * orderBy.
	 */
	protected String gbasePaging(String sql, String orderBy, int startRow, int pageSize){
		String oriSql = sql.toLowerCase();
		
		int pos = oriSql.indexOf("select ") + "select ".length();
		String oriSql_RemoveSelect = sql.substring(pos);
		
		return "select skip " + startRow + " first " + pageSize + " "+oriSql_RemoveSelect + " "+orderBy;
	}

	/**
	 * Same "limit offset,count" form as dmPaging, with a space before orderBy.
	 */
	protected String mariaDBPaging(String sql,String orderBy, int startRow, int pageSize){
		StringBuffer pg_sql = new StringBuffer();
		pg_sql.append(sql).append(" ").append(orderBy).append(" limit ").append(startRow).append(",").append(pageSize);
		return pg_sql.toString();
	}
	
	/**
	 * Numbers the ordered rows with rownum in a subquery capped at :infosecEndRow, then keeps rows
	 * numbered at least :infosecStartRow; the cap sits inside because Oracle assigns rownum as
	 * rows are returned.
	 */
	protected String oraclePaging(String sql,String orderBy){
		StringBuffer sql_buf = new StringBuffer();
		sql_buf.append("select /*+ FIRST_ROWS */ * from ( ")
		.append("select infosecTmpTble.*, rownum infoseRowNum from (")
		.append(sql).append(orderBy).append(") infosecTmpTble where rownum<=:").append(EndRow)
		.append(" ) where infoseRowNum>=:").append(StartRow);
		return sql_buf.toString();
	}
	
	/**
	 * row_number() needs its own ordering: the text after the first "." in orderBy is used, so "
	 * order by t.id" gives "order by id", a column of the derived table. Without a "." the window
	 * has no order by.
	 */
	protected String db2Paging(String sql,String orderBy){
		String ff = "";
		if(orderBy != null){
			int pos = orderBy.indexOf(".");
			if(pos >-1){
				ff = "order by "+orderBy.substring(pos+1);
			}
		}
		
		StringBuffer sql_buf = new StringBuffer();
		sql_buf.append("select * from ( ")
		.append("select infosecTmpTble.*, row_number() over(").append(ff).append(") as infoseRowNum from ( ")
		.append(sql).append(orderBy).append(" ) infosecTmpTble ) where infoseRowNum>=:").append(StartRow)
		.append(" and infoseRowNum<=:").append(EndRow);
		return sql_buf.toString();
	}
	
	/**
	 * Builds a Sybase batch that limits rows to maxRow with set rowcount, selects into #tmp with
	 * an identity column infoseRowNum, and selects the rows numbered :infosecStartRow to
	 * :infosecEndRow. With "union" in the query the rows go into #tmp first and are numbered while
	 * copied into #tmp1. The query is first run with p to read its column labels, so p must
	 * already hold all of its parameters.
	 */
	private String sybasePaging(String sql,String orderBy,Parameters p,int maxRow ) throws Exception{
		boolean hasUnion = false;
		String _sql_cols_;
		String _sql_froms_clause_;
		String _sql_columns_;
		String _sql_columns_previous1_;
		String _sql_rowcount_;
		
		hasUnion = sql.toLowerCase().indexOf("union")>0?true:false;
		
		// The select list is the text between the first "select " and the next " from ": for
		// "select a, b from t where x=1" it is "a, b" and the from part is " from t where x=1".
		int pos = sql.toLowerCase().indexOf("select ") + "select ".length();
		
		int pos2 = sql.toLowerCase().indexOf(" from ",pos);
		_sql_cols_ = sql.substring(pos, pos2);
		_sql_froms_clause_ = sql.substring(pos2);
		
		_sql_columns_ = _sql_cols_;
		_sql_columns_previous1_ = _sql_cols_;
		_sql_rowcount_ = "set rowcount 1 "+sql+" set rowcount 0";

		PreparedStatement ps = getStatement(parseSql(sql), p,null);
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		
		List<String> mds = new ArrayList<String>();
		List<String> colname = new ArrayList<String>();
		StringBuffer colname_buf = new StringBuffer();
		
		int cout = rsmd.getColumnCount();

		for (int i = 1; i <= cout; i++) {
			colname.add(rsmd.getColumnLabel(i));

			// Labels of auto-increment columns are collected so convertField can wrap them below.
			if(rsmd.isAutoIncrement(i)){
				mds.add(rsmd.getColumnLabel(i));
			}
		}
		rs.close();
		ps.close();
		
		for(String c:colname)colname_buf.append(c).append(",");
		// Comma-joined labels, used as the column list of the final select so that infoseRowNum is
		// not returned.
		String _sql_colname_ = colname_buf.substring(0, colname_buf.length()-1);
		
		// Expands each "*" or "alias.*" in the select list into the column labels from the
		// metadata, starting at its position in the list, ending before the labels of the items
		// after it, and skipping the name of the column that follows it.
		if(_sql_columns_.indexOf('*') > -1){
		
			String _cs[] = _sql_columns_.split(",");
			StringBuffer nsCols = new StringBuffer();
			for(int i=0;i<_cs.length;i++){
				String _e = _cs[i].trim();
				if(_e.indexOf('*') > -1){
					
					String _name = "";
					String _string = null;
					// _string is the bare name of the next item when it has no "*": the word after
					// its last space (an alias), otherwise the part after its first "."; the
					// expansion leaves out that label.
					if(i!= _cs.length-1){
						if(_cs[i+1].indexOf('*') <= -1){
							_string = _cs[i+1].trim();
							if(_string.indexOf(" ") > -1){
								_string = _string.substring(_string.lastIndexOf(' '), _string.length()).trim();
							}else if(_string.indexOf(".") >-1 ){
								_string = _string.substring(_string.indexOf(".")+1);
							}
						}				
					}
					
					int _g = _e.indexOf('.');
					if(_g != -1){
						_name = _e.substring(0, _g).trim();
					}
					
					// With items "t.*, x" and labels a, b, x: i is 0 and the bound is 3-(2-1-0)=2,
					// so j covers a and b and gives "t.a,t.b", and item x is then appended as is.
					for(int j = i;j<colname.size() - (_cs.length - 1 - i);j++){
						if(!colname.get(j).equalsIgnoreCase(_string)){
							nsCols.append(_name).append(_name.length() > 0 ? "." : "").append(colname.get(j)).append(",");
						}
					}
				}else{
					nsCols.append(_e).append(",");
				}
			}
			
			_sql_columns_ = nsCols.substring(0,nsCols.length()-1);
		}		
		
		// Each select item that names an auto-increment column is wrapped in convert(numeric(31),
		// ...) under its own name, and this list becomes the select list of the select into #tmp.
		if(mds.size()>0){
			
			String _tmp_cs[] = _sql_columns_.split(",");
			for(int i=0;i<_tmp_cs.length;i++){
				for(String m:mds){
					_tmp_cs[i] = convertField(_tmp_cs[i],m,"convert(numeric(31),");
				}						
			}
			
			StringBuffer ns_cols = new StringBuffer();
			for(String c:_tmp_cs)ns_cols.append(c).append(",");

			_sql_columns_ = ns_cols.substring(0,ns_cols.length()-1);
			
			_sql_columns_previous1_ = _sql_columns_;			
		}
				
		StringBuffer sql_buf = new StringBuffer();
		// set rowcount maxRow stops the select into #tmp after endRow rows, so rows past the page
		// are never copied.
		sql_buf.append("set rowcount ").append(maxRow);
		
		
		if(hasUnion){
						
			sql_buf.append(" select ").append(_sql_columns_previous1_)
			.append(" into #tmp").append(_sql_froms_clause_)
			.append(orderBy)
			.append(" ").append("select ").append(_sql_colname_).append(" ,infoseRowNum=identity(10) into #tmp1 from #tmp ")
			.append("select ").append(_sql_colname_).append(" from #tmp1")
			.append(" where infoseRowNum>=:").append(StartRow)
			.append(" and infoseRowNum<=:").append(EndRow);			
			
		}else{
			
			sql_buf.append(" select ").append(_sql_columns_previous1_).append(",infoseRowNum=identity(10)")
			.append(" into #tmp").append(_sql_froms_clause_)
			.append(orderBy)
			.append(" ").append("select ").append(_sql_colname_).append(" from #tmp")
			.append(" where infoseRowNum>=:").append(StartRow)
			.append(" and infoseRowNum<=:").append(EndRow);			
			
		}

		return sql_buf.toString();
	}
	

	
	/**
	 * 若字段为自动增长列ac, 则用prex给出的转换函数包裹该字段, 并保留原列名.
	 */

	private String convertField(String _f,String ac,String prex){
		// Handles three forms: a bare "id" (exact-case match) becomes "convert(numeric(31),id)
		// id". "t.id as id" becomes "convert(numeric(31),t.id) as id", and "t.id" becomes
		// "convert(numeric(31),t.id) id". The last two match the name ignoring case, and any other
		// item is returned trimmed.
		String _nf = _f.trim();
		if(_nf.equals(ac)){
			_nf = prex + _nf + ")" + " " + _nf;
		}else if(_nf.indexOf(' ') >-1){

			int pos = _nf.lastIndexOf(' ');
			String col = _nf.substring(pos, _nf.length()).trim();
			if(col.equalsIgnoreCase(ac)){
				pos = _nf.toLowerCase().indexOf(" as ");
				if(pos>-1){
					_nf = prex + _nf.substring(0, pos) + ")" + " as " + col;
				}else{
					_nf = prex + _nf.substring(0, _nf.lastIndexOf(' ')) + ")" + " " + col;
				}
			}

		}else if(_nf.indexOf('.')>-1 && _nf.substring(_nf.indexOf('.')+1).equalsIgnoreCase(ac) ){
			_nf = prex + _nf + ")" + " " + ac;
		}

		return _nf;
	}

	/**
	 * The i-th "?" is bound from the i-th recorded name, so a name used twice is bound twice from
	 * one entry, and a name missing from p raises SQLException. NUMERIC, VARCHAR and INTEGER use
	 * typed setters and any other type uses setObject; an insert with useGeneratedKeys is prepared
	 * so that it returns that key column.
	 */
	private PreparedStatement getStatement(ParsedSql ps, Parameters p,String useGeneratedKeys) throws Exception {

		PreparedStatement ps1;
		
		String dbsql = ps.getOriginalSql();
		
		String v = null;


		if (useGeneratedKeys != null && useGeneratedKeys.trim().length() > 0 && ps.getSql().trim().toLowerCase().startsWith("insert ")) {
			ps1 = con.prepareStatement(ps.getSql(), new String[] { useGeneratedKeys });
		} else {
			ps1 = con.prepareStatement(ps.getSql());
		}
		for (int i = 1; i <= ps.getParamName().size(); i++) {
			String col = (String) ps.getParamName().get(i - 1);
			if (!p.containsKey(col)) {
				throw new SQLException("Parameter " + col + " is NOT set.");
			}
			Parameter p1 = p.get(col);
			switch (p1.getType()) {

			case Types.NUMERIC:
				ps1.setBigDecimal(i, (BigDecimal) p1.getV());
				v = ((BigDecimal) p1.getV()).toString();
				break;
			case Types.VARCHAR:
				ps1.setString(i, (String) p1.getV());
				v =  (String) p1.getV();
				break;
			case Types.INTEGER:
				ps1.setInt(i, ( (Integer)p1.getV()).intValue() );
				v = String.valueOf( ( (Integer)p1.getV()).intValue() );
				break;
			default:
				ps1.setObject(i, p1.getV());
				break;
			}
			
			// When debug logging is on, builds a readable copy of the SQL for the log by putting
			// each bound value in place of its ":name"; the executed statement does not change.
			if (FileLogger.isDebug()){
				dbsql = repl(dbsql,":"+col,v);
			}
		}

		log.debugLog("DEBUG SQL: " + dbsql);

		return ps1;
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right: for "a=:x or b=:x", sub ":x"
	 * and r "5", it returns "a=5 or b=5".
	 */
	private String repl(String s,String sub,String r ){
		int start = 0, l;
		StringBuffer sb = new StringBuffer();
		while ((l = s.indexOf(sub, start)) > -1) {
			String s1 = s.substring(start, l);
			sb.append(s1 + r);
			start = l + sub.length();
		}
		if (start < s.length()){
			sb.append(s.substring(start));
		}
		return sb.toString();
	}

	/**
	 * Every ":word" becomes "?" and its name is recorded in order, duplicates included: "where
	 * a=:x and b=:y" gives "where a=? and b=?" with names [x, y].
	 */
	private ParsedSql parseSql(String s) {
		List<String> paramName = new ArrayList<String>();
		Pattern pa = Pattern.compile(":(\\w+)");
		Matcher m = pa.matcher(s);
		while (m.find()) {			
			paramName.add(m.group(1));
		}
		String sql = s.replaceAll(":\\w+", "?");
		ParsedSql ps = new ParsedSql(sql, paramName, s);
		return ps;
	}
	

	
	/**
	 * Must be called before any execute method; the caller opens and closes the connection.
	 */
	public void setCon(Connection con) {
		this.con = con;
	}
}
