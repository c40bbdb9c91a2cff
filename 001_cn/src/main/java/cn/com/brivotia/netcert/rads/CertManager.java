/*
 * Client-side front end for a certificate authority: each public operation turns a Properties
 * request into a typed Request, hands it to a DataSender, and returns the reply data or a small
 * acknowledgement. Configuration is shared statically. setAPIProperty must run before
 * getInstance(), and addCAConnector must register a name before getInstance(name) can pick that
 * CA's sender and message language. Every operation goes through execute, which builds error
 * numbers from an operation base plus a fixed offset and raises CAException when the server
 * reports a nonzero error. Logging goes to an optional shared PrintWriter guarded by logSync.
 */
package cn.com.brivotia.netcert.rads;

import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.DERIA5String;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.x509.GeneralName;
import cn.com.brivotia.asn1.x509.GeneralNames;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.base.MultiResponse;
import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.exceptions.NetCertProtocolException;
import cn.com.brivotia.netcert.rads.exception.CAException;
import cn.com.brivotia.netcert.rads.exception.RAException;
import cn.com.brivotia.netcert.rads.infosecca.DataSender;
import cn.com.brivotia.netcert.rads.infosecca.InfosecResourceBundle;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

public class CertManager
{
	/**
	 * Shared by every instance built through getInstance(); it is set only by setAPIProperty,
	 * after validation.
	 */
	private static SysProperty sysProperty = null;
	private DataSender dataSender;
	/**
	 * Maps a CA name to its DataSender. It is created lazily and filled under the class lock, and
	 * an existing entry is never replaced.
	 */
	private static Hashtable ht = null;
	
	private static PrintWriter logWriter = null;
	/**
	 * Guards logWriter and every write to it, so the timestamp and message of concurrent callers
	 * do not interleave.
	 */
	private static Object logSync = new Object();
	
	//if cannot get sysProperty, language stays at default 'EN'
	private String language = "EN";

		/**
	 * Sets a plugin log writer
	 */
	public final static void setLogWriter(PrintWriter out) {
		synchronized(logSync) {
			logWriter = out;
		}
	}
	
	/**
	 * get a log writer
	 */
	public static PrintWriter getLogWriter() {
		synchronized(logSync) {
			return logWriter;
		}
	}
	
	public CertManager()
	{
		// Without static configuration the instance has no sender; getInstance(caName) assigns one
		// afterwards.
		if(sysProperty != null) {
			dataSender = DataSender.getInstance(sysProperty);
			language = sysProperty.getLanguage();
			println("get a static datasender,language=" + language + ",datasender=" + dataSender);
		}
	}
	
	/**
	 * Rejects a null property set, a null CA address or a zero port, always with EN messages
	 * because no instance language exists yet. Only then does it store the set and register the
	 * provider with java.security.Security.
	 */
	public static void setAPIProperty(SysProperty sp) throws Exception
	{
		if(sp == null)
			throw new RAException(12000001,
								InfosecResourceBundle.getString("EN", 12000001));

		if(sp.getCAIP() == null)
			throw new RAException(12000002,
								InfosecResourceBundle.getString("EN", 12000002));

		if(sp.getCAPort() == 0)
			throw new RAException(12000003,
								InfosecResourceBundle.getString("EN", 12000003));


		sysProperty = sp;

		Security.addProvider(new InfosecProvider());

	}

	public static SysProperty getAPIProperty()
	{
		return sysProperty;
	}

	/**
	 * Repeats the checks of setAPIProperty, so a call before configuration throws 12000001 instead
	 * of returning an instance without a sender.
	 */
	public static CertManager getInstance() throws Exception
	{
		if(sysProperty == null)
			throw new RAException(12000001,
							InfosecResourceBundle.getString("EN",12000001));

		if(sysProperty.getCAIP() == null)
			throw new RAException(12000002,
							InfosecResourceBundle.getString("EN",12000002));

		if(sysProperty.getCAPort() == 0)
			throw new RAException(12000003,
							InfosecResourceBundle.getString("EN",12000003));
	
			
		return new CertManager();
	}


