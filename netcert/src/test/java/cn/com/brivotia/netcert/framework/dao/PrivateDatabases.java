package cn.com.brivotia.netcert.framework.dao;

import cn.com.brivotia.netcert.framework.dao.jdbc.DBType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Class rule for the database tests: starts a private PostgreSQL and a private MariaDB server, each
 * on a free 127.0.0.1 port with its files under dbservers/ in the working directory (Surefire runs in
 * ${netcert.build}/work), and stops and removes both after the class; a failed start reports the end of the
 * server's log. Both hold a database "netcert" that the
 * user "netcert" (password "netcert") owns.
 *
 * Needs Debian's postgresql-15 (/usr/lib/postgresql/15/bin/initdb, pg_ctl) and mariadb-server
 * (mariadb-install-db, mariadbd). PostgreSQL refuses to run as root, so as root initdb and pg_ctl run
 * as the "postgres" user that the package creates; mariadbd runs as root with --user=root.
 */
public class PrivateDatabases extends ExternalResource {
	/**
	 * User, password and database share one name on both servers.
	 */
	public static final String USER = "netcert";
	public static final String PASSWORD = "netcert";
	public static final String DATABASE = "netcert";

	/**
	 * Limit for each setup command, for pg_ctl start, for mariadbd to accept a login and for its
	 * shutdown.
	 */
	private static final long WAIT_SECONDS = 60;

	/**
	 * Resolved against the working directory when the rule is created.
	 */
	private final File root = new File("dbservers").getAbsoluteFile();
	private boolean asRoot;

	private int pgPort = -1;
	private File pgBase;
	private String pgBin;

	private int myPort = -1;
	private File myBase;
	private File mySocket;
	private Process mariadbd;

	@Override
	protected void before() throws Throwable {
		root.mkdirs();
		// A new folder's owner is this process's user, so uid 0 means running as root.
		asRoot = ((Integer) Files.getAttribute(root.toPath(), "unix:uid")).intValue() == 0;
		try {
			startPostgreSQL();
			startMariaDB();
		} catch (Throwable e) {
			after();
			throw e;
		}
	}

	@Override
	protected void after() {
		// Both stop methods catch their own exceptions, so MariaDB is stopped even when PostgreSQL
		// fails to stop.
		stopPostgreSQL();
		stopMariaDB();
	}

	public String driver(DBType type) {
		// Every type other than PostgreSQL gets the MariaDB driver.
		return type == DBType.PostgreSQL ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver";
	}

	public String url(DBType type) {
		if (type == DBType.PostgreSQL)
			return "jdbc:postgresql://127.0.0.1:" + pgPort + "/" + DATABASE;
		return "jdbc:mariadb://127.0.0.1:" + myPort + "/" + DATABASE;
	}

	/** dbdriver, dburl, dbuser and dbpwd, the keys both connection pools read. */
	public Properties poolProperties(DBType type) {
		Properties p = new Properties();
		p.setProperty("dbdriver", driver(type));
		p.setProperty("dburl", url(type));
		p.setProperty("dbuser", USER);
		p.setProperty("dbpwd", PASSWORD);
		return p;
	}

	/** A plain connection of its own, outside every pool, for setting up and looking at tables. */
	public Connection connect(DBType type) throws SQLException {
		return DriverManager.getConnection(url(type), USER, PASSWORD);
	}

	// ---------------------------------------------------------------- PostgreSQL

