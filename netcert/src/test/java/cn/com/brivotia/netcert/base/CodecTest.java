/*
 * Builds Request and Response messages, serializes them with toString and reads them back through
 * the parsing constructors. Fields, task tags, signatures and certificates must survive the round
 * trip. Requests are signed by the test over their source text with SM2, while responses go
 * through Response.sign, first with SM2 and then with RSA. Changing the text after signing must
 * break verification.
 */
package cn.com.brivotia.netcert.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.parser.RequestParser;
import cn.com.brivotia.netcert.parser.ResponseParser;
import cn.com.brivotia.util.Base64;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 2.4 message codec: Request and Response through toString and the parsers, signed and verified. */
public class CodecTest {
	/**
	 * Holds XML markup characters, both quote kinds and non-ASCII text, so every round trip also
	 * checks escaping and UTF-8 handling.
	 */
	static final String ODD = "CN=a<b>&\"c\" 'd',O=\u4e2d\u6587";

	@BeforeClass
	public static void pki() throws Exception {
		FwPki.make();
	}

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last key.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void requestRoundTripAndRaSignature() throws Exception {
		Request req = new Request();
		req.setType("REQUESTCERT");
		req.setId("ra");
		req.setReqData(props("DN", ODD, "TEMPLATE", "EE_SIGN"));
		// The signature is computed over the UTF-8 source text before it and the certificate are
		// attached, and verifySignature later checks it with the RA verify id.
		byte[] sig = HSM.getInst("").sign(FwPki.signLabel, 256, TestPki.PWD, req.getSourceText().getBytes("UTF-8"),
				IHSM.SM3withSM2, SM2Id.getSignId("RA"));
		req.setSignatureValue(Base64.encode(sig));
		req.setX509Certificate(FwPki.sign);
		String xml = req.toString();

		Request got = new Request(xml);
		assertEquals("REQUESTCERT", got.getType());
		assertEquals("ra", got.getId());
		assertEquals(req.getTaskTag(), got.getTaskTag());
		assertEquals(req.getReqData(), got.getReqData());
		assertEquals(FwPki.sign, got.getX509Certificate());
		assertTrue(got.verifySignature(SM2Id.getVerifyId("RA")));
		assertTrue(got.verifySignCert(FwPki.ca));
		assertFalse(got.verifySignCert(FwPki.rsaSign));
		// Changing one value in the XML after signing must make verification fail.
		assertFalse(new Request(xml.replace("EE_SIGN", "EE_SIGX")).verifySignature(SM2Id.getVerifyId("RA")));

		Request unsigned = new Request();
		unsigned.setType("GET2CODE");
		Request parsed = new Request(unsigned.toString());
		assertNull(parsed.getX509Certificate());
		// A request with no certificate reads back with a null certificate and the user DN
		// ANONYMOUS.
		assertEquals("ANONYMOUS", parsed.getUserDN());
	}

	@Test
	public void responseSignedWithSm2AndRsa() throws Exception {
		Request req = new Request();
		req.setType("MULTISEARCHCERT");
		Response res = new Response(req);
		res.setData(props("SEARCHRESULT", "<items><item><entry name=\"DN\" value=\"CN=x\"/></item></items>", "N", ODD));
		res.setPs(new Properties[] { props("A", "1"), props("B", ODD) });
		res.sign("", FwPki.signLabel, TestPki.PWD, FwPki.sign, IHSM.SM3withSM2);
		Response got = new Response(res.toString());
		// The response type is the request type with RESPONSE appended.
		assertEquals("MULTISEARCHCERTRESPONSE", got.getType());
		assertEquals(req.getTaskTag(), got.getTaskTag());
		assertEquals(res.getData(), got.getData());
		assertEquals(ODD, got.getPs()[1].getProperty("B"));
		assertTrue(got.verifySignature(SM2Id.getVerifyId("CA")));
		assertFalse(got.verifySignature("another id"));
		Properties[] items = new MultiResponse(got.getData().getProperty("SEARCHRESULT")).getMultiResult();
		assertEquals(1, items.length);
		assertEquals("CN=x", items[0].getProperty("DN"));

		res.sign("", FwPki.rsaLabel, TestPki.PWD, FwPki.rsaSign, "1.2.840.113549.1.1.5");
		// After re-signing with the RSA key, the check passes with a null id, and changing a
		// quoted 1 in the text to 2 makes it fail.
		assertTrue(new Response(res.toString()).verifySignature(null));
		assertFalse(new Response(res.toString().replace("\"1\"", "\"2\"")).verifySignature(null));

		Response error = new Response(req);
		error.setErrNo(2003);
		error.setErrMsg("no such DN");
		error.setData(props("X", "1"));
		got = new Response(error.toString());
		assertEquals(2003, got.getErrNo());
		assertEquals("no such DN", got.getErrMsg());
		// An error response comes back with its number and message but without the data that was
		// set on it.
		assertNull(got.getData());
		assertEquals(0, new MultiResponse("").getMultiResult().length);
	}

	@Test
	public void mains() throws Exception {
		Response.main(new String[0]);
		RequestParser.main(new String[0]);
		ResponseParser.main(new String[0]);
	}
}
