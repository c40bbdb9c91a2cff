/*
 * Runs the DAO end to end on a private PostgreSQL and a private MariaDB server, once per DBType
 * through the Parameterized runner. PrivateDatabases starts both servers once for the class.
 * Before each test, setUp recreates the item and stock tables over a plain connection, initialises
 * DBConnectionPool with at most 3 connections and gets ItemStorager through StoragerWraper.
 * tearDown releases and resets the pool so that the next setUp can initialise it again. The tests
 * cover save, update by key, paging, and commit and rollback of @Transaction methods, and after
 * each one they check that no pooled connection stays leased.
 */
package cn.com.brivotia.netcert.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.dao.annotation.Column;
import cn.com.brivotia.netcert.framework.dao.annotation.Key;
import cn.com.brivotia.netcert.framework.dao.annotation.Table;
import cn.com.brivotia.netcert.framework.dao.annotation.Transaction;
import cn.com.brivotia.netcert.framework.dao.aop.StoragerWraper;
import cn.com.brivotia.netcert.framework.dao.jdbc.DBType;
import cn.com.brivotia.netcert.framework.dao.jdbc.PagingResult;
import cn.com.brivotia.netcert.framework.dao.jdbc.Parameters;
import cn.com.brivotia.netcert.framework.dao.jdbc.QueryResult;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The DAO as its caller uses it: DBConnectionPool.init, then a Storager subclass proxied by
 * StoragerWraper, on a private PostgreSQL and a private MariaDB server.
 */
@RunWith(Parameterized.class)
public class StoragerWraperTest {

	/**
	 * A class rule, so the servers start and stop once for every test and both parameters.
	 */
	@ClassRule
	public static final PrivateDatabases DBS = new PrivateDatabases();

	/**
	 * "{0}" names each run after its DBType.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Iterable<Object> types() {
		return Arrays.<Object>asList(DBType.PostgreSQL, DBType.MariaDB);
	}

	@Parameterized.Parameter
	public DBType type;

	/**
	 * The proxied instance from setUp; each call goes through StoragerWraper, which supplies the
	 * connection.
	 */
	private ItemStorager storager;

	@Table("item")
	public static class Item {
		/**
		 * A generated key: save returns it as a string, and update finds the row by it.
		 */
		@Key("autoGen")
		@Column("id")
		private BigDecimal id;
		@Column("name")
		private String name;
		@Column("qty")
		private int qty;
		@Column("price")
		private BigDecimal price;

		public Item() {
		}

		Item(String name, int qty, String price) {
			this.name = name;
			this.qty = qty;
			// A null price stays null; the price column allows it.
			this.price = price == null ? null : new BigDecimal(price);
		}

		public BigDecimal getId() { return id; }
		public void setId(BigDecimal id) { this.id = id; }
		public String getName() { return name; }
		public int getQty() { return qty; }
		public BigDecimal getPrice() { return price; }
	}

	/** Two @Key columns: update must match both. */
	@Table("stock")
	public static class Stock {
		@Key
		@Column("store")
		private String store;
		@Key
		@Column("shelf")
		private int shelf;
		@Column("amount")
		private int amount;

		public Stock() {
		}

		Stock(String store, int shelf, int amount) {
			this.store = store;
			this.shelf = shelf;
			this.amount = amount;
		}

		public String getStore() { return store; }
		public int getShelf() { return shelf; }
		public int getAmount() { return amount; }
	}

	/** The caller's storager; StoragerWraper hands it its connection. */
	public static class ItemStorager extends Storager {
		public int seenInside = -1;
		public int seenOutside = -1;
		public int leasedInside = -1;
		public Connection outside;

		public ItemStorager(DBType type) {
			super(type);
		}

		public QueryResult findByName(String name) throws StoragerException {
			Parameters p = new Parameters();
			p.setString("name", name);
			// helper comes from Storager; :name is bound from Parameters by name.
			return helper.getJdbcTemplate().execQuery("select id, name, qty, price from item where name = :name", p);
		}

		public PagingResult pageByQty(int minQty, int pageNum, int pageSize) throws StoragerException {
			Parameters p = new Parameters();
			p.setInt("minQty", minQty);
			// Asks for page pageNum of pageSize rows; the PagingResult also carries the total row
			// count.
			return helper.getJdbcTemplate().execPaging("select name, qty from item where qty >= :minQty order by qty",
					p, pageNum, pageSize);
		}

		public int count() throws Exception {
			QueryResult qr = helper.getJdbcTemplate().execQuery("select count(*) as n from item", null);
			// Moves to the single row count(*) returns before reading it.
			qr.next();
			return qr.getInt("n");
		}

		@Transaction
		public void saveAllThenFail(Item... items) throws Exception {
			for (Item i : items)
				save(i);
			// Thrown after the saves; the caller receives a StoragerException whose cause is this
			// one, and none of the saves remain.
			throw new StoragerException("refused after saving");
		}

