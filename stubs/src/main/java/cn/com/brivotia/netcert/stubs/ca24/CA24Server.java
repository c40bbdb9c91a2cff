/*
 * Stand-in for the CA that the RA client 2.4 (001 rads.CertManager through rads.infosecca.DataSender)
 * talks to; the real CA is not part of the project. It is built on the product's own server
 * classes: a listener.ServerListener accepting on 127.0.0.1 (plain, or TLS with a JKS key store),
 * a communication.ConnectionHandler per connection reading and writing with the 16-character
 * length framing of ProtocolCommunicator, the request parsed by 002 base.Request, the answer a
 * base.Response signed with Response.sign over an SM2 key of its own (a SOFT key through
 * HSM.getInst(""), see stubs.ca61.SoftCA). It keeps its records in memory and does the work:
 * - REQUESTCERT: DN (an X.500 name), TEMPLATE (one of those the CA was given), optional NOTBEFORE and
 *   NOTAFTER (milliseconds since 1970), optional subject alternative names (2.5.29.17, Base64 DER
 *   GeneralNames) and USERNAME, USEREMAIL, USERADDRESS, USERTEL, USERREMARK (the additional info):
 *   keeps the request, answers REFNO and AUTHCODE (and SN when RETURNSN is true). A DN holds one
 *   certificate of a template until it is revoked.
 * - UPDATECERT: a kept certificate (DN and TEMPLATE) that is neither locked nor revoked gets a new
 *   validity (and names, when sent), a new serial and new codes, and waits to be downloaded again.
 * - REVOKECERT (REVOKEREASON one of RevokeReasonRes: 0, 1, 3, 4, 9), LOCKCERT, UNLOCKCERT: change
 *   the state (CERTSTATUS: WAITING, VALID, LOCKED, REVOKED).
 * - ADMINDOWNCERT: issues the certificate of a waiting record for PUBLICKEY (Base64 DER
 *   SubjectPublicKeyInfo or PKCS#10 request, RSA or SM2), with the names kept: CERTDATA (Base64 DER)
 *   and SN.
 * - GET2CODE: REFNO and AUTHCODE of a waiting record again.
 * - MULTISEARCHCERT: the records matching DN (part of it, any case), TEMPLATE, CERTSTATUS, SN, as
 *   SEARCHRESULT <items><item><entry name=".." value=".."/>..</item>..</items>.
 * - GETCERTADDITIONALINFO, UPDATECERTADDITIONALINFO: read and change the additional info.
 * A signed request must carry a certificate issued by (or equal to) one of the RA certificates the
 * CA was given and a signature that verifies (Request.verifySignCert, Request.verifySignature); an
 * unsigned one is served. Anything wrong gets an error number other than 0 and a message. Each
 * request and its answer are logged.
 */
