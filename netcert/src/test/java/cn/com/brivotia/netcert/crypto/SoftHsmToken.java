package cn.com.brivotia.netcert.crypto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The softhsm2 token of the tests that run the netcert.crypto facade in hard mode, one per test
 * JVM. softhsm2 reads SOFTHSM2_CONF when the JVM first loads it; Surefire points that at
 * target/softhsm2.conf, which make() writes (with a new token directory) and then makes the token
 * with softhsm2-util, before anything loads the library. Put keys on the token with importKey
 * before CryptoHandler.init, which reads the token's key store.
 */
public class SoftHsmToken {
	public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String LABEL = "netcert";
	public static final String PIN = "1234";

	/**
	 * -1 until make() has made the token. After that it holds the slot softhsm2-util reported, so
	 * later calls reuse the same token.
	 */
	private static long slot = -1;

	public static synchronized void make() throws Exception {
		if (slot >= 0)
			return;
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull("SOFTHSM2_CONF is set by Surefire", conf);
		Path dir = Files.createTempDirectory(Paths.get(conf).toAbsolutePath().getParent(), "softhsm");
		Files.write(Paths.get(conf), ("directories.tokendir = " + dir + "\nobjectstore.backend = file\n"
				+ "log.level = ERROR\n").getBytes("UTF-8"));
		// --free takes the first free slot. The new token then moves to another slot number, which
		// only the tool's output tells.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--pin", PIN,
				"--so-pin", "5678").redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the tool.
		// Stderr is merged in, so any failure text shows in the assertion message.
		String out = read(p.getInputStream());
		p.waitFor();
		Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		assertTrue(out, m.find());
		slot = Long.parseLong(m.group(1));
	}

	/** Stores the key and its certificate chain on the token under alias (their label). */
	public static void importKey(String alias, PrivateKey key, Certificate[] chain) throws Exception {
		make();
		// Called by reflection on the installed SunPKCS11 provider. A string starting with "--" is
		// taken as the config itself, not as a file name. Each call makes a new provider instance
		// on the token's slot.
		Provider p = (Provider) Provider.class.getMethod("configure", String.class).invoke(
				Security.getProvider("SunPKCS11"), "--name = test\nlibrary = " + LIBRARY + "\nslot = " + slot + "\n");
		KeyStore ks = KeyStore.getInstance("PKCS11", p);
		// The PIN logs in to the token; the entry password below stays null.
		ks.load(null, PIN.toCharArray());
		ks.setKeyEntry(alias, key, null, chain);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
}