		/** Saves, then looks at the table from inside the transaction and from another connection. */
		@Transaction
		public void saveAllAndLook(Item... items) throws Exception {
			for (Item i : items)
				save(i);
			// Read through the storager's own connection, so it counts the uncommitted rows.
			seenInside = count();
			// Connections leased from the pool at this moment.
			leasedInside = DBConnectionPool.getInst().cntOfInUse();
			// Read through a separate connection, which sees only committed rows.
			seenOutside = rows(outside, "item");
		}

		/** Not a transaction itself: one transaction, then a plain save, then a failure. */
		public void lookThenSaveThenFail(Item looked, Item plain) throws Exception {
			// The test expects both rows to survive the throw: the transaction committed when it
			// returned, and the failure does not undo the plain save.
			saveAllAndLook(looked);
			save(plain);
			throw new StoragerException("refused after the transaction");
		}
	}

	@Before
	public void setUp() throws Exception {
		Connection c = DBS.connect(type);
		try {
			Statement st = c.createStatement();
			// Dropping and recreating the tables gives each test empty ones and restarts the
			// generated ids.
			st.execute("drop table if exists item");
			st.execute("drop table if exists stock");
			st.execute("create table item (" + (type == DBType.PostgreSQL ? "id serial" : "id int auto_increment")
					+ " primary key, name varchar(40) not null unique, qty int not null, price numeric(12,2))");
			st.execute("create table stock (store varchar(20) not null, shelf int not null, amount int not null,"
					+ " primary key (store, shelf))");
			st.close();
		} finally {
			c.close();
		}
		Properties p = DBS.poolProperties(type);
		// Three connections at most; WAITTIMEOUT is set to 5.
		p.setProperty(DBConnectionPool.MAXCONNNUMBER, "3");
		p.setProperty(DBConnectionPool.WAITTIMEOUT, "5");
		DBConnectionPool.init(p);
		storager = (ItemStorager) new StoragerWraper().getClazz(ItemStorager.class, type);
	}

	@After
	public void tearDown() {
		// initWithoutMaxconnLeavesNoPool ends with no pool, so getInst may be null here.
		if (DBConnectionPool.getInst() != null)
			DBConnectionPool.getInst().release();
		// Clears the pool so the next setUp's init takes effect.
		DBConnectionPool.reset();
	}

	@Test
	public void saveUpdateAndQueryByName() throws Exception {
		String key1 = storager.save(new Item("pen", 3, "1.50"));
		String key2 = storager.save(new Item("ink", 7, "12.25"));
		// On the freshly created table the generated keys follow one another.
		assertEquals(Integer.parseInt(key1) + 1, Integer.parseInt(key2));

		QueryResult qr = storager.findByName("ink");
		assertTrue(qr.next());
		assertEquals(Integer.parseInt(key2), qr.getInt("id"));
		assertEquals("ink", qr.getString("name"));
		assertEquals(7, qr.getInt("qty"));
		assertEquals(new BigDecimal("12.25"), qr.getBigDecimal("price"));
		assertFalse(qr.next());

		// update by key: a null field (name) keeps its value, the others change
		Item change = new Item(null, 9, "13.00");
		change.setId(new BigDecimal(key2));
		storager.update(change);

		qr = storager.findByName("ink");
		assertTrue(qr.next());
		assertEquals(9, qr.getInt("qty"));
		assertEquals(new BigDecimal("13.00"), qr.getBigDecimal("price"));
		qr = storager.findByName("pen");
		assertTrue(qr.next());
		assertEquals(3, qr.getInt("qty"));
		assertEquals(new BigDecimal("1.50"), qr.getBigDecimal("price"));
		// Each call gave its connection back to the pool.
		assertEquals(0, DBConnectionPool.getInst().cntOfInUse());
	}

	@Test
	public void pagingGivesTotalAndTheRowsOfThePage() throws Exception {
		for (int q = 1; q <= 7; q++)
			storager.save(new Item("n" + q, q, null));

		// Worked: qty >= 2 matches n2..n7, 6 rows; page 2 of size 2 holds rows 3 and 4 by qty, n4
		// and n5.
		PagingResult page = storager.pageByQty(2, 2, 2);
		assertEquals(6, page.getTotalRow());
		assertEquals(2, page.getPageNum());
		assertEquals(2, page.getPageSize());
		assertEquals(Arrays.asList("n4", "n5"), names(page.getQueryResult()));

		// the last page holds what is left
		page = storager.pageByQty(2, 2, 4);
		assertEquals(6, page.getTotalRow());
		assertEquals(Arrays.asList("n6", "n7"), names(page.getQueryResult()));
	}

