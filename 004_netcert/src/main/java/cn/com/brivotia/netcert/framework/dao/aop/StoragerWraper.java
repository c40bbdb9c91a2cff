/*
 * Makes cglib subclasses of Storager classes and intercepts their calls, so that nested storage
 * calls on one thread share a single pooled connection. The first intercepted call on a thread
 * borrows a connection and records itself in a ThreadLocal as its owner, and inner calls reuse
 * that connection. The outermost @Transaction method turns auto-commit off and commits when it
 * returns, and any throwable rolls the transaction back. The owning call then restores
 * auto-commit, closes the connection and clears the ThreadLocal.
 */
package cn.com.brivotia.netcert.framework.dao.aop;

import cn.com.brivotia.netcert.framework.dao.DBConnectionPool;
import cn.com.brivotia.netcert.framework.dao.Storager;
import cn.com.brivotia.netcert.framework.dao.StoragerException;
import cn.com.brivotia.netcert.framework.dao.annotation.Transaction;
import cn.com.brivotia.netcert.framework.dao.jdbc.DBType;
import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class StoragerWraper implements MethodInterceptor{
	private FileLogger log=FileLogger.getLogger(this.getClass());
	
	private Enhancer enhancer;
	private ThreadLocal<PrivateConn> connHolder;
	
	public StoragerWraper(){
		this.enhancer=new Enhancer();
		this.connHolder=new ThreadLocal<PrivateConn>();
	}
	
	/**
	 * The proxy is built through a constructor taking a DBType, so clz needs one. Every proxy uses
	 * this wrapper as its callback and so shares its ThreadLocal.
	 */
	public Object getClazz(Class clz,DBType dbType){
		this.enhancer.setSuperclass(clz);
		this.enhancer.setCallback(this);
		return this.enhancer.create(new Class[]{DBType.class},new Object[]{dbType});
	}
	
	public Object intercept(Object bean, Method mth, Object[] args,
			MethodProxy mthProxy) throws StoragerException {
		// These calls go straight to the superclass without borrowing a connection.
		if(mth.getName().equals("getJdbcHelper") || mth.getName().equals("finalize")){
			try {
				return mthProxy.invokeSuper(bean, args);
			} catch (Throwable e) {
				throw new StoragerException(e);
			}
		}
		
		boolean needTransaction=false;
		if( mth.isAnnotationPresent(Transaction.class)){
			needTransaction=true;
		}
		
		Object retObj=null;
		try {
			Connection conn=null;
			// Example: an outer save() borrows a connection and records (its class, "save") as the
			// owner. A nested update() then finds the holder set and reuses the same connection.
			if(this.connHolder.get()==null){
				conn=this.getConnection();
				
				PrivateConn pconn=new PrivateConn();
				pconn.creatorClz=bean.getClass().getName();
				pconn.creatorMethod=mth.getName();
				
				pconn.con=conn;
				this.connHolder.set(pconn);
			}else{
				conn=this.connHolder.get().con;
			}
			
			// Only the first @Transaction method on the thread starts a transaction, and later
			// annotated calls join it.
			if(needTransaction && !this.connHolder.get().isInTrans){
				conn.setAutoCommit(false);
				
				this.connHolder.get().transCreatorClz=bean.getClass().getName();
				this.connHolder.get().transCreatorMethod=mth.getName();
				this.connHolder.get().isInTrans=true;
			}
			
			Storager ss=(Storager)bean;
			// Points the helper's template at the thread's connection before the real method runs.
			ss.getJdbcHelper().getJdbcTemplate().setCon(conn);
			
			retObj=mthProxy.invokeSuper(bean, args);
			
			PrivateConn pconn=this.connHolder.get();
			// Only the call that started the transaction commits it and then turns auto-commit
			// back on.
			if(bean.getClass().getName().equals(pconn.transCreatorClz) && mth.getName().equals(pconn.transCreatorMethod)){
				if(pconn.isInTrans){
					conn.commit();
					pconn.isInTrans=false;
					conn.setAutoCommit(true);
				}
			}
			
		} catch (Throwable e) {
			// Any open transaction is rolled back and marked closed before the throwable is
			// rethrown wrapped. Rollback errors are dropped.
			e.printStackTrace();
			try {
				if(this.connHolder.get()!=null && this.connHolder.get().isInTrans){
					this.connHolder.get().con.rollback();
					this.connHolder.get().isInTrans=false;
				}
			} catch (SQLException e1) {
			}
			throw new StoragerException(e);
			
		}finally{
			// Only the call that borrowed the connection releases it. The nested finally blocks
			// remove the holder even if resetting auto-commit or closing throws.
			try{
				if((this.connHolder.get()!=null) && 
						(bean.getClass().getName().equals(this.connHolder.get().creatorClz) && 
						mth.getName().equals(this.connHolder.get().creatorMethod))){
					try{
						this.connHolder.get().con.setAutoCommit(true);
					}finally{
						try{
							this.connHolder.get().con.close();
						}finally{
							this.connHolder.remove();
						}
					}
				}
			}catch(SQLException e){
			}
		}
		return retObj;
	}
	
	/**
	 * Needs DBConnectionPool.init to have succeeded first.
	 */
	private Connection getConnection() throws Exception{
		return DBConnectionPool.getInst().getConnection();
	}
}
