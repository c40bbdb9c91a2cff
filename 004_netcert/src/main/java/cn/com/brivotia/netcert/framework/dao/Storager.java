/*
 * Base class for storage objects: it owns a JdbcHelper built for one database type and forwards
 * save and update to it. StoragerWraper proxies subclasses and binds the helper to a connection
 * before each call.
 */
package cn.com.brivotia.netcert.framework.dao;

import cn.com.brivotia.netcert.framework.dao.jdbc.DBType;
import cn.com.brivotia.netcert.framework.dao.jdbc.JdbcHelper;

public class Storager {
	protected JdbcHelper helper;

	public Storager(DBType dbType) {
		this.helper = new JdbcHelper(dbType);
	}

	/**
	 * Being final, cglib cannot override it, so the proxy calls reach it directly.
	 */
	public final JdbcHelper getJdbcHelper() {
		return this.helper;
	}

	public String save(Object bean) throws StoragerException {
		return this.helper.save(bean);
	}

	public void update(Object bean) throws StoragerException {
		this.helper.update(bean);
	}
}
