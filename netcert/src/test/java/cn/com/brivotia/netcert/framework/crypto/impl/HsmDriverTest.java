package cn.com.brivotia.netcert.framework.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.netcert.ExportCSRTest;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM4Impl;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * IHSM through each 005 device driver of hsm.xml and through 003 StandardHSM, on the GM/T 0018
 * device stand-in (stubs/native/sdf.c; its keys are in SDF_KEY_DIR, set by netcert/pom.xml).
 */
@RunWith(Parameterized.class)
public class HsmDriverTest {
	private static final char[] PWD = TestPki.PWD;
	private static final byte[] DATA = "to be signed".getBytes();
	private static final String ID = "1234567812345678";

	/**
	 * hsm.xml name (or _standard_hsm_ and a library path); what the app adds to a device index to name
	 * an SM2 key; flags: W re-wraps keys, K takes the key index as the fifth argument of
	 * genEncKeyPair (and the key algorithm as the second), 1 wraps keys with SM1 only.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> drivers() {
		return Arrays.asList(new Object[][] {
				{ "SWSJJ1012Impl", 0, "W" },
				{ "SHJ0901Impl", 0, "1" },
				{ "SHJ0901CImpl", 0, "W" },
				{ "JNSJJ1308Impl", 0, "WK" },
				{ "JNSJJ1310Impl", 0, "WK" },
				{ "JNSJJ1507Impl", 0, "W" },
				{ "JNSJY42CImpl", 0, "W" },
				{ "JNSRJ1401Impl", 0, "W" },
				{ "FisherImpl", 32, "W" },
				{ "DEANSJJ0929hsmImpl", 0, "W" },
				// StandardHSM on a GM/T 0018 library; its reWrapPrivKeyByKek gives null
				{ HSM.STANDARD_HSM + new File(System.getProperty("jna.library.path").split(File.pathSeparator)[0], "libSDF_SRJ1401.so").getAbsolutePath(), 0, "" },
		});
	}

	@Parameter(0)
	public String name;
	@Parameter(1)
	public int off;
	@Parameter(2)
	public String flags;

	/** the driver's name for SM2 key n of the device */
	private String sm2(int n) {
		return String.valueOf(n + off);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a new device for each run: keys and passwords left in SDF_KEY_DIR by an earlier build are not reused */
	@BeforeClass
	public static void newDevice() {
		File[] left = new File(System.getenv("SDF_KEY_DIR")).listFiles();
		for (int i = 0; left != null && i < left.length; i++)
			left[i].delete();
	}

	private IHSM hsm() throws Exception {
		IHSM hsm = HSM.getInst(name);
		hsm.init();
		return hsm;
	}

	@Test
	public void signaturesVerifyOnTheDeviceAndInSoftware() throws Exception {
		IHSM hsm = hsm(), soft = HSM.getInst("");
		byte[] changed = DATA.clone();
		changed[3] ^= 1;
		PublicKey pub = hsm.exportPublicKey("SM2", "SIGN", sm2(1), 256, PWD);
		assertEquals(65, CipherUtil.sm2PublicKeyToByte(pub).length);
		for (String id : new String[] { ID, null }) {
			byte[] sig = hsm.sign(sm2(1), 256, PWD, DATA, IHSM.SM3withSM2, id);
			for (IHSM v : new IHSM[] { hsm, soft }) {
				assertTrue(v.verify(DATA, sig, pub, IHSM.SM3withSM2, id));
				assertFalse(v.verify(changed, sig, pub, IHSM.SM3withSM2, id));
			}
		}
		assertFalse(soft.verify(DATA, hsm.sign(sm2(1), 256, PWD, DATA, IHSM.SM3withSM2, ID), pub, IHSM.SM3withSM2, null));
		assertWrongPassword(hsm, sm2(1), IHSM.SM3withSM2, 256);
		PublicKey rsaPub = hsm.exportPublicKey("RSA", "SIGN", "1", 2048, PWD);
		for (String alg : new String[] { IHSM.SHA1withRSA, IHSM.SHA256withRSA }) {
			byte[] sig = hsm.sign("1", 2048, PWD, DATA, alg, null);
			assertTrue(hsm.verify(DATA, sig, rsaPub, alg, null));
			assertFalse(hsm.verify(changed, sig, rsaPub, alg, null));
			Signature jdk = Signature.getInstance(alg);
			jdk.initVerify(rsaPub);
			jdk.update(DATA);
			assertTrue(jdk.verify(sig));
		}
		assertWrongPassword(hsm, "1", IHSM.SHA256withRSA, 2048);
	}

	/** a new session (a driver may keep the access rights it got for the session) */
	private static void assertWrongPassword(IHSM hsm, String index, String alg, int bits) throws Exception {
		hsm.release();
		hsm.init();
		// the second differs from PWD only after its first character
		for (String wrong : new String[] { "22222222", "11111112" })
			try {
				hsm.sign(index, bits, wrong.toCharArray(), DATA, alg, null);
				fail("signed with a wrong key password");
			} catch (CryptoException expected) {
			}
	}

	/** The private key of the device's SM2 encryption key pair at an index (stand-in key file). */
	private static byte[] deviceEncKey(int index) throws Exception {
		File f = new File(System.getenv("SDF_KEY_DIR"), index + ".sm2enc");
		return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32,
				new java.math.BigInteger(new String(Files.readAllBytes(f.toPath())).trim(), 16));
	}

