/*
 * Runs ShowCipher as a separate JVM in a temporary working directory. Before that, the JDK's
 * keytool builds a JKS key store with an RSA key pair under cert/ and exports its certificate
 * there. The test is skipped when port 5431 cannot be bound. It then splits the program's output
 * into lines and checks the provider name and that an ECDHE-RSA AES-256-GCM suite appears between
 * the enabled and supported headings.
 */
package cn.com.brivotia.netcert.framework.transport.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ShowCipher run as a program, in a folder whose cert/ holds what the README's keytool commands make. */
public class ShowCipherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the command in cwd with stderr merged into stdout. All output is read to end of
	 * stream before waiting, so the child cannot stall on a full pipe. It must then finish within
	 * 60 seconds with exit code 0, and the output is shown if it does not.
	 */
	private static String run(File cwd, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int c; (c = p.getInputStream().read()) >= 0;)
			b.write(c);
		String out = b.toString();
		assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void printsTheProviderAndTheSuitesOfItsServerSocket() throws Exception {
		boolean portFree;
		// Try-with-resources closes the probe socket at once; only whether the bind succeeded is
		// kept.
		try (ServerSocket s = new ServerSocket(5431)) {
			portFree = true;
		} catch (java.io.IOException e) {
			portFree = false;
		}
		assumeTrue("ShowCipher binds port 5431, which is in use", portFree);

		File cwd = tmp.getRoot();
		new File(cwd, "cert").mkdir();
		String bin = System.getProperty("java.home") + "/bin/";
		run(cwd, bin + "keytool", "-genkeypair", "-alias", "cassl", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=ShowCipher", "-validity", "3650", "-storetype", "JKS", "-keystore", "cert/cassl.jks",
				"-storepass", "11111111", "-keypass", "11111111");
		run(cwd, bin + "keytool", "-exportcert", "-alias", "cassl", "-keystore", "cert/cassl.jks",
				"-storepass", "11111111", "-file", "cert/ca.cer");

		// Uses the class path surefire passes to forked tests when that property is set, otherwise
		// the running JVM's, so the child can load ShowCipher.
		String out = run(cwd, bin + "java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				ShowCipher.class.getName());
		List<String> lines = Arrays.asList(out.split("\r?\n"));
		assertTrue(out, lines.contains("SunJSSE"));
		assertTrue(out, lines.contains("====== enabled:"));
		int enabled = lines.indexOf("====== enabled:"), supported = lines.indexOf("====== supported:");
		// At least one line must lie between the two headings, so subList covers exactly the
		// enabled suites.
		assertTrue(out, supported > enabled + 1);
		assertTrue(out, lines.subList(enabled + 1, supported).contains("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
	}
}
