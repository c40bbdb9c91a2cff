package cn.com.brivotia.netcert.framework.transport.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MCast between two network namespaces made for the test and joined by a veth pair, so that no
 * datagram leaves them. Each side is its own JVM (MCast keeps its settings and receiver per JVM).
 * Needs root; skipped otherwise.
 */
public class MCastTest {
	/**
	 * The process id is the part of "pid@host" before the '@'. It keeps namespace and link names
	 * unique when test JVMs run side by side.
	 */
	private static final String ID = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	private static final String NS_A = "fwmca" + ID, NS_B = "fwmcb" + ID;
	/**
	 * Interface names are limited to 15 characters, and "fwa" plus a pid stays within that.
	 */
	private static final String ETH_A = "fwa" + ID, ETH_B = "fwb" + ID;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Process> started = new ArrayList<Process>();

	/** Run inside a namespace: "receive SECONDS" prints what MCast.run hands over; "send TEXT" sends it 3 times. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			if ("receive".equals(args[0])) {
				final Object lock = new Object();
				final List<String> got = new ArrayList<String>();
				MCast.run(new ISyncProcessor() {
					public void process(byte[] data) {
						synchronized (lock) {
							got.add(new String(data));
							lock.notifyAll();
						}
					}
				});
				// This pause gives the receiver thread time to join the group before the test is
				// told "ready".
				Thread.sleep(500); // the receiver thread joins the group
				System.out.println("ready");
				System.out.flush();
				synchronized (lock) {
					// The wait is timed and checked in a loop, so an early wakeup still waits out
					// the rest. Math.max keeps the wait from ever being wait(0), which waits
					// forever.
					long end = System.currentTimeMillis() + Long.parseLong(args[1]) * 1000;
					while (got.isEmpty() && System.currentTimeMillis() < end)
						lock.wait(Math.max(1, end - System.currentTimeMillis()));
					System.out.println(got.isEmpty() ? "nothing" : "got:" + got.get(0));
				}
			} else {
				// The text is sent three times, 200 ms apart. The receiver reports only the first
				// one it gets.
				for (int i = 0; i < 3; i++) {
					MCast.send(args[1].getBytes());
					Thread.sleep(200);
				}
			}
		}
	}

	/**
	 * The output is drained before waitFor so the child cannot stall on a full pipe. The result is
	 * -1 if it has not finished within 20 seconds.
	 */
	private static int sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		while (p.getInputStream().read() >= 0)
			;
		return p.waitFor(20, TimeUnit.SECONDS) ? p.exitValue() : -1;
	}

	private static void must(String... cmd) throws Exception {
		assertEquals(String.join(" ", cmd), 0, sh(cmd));
	}

	@Before
	public void namespaces() throws Exception {
		// assumeTrue skips the test rather than failing it on a machine without root.
		assumeTrue("needs root for ip netns", "root".equals(System.getProperty("user.name")));
		assumeTrue("needs ip (iproute2)", new File("/usr/sbin/ip").exists() || new File("/sbin/ip").exists()
				|| new File("/usr/bin/ip").exists() || new File("/bin/ip").exists());
		must("ip", "netns", "add", NS_A);
		must("ip", "netns", "add", NS_B);
		must("ip", "link", "add", ETH_A, "type", "veth", "peer", "name", ETH_B);
		must("ip", "link", "set", ETH_A, "netns", NS_A);
		must("ip", "link", "set", ETH_B, "netns", NS_B);
		// Each side gets its own address in one /24, on its end of the veth pair.
		String[][] sides = { { NS_A, ETH_A, "10.213.7.1/24" }, { NS_B, ETH_B, "10.213.7.2/24" } };
		for (String[] s : sides) {
			must("ip", "netns", "exec", s[0], "ip", "link", "set", "lo", "up");
			must("ip", "netns", "exec", s[0], "ip", "addr", "add", s[2], "dev", s[1]);
			must("ip", "netns", "exec", s[0], "ip", "link", "set", s[1], "up");
			must("ip", "netns", "exec", s[0], "ip", "route", "add", "224.0.0.0/4", "dev", s[1]);
		}
	}

	@After
	public void cleanUp() throws Exception {
		// The JVMs are stopped before the namespaces they run in are deleted.
		for (Process p : started)
			p.destroyForcibly();
		sh("ip", "netns", "del", NS_A);
		sh("ip", "netns", "del", NS_B);
		sh("ip", "link", "del", ETH_A); // left behind only if moving it failed
	}

	/**
	 * A JVM in the namespace, in a folder whose lib/mcast.conf names the group and port; no
	 * ethName: the namespace routes the group to its veth.
	 */
	private Process java(String ns, String... args) throws Exception {
		// Each JVM gets its own folder, so each reads its own lib/mcast.conf.
		File cwd = tmp.newFolder();
		new File(cwd, "lib").mkdir();
		Files.write(new File(cwd, "lib/mcast.conf").toPath(),
				"ip=225.0.0.1\nport=4000\nTTL=1\n".getBytes());
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns,
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				Probe.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// stderr is inherited so the child's errors appear in the test output. stdout stays piped
		// for line().
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		started.add(p);
		return p;
	}

	/**
	 * This skips any other output and returns null if the stream ends first.
	 */
	private static String line(BufferedReader r) throws Exception {
		String l;
		while ((l = r.readLine()) != null)
			if (l.equals("ready") || l.startsWith("got:") || l.equals("nothing"))
				return l;
		return null;
	}

	@Test
	public void sentDataReachesTheGroupInTheOtherNamespaceButNotTheSendersOwn() throws Exception {
		// Each receiver waits at most 15 seconds for something to arrive.
		Process a = java(NS_A, "receive", "15");
		Process b = java(NS_B, "receive", "15");
		BufferedReader aOut = new BufferedReader(new InputStreamReader(a.getInputStream()));
		BufferedReader bOut = new BufferedReader(new InputStreamReader(b.getInputStream()));
		assertEquals("ready", line(aOut));
		assertEquals("ready", line(bOut));

		Process send = java(NS_B, "send", "from b");
		// The exit value is taken as -1 if the sender has not finished within 20 seconds.
		assertEquals(0, send.waitFor(20, TimeUnit.SECONDS) ? send.exitValue() : -1);
		// A's receiver reports the text B sent.
		assertEquals("got:from b", line(aOut));

		send = java(NS_A, "send", "from a");
		assertEquals(0, send.waitFor(20, TimeUnit.SECONDS) ? send.exitValue() : -1);
		// send turns multicast loopback off: the first thing B's receiver hears is A's, not B's own
		assertEquals("got:from a", line(bOut));
	}
}
