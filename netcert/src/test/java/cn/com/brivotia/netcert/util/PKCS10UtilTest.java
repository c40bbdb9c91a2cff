/*
 * Checks that PKCS10Util.getPublicKey returns the raw public-key bits of a certificate request.
 * For SM2 these are the bytes CipherUtil gives for the key, and for RSA the content of the key's
 * bit string. Malformed input must fail with an IOException. Requests come from Pkcs10.genCSR,
 * using key files made under a temporary folder.
 */
package cn.com.brivotia.netcert.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS10UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] csr(String alg, String signAlg) throws Exception {
		String label = new File(tmp.getRoot(), alg).getPath();
		TestPki.key(alg, label);
		// RSA requests use a key length of 2048 and every other algorithm 256.
		String pem = Pkcs10.genCSR(new X509Name("CN=x"), label, "RSA".equals(alg) ? 2048 : 256, signAlg, TestPki.PWD,
				HSM.getInst(""), null);
		// The PEM armour lines and all whitespace are stripped, leaving only the Base64 text of
		// the DER request.
		return Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
	}

	@Test
	public void getPublicKeyGivesTheKeyBitsOfTheRequest() throws Exception {
		PublicKey sm2 = TestPki.key("SM2", new File(tmp.getRoot(), "SM2").getPath());
		assertArrayEquals(CipherUtil.sm2PublicKeyToByte(sm2), PKCS10Util.getPublicKey(csr("SM2", "SM3withSM2")));

		PublicKey rsa = TestPki.key("RSA", new File(tmp.getRoot(), "RSA").getPath());
		// The expected RSA value is only the content of the subjectPublicKey bit string, without
		// the algorithm identifier around it.
		byte[] pkcs1 = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(rsa.getEncoded()).readObject())
				.getPublicKeyData().getBytes();
		assertArrayEquals(pkcs1, PKCS10Util.getPublicKey(csr("RSA", "SHA1withRSA")));

		try {
			// Malformed input must surface as an IOException, not as a null or partial result.
			PKCS10Util.getPublicKey(new byte[] { 0x30, 0x05, 0x02, 0x01 });
			fail();
		} catch (IOException expected) {
		}
	}
}
