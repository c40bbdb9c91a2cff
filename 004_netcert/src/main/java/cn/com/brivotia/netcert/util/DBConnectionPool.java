/*
 * Keeps one process-wide pool of JDBC connections configured from a Properties object.
 * setProperties must run before getInstance, which otherwise throws "Set Properties first.".
 * getInstance loads the driver class named under "dbdriver" and builds the pool, which opens
 * maxConnNum/2 connections at once. getConnection hands out an idle connection, opens a new one
 * while under the limit, or waits on the pool's monitor until freeConnection returns one and calls
 * notifyAll. Each connection is wrapped in PooledConnection, whose close() gives it back to the
 * pool instead of closing it; release closes the idle ones once the client count drops to zero.
 */
package cn.com.brivotia.netcert.util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

public class DBConnectionPool {
    /**
     * The single shared pool. It is created only inside getInstance, under a lock.
     */
    private static DBConnectionPool instance = null; 
    /**
     * Raised only when getInstance actually builds the instance, and lowered by release; release
     * closes connections only when this reaches zero.
     */
    private static int clients = 0;
    /**
     * Upper bound on connections handed out at once. The default is 10, replaced by "maxconn" when
     * present. A value of 0 removes the bound in getConnection. The constructor pre-opens half of
     * it, e.g. 10 gives 5 and 5 gives 2 by integer division.
     */
    private static int maxConnNum = 10;
    /**
     * Configuration read by every connection open, including the reconnects in PooledConnection,
     * so it must stay set for the life of the pool.
     */
    private static Properties p = null;
    /**
     * Wait limit in milliseconds for getConnection when the pool is at its bound. 0 means wait
     * until a connection is returned.
     */
    private static int timeout = 0;
    /**
     * Idle PooledConnection objects. They are taken from the front and appended at the back, and
     * accessed inside the synchronized getConnection and freeConnection.
     */
    private Vector freeConnections;
    /**
     * Count of connections currently handed out. Idle ones are not counted, so the bound applies
     * only to borrowed connections.
     */
    private int usedConnNum = 0;
    /**
     * Key names looked up in the Properties object. The values of the last two are parsed with
     * Integer.parseInt, so a non-numeric entry throws NumberFormatException from setProperties.
     */
    public static final String DRIVER = "dbdriver";
    public static final String URL = "dburl";
    public static final String USER = "dbuser";
    public static final String PASSWORD = "dbpwd";
    public static final String MAXCONNNUMBER = "maxconn";
    public static final String WAITTIMEOUT = "timeout";
    /**
     * Cached Class object that getInstance uses as its lock, so every caller synchronizes on the
     * same monitor.
     */
    static Class poolClass; 
    /**
     * Stores the reference and overrides timeout and maxConnNum only for keys that are present;
     * absent keys keep their earlier values. Example: {"maxconn":"4"} sets maxConnNum to 4, so a
     * pool built afterwards pre-opens 2 connections.
     */
    public static void setProperties(Properties properties) {
        
        p = properties;
        if (p.containsKey(WAITTIMEOUT)) {
            timeout = Integer.parseInt(p.getProperty(WAITTIMEOUT));
        }

        if (p.containsKey(MAXCONNNUMBER)) {
            maxConnNum = Integer.parseInt(p.getProperty(MAXCONNNUMBER));
        }
    }
    
