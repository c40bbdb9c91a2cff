/*
 * Stand-in for the CA that the RA client 6.1 (007 rads61: CertManager, AnonymousCertManager,
 * NullOp) talks to; the real CA is not part of the project. It is built on the framework's own
 * Listener (XML protocol, HTTP over the plain, plain_pool, ssl or ssl_pool channel, 127.0.0.1 only)
 * with this class as its ProcessorManager, and signs every reply with a ChannelSign key of its own
 * (a SOFT SM2 key through HSM.getInst(""), see SoftCA). It does the work on what it is sent and
 * keeps its records in memory:
 * - REQUESTCERT, signed by an RA operator whose certificate this CA issued (found by the ID header):
 *   keeps TEMPLATENAME, SUBJECTDN, UUID and the validity (TP "1" or absent: VALIDITYLEN in days from
 *   now; else NOTBEFORE and NOTAFTER in milliseconds since 1970) and answers a new REFNO and
 *   AUTHCODE. SUBJECTDN is kept as sent; it must be an X.500 name (CN=user,O=org,C=CN) when the
 *   certificate is issued.
 * - DOWNCERT: REFNO and AUTHCODE of a kept request and the user's PUBLICKEY (Base64 DER
 *   SubjectPublicKeyInfo or PKCS#10 request, SM2): issues CERT for the kept subject and that key, and
 *   an encryption pair made with the product's IHSM calls: ENCCERT, and ENCPRIVATEKEY, the SM2
 *   envelope of the encryption private key wrapped for PUBLICKEY with RETSYMALG (default SM4).
 *   A request is downloaded once.
 * - RECOVERENCCERT: REFNO, AUTHCODE, PUBLICKEY, RETSYMALG of a downloaded request: ENCCERT and the
 *   kept encryption private key wrapped anew for the PUBLICKEY sent.
 * - REQUESTANDDOWNCERT: the checks of REQUESTCERT and the issue of DOWNCERT at once, answering REFNO
 *   and AUTHCODE too.
 * - Null: answers ERRORNUM 0.
 * Anything wrong (a missing or bad value, an unknown reference, a wrong code, a bad or unknown
 * operator signature) gets an ERRORNUM other than 0 with an ERRORMSG. A request that carries a
 * signature has it checked whatever its type. Each request and its answer are logged on stdout.
 */
package cn.com.brivotia.netcert.stubs.ca61;

