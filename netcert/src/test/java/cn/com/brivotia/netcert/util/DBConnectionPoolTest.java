/*
 * Runs the pool's getConnection, freeConnection and release against each of two real database
 * servers, once per database type in the parameter list, and checks what the server itself sees
 * through a separate admin connection. The pool lives in static fields, so before each test those
 * fields are reset by reflection. The test then builds a pool with its own size and wait limit,
 * calling setProperties and then getInstance. Session counts come from the server's activity view,
 * so assertions about opened connections reflect real server sessions rather than the pool's own
 * bookkeeping.
 */
package cn.com.brivotia.netcert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.netcert.framework.dao.PrivateDatabases;
import cn.com.brivotia.netcert.framework.dao.jdbc.DBType;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The old connection pool against a private PostgreSQL and a private MariaDB server.
 */
@RunWith(Parameterized.class)
public class DBConnectionPoolTest {

	/**
	 * As a class rule it is applied once around all tests of both parameter values, not around
	 * each test.
	 */
	@ClassRule
	public static final PrivateDatabases DBS = new PrivateDatabases();

	/**
	 * Each entry becomes one run of every test; the name pattern puts the type into the test name,
	 * so a failure shows which server it came from.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Iterable<Object> types() {
		return Arrays.<Object>asList(DBType.PostgreSQL, DBType.MariaDB);
	}

	/**
	 * Filled by the runner with the current entry of types() before each test runs.
	 */
	@Parameterized.Parameter
	public DBType type;

	/** The pool is a static singleton: put back the state a newly started program has. */
	@Before
	public void freshProgram() throws Exception {
		set("instance", null);
		set("clients", 0);
		set("p", null);
		set("maxConnNum", 10);
		set("timeout", 0);
	}