	// hashtable means the saved data sender. every ca could only have one
	// datasender

	public static void addCAConnector(String caName, SysProperty sp)
	{
		// For a name already present, the first sender is kept and the call only logs. The check
		// and the insert share the lock, so two threads cannot both create a sender for one name.
		synchronized(CertManager.class) {
			if(ht == null) {
				ht = new Hashtable();
				println("new datasender hashtable");
			}
			if(ht.get(caName) == null) {
				DataSender ds = DataSender.getInstance(sp);
				ht.put(caName, ds);			
				println("put new ca datasender: " +
						"name:" + caName + "/datasender:" + ds);
			}
			else {
				println("datasender for " + caName + " is exists");
			}
		}
	}

	/**
	 * An empty name falls back to the static configuration. Any other name must already be
	 * registered by addCAConnector, because both the sender and the language come from the map.
	 */
	public static CertManager getInstance(String caName) throws Exception
	{
		if(caName.equals("")) {
			println("get ca instance name is empty,use static instance");
			return getInstance();
		}
		println("get a certmanager instance, ca name:" + caName);
		CertManager cm = new CertManager();
		DataSender ds = (DataSender)ht.get(caName);
		cm.dataSender = ds;
		cm.language = ds.getLanaguage();
 		println("caName:" + caName + " datasender=" + ds + " " +
 				"language=" + cm.language);
		return cm;
	}

	/**
	 * Marks every request with CERTGROUP=EE, writing into the caller's Properties, then sends it
	 * synchronously. Failures become an RAException numbered operatorErrorNo plus an offset: 1001
	 * for a null request, 1002 for an unknown host, 1003 for I/O, 1004 for a protocol error and
	 * 1005 for anything else, with the message appended. Example: requestCert (base 12010000)
	 * hitting an IOException yields 12011003.
	 */
	protected Response execute(String type, Properties p, int operatorErrorNo)
		throws RAException, cn.com.brivotia.netcert.rads.exception.CAException
	{
		Request req = new Request();
		Response res = null;
		int errcode = 0;
		String msg = null;
		if(p == null){
			println("request is empty");
			int errorNo =  operatorErrorNo + 1001;
			throw new RAException(errorNo, InfosecResourceBundle.getString(language, errorNo));
		}
		println("request type:"+type);
		p.setProperty("CERTGROUP", "EE");
		req.setType(type);
		req.setReqData(p);
		req.setSourceText(null);
		try
		{
			// UnknownHostException is a subclass of IOException, so it is caught first to keep its
			// own number.
			res = dataSender.sendAndReceive(req);

		}catch(UnknownHostException ex){
			println(ex);
			int errorNo =  operatorErrorNo + 1002;
			throw new RAException(errorNo,InfosecResourceBundle.getString(language, errorNo));
		}catch(IOException ex){
			println(ex);
			int errorNo =  operatorErrorNo + 1003;
			throw new RAException(errorNo,InfosecResourceBundle.getString(language, errorNo));
		}catch(NetCertProtocolException ex){
			println(ex);
			int errorNo =  operatorErrorNo + 1004;
			throw new RAException(errorNo,InfosecResourceBundle.getString(language, errorNo));
		}catch(Exception ex){
			println(ex);
			int errorNo =  operatorErrorNo + 1005;
			
			String message = ex.getMessage();
			// With no message, the stack trace goes to standard error and the text " null pointer
			// " is appended instead.
			if(message == null)	{
				ex.printStackTrace();
				message = " null pointer ";
			}
			throw new RAException(errorNo,
					InfosecResourceBundle.getString(language, errorNo) + "("
					+ message + ")");
		}

		errcode = res.getErrNo();
		msg = res.getErrMsg();

		// A reply that arrived but carries a nonzero error number is passed up as CAException with
		// the server's code and text unchanged.
		if(errcode != 0){
			println("ca return error! errcode=" + errcode);
			throw new cn.com.brivotia.netcert.rads.exception.CAException(errcode,msg);
		}
		return res;
	}

