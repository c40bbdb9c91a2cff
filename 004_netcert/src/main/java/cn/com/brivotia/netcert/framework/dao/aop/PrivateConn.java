/*
 * Per-thread record of a shared connection, naming which call opened it and which call started its
 * transaction.
 */
package cn.com.brivotia.netcert.framework.dao.aop;

import java.sql.Connection;

class PrivateConn{
	String creatorClz;
	String creatorMethod;
	
	String transCreatorClz;
	String transCreatorMethod;
	
	Connection con;
	boolean isInTrans=false;
}