package cn.com.brivotia.netcert.stubs.ca24;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.GeneralNames;
import cn.com.brivotia.asn1.x509.KeyUsage;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.Time;
import cn.com.brivotia.asn1.x509.V3TBSCertificateGenerator;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Extensions;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.communication.ConnectionHandler;
import cn.com.brivotia.netcert.communication.ProtocolCommunicator;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.listener.ServerListener;
import cn.com.brivotia.netcert.stubs.ca61.SoftCA;
import cn.com.brivotia.netcert.util.StringUtil;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class CA24Server extends ServerListener {
	/** A value missing or not of its form. */
	public static final int E_VALUE = 2001;
	/** A template this CA was not given. */
	public static final int E_TEMPLATE = 2002;
	/** No certificate of the template is kept for the DN. */
	public static final int E_DN = 2003;
	/** The certificate is not in a state that allows the operation. */
	public static final int E_STATE = 2004;
	/** A signature that does not verify, or by a certificate no given RA certificate issued. */
	public static final int E_SIGNATURE = 2005;
	/** A request type this CA does not know, or a message it cannot parse. */
	public static final int E_TYPE = 2006;
	/** The CA failed while doing the work. */
	public static final int E_INTERNAL = 2099;

	public static final String WAITING = "WAITING", VALID = "VALID", LOCKED = "LOCKED", REVOKED = "REVOKED";
	/** The additional info of a certificate. */
	static final String[] INFO = { "USERNAME", "USEREMAIL", "USERADDRESS", "USERTEL", "USERREMARK" };
	static final List<String> REASONS = Arrays.asList("0", "1", "3", "4", "9");
	static final char[] CA_PWD = "11111111".toCharArray();

	private final SoftCA ca;
	private final List<String> templates;
	private final List<X509Certificate> raCerts;
	private final ServerSocket server;
	private final List<Record> records = new ArrayList<Record>();
	private final SecureRandom random = new SecureRandom();
	private final PrintStream log;

	private static final class Record {
		final String dn, template;
		String refNo, authCode, state, reason, unlockedState;
		BigInteger sn;
		Date from, to;
		byte[] names;
		final Properties info = new Properties();

		Record(String dn, String template) {
			this.dn = dn;
			this.template = template;
		}
	}

	/** An answer with an error number other than 0. */
	private static final class Refusal extends Exception {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/**
	 * A CA whose keys are kept in dir, serving templates, trusting raCerts, on 127.0.0.1:port (0:
	 * a free port), over TLS with the key of keyStore (JKS) when it is not null.
	 */
	public CA24Server(File dir, List<String> templates, List<X509Certificate> raCerts, int port, File keyStore,
			char[] storePass, PrintStream log) throws Exception {
		this.ca = new SoftCA(dir, "CN=RA 2.4 CA stand-in", CA_PWD);
		this.templates = templates;
		this.raCerts = raCerts;
		this.log = log;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if (keyStore == null) {
			server = new ServerSocket(port, 50, local);
		} else {
			KeyStore ks = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(keyStore);
			try {
				ks.load(in, storePass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storePass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = ctx.getServerSocketFactory().createServerSocket(port, 50, local);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public X509Certificate getCaCert() {
		return ca.caCert;
	}

	public void run() {
		started = true;
		log("listening on 127.0.0.1:" + getPort() + (server instanceof SSLServerSocket ? " (TLS)" : " (plain)"));
		try {
			while (true) {
				Thread t = new Thread(new Handler(server.accept()));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed by shutDown
		}
		started = false;
	}

	/** Stops accepting at once; connections being served are finished. */
	public void shutDown() {
		super.shutDown();
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/** One connection: one framed request in, one framed answer out. */
	private class Handler extends ConnectionHandler {
		private final Socket socket;

		Handler(Socket socket) {
			super(socket, "CA24");
			this.socket = socket;
		}

		public void run() {
			try {
				ProtocolCommunicator comm = new ProtocolCommunicator(socket);
				String xml = comm.recvData(comm.recvLength());
				comm.send(answer(xml, socket.getInetAddress().getHostAddress()).toString());
			} catch (Exception e) {
				log("connection from " + socket.getInetAddress().getHostAddress() + " failed: " + e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The signed answer to the request text xml. */
	Response answer(String xml, String from) throws Exception {
		Request req = null;
		Properties out = new Properties();
		int code = 0;
		String msg = "OK";
		try {
			try {
				req = new Request(xml);
			} catch (Exception e) {
				log("<- unreadable request from " + from + ": " + e.getMessage());
				throw new Refusal(E_TYPE, "the request cannot be parsed");
			}
			log("<- " + req.getType() + " from " + from + ", "
					+ (signed(req) ? "signed by " + req.getUserDN() : "unsigned") + ": " + show(req.getReqData()));
			checkSignature(req);
			synchronized (records) {
				do1(req, req.getType(), req.getReqData(), out);
			}
		} catch (Refusal e) {
			out.clear();
			code = e.code;
			msg = e.getMessage();
		} catch (Exception e) {
			out.clear();
			code = E_INTERNAL;
			msg = e.toString();
		}
		Response res = req != null ? new Response(req) : new Response();
		res.setErrNo(code);
		res.setErrMsg(StringUtil.escapeForXML(msg));
		res.setData(out);
		res.sign("", ca.caLabel, ca.pwd(), ca.caCert, IHSM.SM3withSM2);
		log("-> " + res.getType() + " errornumber=" + code + (code != 0 ? " " + msg : " " + show(out)));
		return res;
	}

	private void do1(Request req, String type, Properties p, Properties out) throws Exception {
		if ("REQUESTCERT".equals(type)) {
			String dn = dn(p);
			String template = template(p);
			for (Record r : records)
				if (r.dn.equalsIgnoreCase(dn) && r.template.equals(template) && !REVOKED.equals(r.state))
					throw new Refusal(E_STATE, "DN " + dn + " already holds a certificate of template " + template
							+ " (" + r.state + ")");
			Record r = new Record(dn, template);
			renew(r, p);
			for (String n : INFO)
				if (p.getProperty(n) != null)
					r.info.setProperty(n, p.getProperty(n));
			records.add(r);
			codes(r, out);
			if ("true".equalsIgnoreCase(p.getProperty("RETURNSN")))
				out.setProperty("SN", r.sn.toString(16).toUpperCase());
		} else if ("UPDATECERT".equals(type)) {
			Record r = find(p);
			state(r, "UPDATECERT", WAITING, VALID);
			renew(r, p);
			codes(r, out);
		} else if ("REVOKECERT".equals(type)) {
			String reason = p.getProperty("REVOKEREASON", "0");
			if (!REASONS.contains(reason))
				throw new Refusal(E_VALUE, "REVOKEREASON must be one of " + REASONS + ": " + reason);
			Record r = find(p);
			state(r, "REVOKECERT", WAITING, VALID, LOCKED);
			r.state = REVOKED;
			r.reason = reason;
		} else if ("LOCKCERT".equals(type)) {
			Record r = find(p);
			state(r, "LOCKCERT", WAITING, VALID);
			r.unlockedState = r.state;
			r.state = LOCKED;
		} else if ("UNLOCKCERT".equals(type)) {
			Record r = find(p);
			state(r, "UNLOCKCERT", LOCKED);
			r.state = r.unlockedState;
		} else if ("ADMINDOWNCERT".equals(type)) {
			Record r = find(p);
			state(r, "ADMINDOWNCERT", WAITING);
			X509Certificate c = issue(r, publicKey(p.getProperty("PUBLICKEY")));
			r.state = VALID;
			out.setProperty("CERTDATA", Base64.encode(c.getEncoded()));
			out.setProperty("SN", r.sn.toString(16).toUpperCase());
		} else if ("GET2CODE".equals(type)) {
			Record r = find(p);
			state(r, "GET2CODE", WAITING);
			out.setProperty("REFNO", r.refNo);
			out.setProperty("AUTHCODE", r.authCode);
		} else if ("MULTISEARCHCERT".equals(type)) {
			String dn = p.getProperty("DN", "").toLowerCase();
			StringBuilder sb = new StringBuilder("<items>");
			for (Record r : records) {
				if (r.dn.toLowerCase().indexOf(dn) < 0 || !matches(p, "TEMPLATE", r.template)
						|| !matches(p, "CERTSTATUS", r.state) || !matches(p, "SN", r.sn.toString(16).toUpperCase()))
					continue;
				Properties item = new Properties();
				item.setProperty("DN", r.dn);
				item.setProperty("TEMPLATE", r.template);
				item.setProperty("CERTSTATUS", r.state);
				item.setProperty("SN", r.sn.toString(16).toUpperCase());
				item.setProperty("NOTBEFORE", String.valueOf(r.from.getTime()));
				item.setProperty("NOTAFTER", String.valueOf(r.to.getTime()));
				if (r.reason != null)
					item.setProperty("REVOKEREASON", r.reason);
				sb.append("<item>");
				for (String n : new TreeSet<String>(item.stringPropertyNames()))
					sb.append("<entry name=\"").append(n).append("\" value=\"")
							.append(StringUtil.escapeForXML(item.getProperty(n))).append("\"/>");
				sb.append("</item>");
			}
			out.setProperty("SEARCHRESULT", sb.append("</items>").toString());
		} else if ("GETCERTADDITIONALINFO".equals(type)) {
			out.putAll(find(p).info);
		} else if ("UPDATECERTADDITIONALINFO".equals(type)) {
			Record r = find(p);
			state(r, "UPDATECERTADDITIONALINFO", WAITING, VALID, LOCKED);
			Properties changed = new Properties();
			for (String n : INFO)
				if (p.getProperty(n) != null)
					changed.setProperty(n, p.getProperty(n));
			if (changed.isEmpty())
				throw new Refusal(E_VALUE, "none of " + Arrays.asList(INFO) + " is sent");
			r.info.putAll(changed);
		} else {
			throw new Refusal(E_TYPE, "unknown request type " + type);
		}
	}

	private static boolean signed(Request req) {
		String v = req.getSignatureValue();
		return req.getX509Certificate() != null || (v != null && v.length() > 0 && !"null".equals(v));
	}

	private void checkSignature(Request req) throws Refusal {
		if (!signed(req))
			return;
		X509Certificate c = req.getX509Certificate();
		if (c == null)
			throw new Refusal(E_SIGNATURE, "the request is signed but carries no certificate");
		boolean known = false;
		for (X509Certificate ra : raCerts)
			try {
				known = known || req.verifySignCert(ra);
			} catch (Exception e) {
			}
		if (!known)
			throw new Refusal(E_SIGNATURE, "the certificate " + req.getUserDN() + " is not one of the RA's");
		boolean ok;
		try {
			c.checkValidity();
			ok = req.verifySignature(SM2Id.getVerifyId("RA"));
		} catch (Exception e) {
			ok = false;
		}
		if (!ok)
			throw new Refusal(E_SIGNATURE, "the RA signature of " + req.getUserDN() + " does not verify");
	}

	private String dn(Properties p) throws Refusal {
		String dn = need(p, "DN");
		try {
			SoftCA.name(dn);
		} catch (RuntimeException e) {
			throw new Refusal(E_VALUE, "DN is not an X.500 name (as CN=user,O=org,C=CN): " + dn);
		}
		return dn;
	}

	private String template(Properties p) throws Refusal {
		String t = need(p, "TEMPLATE");
		if (!templates.contains(t))
			throw new Refusal(E_TEMPLATE, "unknown template " + t);
		return t;
	}

	/** The latest record of DN and TEMPLATE. */
	private Record find(Properties p) throws Refusal {
		String dn = need(p, "DN");
		String template = template(p);
		for (int i = records.size() - 1; i >= 0; i--) {
			Record r = records.get(i);
			if (r.dn.equalsIgnoreCase(dn) && r.template.equals(template))
				return r;
		}
		throw new Refusal(E_DN, "no certificate of template " + template + " for DN " + dn);
	}

	private static void state(Record r, String op, String... allowed) throws Refusal {
		if (!Arrays.asList(allowed).contains(r.state))
			throw new Refusal(E_STATE, op + " is not allowed for the " + r.state + " certificate of " + r.dn);
	}

	/** New validity, names (when sent), serial and codes; the record waits to be downloaded. */
	private void renew(Record r, Properties p) throws Refusal {
		long from = number(p, "NOTBEFORE", System.currentTimeMillis());
		long to = number(p, "NOTAFTER", from + 365 * SoftCA.DAY);
		if (to <= from)
			throw new Refusal(E_VALUE, "NOTAFTER must come after NOTBEFORE");
		String names = p.getProperty("2.5.29.17");
		if (names != null) {
			try {
				byte[] der = Base64.decode(names);
				GeneralNames.getInstance(new ASN1InputStream(der).readObject());
				r.names = der;
			} catch (Exception e) {
				throw new Refusal(E_VALUE, "2.5.29.17 is not Base64 DER GeneralNames");
			}
		}
		r.from = new Date(from);
		r.to = new Date(to);
		r.sn = new BigInteger(63, random).add(BigInteger.ONE);
		r.refNo = digits(16);
		r.authCode = digits(4) + "-" + digits(4);
		r.state = WAITING;
	}

	private static void codes(Record r, Properties out) {
		out.setProperty("REFNO", r.refNo);
		out.setProperty("AUTHCODE", r.authCode);
	}

	private static boolean matches(Properties p, String name, String value) {
		String v = p.getProperty(name);
		return v == null || v.length() == 0 || v.equalsIgnoreCase(value);
	}

	/** An RSA or SM2 key, Base64 DER SubjectPublicKeyInfo or PKCS#10 request (whose signature must verify). */
	private PublicKey publicKey(String text) throws Refusal {
		if (text == null || text.length() == 0)
			throw new Refusal(E_VALUE, "PUBLICKEY is missing");
		try {
			return ca.requestKey(Base64.decode(text), true);
		} catch (Exception e) {
			throw new Refusal(E_VALUE, "PUBLICKEY is not a Base64 public key or PKCS#10 request: " + e.getMessage());
		}
	}

	/** The certificate of r for key, signed with the CA's SM2 key, with the names r keeps. */
	private X509Certificate issue(Record r, PublicKey key) throws Exception {
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(IHSM.SM3withSM2Oid);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new DERInteger(r.sn));
		g.setSignature(sigAlg);
		g.setIssuer(SoftCA.name(ca.caCert.getSubjectX500Principal().getName()));
		g.setSubject(SoftCA.name(r.dn));
		g.setStartDate(new Time(r.from));
		g.setEndDate(new Time(r.to));
		g.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(key.getEncoded()).readObject()));
		Vector<Object> oids = new Vector<Object>(), values = new Vector<Object>();
		oids.add(X509Extensions.KeyUsage);
		values.add(new X509Extension(true, new DEROctetString(
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment))));
		if (r.names != null) {
			oids.add(X509Extensions.SubjectAlternativeName);
			values.add(new X509Extension(false, new DEROctetString(r.names)));
		}
		g.setExtensions(new X509Extensions(oids, values));
		byte[] tbs = g.generateTBSCertificate().getEncoded();
		byte[] sig = HSM.getInst("").sign(ca.caLabel, 256, ca.pwd(), tbs, IHSM.SM3withSM2, SM2Id.getSignId("CA"));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(g.generateTBSCertificate());
		v.add(sigAlg);
		v.add(new DERBitString(sig));
		return (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
	}

	private static String need(Properties p, String name) throws Refusal {
		String v = p.getProperty(name);
		if (v == null || v.trim().length() == 0)
			throw new Refusal(E_VALUE, name + " is missing");
		return v.trim();
	}

	private static long number(Properties p, String name, long byDefault) throws Refusal {
		String v = p.getProperty(name);
		if (v == null || v.length() == 0)
			return byDefault;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new Refusal(E_VALUE, name + " is not a number of milliseconds: " + v);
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
			if (v.length() > 60)
				v = v.substring(0, 40) + "...(" + v.length() + " chars)";
			sb.append(sb.length() > 0 ? ", " : "").append(n).append('=').append(v);
		}
		return sb.length() > 0 ? sb.toString() : "(no values)";
	}

	private void log(String s) {
		synchronized (log) {
			log.println("[CA 2.4 " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "] " + s);
		}
	}

	/**
	 * CA24Server PORT TEMPLATES [RA_CERT ...] [-tls KEYSTORE PASSWORD]: keys and ca.cer in ./ca24,
	 * listens on 127.0.0.1:PORT until stopped.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: CA24Server <PORT> <TEMPLATES> [<RA_CERT> ...] [-tls <KEYSTORE> <PASSWORD>]");
			System.out.println("  - PORT: the port to listen on, at 127.0.0.1");
			System.out.println("  - TEMPLATES: the certificate templates served, separated by commas");
			System.out.println("  - RA_CERT: a certificate (DER or PEM) that issued, or is, the RA's signing certificate");
			System.out.println("  - -tls: listen over TLS with the key of this JKS key store");
			System.out.println("The CA's own keys and its certificate ca.cer are kept in ./ca24.");
			return;
		}
		List<X509Certificate> ras = new ArrayList<X509Certificate>();
		File keyStore = null;
		char[] pass = null;
		if (Security.getProvider("INFOSEC") == null)
			Security.addProvider(new InfosecProvider());
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
		for (int i = 2; i < args.length; i++) {
			if ("-tls".equals(args[i]) && i + 2 < args.length) {
				keyStore = new File(args[++i]);
				pass = args[++i].toCharArray();
			} else {
				FileInputStream in = new FileInputStream(args[i]);
				try {
					ras.add((X509Certificate) cf.generateCertificate(in));
				} finally {
					in.close();
				}
			}
		}
		CA24Server server = new CA24Server(new File("ca24"), Arrays.asList(args[1].split(",")), ras,
				Integer.parseInt(args[0]), keyStore, pass, System.out);
		for (X509Certificate c : ras)
			server.log("RA certificate: " + c.getSubjectX500Principal().getName());
		server.run();
	}
}