	/**
	 * Works with a null receiver only because every field named here is static; a renamed field
	 * makes getDeclaredField throw NoSuchFieldException, failing every test in its setup.
	 */
	private static void set(String name, Object v) throws Exception {
		Field f = DBConnectionPool.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, v);
	}

	/**
	 * setProperties must come before getInstance: after the reset instance is null, so getInstance
	 * builds a new pool from these properties, with maxconn and the wait in milliseconds
	 * overriding the shared ones.
	 */
	private DBConnectionPool pool(int maxconn, int timeoutMs) throws Exception {
		Properties p = DBS.poolProperties(type);
		p.setProperty(DBConnectionPool.MAXCONNNUMBER, String.valueOf(maxconn));
		p.setProperty(DBConnectionPool.WAITTIMEOUT, String.valueOf(timeoutMs));
		DBConnectionPool.setProperties(p);
		return DBConnectionPool.getInstance();
	}

	@Test
	public void getFreeAndReleaseAgainstTheServer() throws Exception {
		Connection admin = DBS.connect(type);
		try {
			// Taken before the pool exists, so sessions already open on the server are not counted
			// as pool connections.
			int before = sessions(admin);
			DBConnectionPool pool = pool(4, 1000);
			assertSessions(admin, before + 2); // half of maxconn opened up front

			Connection c1 = pool.getConnection();
			Connection c2 = pool.getConnection();
			Connection c3 = pool.getConnection();
			// Two connections were opened when the pool was made, so only the third borrow opens a
			// new session: 2 + 1 = 3.
			assertSessions(admin, before + 3);
			ResultSet rs = c3.createStatement().executeQuery("select 40 + 2");
			rs.next();
			assertEquals(42, rs.getInt(1));

			pool.freeConnection(c1);
			assertSame(c1, pool.getConnection()); // a freed connection is lent again, not a new one
			assertSessions(admin, before + 3);

			pool.freeConnection(c2);
			pool.freeConnection(c2); // freed twice, it is still lent to one borrower only
			assertSame(c2, pool.getConnection());
			Connection c4 = pool.getConnection();
			// With c1 and c2 both out, c4 must be a different connection, which shows the double
			// free above queued c2 only once.
			assertTrue(c4 != c2);

			pool.freeConnection(c1);
			pool.freeConnection(c2);
			pool.freeConnection(c3);
			pool.freeConnection(c4);
			// All four are handed back first; the test then expects the server to drop back to the
			// starting count, so release must close the free connections.
			pool.release();
			assertSessions(admin, before);
		} finally {
			admin.close();
		}
	}

	@Test
	public void spentPoolGivesNullWhenTheTimeoutPasses() throws Exception {
		// Both connections of a pool of two are taken and never freed, so the third request can
		// only wait out the 300 ms limit.
		DBConnectionPool pool = pool(2, 300);
		pool.getConnection();
		pool.getConnection();
		long start = System.currentTimeMillis();
		assertNull(pool.getConnection());
		// The lower bound catches a pool that gives up early; the upper bound of 1500 ms catches
		// one that starts the wait again after each wakeup.
		long waited = System.currentTimeMillis() - start;
		// it gives up once the timeout has passed, not after further rounds of waiting
		assertTrue(String.valueOf(waited), waited >= 300 && waited < 1500);
	}

	@Test
	public void connectionFreedDuringTheWaitGoesToTheWaiter() throws Exception {
		// A pool of one with a 5 s wait: its only connection is held, so the next getConnection
		// must block until the other thread frees it after about 200 ms.
		final DBConnectionPool pool = pool(1, 5000);
		final Connection held = pool.getConnection();
		Thread other = new Thread() {
			public void run() {
				try {
					// The sleep lets the main thread start waiting first; an interruption only
					// frees the connection sooner.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				pool.freeConnection(held);
			}
		};
		long start = System.currentTimeMillis();
		other.start();
		Connection got = pool.getConnection();
		assertSame(held, got);
		// Finishing well under 5 s shows the waiter was woken by the free, not by the timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Joined so the helper thread cannot touch the pool after the next test resets it.
		other.join();
	}

	@Test
	public void freeConnectionRollsBackAndRestoresAutocommit() throws Exception {
		Connection admin = DBS.connect(type);
		try {
			Statement st = admin.createStatement();
			// Dropped first so a table left by an earlier run does not make the create fail.
			st.execute("drop table if exists pooltest");
			st.execute("create table pooltest (v int)");

			DBConnectionPool pool = pool(2, 1000);
			Connection c = pool.getConnection();
			// With autocommit off the insert stays uncommitted; it would become visible to the
			// admin session only if it were committed.
			c.setAutoCommit(false);
			c.prepareStatement("insert into pooltest (v) values (1)").executeUpdate();
			pool.freeConnection(c);

			ResultSet rs = st.executeQuery("select count(*) from pooltest");
			rs.next();
			// Zero rows means the uncommitted insert was discarded when the connection went back
			// to the pool.
			assertEquals(0, rs.getInt(1));
			Connection again = pool.getConnection();
			assertNotNull(again);
			// With maxconn 2 this may or may not be the same connection; either way it must come
			// out with autocommit on again.
			assertTrue(again.getAutoCommit());
		} finally {
			admin.close();
		}
	}

	/** Waits up to 5 s for the server to show n other sessions of our user. */
	private void assertSessions(Connection admin, int n) throws Exception {
		// Polls every 100 ms up to 50 times, about 5 s at most, because a connect or close can
		// take a moment to show in the server's view.
		int seen = sessions(admin);
		for (int i = 0; i < 50 && seen != n; i++) {
			Thread.sleep(100);
			seen = sessions(admin);
		}
		assertEquals("sessions on the server", n, seen);
	}

	/** Sessions of our user on the server, other than admin's own. */
	private int sessions(Connection admin) throws SQLException {
		// Both branches count sessions of the shared test user and leave out the admin connection
		// by its server-side id; any type other than PostgreSQL takes the MariaDB query.
		String sql = type == DBType.PostgreSQL
				? "select count(*) from pg_stat_activity where usename = '" + PrivateDatabases.USER
						+ "' and pid <> pg_backend_pid()"
				: "select count(*) from information_schema.processlist where user = '" + PrivateDatabases.USER
						+ "' and id <> connection_id()";
		ResultSet rs = admin.createStatement().executeQuery(sql);
		rs.next();
		int v = rs.getInt(1);
		// Closed because assertSessions may call this up to 51 times on one admin connection.
		rs.close();
		return v;
	}
}