    /**
     * Double-checked creation: a cheap unsynchronized null test, then a second test under the
     * class lock so that two racing callers build only one pool. Any exception from loading the
     * driver or from setProperties propagates, and instance stays null.
     */
    public static DBConnectionPool getInstance() throws Exception {
        if (instance == null) {
            Class c = poolClass; 
            if (c == null) {
                try { 
                    // A failed lookup of this class is rethrown as NoClassDefFoundError rather
                    // than returned as a checked exception.
                    c = Class.forName("cn.com.brivotia.netcert.util.DBConnectionPool");
                } catch (ClassNotFoundException e) {
                                    
                    throw new NoClassDefFoundError(e.getMessage()); 
                } 
               poolClass = c; 
            }
            synchronized (c) {
                // The configuration check sits inside the lock, so it runs only when no instance
                // exists yet; once the pool is built, later calls skip it.
                if (p == null) {
                    throw new Exception("Set Properties first.");
                }

                if (instance == null)  {
                    // Loads and instantiates the driver class named by "dbdriver" so that
                    // DriverManager can supply connections for the configured URL. This must
                    // happen before the constructor opens any connection.
                    Class.forName(p.getProperty(DRIVER)).newInstance();                    
                    instance = new DBConnectionPool();
                    setProperties(p);
                    clients ++;                        
                }
            }
        }
        return instance;
    }
    
    /**
     * Pre-opens maxConnNum/2 connections. Each SQLException is swallowed, so the pool can start
     * with fewer idle connections, even none, and getConnection then opens connections on demand.
     */
    private DBConnectionPool() {
        freeConnections = new Vector();
        for (int i = 0; i < maxConnNum / 2;i++) {
            try {
                PooledConnection con = newConnection();
                freeConnections.add(con);
            } catch (SQLException e) {
            }
        }
    }
    
    /**
     * Takes one of three paths. An idle connection is reused from the front of the list. If none
     * is idle and the bound is reached, the caller waits on this pool's monitor; wait releases the
     * lock so freeConnection can run. Otherwise a new connection is opened. A failed open
     * propagates its SQLException and leaves usedConnNum unchanged.
     */
    public synchronized Connection getConnection() throws SQLException {
        Connection dbconn = null;
        long startTime = new Date().getTime();
        if (freeConnections.size() > 0) {
            dbconn = (Connection) freeConnections.firstElement();
            freeConnections.removeElementAt(0);
            usedConnNum++;
        } else if (maxConnNum != 0 && usedConnNum >= maxConnNum) {
            try {
                if (timeout == 0) {
                    wait();
                } else {
                    wait(timeout);
                }
            } catch (InterruptedException e) { 
            }

            // After waking, the elapsed time decides the result. With timeout 3000, a wait that
            // lasted 3000 ms returns null, while an earlier wake-up retries through a recursive
            // call. With timeout 0 the method always retries.
            if (timeout != 0 && (new Date().getTime() - startTime) >= timeout) {
                return null;
            } else {
                dbconn = getConnection();
            }
        } else {
            try {
                dbconn = newConnection();
            } catch (SQLException ex) {
                throw ex;
            }
            usedConnNum++;
        }
        return dbconn;
    }
    
    /**
     * Opens a new physical connection from the configured URL, user and password and wraps it. The
     * wrapper's constructor records whether the connection is already closed.
     */
    private PooledConnection newConnection() throws SQLException {
        try { 
            PooledConnection con = (PooledConnection) new 
            PooledConnection(DriverManager.
                                getConnection(p.getProperty(URL),
                                            p.getProperty(USER),
                                            p.getProperty(PASSWORD)));
            return (con);
        } catch (SQLException e) {
            throw e;
        }
    } 

    /**
     * The contains test keeps a connection from being listed twice when close is called again.
     * contains relies on equals, which PooledConnection does not override, so this is an identity
     * check. Rolling back and restoring auto-commit mean the next borrower starts without the
     * previous user's uncommitted work. Errors there are ignored, so the connection is returned
     * regardless. notifyAll then wakes every caller waiting in getConnection.
     */
    public synchronized void freeConnection(Connection conn) {
        if (freeConnections.contains(conn)) {
            return;
        }
        try {
            conn.rollback();
        } catch (Exception e) { 
        }

        try {
            conn.setAutoCommit(true);
        } catch (Exception e) { 
        }

        freeConnections.addElement(conn);
        usedConnNum--;
        notifyAll();
    }
    