	/** genKEK -> genEncKeyPair -> wrapPrivKeyByUserPubKey / reWrapPrivKeyByKek, opened step by step. */
	@Test
	public void keyWrappingStepsOpenToTheSameSm2Key() throws Exception {
		IHSM hsm = hsm();
		SM4Impl sm4 = new SM4Impl();
		String user = new File(tmp.getRoot(), "user").getPath();
		PublicKey userPub = TestPki.key("SM2", user);

		byte[] kek = hsm.genKEK(16, sm2(2), 0, PWD, "SM2");
		byte[] plainKek = SM2Impl.decrypt(kek, deviceEncKey(2));
		assertEquals(16, plainKek.length);

		boolean k = flags.contains("K");
		if (flags.contains("1")) {
			try {
				hsm.genEncKeyPair(kek, sm2(2), 0, PWD, "SM2", "SM4", "SM2", 256);
				fail("wrapped with SM4");
			} catch (CryptoException expected) {
			}
			return;
		}
		byte[][] pair = hsm.genEncKeyPair(kek, k ? "SM2" : sm2(2), 0, PWD, k ? sm2(2) : "SM2", "SM4", "SM2", 256);
		byte[] pub65 = CipherUtil.sm2PublicKeyToByte(CipherUtil.getPublicKey("EC", pair[0]));
		byte[] priv = sm4.sm4_ecb_decrypt(pair[1], plainKek, false);
		assertEquals(64, priv.length);
		SoftImplTest.assertKeyPair(Arrays.copyOfRange(priv, 32, 64), pub65);

		WrapedEncKeyByUser w = hsm.wrapPrivKeyByUserPubKey(pair[1], kek, "SM4", sm2(2), "SM2", PWD, userPub, "SM4");
		byte[] session = SoftCryptoAndStore.asymDec(w.getEncUserKek(), user, "SM2", PWD);
		assertArrayEquals(priv, sm4.sm4_ecb_decrypt(w.getEncPrivKey(), session, false));
		ASN1Sequence env = (ASN1Sequence) new ASN1InputStream(Base64.decode(
				w.getSM2Envelope(Base64.encode(pair[0]), "SM4"))).readObject();
		assertArrayEquals(w.getEncUserKek(), env.getObjectAt(1).getDERObject().getEncoded());
		assertArrayEquals(w.getEncPrivKey(), ((DERBitString) env.getObjectAt(3)).getBytes());

		if (!flags.contains("W"))
			return;
		byte[] newKek = hsm.genKEK(16, sm2(2), 0, PWD, "SM2");
		byte[] rewrapped = hsm.reWrapPrivKeyByKek("SM4", pair[1], kek, newKek, sm2(2), 0, "SM2", PWD);
		assertArrayEquals(priv, sm4.sm4_ecb_decrypt(rewrapped, SM2Impl.decrypt(newKek, deviceEncKey(2)), false));
	}

	/** Both ExportCSR programs with the driver's name make requests whose signatures verify. */
	@Test
	public void exportCsrProgramsSignWithTheDeviceKey() throws Exception {
		String dir = tmp.getRoot().getPath();
		String[] sm2 = { "CN=Device,O=Example,C=CN", name, sm2(3), "256", "SM3withSM2", "11111111", dir, ID };
		cn.com.brivotia.netcert.ExportCSR.main(sm2);
		Pkcs10 a = Pkcs10.parseCSR(ExportCSRTest.der(new File(dir, sm2(3) + ".csr")), true);
		cn.com.brivotia.netcert.framework.crypto.ExportCSR.main(sm2);
		Pkcs10 b = Pkcs10.parseCSR(ExportCSRTest.der(new File(dir, sm2(3) + ".csr")), true);
		assertArrayEquals(a.getPublicKey().getEncoded(), b.getPublicKey().getEncoded());
		cn.com.brivotia.netcert.ExportCSR.main(new String[] { "CN=Device", name, "3", "2048", "SHA256withRSA", "11111111", dir });
		Pkcs10.parseCSR(ExportCSRTest.der(new File(dir, "3.csr")), true);
	}
}
