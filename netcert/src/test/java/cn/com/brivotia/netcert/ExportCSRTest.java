/*
 * Runs ExportCSR.main on the software engine and checks the request files it writes to a temporary
 * folder. Each request must parse, verify, and carry the given subject, signature algorithm and
 * public key, and the expected key files must exist. The static der helper turns a written file
 * back into DER, and HsmDriverTest uses it too. HSM.getInst("") holds keys in a cache across
 * calls, so clearCache runs before any call that must read a key back from its files.
 */
package cn.com.brivotia.netcert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftImpl;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 004 cn.com.brivotia.netcert.ExportCSR with the SOFT engine. */
public class ExportCSRTest {
	/**
	 * X509Name equality compares the parsed subject, not the text.
	 */
	private static final String SUBJECT = "CN=Alice,OU=Dev,O=Example,C=CN";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The DER of a CSR file as ExportCSR writes it (PEM lines between the two markers). */
	public static byte[] der(File csr) throws Exception {
		// Lines split on \r?\n, so CRLF and LF files both parse.
		String pem = new String(Files.readAllBytes(csr.toPath()), "US-ASCII");
		assertTrue(pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
		// endsWith is exact, so a trailing newline after the end marker fails the check.
		assertTrue(pem.endsWith("-----END NEW CERTIFICATE REQUEST-----"));
		String[] lines = pem.split("\r?\n");
		StringBuilder b = new StringBuilder();
		// Indexes 1 to length-2 skip the two marker lines, and each body line may hold at most 64
		// characters.
		for (int i = 1; i < lines.length - 1; i++) {
			assertTrue(lines[i].length() <= 64);
			b.append(lines[i]);
		}
		return Base64.decode(b.toString());
	}

	@Test
	public void softSm2AndRsaKeysGiveCsrsThatVerify() throws Exception {
		String dir = tmp.getRoot().getPath();
		// Arguments are subject, engine, key label, key bits, signature algorithm, password and
		// output directory, plus an optional SM2 id. Output files are named after the label:
		// sm2.csr, sm2.pub, sm2.pri.
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "sm2", "256", "SM3withSM2", "11111111", dir, "1234567812345678" });
		// The lowercase engine name works as well, and the RSA run takes no id; its key goes to
		// rsa.jks.
		ExportCSR.main(new String[] { SUBJECT, "soft", "rsa", "2048", "SHA256withRSA", "11111111", dir });

		// true makes parseCSR check the signature; a failed check throws "verify signature
		// failed".
		Pkcs10 sm2 = Pkcs10.parseCSR(der(new File(dir, "sm2.csr")), true);
		assertEquals(new X509Name(SUBJECT), sm2.getSubject());
		assertEquals(IHSM.SM3withSM2Oid, sm2.getCsr().getSignatureAlgorithm().getObjectId().getId());
		assertArrayEquals(Files.readAllBytes(new File(dir, "sm2.pub").toPath()), sm2.getPublicKey().getEncoded());
		assertTrue(new File(dir, "sm2.pri").exists());

		Pkcs10 rsa = Pkcs10.parseCSR(der(new File(dir, "rsa.csr")), true);
		assertEquals(new X509Name(SUBJECT), rsa.getSubject());
		assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
				rsa.getCsr().getSignatureAlgorithm().getObjectId().getId());
		assertEquals(2048, ((RSAPublicKey) rsa.getPublicKey()).getModulus().bitLength());
		assertTrue(new File(dir, "rsa.jks").exists());
		assertTrue(rsa.getCertificateExtension().isEmpty());

		// a second request from the same key: the key files are reused, not remade
		((SoftImpl) HSM.getInst("")).clearCache();
		// After clearCache the key must come from sm2.pub/sm2.pri, and the subject changes, so an
		// equal public key shows the files were reused.
		ExportCSR.main(new String[] { "CN=Again", "SOFT", "sm2", "256", "SM3withSM2", "11111111", dir, "1234567812345678" });
		Pkcs10 again = Pkcs10.parseCSR(der(new File(dir, "sm2.csr")), true);
		assertArrayEquals(sm2.getPublicKey().getEncoded(), again.getPublicKey().getEncoded());
		assertEquals(new X509Name("CN=Again"), again.getSubject());
	}

	@Test
	public void aCsrSignedUnderAnotherSm2IdDoesNotVerifyAndAWrongPasswordSignsNone() throws Exception {
		String dir = tmp.getRoot().getPath();
		// false skips the signature check, so the subject still parses while verification rejects
		// a request signed under this id.
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "other", "256", "SM3withSM2", "11111111", dir, "ALICE@EXAMPLE" });
		byte[] other = der(new File(dir, "other.csr"));
		assertEquals(new X509Name(SUBJECT), Pkcs10.parseCSR(other, false).getSubject());
		assertRejected(other);

		// without an SM2 id the digest is SM3 of the request alone
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "noid", "256", "SM3withSM2", "11111111", dir });
		byte[] noId = der(new File(dir, "noid.csr"));
		assertRejected(noId);
		Pkcs10 p = Pkcs10.parseCSR(noId, false);
		// The null id makes verify accept the signature over the DER of the request info, which
		// shows the signature covers exactly those bytes.
		assertTrue(HSM.getInst("").verify(p.getCsr().getCertificationRequestInfo().getDEREncoded(),
				p.getCsr().getSignature().getBytes(), p.getPublicKey(), IHSM.SM3withSM2Oid, null));

		((SoftImpl) HSM.getInst("")).clearCache();
		try {
			ExportCSR.main(new String[] { SUBJECT, "SOFT", "noid", "256", "SM3withSM2", "22222222", dir, "1234567812345678" });
			fail("signed with a wrong password");
		} catch (CryptoException expected) {
		}
		assertArrayEquals(noId, der(new File(dir, "noid.csr")));
	}

	/**
	 * fail throws AssertionError, an Error that catch(Exception) does not trap, so a request that
	 * verifies still fails the test.
	 */
	private static void assertRejected(byte[] csr) {
		try {
			Pkcs10.parseCSR(csr, true);
			fail("CSR verified");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("verify signature failed"));
		}
	}

	@Test
	public void fewerThanSevenArgumentsPrintTheUsageWithTheHsmNames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Output is captured and restored in finally, so later tests print to the real stream even
		// if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			// Six arguments, one short of the seven required.
			ExportCSR.main(new String[] { SUBJECT, "SOFT", "x", "256", "SM3withSM2", "11111111" });
		} finally {
			System.setOut(old);
		}
		String usage = out.toString();
		assertTrue(usage, usage.startsWith("Option: <SUBJECT> <HSM_NAME>"));
		for (String name : HSM.getSupportedHSM())
			assertTrue(name, usage.contains(name + " | "));
		assertTrue(usage.contains("SWSJJ1012Impl") && usage.contains("DEANSJJ0929hsmImpl") && usage.contains("| SOFT"));
		// The check uses the working directory, since no output directory was given.
		assertFalse(new File("x.csr").exists());
	}
}
