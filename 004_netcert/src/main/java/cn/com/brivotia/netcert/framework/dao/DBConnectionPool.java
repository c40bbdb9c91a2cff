/*
 * Builds one shared BoneCP connection pool from a Properties object and hands out auto-commit JDBC
 * connections. init must run before getInst is used. It creates the instance once, and if
 * construction fails it leaves the instance null so that init can be called again. The property
 * keys are the string constants declared below.
 */
package cn.com.brivotia.netcert.framework.dao;

import cn.com.brivotia.netcert.framework.log.FileLogger;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class DBConnectionPool{
	private FileLogger log=FileLogger.getLogger(this.getClass());
	public static final String DRIVER="dbdriver";
	public static final String URL="dburl";
	public static final String USER="dbuser";
	public static final String PASSWORD="dbpwd";
	
	public static final String MAXCONNNUMBER="maxconn";
	public static final String WAITTIMEOUT="timeout";
	public static final String TESTSQL="testsql";
	public static final String TESTINTERVAL="testinterval";
	public static final String MAXIDELTIME="maxideltime";
	public static final String TESTIDLEINTERVAL="testIdleInterval";

	private static DBConnectionPool instance=null;
	
	private BoneCP ds;

	/**
	 * A second call after a successful one does nothing, even if the properties differ. reset only
	 * drops the reference and does not close the pool.
	 */
	public static void init(Properties prop) {
		if (instance != null)
			return;
		try {
			instance = new DBConnectionPool(prop);
		} catch (Exception e) {
			reset();
		}
	}
	public static void reset(){
		instance=null;
	}
	
	public static DBConnectionPool getInst() {
		return instance;
	}

	/**
	 * maxconn and timeout are required, because Integer.parseInt throws on a missing or
	 * non-numeric value, which is logged and rethrown. Two partitions each hold between 1 and
	 * maxconn connections, so maxconn=10 allows up to 20 in total.
	 */
	private DBConnectionPool(Properties prop) throws Exception {
		try {
			String driver=prop.getProperty(DRIVER);
			Class.forName(driver);
			BoneCPConfig boneCPconfig=new BoneCPConfig();
			boneCPconfig.setJdbcUrl(prop.getProperty(URL));
			boneCPconfig.setUsername(prop.getProperty(USER));
			boneCPconfig.setPassword(prop.getProperty(PASSWORD));
			boneCPconfig.setDisableJMX(true);
			boneCPconfig.setDefaultAutoCommit(true);
			boneCPconfig.setPartitionCount(2);
			boneCPconfig.setMinConnectionsPerPartition(1);
			boneCPconfig.setMaxConnectionsPerPartition(Integer.parseInt(prop
					.getProperty(MAXCONNNUMBER)));
			boneCPconfig.setConnectionTimeout(Integer.parseInt(prop
					.getProperty(WAITTIMEOUT)), TimeUnit.SECONDS);
			
			// Optional: an absent, zero or negative value leaves the BoneCP default in place, and
			// a non-numeric one fails construction.
			String maxideltime=prop.getProperty(MAXIDELTIME);
			if(maxideltime!=null && Integer.parseInt(maxideltime) > 0){
				boneCPconfig.setIdleMaxAgeInMinutes(Integer.parseInt(maxideltime));
			}
			String testIdleInterval=prop.getProperty(TESTIDLEINTERVAL);
			if(testIdleInterval!=null && Integer.parseInt(testIdleInterval) > 0){
				boneCPconfig.setIdleConnectionTestPeriodInMinutes(Integer.parseInt(testIdleInterval));
			}
			
			
			// An absent or empty test statement leaves the pool's default connection test.
			String testsql=prop.getProperty(TESTSQL);
			if(testsql!=null && testsql.length()>0){
				boneCPconfig.setConnectionTestStatement(testsql);
			}
			
			boneCPconfig.setDefaultTransactionIsolation("READ_COMMITTED");

			ds = new BoneCP(boneCPconfig);

		} catch (Exception e) {
			log.errlog("create Connection Pool Error:"+e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Auto-commit is set again on every lease, because an earlier borrower may have turned it off
	 * for a transaction. The caller must close the connection to return it.
	 */
	public Connection getConnection() throws Exception {
		Connection con = ds.getConnection();
		if (con != null) {
			con.setAutoCommit(true);
			return con;
		} else {
			throw new SQLException("Can't get DB Connection.");
		}
	}

	/**
	 * Closes the pool, but getInst still returns this instance until reset is called.
	 */
	public void release() {
		ds.close();
	}

	/**
	 * Both counts cover the two partitions together.
	 */
	public int cntOfInUse() {
		return ds.getTotalLeased();
	}

	public int cntOfFree() {
		return ds.getTotalFree();
	}

}