	private void startPostgreSQL() throws Exception {
		pgBin = postgresBin();
		pgPort = freePort();
		pgBase = new File(root, "pg-" + pgPort);
		pgBase.mkdirs();
		if (asRoot) {
			chown(pgBase, "postgres");
			// The postgres user must reach the folder; where a parent is closed to it (a checkout
			// under /root, say) the server lives in a temporary folder instead.
			if (run(Arrays.asList("runuser", "-u", "postgres", "--", "test", "-w", pgBase.getPath()), root,
					null) != 0) {
				// pgBase is still empty here, so a plain delete removes it.
				pgBase.delete();
				pgBase = Files.createTempDirectory("netcert-pg-").toFile();
				chown(pgBase, "postgres");
			}
		}
		File log = new File(pgBase, "setup.log");
		// -U makes netcert the superuser, and --auth=trust lets it in without checking the
		// password. --no-sync skips fsync.
		check(run(asPostgres(pgBin + "/initdb", "-D", new File(pgBase, "data").getPath(), "-U", USER,
				"--auth=trust", "-E", "UTF8", "--no-locale", "--no-sync"), pgBase, log), log);
		// TCP on 127.0.0.1 only (-k '' turns the Unix socket off), fsync off (-F).
		check(run(asPostgres(pgBin + "/pg_ctl", "-D", new File(pgBase, "data").getPath(), "-l",
				new File(pgBase, "server.log").getPath(), "-w", "-t", String.valueOf(WAIT_SECONDS), "-o",
				"-h 127.0.0.1 -p " + pgPort + " -k '' -F", "start"), pgBase, log), new File(pgBase, "server.log"));
		// Connects to the "postgres" database that initdb creates. Since netcert creates
		// "netcert", it owns it.
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + pgPort + "/postgres", USER,
				PASSWORD);
		try {
			Statement st = c.createStatement();
			st.execute("create database " + DATABASE);
			st.close();
		} finally {
			c.close();
		}
	}

	/**
	 * pg_ctl stop runs only while postmaster.pid exists; the folder is deleted either way.
	 */
	private void stopPostgreSQL() {
		if (pgBase == null)
			return;
		File data = new File(pgBase, "data");
		try {
			if (new File(data, "postmaster.pid").exists()) {
				run(asPostgres(pgBin + "/pg_ctl", "-D", data.getPath(), "-m", "fast", "-w", "stop"), pgBase,
						new File(pgBase, "setup.log"));
			}
			delete(pgBase);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared so that a second call does nothing.
		pgBase = null;
	}

	private List<String> asPostgres(String... cmd) {
		List<String> l = new ArrayList<String>();
		if (asRoot)
			l.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
		l.addAll(Arrays.asList(cmd));
		return l;
	}

	/** The newest /usr/lib/postgresql/N/bin that holds initdb (Debian's layout). */
	private static String postgresBin() throws IOException {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		if (versions != null) {
			// Newest first: numeric folder names sort descending, and names that are not numbers
			// (-1) sort last.
			Arrays.sort(versions, new Comparator<File>() {
				public int compare(File a, File b) {
					return versionOf(b) - versionOf(a);
				}
			});
			for (File v : versions) {
				if (new File(v, "bin/initdb").canExecute())
					return new File(v, "bin").getPath();
			}
		}
		throw new IOException("PostgreSQL server not found under /usr/lib/postgresql: install postgresql-15");
	}

	private static int versionOf(File f) {
		try {
			return Integer.parseInt(f.getName());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- MariaDB

	private void startMariaDB() throws Exception {
		String installDb = findBinary("mariadb-install-db");
		String server = findBinary("mariadbd");
		myPort = freePort();
		myBase = new File(root, "mariadb-" + myPort);
		myBase.mkdirs();
		File data = new File(myBase, "data");
		File log = new File(myBase, "setup.log");

		// --no-defaults keeps any system option file out of the private server.
		List<String> install = new ArrayList<String>(Arrays.asList(installDb, "--no-defaults",
				"--datadir=" + data.getPath(), "--auth-root-authentication-method=normal", "--skip-test-db",
				"--skip-name-resolve", "--innodb-log-file-size=8M"));
		if (asRoot)
			install.add("--user=root");
		check(run(install, myBase, log), log);

		File init = new File(myBase, "init.sql");
		Files.write(init.toPath(), ("CREATE DATABASE IF NOT EXISTS " + DATABASE + ";\n"
				+ "CREATE USER IF NOT EXISTS '" + USER + "'@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "';\n"
				+ "GRANT ALL ON " + DATABASE + ".* TO '" + USER + "'@'127.0.0.1';\n")
				.getBytes(StandardCharsets.US_ASCII));

		// A Unix socket path may not exceed about 100 bytes, so it goes to the temporary folder.
		mySocket = new File(System.getProperty("java.io.tmpdir"), "netcert-mariadb-" + myPort + ".sock");
		File serverLog = new File(myBase, "server.log");
		List<String> cmd = new ArrayList<String>(Arrays.asList(server, "--no-defaults",
				"--datadir=" + data.getPath(), "--port=" + myPort, "--bind-address=127.0.0.1",
				"--socket=" + mySocket.getPath(), "--pid-file=" + new File(myBase, "mariadbd.pid").getPath(),
				"--log-error=" + serverLog.getPath(), "--skip-name-resolve", "--init-file=" + init.getPath(),
				"--innodb-log-file-size=8M", "--innodb-buffer-pool-size=32M", "--innodb-use-native-aio=0"));
		if (asRoot)
			cmd.add("--user=root");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(myBase).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		// mariadbd stays a child of this JVM in the foreground; stopMariaDB ends it.
		mariadbd = pb.start();

		// Polls every 200 ms until a TCP login as netcert works, which also shows init.sql ran. It
		// gives up when the process exits or 60 s pass, reporting the end of server.log.
		long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
		while (true) {
			try {
				connect(DBType.MariaDB).close();
				return;
			} catch (SQLException e) {
				if (!mariadbd.isAlive() || System.currentTimeMillis() > end) {
					throw new IOException("mariadbd did not start: " + tail(serverLog), e);
				}
				Thread.sleep(200);
			}
		}
	}

	private void stopMariaDB() {
		if (myBase == null)
			return;
		try {
			if (mariadbd != null) {
				// destroy asks the server to stop; if it has not exited after 60 s it is killed.
				mariadbd.destroy();
				if (!mariadbd.waitFor(WAIT_SECONDS, TimeUnit.SECONDS)) {
					mariadbd.destroyForcibly().waitFor();
				}
				mariadbd = null;
			}
			delete(myBase);
			// The socket lives outside myBase, so it is removed on its own.
			mySocket.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		myBase = null;
	}

	private static String findBinary(String name) throws IOException {
		// Fixed system folders are searched before PATH.
		List<String> dirs = new ArrayList<String>(Arrays.asList("/usr/sbin", "/usr/bin", "/usr/local/bin"));
		dirs.addAll(Arrays.asList(System.getenv("PATH") == null ? new String[0]
				: System.getenv("PATH").split(File.pathSeparator)));
		for (String d : dirs) {
			File f = new File(d, name);
			if (f.canExecute())
				return f.getPath();
		}
		throw new IOException(name + " not found: install mariadb-server");
	}

	// ---------------------------------------------------------------- shared

	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** Runs a command to its end with its output appended to log (or dropped); returns its exit code. */
	private static int run(List<String> cmd, File dir, File log) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.redirectOutput(log == null ? ProcessBuilder.Redirect.to(new File("/dev/null"))
				: ProcessBuilder.Redirect.appendTo(log));
		Process p = pb.start();
		// A command still running after 60 s is killed and reported as an IOException rather than
		// hanging the class.
		if (!p.waitFor(WAIT_SECONDS, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("timed out: " + cmd);
		}
		return p.exitValue();
	}

	private static void check(int rc, File log) throws IOException {
		if (rc != 0)
			throw new IOException("exit code " + rc + ": " + tail(log));
	}

	private static String tail(File log) {
		try {
			String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			// Keeps the last 2000 characters. A missing log gives a note instead of throwing, so
			// the error being reported is not lost.
			return s.length() > 2000 ? s.substring(s.length() - 2000) : s;
		} catch (IOException e) {
			return "(no log " + log + ")";
		}
	}

	private static void chown(File f, String user) throws IOException {
		UserPrincipalLookupService users = f.toPath().getFileSystem().getUserPrincipalLookupService();
		// Needs root, and the named user must exist.
		Files.setOwner(f.toPath(), users.lookupPrincipalByName(user));
	}

	private static void delete(File dir) throws IOException {
		if (!dir.exists())
			return;
		Stream<Path> walk = Files.walk(dir.toPath());
		try {
			// Reverse order puts children before their parents, so each folder is empty when
			// deleted.
			Object[] paths = walk.sorted(Comparator.reverseOrder()).toArray();
			for (Object p : paths)
				Files.delete((Path) p);
		} finally {
			walk.close();
		}
	}
}