	/**
	 * Returns the reply data as received; a reply without data is reported as 12010001.
	 */
	public Properties requestCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();

		res = execute("REQUESTCERT", p, 12010000);
		pRes = res.getData();
		if(pRes == null) {
			throw new RAException(12010001, InfosecResourceBundle.getString(language, 12010001));
		}
		return pRes;
	}

	public Properties revokeCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String DN = p.getProperty("DN");
		String TEMPLATE = p.getProperty("TEMPLATE");
		String reason = p.getProperty("REVOKEREASON");
		// The reason defaults to 0 and must parse as a base-10 integer, so a bad value fails with
		// 12020005 before anything is sent. The parsed number is only checked; the request still
		// carries the original text.
		if(reason == null)
			reason = "0";
		int num = 0;
		try
		{
			num = Integer.parseInt(reason, 10);
		}catch(Exception ex){
			throw new RAException(12020005, InfosecResourceBundle.getString(language, 12020005));
		}

		res = execute("REVOKECERT", p, 12020000);
		// Success is signalled only by execute returning normally, and the result never carries
		// server data.
		pRes.setProperty("REVOKESIGN", "1");
		return pRes;
	}

	public Properties updateCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String TEMPLATE = p.getProperty("TEMPLATE");
		String DN = p.getProperty("DN");
		String NOTBEFORE = p.getProperty("NOTBEFORE");
		String NOTAFTER = p.getProperty("NOTAFTER");

		res = execute("UPDATECERT", p, 12030000);
		pRes = res.getData();

		if(pRes == null) {
			throw new RAException(12030001, InfosecResourceBundle.getString(language, 12030001));
		}
		return pRes;
	}

	public Properties lockCert(Properties p)
		throws RAException, CAException
	{
		Response res = new Response();
		Properties pRes = new Properties();
		// Lock uses error base 12050000, while unlock below uses 12040000.
		res = execute("LOCKCERT", p, 12050000);
		pRes.setProperty("LOCKSIGN", "1");
		return pRes;
	}

	public Properties unlockCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		res = execute("UNLOCKCERT", p, 12040000);
		pRes.setProperty("UNLOCKSIGN", "1");
		return pRes;
	}

	public Properties adminDownCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String base64P10 = p.getProperty("PUBLICKEY");
		// strip whitespace and line breaks from the base64 public key
		if( (base64P10 != null) && (!base64P10.equals("")) ){
			// Removes CR, LF, space and tab, then writes the result back into p, so the caller
			// also sees the compacted key. Example: "AB C\r\nD" becomes "ABCD". A null or empty
			// value is passed on untouched.
			StringBuffer buff= new StringBuffer(base64P10.length());
			for(int off = 0; off < base64P10.length(); off++){
				if( (base64P10.charAt(off) != '\r') && (base64P10.charAt(off) != '\n')
						&& (base64P10.charAt(off) != ' ') && (base64P10.charAt(off) != '\t') ){
					buff.append(base64P10.charAt(off));
				}
			}
			base64P10 = buff.toString();
			p.setProperty("PUBLICKEY", base64P10);
		}

		res = execute("ADMINDOWNCERT", p, 12070000);
		pRes = res.getData();

		if(pRes == null) {
			throw new RAException(12070001, InfosecResourceBundle.getString(language, 12070001));
		}
		return pRes;
	}

	public Properties get2Code(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();

		res = execute("GET2CODE", p, 12080000);
		pRes = res.getData();

		if(pRes == null) {
			throw new RAException(12080001,InfosecResourceBundle.getString(language, 12080001));
		}
		return pRes;
	}

	public Properties[] SearchCert(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String retStr = null;
		MultiResponse mRes;
		p.put("CERTGROUP", "EE");
		res = execute("MULTISEARCHCERT", p, 12060000);
		pRes = res.getData();
		if(pRes == null) {
			throw new RAException(12060001, InfosecResourceBundle.getString(language, 12060001));
		}
		// The reply packs all matches into one SEARCHRESULT text, which MultiResponse splits into
		// one Properties per result. A parse failure becomes an RAException carrying the parser's
		// message.
		retStr = pRes.getProperty("SEARCHRESULT");
		try {
			mRes = new MultiResponse(retStr);
		} catch(Exception e) {
			throw new RAException(e.getMessage());
		}
		return mRes.getMultiResult();
	}

	public Properties getCertAdditionalInfo(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String TEMPLATE = p.getProperty("TEMPLATE");
		String DN = p.getProperty("DN");
		
		res = execute("GETCERTADDITIONALINFO", p, 12090000);
		pRes = res.getData();
		if(pRes == null) {
			throw new RAException(12090001,InfosecResourceBundle.getString(language, 12090001));
		}
		return pRes;
	}

	public Properties updateCertAdditionalInfo(Properties p)
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		String TEMPLATE = p.getProperty("TEMPLATE");
		String DN = p.getProperty("DN");
		
		res = execute("UPDATECERTADDITIONALINFO", p, 12100000);
		pRes.setProperty("UPDATEADDINFOSIGN", "1");
		return pRes;
	}


	/**
	 * when request cert ,with subject alternative name
	 *
	 * @param p
	 * @param names :SubjectAlternativeName
	 * @return pRes
	 * @throws RAException
	 * @throws CAException
	 */
	public Properties requestCertwithSubjectAlternativeName(Properties p, SubjectAlternativeName[] names )
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		DERConstructedSequence seq = new DERConstructedSequence();

		// Each name becomes a GeneralName tagged by getTagFromType, and an unknown type fails with
		// 12010017. An ip value is resolved by InetAddress.getByName into 4 or 16 raw bytes inside
		// an octet string, so a host name here triggers a lookup and an unresolvable one fails
		// with 12010018. Every other type is stored as an IA5 string.
		for(int i = 0; i < names.length; i++){
			String type = names[i].getType();
			String value = names[i].getValue();
			int iType = getTagFromType(type);
			DEREncodable deren = null;

			if(iType < 1 ){
				 throw new RAException(12010017,
						 InfosecResourceBundle.getString(language,12010017));
			}

			if(iType == 7){
				byte[] ipdata;
				try{
					InetAddress address = InetAddress.getByName(value);
					ipdata = address.getAddress();
				}catch(UnknownHostException ex){
					throw new RAException( 12010018,
							InfosecResourceBundle.getString(language,12010018));
				}
				deren = new GeneralName(new DEROctetString(ipdata), 7);
			}
			else{
				deren = new GeneralName(new DERIA5String(value), iType);
			}
			seq.addObject(deren);
		}
		if(seq.getSize() > 0) {
			try{
				GeneralNames gnames = GeneralNames.getInstance(seq);
				ByteArrayOutputStream fos = new ByteArrayOutputStream();
				DEROutputStream dos = new DEROutputStream(fos);
				dos.writeObject(gnames);
				dos.close();
				byte[] data = fos.toByteArray();
				String b64 = Base64.encode(data);
				p.setProperty("2.5.29.17", b64);
			}catch(Exception ex) {
				throw new RAException(12010019,
						InfosecResourceBundle.getString(language,12010019));
			}
		}

		res = execute("REQUESTCERT", p, 12010000);
		pRes = res.getData();
		if(pRes == null) {
			throw new RAException(12010001, InfosecResourceBundle.getString(language, 12010001));
		}
		return pRes;
	}


	/**
	 * when update cert ,with subject alternative name
	 *
	 * @param p
	 * @param names :SubjectAlternativeName
	 * @return pRes
	 * @throws RAException
	 * @throws CAException
	 */
	public Properties updateCertwithSubjectAlternativeName(Properties p, SubjectAlternativeName[] names )
		throws RAException, CAException
	{
		Properties pRes = new Properties();
		Response res = new Response();
		DERConstructedSequence seq = new DERConstructedSequence();

		// Same construction as requestCertwithSubjectAlternativeName, but the error numbers use
		// the update base 12030000 and the request sent is UPDATECERT.
		for(int i = 0; i < names.length; i++){
			String type = names[i].getType();
			String value = names[i].getValue();
			int iType = getTagFromType(type);
			DEREncodable deren = null;

			if(iType < 1 ){
				 throw new RAException(12030017,
						 InfosecResourceBundle.getString(language,12030017));
			}

			if(iType == 7){
				byte[] ipdata;
				try{
					InetAddress address = InetAddress.getByName(value);
					ipdata = address.getAddress();
				}catch(UnknownHostException ex) {
					throw new RAException( 12030018,
							InfosecResourceBundle.getString(language,12030018));
				}
				deren = new GeneralName(new DEROctetString(ipdata), 7);
			}
			else{
				deren = new GeneralName(new DERIA5String(value), iType);
			}
			seq.addObject(deren);
		}
		if(seq.getSize() > 0){
			try{
				GeneralNames gnames = GeneralNames.getInstance(seq);
				ByteArrayOutputStream fos = new ByteArrayOutputStream();
				DEROutputStream dos = new DEROutputStream(fos);
				dos.writeObject(gnames);
				dos.close();
				byte[] data = fos.toByteArray();
				String b64 = Base64.encode(data);
				p.setProperty("2.5.29.17", b64);
			}catch(Exception ex) {
				throw new RAException(12030019,
						InfosecResourceBundle.getString(language,12030019));
			}
		}

		res = execute("UPDATECERT", p, 12030000);
		pRes = res.getData();
		if(pRes == null) {
			throw new RAException(12030001,InfosecResourceBundle.getString(language, 12030001));
		}
		return pRes;
	}


	/**
	 * error check for tag and type
	 * @param type
	 * @return tag ,rfc822:1,DNSName:2,URI:6,IP:7, otherwise -1
	 */
	private int getTagFromType(String type)
	{
		// Matching ignores case. The numbers are the GeneralName context tags for rfc822Name,
		// dNSName, uniformResourceIdentifier and iPAddress, and -1 makes the callers reject the
		// entry.
		if(type.equalsIgnoreCase("rfc822name"))
			return 1;
		if(type.equalsIgnoreCase("dnsname"))
			return 2;
		if(type.equalsIgnoreCase("uri"))
			return 6;
		if(type.equalsIgnoreCase("ip"))
			return 7;
		return -1;
	}

	public static String getVersion()
	{
		return "Version\uff1a2.4.011.3 Build\uff1a200509261830";
	}
	
	/**
	 * Prefixes a local-time stamp and flushes each line. Without a writer nothing is logged, and
	 * any Throwable raised while writing is swallowed so that logging cannot fail an operation.
	 */
	public final static void println( String message ) {
		try {
			synchronized(logSync) {
				if(logWriter != null) {
					Date now = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
					String s = sdf.format(new Date());
					logWriter.print(s);
					logWriter.print(" ");
					logWriter.println(message);
					logWriter.flush();
				}
			}
		} catch(Throwable t) {
		}
	}
	
	/**
	 * Writes the same timestamp, followed by the full stack trace in place of a message.
	 */
	public final static void println( Throwable th ) { 
		try {
			synchronized(logSync) {
				if(logWriter != null) {
					Date now = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"[yyyy-MM-dd HH:mm:ss]");
					String s = sdf.format(new Date());
					logWriter.print(s);
					logWriter.print(" ");
					th.printStackTrace(logWriter);
					logWriter.flush();
				}
			}
		} catch(Throwable t) {
		}
	}
}
