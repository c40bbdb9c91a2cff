/*
 * Maps objects of classes marked with @Table to insert and update statements and runs them through
 * a JDBCTemplat built for the given database type. The first time a class is used, analyze reads
 * its @Column fields into a cached TableAttr, derives each getter name and marks @Key fields and
 * "autoGen" keys. save and update call each getter, turn non-null values into named parameters
 * through setValue, and use the column names as placeholders. The template's connection must be
 * set through getJdbcTemplate().setCon first.
 */
package cn.com.brivotia.netcert.framework.dao.jdbc;

import cn.com.brivotia.netcert.framework.dao.StoragerException;
import cn.com.brivotia.netcert.framework.dao.annotation.Column;
import cn.com.brivotia.netcert.framework.dao.annotation.Key;
import cn.com.brivotia.netcert.framework.dao.annotation.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class JdbcHelper {
	
	/**
	 * Field type names matched by setValue; INT is the primitive "int", not java.lang.Integer.
	 */
	private static String STRING = String.class.getName();
	private static String INT = int.class.getName();
	private static String BIGDECIMAL = BigDecimal.class.getName();
	
	/**
	 * Column metadata for each class, keyed by class name and filled by analyze the first time
	 * save or update meets that class.
	 */
	private Map<String, TableAttr> cachedTable = new HashMap<String, TableAttr>();
	
	private JDBCTemplat jt;
	
	public JdbcHelper(DBType type){
		jt = new JDBCTemplat(type);
	}
	
	public JDBCTemplat getJdbcTemplate() {
		return jt;
	}

	/**
	 * Only non-null values that setValue accepts are inserted, so empty Strings are left out,
	 * while primitive int fields are never null and are always written. Returns the generated key
	 * when the class has an "autoGen" key and one row is inserted, otherwise the row count.
	 */
	public String save(Object persist) throws StoragerException{
		Class clazz = persist.getClass();
		if(!clazz.isAnnotationPresent(Table.class))
			throw new StoragerException(clazz.getName()+ " is NOT to be persisted.");
		
		if(!this.cachedTable.containsKey(clazz.getName())){
			analyze(clazz);
		}
		
		StringBuffer sb = new StringBuffer();
		StringBuffer cols = new StringBuffer();
		StringBuffer valus = new StringBuffer();
		
		String autoIdColname = null;
		
		Parameters p = new Parameters();
		
		TableAttr tb = (TableAttr)this.cachedTable.get(clazz.getName());
		
		try {
			for(FieldAttr fb: tb.fieldSet){
				// Getters are looked up by the derived name with no arguments, so each @Column
				// field needs a public getX method; a missing one becomes a StoragerException.
				Object v = clazz.getMethod(fb.getter).invoke(persist);
				if( v != null  ){
					if(setValue(fb, v, p)){
						cols.append(fb.colName).append(",");
						valus.append(":").append(fb.colName).append(",");
					}
				}
				
				if(fb.isAutoGen){
					autoIdColname = fb.colName;
				}
					
			}
		} catch (Exception e) {
			throw new StoragerException(e);
		}
		
		// The placeholders repeat the column names, e.g. "insert into T (NAME,AGE) values
		// (:NAME,:AGE)", matching the keys setValue used in p.
		sb.append("insert into ").append(tb.tableName)
		.append(" (").append(cols.substring(0, cols.length()-1))
		.append(") values (").append(valus.substring(0, valus.length()-1)).append(")");
		
		return this.jt.execUpdate(sb.toString(),p,autoIdColname);
 	}
	
	/**
	 * Key fields go into the where clause and must be non-null; other null fields are left
	 * unchanged. With several keys the conditions are joined with " and ".
	 */
	public void update(Object persist) throws StoragerException{
	
		Class clazz = persist.getClass();
		if(!clazz.isAnnotationPresent(Table.class))
			throw new StoragerException(clazz.getName()+ " is NOT to be persisted.");
		
		if(!this.cachedTable.containsKey(clazz.getName())){
			analyze(clazz);
		}
		
		StringBuffer sb = new StringBuffer();
		StringBuffer cols = new StringBuffer();
		StringBuffer whereCols = new StringBuffer(" where ");
		
		Parameters p = new Parameters();
		
		TableAttr tb = (TableAttr)this.cachedTable.get(clazz.getName());
		
		sb.append("update ").append(tb.tableName).append(" set ");

		boolean hasKey = false;
		
		try {
			for(FieldAttr fb: tb.fieldSet){
				Object v = clazz.getMethod(fb.getter).invoke(persist);
				
				// A key holding an empty String fails too, because setValue rejects it; key
				// columns never go into the set list.
				if(fb.isKey){
					if(v != null){
	
						if(setValue(fb, v, p)){
							if(hasKey) whereCols.append(" and ");
							whereCols.append(fb.colName).append("=:").append(fb.colName);
							hasKey = true;
						}else{
							throw new Exception("KEY column["+fb.name+"] MUST be set.");
						}
						
						continue;
					}else{
						
						throw new Exception("KEY column["+fb.name+"] MUST be set.");
					}
				}

				if( v != null ){
	
					if(setValue(fb, v, p)){
						cols.append(fb.colName).append("=:").append(fb.colName).append(",");
					}
				}

			}
		} catch (Exception e) {
			throw new StoragerException(e);
		} 
		
		// With NAME changed and key ID set, the SQL becomes "update T set NAME=:NAME where
		// ID=:ID"; primitive int fields are always in the set list.
		sb.append(cols.substring(0, cols.length()-1));
		
		if(hasKey){
			sb.append(whereCols);
		}
		
		this.jt.execUpdate(sb.toString(),p,null);

	}
	
	/**
	 * Only fields declared by the class itself are read, not inherited ones; for field "userName"
	 * the getter is "getUserName".
	 */
	private void analyze(Class clazz){
		TableAttr table = new TableAttr();
		table.tableName = ((Table)clazz.getAnnotation(Table.class)).value();

		Field[] fields = clazz.getDeclaredFields();
		for(Field field : fields){
			if(field.isAnnotationPresent(Column.class)){
				String name = field.getName();
				String colName = ((Column)field.getAnnotation(Column.class)).value();
				String type = field.getType().getName();
				String getter = "get"+ String.valueOf(name.charAt(0)).toUpperCase() +name.substring(1);
				boolean isKey = field.isAnnotationPresent(Key.class);
				boolean isAutoGen = false;
				if(isKey){
					isAutoGen = ((Key)field.getAnnotation(Key.class)).value().equalsIgnoreCase("autoGen");
				}
				FieldAttr fAttr = new FieldAttr(name, colName, type, getter, isKey, isAutoGen);
				table.fieldSet.add(fAttr);
			}
		}

		this.cachedTable.put(clazz.getName(), table);
	}
	
	/**
	 * int and BigDecimal values are always bound; anything else is cast to String and bound only
	 * when non-empty, so false tells the caller to leave the column out.
	 */
	private boolean setValue(FieldAttr f, Object v, Parameters p){
		boolean set = false;
		if(f.type.equals(INT)){
			p.setInt( f.colName, ((Integer)v).intValue() );
			set = true;
		}else if( f.type.equals(BIGDECIMAL) ){

			p.setBigDecimal(f.colName, (BigDecimal)v);
			
			set = true;
		}else{
			if ( ( (String)v ).length() > 0 ) {
				p.setString(f.colName, (String) v);
				set = true;
			}
		}
		
		return set;
	}
}
