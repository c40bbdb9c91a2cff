package cn.com.brivotia.netcert.communication;

import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.crypto.CryptoHandler;
import cn.com.brivotia.netcert.exceptions.NetCertProtocolException;
import cn.com.brivotia.util.Base64;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Sends a request in BasicCommunicator's framing and parses the reply. With a key, the source
 * text of the request is signed first (SHA1withRSA through CryptoHandler): a PrivateKey is used in
 * software, a String names the key label on the PKCS#11 token opened by CryptoHandler.init.
 */
public class ProtocolCommunicator extends BasicCommunicator {

	/** The object identifier of SHA1withRSA, written as the request's signature algorithm. */
	public static final String SHA1_WITH_RSA_OID = "1.2.840.113549.1.1.5";

	/**
	 * Either a PrivateKey or an object whose toString is a token key label; null means requests go
	 * unsigned.
	 */
	private Object signKey = null;
	private X509Certificate signCert = null;

	public ProtocolCommunicator(Socket s) {
		super(s);
	}

	public ProtocolCommunicator(Socket s, Object signKeyOrHandle, X509Certificate signCert) {
		super(s);
		this.signKey = signKeyOrHandle;
		this.signCert = signCert;
	}

	public Response sendAndReceive(Request req) throws IOException, NetCertProtocolException {
		// Signing sets algorithm, signature value and certificate on req, so it must come before
		// req.toString() is sent.
		if (signKey != null)
			sign(req);
		send(req.toString());
		// The reply length is read first, then that many bytes of data.
		return new Response(recvData(recvLength()));
	}

	private void sign(Request req) throws NetCertProtocolException {
		try {
			// The source text is signed as its UTF-8 bytes.
			byte[] source = req.getSourceText().getBytes("UTF-8");
			byte[] signature;
			if (signKey instanceof PrivateKey)
				signature = CryptoHandler.getInstance(CryptoHandler.SOFTMODE).sign(
						((PrivateKey) signKey).getEncoded(), source);
			else
				signature = CryptoHandler.getInstance(CryptoHandler.HARDMODE).sign(
						signKey.toString().getBytes("UTF-8"), source);
			req.setAlgorithm(SHA1_WITH_RSA_OID);
			req.setSignatureValue(Base64.encode(signature));
			req.setX509Certificate(signCert);
		} catch (Exception e) {
			// Only the message of the cause is kept.
			throw new NetCertProtocolException("request signature failed: " + e.getMessage());
		}
	}
}