import cn.com.brivotia.asn1.x509.KeyUsage;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.Listener;
import cn.com.brivotia.netcert.framework.ProcessorManager;
import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class CA61Server implements ProcessorManager {
	/** A value missing or not of its form. */
	public static final String E_VALUE = "1001";
	/** REQUESTCERT not signed, signed by an operator this CA did not issue, or a signature that fails. */
	public static final String E_OPERATOR = "1002";
	/** No request is kept under the REFNO sent. */
	public static final String E_REFNO = "1003";
	/** The AUTHCODE does not match the one given for the REFNO. */
	public static final String E_AUTHCODE = "1004";
	/** Already downloaded (DOWNCERT), or not downloaded yet (RECOVERENCCERT). */
	public static final String E_STATE = "1005";
	/** A request type this CA does not know. */
	public static final String E_TYPE = "1006";
	/** The CA failed while doing the work. */
	public static final String E_INTERNAL = "1099";

	/** Password of the CA's own software keys. */
	static final char[] CA_PWD = "11111111".toCharArray();

	private final SoftCA ca;
	private final Map<String, X509Certificate> operators = new ConcurrentHashMap<String, X509Certificate>();
	private final Map<String, Record> records = new ConcurrentHashMap<String, Record>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final SecureRandom random = new SecureRandom();
	private final PrintStream log;

	/** A kept certificate request, and what was issued for it. */
	private static final class Record {
		final String refNo, authCode, uuid, subject;
		final Date from, to;
		X509Certificate cert, encCert;
		SoftCA.EncPair encPair;

		Record(String refNo, String authCode, String subject, String uuid, Date[] validity) {
			this.refNo = refNo;
			this.authCode = authCode;
			this.subject = subject;
			this.uuid = uuid;
			this.from = validity[0];
			this.to = validity[1];
		}
	}

	/** An answer with ERRORNUM other than 0. */
	private static final class Refusal extends Exception {
		final String code;

		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A CA whose keys are kept in dir (made there on first use); logs to log. */
	public CA61Server(File dir, PrintStream log) throws Exception {
		this.ca = new SoftCA(dir, "CN=RA 6.1 CA stand-in", CA_PWD);
		this.log = log;
	}

	public X509Certificate getCaCert() {
		return ca.caCert;
	}

	/** The CA certificate, DER, as written in the CA's folder. */
	public File getCaCertFile() {
		return ca.caCertFile;
	}

	/**
	 * Issues an RA operator certificate for the SM2 public key in keyFile (DER SubjectPublicKeyInfo
	 * as the SOFT HSM writes NAME.pub, or a PKCS#10 request, DER or Base64/PEM) and writes it, DER,
	 * to certFile. Requests signed with the key are accepted from then on.
	 */
	public X509Certificate issueOperator(File keyFile, String subject, File certFile) throws Exception {
		byte[] der = Files.readAllBytes(keyFile.toPath());
		if (der.length > 0 && der[0] != 0x30) {
			String text = new String(der, "US-ASCII").replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
			der = Base64.decode(text);
		}
		PublicKey key = ca.userKey(der);
		long now = System.currentTimeMillis();
		X509Certificate c = ca.issue(SoftCA.name(subject), key, new Date(now - SoftCA.DAY),
				new Date(now + 365 * SoftCA.DAY), KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		operators.put(c.getSerialNumber().toString(16), c);
		SoftCA.write(certFile, c);
		log("RA operator certificate issued: " + certFile + " (" + c.getSubjectX500Principal().getName()
				+ ", serial " + c.getSerialNumber().toString(16) + ")");
		return c;
	}

	/**
	 * Starts a Listener on 127.0.0.1:port over channel (plain, plain_pool, ssl, ssl_pool; the SSL
	 * channels in GM mode, with the CA's key and certificate and its encryption pair).
	 */
	public synchronized void listen(String channel, int port) throws Exception {
		ChannelSecure secure = new ChannelSecure(channel);
		if (channel.startsWith("ssl")) {
			secure.setConf(ChannelSecure.SSL_TrustStore, ca.caCertFile.getPath());
			secure.setConf(ChannelSecure.SPKM_SignKey_HSM, "");
			secure.setConf(ChannelSecure.SPKM_SignKey, ca.caLabel);
			secure.setConf(ChannelSecure.SPKM_SignKeyPass, new String(ca.pwd()));
			secure.setConf(ChannelSecure.SPKM_SignCert, ca.caCertFile.getPath());
			secure.setConf(ChannelSecure.SPKM_EncKey_HSM, "");
			secure.setConf(ChannelSecure.SPKM_EncKey, ca.tlsEncLabel);
			secure.setConf(ChannelSecure.SPKM_EncKeyPass, new String(ca.pwd()));
			secure.setConf(ChannelSecure.SPKM_EncCert, ca.tlsEncCertFile.getPath());
		}
		ChannelConf conf = new ChannelConf("127.0.0.1", port, 0, 10, 30);
		listeners.add(new Listener("CA", "XML", ca.channelSign(), secure, conf, this));
		log("listening on 127.0.0.1:" + port + " (" + channel + ")");
	}

	/** Stops every Listener this CA started. */
	public synchronized void stop() {
		for (Listener l : listeners) {
			l.readyToStop();
			l.stop();
		}
		listeners.clear();
	}

	public Object dispatch(Object obj) {
		Request req = (Request) obj;
		String type = req.getHeader("TYPE");
		Response resp = new Response(req);
		resp.setHeader("VERSION", req.getHeader("VERSION"));
		resp.setHeader("TYPE", type);
		resp.setHeader("TASKTAG", req.getHeader("TASKTAG"));
		resp.setHeader("LOCALTIME", String.valueOf(System.currentTimeMillis()));
		Properties out = new Properties();
		String id = req.getHeader("ID");
		X509Certificate signer = operators.get(id.toLowerCase());
		log("<- " + type + " from " + req.getRemoteIp() + ", " + (id.length() == 0 ? "unsigned"
				: signer == null ? "signed by an unknown certificate " + id
						: "signed by RA operator " + signer.getSubjectX500Principal().getName() + " (serial " + id + ")")
				+ ": " + show(req.getReqData()));
		try {
			X509Certificate operator = operator(req);
			if ("REQUESTCERT".equals(type)) {
				if (operator == null)
					throw new Refusal(E_OPERATOR, "REQUESTCERT must be signed by an RA operator");
				Record r = keep(req);
				out.setProperty("REFNO", r.refNo);
				out.setProperty("AUTHCODE", r.authCode);
			} else if ("DOWNCERT".equals(type)) {
				Record r = find(req);
				synchronized (r) {
					if (r.cert != null)
						throw new Refusal(E_STATE, "the certificate of REFNO " + r.refNo + " is already downloaded");
					issue(r, req, out);
				}
			} else if ("RECOVERENCCERT".equals(type)) {
				Record r = find(req);
				PublicKey userKey = userKey(req);
				String symAlg = need(req, "RETSYMALG");
				synchronized (r) {
					if (r.encPair == null)
						throw new Refusal(E_STATE, "no encryption key has been issued for REFNO " + r.refNo);
					out.setProperty("ENCCERT", Base64.encode(r.encCert.getEncoded()));
					out.setProperty("ENCPRIVATEKEY", envelope(r.encPair, userKey, symAlg));
					out.setProperty("UUID", r.uuid);
				}
			} else if ("REQUESTANDDOWNCERT".equals(type)) {
				userKey(req);
				subject(req.getValue("SUBJECTDN"));
				Record r = keep(req);
				synchronized (r) {
					issue(r, req, out);
				}
				out.setProperty("REFNO", r.refNo);
				out.setProperty("AUTHCODE", r.authCode);
			} else if (!"Null".equals(type)) {
				throw new Refusal(E_TYPE, "unknown request type " + type);
			}
			resp.setHeader("ERRORNUM", "0");
			resp.setHeader("ERRORMSG", "");
			resp.setP(out);
		} catch (Refusal e) {
			out.clear();
			resp.setHeader("ERRORNUM", e.code);
			resp.setHeader("ERRORMSG", e.getMessage());
		} catch (Exception e) {
			out.clear();
			resp.setHeader("ERRORNUM", E_INTERNAL);
			resp.setHeader("ERRORMSG", e.toString());
		}
		log("-> " + type + " ERRORNUM=" + resp.getHeader("ERRORNUM")
				+ (resp.getHeader("ERRORMSG").length() > 0 ? " ERRORMSG=" + resp.getHeader("ERRORMSG") : "")
				+ (out.isEmpty() ? "" : " " + show(out)));
		return resp;
	}

	/** The operator who signed req, null when it carries no signature. */
	private X509Certificate operator(Request req) throws Refusal {
		String id = req.getHeader("ID");
		byte[] sig = req.getSignature();
		if (id.length() == 0 && (sig == null || sig.length == 0))
			return null;
		X509Certificate c = operators.get(id.toLowerCase());
		if (c == null)
			throw new Refusal(E_OPERATOR, "no RA operator certificate with serial " + id + " was issued by this CA");
		boolean ok;
		try {
			c.checkValidity();
			ok = sig != null && sig.length > 0 && HSM.getInst("").verify(req.getSignSource(), sig, c.getPublicKey(),
					req.getSignAlg(), SM2Id.getVerifyId("RA"));
		} catch (Exception e) {
			ok = false;
		}
		if (!ok)
			throw new Refusal(E_OPERATOR, "the RA operator signature (serial " + id + ") does not verify");
		return c;
	}

	/** Checks a certificate request and keeps it under a new REFNO. */
	private Record keep(Request req) throws Refusal {
		String dn = need(req, "SUBJECTDN");
		need(req, "TEMPLATENAME");
		String uuid = need(req, "UUID");
		Date[] validity = validity(req);
		String refNo;
		do {
			refNo = digits(16);
		} while (records.containsKey(refNo));
		Record r = new Record(refNo, digits(4) + "-" + digits(4), dn, uuid, validity);
		records.put(refNo, r);
		return r;
	}

	private Date[] validity(Request req) throws Refusal {
		String tp = req.getValue("TP");
		long from, to;
		if (tp.length() == 0 || "1".equals(tp)) {
			long days = number(req, "VALIDITYLEN");
			if (days <= 0 || days > 100 * 366)
				throw new Refusal(E_VALUE, "VALIDITYLEN must be a number of days from 1 to 36600: " + days);
			from = System.currentTimeMillis();
			to = from + days * SoftCA.DAY;
		} else {
			from = number(req, "NOTBEFORE");
			to = number(req, "NOTAFTER");
			if (to <= from)
				throw new Refusal(E_VALUE, "NOTAFTER must come after NOTBEFORE");
		}
		return new Date[] { new Date(from), new Date(to) };
	}

	/** The kept request of REFNO, when AUTHCODE is its code. */
	private Record find(Request req) throws Refusal {
		String refNo = need(req, "REFNO");
		Record r = records.get(refNo);
		if (r == null)
			throw new Refusal(E_REFNO, "no certificate request with REFNO " + refNo);
		String code = req.getValue("AUTHCODE");
		if (code.length() == 0 && req.getValue("SECUREAUTHCODE").length() > 0)
			throw new Refusal(E_VALUE, "SECUREAUTHCODE is not taken by this CA; send AUTHCODE");
		if (!r.authCode.equals(code))
			throw new Refusal(E_AUTHCODE, "wrong AUTHCODE for REFNO " + refNo);
		return r;
	}

	/** Issues the signing certificate and the encryption pair of r for the PUBLICKEY of req. */
	private void issue(Record r, Request req, Properties out) throws Exception {
		PublicKey userKey = userKey(req);
		String symAlg = req.getValue("RETSYMALG").length() > 0 ? req.getValue("RETSYMALG") : SoftCA.KEK_ALG;
		X509Name subject = subject(r.subject);
		SoftCA.EncPair pair = ca.newEncPair();
		X509Certificate cert = ca.issue(subject, userKey, r.from, r.to,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		X509Certificate encCert = ca.issue(subject, ca.publicKey(pair), r.from, r.to,
				KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement);
		String envelope = envelope(pair, userKey, symAlg);
		r.cert = cert;
		r.encCert = encCert;
		r.encPair = pair;
		out.setProperty("CERT", Base64.encode(cert.getEncoded()));
		out.setProperty("ENCCERT", Base64.encode(encCert.getEncoded()));
		out.setProperty("ENCPRIVATEKEY", envelope);
		out.setProperty("RETSYMALG", symAlg);
		out.setProperty("UUID", r.uuid);
	}

	/** The subject of a certificate; SUBJECTDN is kept as sent and checked here, when it is issued. */
	private static X509Name subject(String dn) throws Refusal {
		try {
			return SoftCA.name(dn);
		} catch (RuntimeException e) {
			throw new Refusal(E_VALUE, "SUBJECTDN is not an X.500 name (as CN=user,O=org,C=CN): " + dn);
		}
	}

	private String envelope(SoftCA.EncPair pair, PublicKey userKey, String symAlg) throws Refusal {
		try {
			return ca.envelope(pair, userKey, symAlg);
		} catch (Exception e) {
			throw new Refusal(E_VALUE, "cannot wrap the encryption key with RETSYMALG " + symAlg + ": " + e.getMessage());
		}
	}

	private PublicKey userKey(Request req) throws Refusal {
		String text = need(req, "PUBLICKEY");
		try {
			return ca.userKey(Base64.decode(text));
		} catch (Exception e) {
			throw new Refusal(E_VALUE, "PUBLICKEY is not a Base64 SM2 public key or PKCS#10 request: " + e.getMessage());
		}
	}

	private static String need(Request req, String name) throws Refusal {
		String v = req.getValue(name);
		if (v.length() == 0)
			throw new Refusal(E_VALUE, name + " is missing");
		return v;
	}

	private static long number(Request req, String name) throws Refusal {
		String v = need(req, name);
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new Refusal(E_VALUE, name + " is not a number: " + v);
		}
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append((char) ('0' + random.nextInt(10)));
		return sb.toString();
	}

	/** name=value pairs in name order, long values cut short. */
	private static String show(Properties p) {
		StringBuilder sb = new StringBuilder();
		for (String n : new TreeSet<String>(p.stringPropertyNames())) {
			String v = p.getProperty(n);
			if (v.length() > 40)
				v = v.substring(0, 24) + "...(" + v.length() + " chars)";
			sb.append(sb.length() > 0 ? ", " : "").append(n).append('=').append(v);
		}
		return sb.length() > 0 ? sb.toString() : "(no values)";
	}

	private void log(String s) {
		synchronized (log) {
			log.println("[CA 6.1 " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "] " + s);
		}
	}

	/**
	 * CA61Server PORT OPERATOR_KEY OPERATOR_CERT [CHANNEL]: keys and ca.cer in ./ca61, issues the
	 * operator's certificate, then listens on 127.0.0.1:PORT until stopped.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: CA61Server <PORT> <OPERATOR_KEY> <OPERATOR_CERT> [CHANNEL]");
			System.out.println("  - PORT: the port to listen on, at 127.0.0.1");
			System.out.println("  - OPERATOR_KEY: the RA operator's SM2 public key: NAME.pub of a SOFT key, or a PKCS#10 request");
			System.out.println("  - OPERATOR_CERT: where the operator's certificate is written (DER)");
			System.out.println("  - CHANNEL: plain (default), plain_pool, ssl or ssl_pool");
			System.out.println("The CA's own keys and its certificate ca.cer are kept in ./ca61.");
			return;
		}
		CA61Server server = new CA61Server(new File("ca61"), System.out);
		server.log("CA certificate: " + server.getCaCertFile() + " ("
				+ server.getCaCert().getSubjectX500Principal().getName() + ")");
		File key = new File(args[1]);
		String name = key.getName().replaceFirst("\\.[^.]*$", "");
		server.issueOperator(key, "CN=" + name, new File(args[2]));
		server.listen(args.length > 3 ? args[3] : "plain", Integer.parseInt(args[0]));
	}
}