	@Test
	public void transactionThatThrowsLeavesNothingBehind() throws Exception {
		try {
			storager.saveAllThenFail(new Item("a", 1, "1"), new Item("b", 2, "2"));
			fail();
		} catch (StoragerException e) {
			// The message sits on the cause: the wrapper wraps what the method threw.
			assertEquals("refused after saving", e.getCause().getMessage());
		}
		assertEquals(0, rows(type, "item"));
		assertEquals(0, DBConnectionPool.getInst().cntOfInUse());
		// the connection went back to the pool in autocommit: a plain save afterwards stays
		storager.save(new Item("c", 3, "3"));
		assertEquals(1, rows(type, "item"));
	}

	@Test
	public void transactionThatReturnsCommitsAndNestedCallsShareOneConnection() throws Exception {
		Connection outside = DBS.connect(type);
		try {
			storager.outside = outside;
			// Expected: 2 rows seen inside, 1 connection leased for all the saves and the count, 0
			// rows seen outside before commit, 2 after it.
			storager.saveAllAndLook(new Item("a", 1, "1"), new Item("b", 2, "2"));
			assertEquals(2, storager.seenInside);
			assertEquals(1, storager.leasedInside);
			assertEquals(0, storager.seenOutside);
			assertEquals(2, rows(outside, "item"));
		} finally {
			outside.close();
		}
		assertEquals(0, DBConnectionPool.getInst().cntOfInUse());
	}

	@Test
	public void workDoneAfterATransactionReturnedOutlivesALaterFailure() throws Exception {
		Connection outside = DBS.connect(type);
		try {
			storager.outside = outside;
			try {
				storager.lookThenSaveThenFail(new Item("a", 1, "1"), new Item("b", 2, "2"));
				fail();
			} catch (StoragerException e) {
				assertEquals("refused after the transaction", e.getCause().getMessage());
			}
			assertEquals(2, rows(outside, "item"));
		} finally {
			outside.close();
		}
		assertEquals(0, DBConnectionPool.getInst().cntOfInUse());
	}

	@Test
	public void updateWithTwoKeysChangesOnlyTheRowBothMatch() throws Exception {
		storager.save(new Stock("north", 1, 10));
		storager.save(new Stock("north", 2, 20));
		storager.save(new Stock("south", 1, 30));

		// Matches store and shelf together: only north/2 changes, and north/1 and south/1 keep 10
		// and 30.
		storager.update(new Stock("north", 2, 99));

		Connection c = DBS.connect(type);
		try {
			ResultSet rs = c.createStatement().executeQuery("select store, shelf, amount from stock order by store, shelf");
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(rs.getString(1)).append(rs.getInt(2)).append('=').append(rs.getInt(3)).append(' ');
			assertEquals("north1=10 north2=99 south1=30 ", sb.toString());
		} finally {
			c.close();
		}
	}

	@Test
	public void updateWithoutKeyValueIsRefusedAndChangesNothing() throws Exception {
		storager.save(new Item("pen", 3, "1.50"));
		try {
			// The id is null, so the update is refused, and the cause says the key "MUST be set";
			// qty stays 3.
			storager.update(new Item("pen", 4, "2.00"));
			fail();
		} catch (StoragerException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("MUST be set"));
		}
		QueryResult qr = storager.findByName("pen");
		assertTrue(qr.next());
		assertEquals(3, qr.getInt("qty"));

		// an empty string key is no key either: no row of shelf 1 changes
		storager.save(new Stock("north", 1, 10));
		storager.save(new Stock("south", 1, 30));
		try {
			// An empty store counts as unset even though shelf 1 matches both rows; the sum stays
			// 10 + 30 = 40.
			storager.update(new Stock("", 1, 0));
			fail();
		} catch (StoragerException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("MUST be set"));
		}
		Connection c = DBS.connect(type);
		try {
			ResultSet rs = c.createStatement().executeQuery("select sum(amount) from stock");
			rs.next();
			assertEquals(40, rs.getInt(1));
		} finally {
			c.close();
		}
	}

	@Test
	public void initWithoutMaxconnLeavesNoPool() {
		// setUp already made a pool, so it is released and reset before init is tried without
		// MAXCONNNUMBER.
		DBConnectionPool.getInst().release();
		DBConnectionPool.reset();
		Properties p = DBS.poolProperties(type);
		p.setProperty(DBConnectionPool.WAITTIMEOUT, "5");
		DBConnectionPool.init(p);
		// Without a maximum, init creates no pool.
		assertNull(DBConnectionPool.getInst());
	}

	private static java.util.List<String> names(QueryResult qr) throws SQLException {
		java.util.List<String> l = new java.util.ArrayList<String>();
		// Drains the result, keeping the row order of the query.
		while (qr.next())
			l.add(qr.getString("name"));
		return l;
	}

	private int rows(DBType t, String table) throws SQLException {
		Connection c = DBS.connect(t);
		try {
			return rows(c, table);
		} finally {
			c.close();
		}
	}

	static int rows(Connection c, String table) throws SQLException {
		// The table name is joined straight into the SQL; callers pass only the fixed table names.
		ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
		rs.next();
		int n = rs.getInt(1);
		rs.close();
		return n;
	}
}
