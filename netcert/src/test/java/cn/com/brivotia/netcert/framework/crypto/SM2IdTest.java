/*
 * Checks that the SM2 signing and verifying ids follow the presence of lib/sm2id.conf, giving each
 * case a fresh child JVM. run starts Probe in a given folder on the test class path and returns
 * its merged output once it exits with status 0. Probe prints both ids and, for each "index:id"
 * argument, runs ExportCSR into keys/ and parses the request back with signature checking,
 * printing OK or FAIL. Each test then searches that output for the expected lines: without the
 * file both ids are the default, and with it they come from the file.
 */
package cn.com.brivotia.netcert.framework.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.ExportCSRTest;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SM2Id reads lib/sm2id.conf of the working directory once, when the class loads; each case runs
 * ExportCSR and the CSR check in a JVM of its own, started in a folder with or without the file.
 */
public class SM2IdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child JVM: prints the ids, exports the CSRs named by the arguments and parses each back with verification. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			System.out.println("ids sign=" + SM2Id.getSignId("CSR") + " verify=" + SM2Id.getVerifyId("CSR"));
			Security.addProvider(new InfosecProvider());
			for (String a : args) {
				// The limit -1 keeps a trailing empty field, so "b:" yields p[1] = "" instead of a
				// one-element array that would make p[1] throw.
				String[] p = a.split(":", -1); // index:id
				List<String> argv = new ArrayList<String>();
				// The index is both the subject CN and the name of the .csr file read back below;
				// "keys" resolves against the child's working folder.
				for (String s : new String[] { "CN=" + p[0], "SOFT", p[0], "256", "SM3withSM2", "11111111", "keys" })
					argv.add(s);
				// An empty id adds no eighth argument, so ExportCSR runs in its seven-argument
				// form.
				if (p[1].length() > 0)
					argv.add(p[1]);
				cn.com.brivotia.netcert.ExportCSR.main(argv.toArray(new String[0]));
				try {
					// The true argument makes parseCSR verify the signature. A failure is printed
					// rather than thrown, so later CSRs still run and each result shows as a line.
					Pkcs10 csr = Pkcs10.parseCSR(ExportCSRTest.der(new File("keys", p[0] + ".csr")), true);
					System.out.println(p[0] + " OK " + csr.getSubject());
				} catch (Exception e) {
					System.out.println(p[0] + " FAIL " + e.getMessage());
				}
			}
		}
	}

	private String run(File dir, String... csrs) throws Exception {
		new File(dir, "keys").mkdirs();
		List<String> cmd = new ArrayList<String>();
		// Uses the java executable of the JVM running the test.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		// When the surefire.test.class.path property is set, it is used, because the JVM's own
		// class path may not list the test classes under Maven Surefire.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(Probe.class.getName());
		for (String c : csrs)
			cmd.add(c);
		// The working folder decides whether lib/sm2id.conf is found. Merging stderr puts the
		// child's errors into the returned text.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// The output is drained fully before waitFor, so the child never blocks on a full pipe.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		// The output is the assertion message, so a nonzero exit shows the child's log.
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}

	@Test
	public void withoutTheFileBothIdsAreTheDefaultAndOnlyCsrsSignedUnderItVerify() throws Exception {
		// a signs with the default id written out explicitly, and b signs with no id.
		String out = run(tmp.newFolder(), "a:1234567812345678", "b:");
		assertTrue(out, out.contains("NOT found, default SM2 ID used."));
		assertTrue(out, out.contains("ids sign=1234567812345678 verify=1234567812345678"));
		assertTrue(out, out.contains("a OK CN=a"));
		assertTrue(out, out.contains("b FAIL Invalid CSR: verify signature failed."));
	}

	@Test
	public void lib_sm2idConfSetsTheIdsAndAnEmptyVerifyIdChecksCsrsMadeWithoutAnId() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "lib").mkdir();
		// This file sets a signing id and an empty verifying id.
		Files.write(new File(dir, "lib/sm2id.conf").toPath(), "sign=ALICE@EXAMPLE\nverify=\n".getBytes());
		String out = run(dir, "a:1234567812345678", "b:");
		assertTrue(out, out.contains("sm2id.conf loaded, and SM2 ID used."));
		// The trailing newline pins the verify id as empty.
		assertTrue(out, out.contains("ids sign=ALICE@EXAMPLE verify=\n"));
		assertTrue(out, out.contains("a FAIL Invalid CSR: verify signature failed."));
		assertTrue(out, out.contains("b OK CN=b"));
	}
}