    /**
     * Only the call that brings clients to zero closes anything, and it closes only connections
     * that are currently idle. Errors from individual closes are ignored so the remaining ones are
     * still closed.
     */
    public void release() {
        if(--clients != 0) {
          return;
        }
        Enumeration allConnections = freeConnections.elements();
        while (allConnections.hasMoreElements()) {
            PooledConnection con = 
                (PooledConnection) allConnections.nextElement();
            try {
                con.closeConnection();
            }catch(SQLException e) {
            }
        }
        freeConnections.removeAllElements();
    }
    
    /**
     * Wraps one physical connection. As an inner class it can call the enclosing pool's
     * freeConnection from close(). Supported methods check isClosed and then delegate to the
     * physical connection. The JDBC 3 and later methods further down always throw.
     */
    class PooledConnection implements Connection {
        //取得一个连接
        private Connection conn;
        /**
         * True at construction only if the physical connection was already closed; set true by
         * closeConnection and false by close.
         */
        private boolean closed;
        
        public PooledConnection(Connection conn) throws SQLException {
            this.conn = conn;
            closed = conn.isClosed();
            if(closed)
            	System.out.println("get a closed connection...");
        }
    
        public String nativeSQL(String sql) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.nativeSQL(sql);
        }
        
        public String getCatalog() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getCatalog();
        }

        public void setCatalog(String catalog) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.setCatalog(catalog);
        }

        public PreparedStatement prepareStatement(String sql,
                int resultSetType, int resultSetConcurrency) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }

        public Map getTypeMap() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getTypeMap();
        }

        public boolean getAutoCommit() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getAutoCommit();
        }

        public int getTransactionIsolation() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getTransactionIsolation();
        }

        public Statement createStatement(int resultSetType, int resultSetConcurrency) 
									throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return (Statement)conn.createStatement(resultSetType, resultSetConcurrency);
        }

        public void setTypeMap(Map map) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.setTypeMap(map);
        }

        /**
         * If creating a statement fails, opens a fresh physical connection from the same
         * properties and stores it in place of the old one, then retries once. A second failure is
         * thrown to the caller. The rollback and auto-commit settings of the fresh connection are
         * whatever the driver gives a new connection.
         */
        public Statement createStatement() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            
            Statement pr = null;
            try {
                pr = (Statement)conn.createStatement();
            }catch(SQLException ex) {

                    conn = (Connection) DriverManager.
                                    getConnection(p.getProperty(URL),
                                                p.getProperty(USER),
                                                p.getProperty(PASSWORD));
                    try {
                        pr = (Statement)conn.createStatement();
                    } catch (SQLException e) {
                        throw e;
                    }
                 
            }
            return pr;
        }

        /**
         * Returns this wrapper to the pool instead of closing the database connection. closed
         * stays false so the next borrower can use the same wrapper.
         */
        public void close() throws SQLException {
            freeConnection(this);
            closed = false;
        }

        /**
         * Actually closes the physical connection. release uses it when the pool shuts down.
         */
        public void closeConnection() throws SQLException {
            conn.close();
            closed = true;
        }

        /**
         * Same reconnect-and-retry-once rule as createStatement(). The other prepareStatement and
         * prepareCall overloads have no retry.
         */
        public PreparedStatement prepareStatement(String sql) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            
            PreparedStatement pr = null;
            try {
                pr = (PreparedStatement)
                				conn.prepareStatement(sql);
            } catch(SQLException ex) {
         
                    conn = (Connection) DriverManager.
                                    getConnection(p.getProperty(URL),
                                                p.getProperty(USER),
                                                p.getProperty(PASSWORD));
                    try {
                        pr = (PreparedStatement)
                        			conn.prepareStatement(sql);
                    } catch (SQLException e) {
                        throw e;
                    }
            }
            return pr;
        }

        public void setReadOnly(boolean readOnly) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.setReadOnly(readOnly);
        }

        public CallableStatement prepareCall(String sql) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return (CallableStatement)conn.prepareCall(sql);
        }

        public DatabaseMetaData getMetaData() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getMetaData();
        }

        public CallableStatement prepareCall(String sql, int resultSetType,
				int resultSetConcurrency) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return (CallableStatement)conn.prepareCall(sql, resultSetType, resultSetConcurrency);
        }

        public SQLWarning getWarnings() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.getWarnings();
        }

        public boolean isReadOnly() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            return conn.isReadOnly();
        }

        /**
         * Reports closed only when both the flag and the physical connection say so. Example: flag
         * false but the connection closed by the database gives false, and the delegated call then
         * fails inside the driver.
         */
        public boolean isClosed() throws SQLException {
            if(closed && conn.isClosed())
                return true;
            else
                return false;
        }

        public void clearWarnings() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.clearWarnings();
        }

        public void commit() throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.commit();
        }

        public void setTransactionIsolation(int level) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.setTransactionIsolation(level);
        }

        public void setAutoCommit(boolean autoCommit) throws SQLException {
            if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.setAutoCommit(autoCommit);
        }

        public void rollback() throws SQLException {
        	if(isClosed())
            {
                throw new SQLException("Connection closed");
            }
            conn.rollback();
        }

		/**
		 * From here on, each method throws immediately, so callers are limited to the overloads
		 * above. The setClientInfo methods throw SQLClientInfoException because that is the type
		 * the Connection interface declares for them.
		 */
		public PreparedStatement prepareStatement(String sql, String[] columnNames)
				throws SQLException {
			throw new SQLException("method not support");
		}

		public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
				throws SQLException {
			throw new SQLException("method not support");
		}

		public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
				throws SQLException {
			throw new SQLException("method not support");
		}

		public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
				int resultSetHoldability) throws SQLException {
			throw new SQLException("method not support");
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType,
				int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			throw new SQLException("method not support");
		}

		public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
				throws SQLException {
			throw new SQLException("method not support");
		}

		public void releaseSavepoint(Savepoint savepoint) throws SQLException {
			throw new SQLException("method not support");
		}

		public void rollback(Savepoint savepoint) throws SQLException {
			throw new SQLException("method not support");
		}

		public Savepoint setSavepoint() throws SQLException {
			throw new SQLException("method not support");
		}

		public Savepoint setSavepoint(String name) throws SQLException {
			throw new SQLException("method not support");
		}

		public int getHoldability() throws SQLException {
			throw new SQLException("method not support");
		}

		public void setHoldability(int holdability) throws SQLException {
			throw new SQLException("method not support");
		}

		public Clob createClob() throws SQLException {
			throw new SQLException("method not support");
		}

		public Blob createBlob() throws SQLException {
			throw new SQLException("method not support");
		}

		public NClob createNClob() throws SQLException {
			throw new SQLException("method not support");
		}

		public SQLXML createSQLXML() throws SQLException {
			throw new SQLException("method not support");
		}

		public boolean isValid(int timeout) throws SQLException {
			throw new SQLException("method not support");
		}

		public void setClientInfo(String name, String value) throws SQLClientInfoException {
			throw new SQLClientInfoException();
		}

		public void setClientInfo(Properties properties) throws SQLClientInfoException {
			throw new SQLClientInfoException();
		}

		public String getClientInfo(String name) throws SQLException {
			throw new SQLException("method not support");
		}

		public Properties getClientInfo() throws SQLException {
			throw new SQLException("method not support");
		}

		public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
			throw new SQLException("method not support");
		}

		public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
			throw new SQLException("method not support");
		}

		public void setSchema(String schema) throws SQLException {
			throw new SQLException("method not support");
		}

		public String getSchema() throws SQLException {
			throw new SQLException("method not support");
		}

		public void abort(Executor executor) throws SQLException {
			throw new SQLException("method not support");
		}

		public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
			throw new SQLException("method not support");
		}

		public int getNetworkTimeout() throws SQLException {
			throw new SQLException("method not support");
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new SQLException("method not support");
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			throw new SQLException("method not support");
		}
    }
}
