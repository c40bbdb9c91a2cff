/*
 * Answers OCSP requests posted over HTTP with a signed OCSP response that reports every requested
 * certificate as revoked. doPost reads the DER request body, takes each CertID from the request
 * list and builds one SingleResponse per CertID. It wraps them in ResponseData named by the
 * responder certificate's subject, signs that encoding through sign, and returns a DER
 * OCSPResponse with status successful. sign loads either an RSA key from a JKS keystore or an SM2
 * key pair from .pri/.pub files, depending on the algorithm name, while fomateDate turns fixed
 * timestamp strings into dates.
 */
package cn.com.brivotia.netcert.rads61.server;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERGeneralizedTime;
import cn.com.brivotia.asn1.DERNull;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.ocsp.BasicOCSPResponse;
import cn.com.brivotia.asn1.ocsp.CertID;
import cn.com.brivotia.asn1.ocsp.CertStatus;
import cn.com.brivotia.asn1.ocsp.OCSPObjectIdentifiers;
import cn.com.brivotia.asn1.ocsp.OCSPResponse;
import cn.com.brivotia.asn1.ocsp.OCSPResponseStatus;
import cn.com.brivotia.asn1.ocsp.ResponderID;
import cn.com.brivotia.asn1.ocsp.ResponseBytes;
import cn.com.brivotia.asn1.ocsp.ResponseData;
import cn.com.brivotia.asn1.ocsp.RevokedInfo;
import cn.com.brivotia.asn1.ocsp.SingleResponse;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.CRLReason;
import cn.com.brivotia.asn1.x509.X509CertificateStructure;
import cn.com.brivotia.asn1.x509.X509Extensions;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Service extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Tag values of the OCSP CertStatus choice: 0 good, 1 revoked, 2 unknown.
	 */
	private static int[] certStatusNum = {0,1,2};
	/**
	 * Provider name passed to the CertificateFactory, Signature and KeyFactory lookups; the JKS
	 * KeyStore lookup in sign does not use it.
	 */
	private static final String provider = "INFOSEC";
	private static String SHA1withRSA = "SHA1withRSA";
	private static String SHA256withRSA = "SHA256withRSA";
	private static String SM3withSM2 = "SM3withSM2";
	/**
	 * Despite the name, this is matched in sign as the literal text, case-sensitively.
	 */
	private static String SM3withSM2Oid = "SM3withSM2Oid";
	private static String MD5withRSA = "MD5withRSA";
	private static String RSA = "RSA";
	private static String SM3 = "SM3";

	/**
	 * Each POST registers the provider, changes the JVM default time zone and writes a local file,
	 * so its effects reach beyond the single request.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)throws IOException{
		
		// Repeating this on every request changes nothing after the first, because
		// Security.addProvider returns -1 when a provider of that name is already installed; it
		// must run before the provider lookups below.
		Security.addProvider(new InfosecProvider());
		System.out.println(req);
		System.out.println(req.getContentLength());
		System.out.println(req.getRemoteAddr());
		
		
		System.out.println(req.getAuthType());
		System.out.println(req.getCharacterEncoding());
		System.out.println(req.getContentType());
		System.out.println(req.getContextPath());
		System.out.println(req.getProtocol());
		System.out.println(req.getLocalAddr());
		
		// Dumps every header name and value to standard output.
		Enumeration enums = req.getHeaderNames();
		while(enums.hasMoreElements()){
			String s = enums.nextElement().toString();
			System.out.println(s+"| "+req.getHeader(s));
			
		}
		System.out.println("req.getCharacterEncoding()"+ req.getCharacterEncoding());
		
		
		// The whole body is buffered before parsing because ASN1InputStream reads one complete
		// object; read returns -1 at end of stream, which ends the loop.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream reqIn = req.getInputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = reqIn.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		byte[] b = body.toByteArray();
		ByteArrayInputStream decodedBytes = new ByteArrayInputStream(b);
		ASN1InputStream ain = new ASN1InputStream(decodedBytes);
		//use for OCSPRequest for der
		ASN1Sequence seq = (ASN1Sequence) ain.readObject();
		ASN1EncodableVector aev = new ASN1EncodableVector();
		aev.add(seq.getObjectAt(0));
		// The first element of OCSPRequest is tbsRequest; any optional signature that follows it
		// is ignored.
		ASN1Sequence tbsRequest = (ASN1Sequence) seq.getObjectAt(0);
		ASN1Sequence requestList = null;
		// Keeps the last untagged SEQUENCE child of tbsRequest as requestList; in the OCSP syntax
		// version, requestorName and extensions are explicitly tagged, so they normally fail the
		// instanceof test.
		for (int i = 0; i < tbsRequest.size(); i++) {
			if (tbsRequest.getObjectAt(i) instanceof ASN1Sequence) {
				requestList = (ASN1Sequence) tbsRequest.getObjectAt(i);
			}
		}
		// One CertID slot and one status slot per Request in the same order, so index i ties a
		// CertID to its status and later to its SingleResponse.
		int size = requestList.size();
		CertID[] certID = new CertID[size];
		int[] certStatus = new int[size];
		
		for (int i = 0; i < size; i++) {
			ASN1Sequence request = (ASN1Sequence) requestList.getObjectAt(i);
			// Each Request starts with its CertID; singleRequestExtensions are not read. The
			// serial is printed in hex, e.g. serial 255 prints "ff".
			certID[i] = CertID.getInstance((ASN1Sequence) request.getObjectAt(0));
			System.out.println(certID[i].getSerialNumber().getValue().toString(16));
			//report every cert as revoked
			certStatus[i] = 1;
		}
		
		// This sets the default zone for the whole JVM, so later Date formatting anywhere in the
		// same process uses it, not only in this servlet.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		
		String thisUpdate = "20141002101000";
		String nextUpdate = "20141123101000";
		String revokeTime = "20140930101000";
		int revocationReason = 8;
		X509Extensions singleExtensions = null;
		ASN1EncodableVector _v = new ASN1EncodableVector();
		
		SingleResponse[] sresp = new SingleResponse[size];
		CertStatus certStatu = null;
		// Every status was set to 1, so the revoked branch runs for each entry and builds a
		// RevokedInfo from revokeTime parsed by fomateDate and the reason code revocationReason.
		for (int i = 0; i < size; i++) {
			//get all cert was good
			if (certStatus[i] == certStatusNum[0]) {
				certStatu = new CertStatus(certStatusNum[0], new DERNull());
			} // get all cert was Revoked
			else if (certStatus[i] == certStatusNum[1]
					|| certStatus[i] == certStatusNum[4]) {
				certStatu = new CertStatus(certStatusNum[1], new RevokedInfo(
						new DERGeneralizedTime(fomateDate(revokeTime)),
						new CRLReason(revocationReason)));
			} // get all cert was Unknown
			else if (certStatus[i] == certStatusNum[2]) {
				certStatu = new CertStatus(certStatusNum[2], new DERNull());
			}
			
			// current time
			sresp[i] = new SingleResponse(certID[i], certStatu,
					new DERGeneralizedTime(new Date()),
					null, singleExtensions);
			// Debug output only: 28800000 ms is 8 h × 3600 s × 1000, so this prints the current
			// time shifted eight hours forward; the SingleResponse above uses the current time as
			// thisUpdate and omits nextUpdate.
			System.out.println(new DERGeneralizedTime(new Date(new Date().getTime()+28800000l)).getTimeString());
			System.out.println(new DERGeneralizedTime(fomateDate(nextUpdate)).getTimeString());
		}
		// Provider and certificate errors are caught and printed, leaving the HTTP response
		// unwritten; IOExceptions propagate out of doPost to the container.
		try {
			
			// A NoSuchProviderException here, if the named provider is absent, lands in the catch
			// below.
			CertificateFactory certificate_factory = CertificateFactory.getInstance("X.509", provider); 
			X509Certificate ocspCert, subCert, caCert;
			try (FileInputStream ocspIn = new FileInputStream("D:\\WorkPlace\\demo\\cert\\ocsp.cer");
					FileInputStream subIn = new FileInputStream("D:\\WorkPlace\\demo\\cert\\CA2_DER_.cer");
					FileInputStream caIn = new FileInputStream("D:\\WorkPlace\\demo\\cert\\CA1_DER_.cer")) {
				// try-with-resources closes all three streams even if a decode fails; the decoded
				// certificates stay usable afterwards.
				ocspCert = (X509Certificate) certificate_factory.generateCertificate(ocspIn); 
				subCert = (X509Certificate) certificate_factory.generateCertificate(subIn); 
				caCert = (X509Certificate) certificate_factory.generateCertificate(caIn); 
			}
			
			// Re-decoding the responder certificate into the library structure yields its subject
			// Name for a by-name ResponderID and its signatureAlgorithm for the response.
			ASN1InputStream asninput = new ASN1InputStream(new ByteArrayInputStream(ocspCert.getEncoded()));
			DERObject seqObject = asninput.readObject();
			ASN1Sequence seqCert = ASN1Sequence.getInstance(seqObject);
			X509CertificateStructure x509certStructure = new X509CertificateStructure(seqCert);
			
			
			ResponderID  responderID = new ResponderID(x509certStructure.getSubject());
			_v = new ASN1EncodableVector();
			for(int i =0;i<sresp.length;i++){
				_v.add(sresp[i]);
			}	
			ASN1Sequence responses = new DERSequence(_v);
			// producedAt is the current time, and the same null singleExtensions is passed as
			// responseExtensions.
			ResponseData respData = new ResponseData(responderID, new DERGeneralizedTime(new Date()), responses, singleExtensions);
			
			
			// Fills the certs field of BasicOCSPResponse in the order responder, CA2 file, CA1
			// file, each parsed back into an ASN.1 object from its DER encoding.
			ASN1EncodableVector derCertChain = new ASN1EncodableVector();
			 
			ASN1InputStream tin = new ASN1InputStream(new ByteArrayInputStream(ocspCert.getEncoded())); 
			ASN1InputStream tin1 = new ASN1InputStream(new ByteArrayInputStream(subCert.getEncoded())); 
			ASN1InputStream tin2 = new ASN1InputStream(new ByteArrayInputStream(caCert.getEncoded())); 
			derCertChain.add(tin.readObject());
			derCertChain.add(tin1.readObject());
			derCertChain.add(tin2.readObject());
			ASN1Sequence pkcs7 = new DERSequence(derCertChain);
			// The signature covers the DER encoding of ResponseData; sign appends ".jks" to the
			// path because SHA1withRSA ends in "RSA", and the password comes from the servlet init
			// parameter storePassword.
			byte[] signValue =sign("D:\\WorkPlace\\demo\\cert\\ocsp", 1024, getInitParameter("storePassword").toCharArray(), respData.getEncoded(), SHA1withRSA, null);
			// The AlgorithmIdentifier placed in the response is copied from the responder
			// certificate's own signatureAlgorithm field.
			BasicOCSPResponse bresp = new BasicOCSPResponse(respData, x509certStructure.getSignatureAlgorithm(), new DERBitString(signValue), pkcs7);
			
			int num=0;
			// Status 0 is successful, the only OCSP status that carries responseBytes.
			OCSPResponseStatus responseStatus =new OCSPResponseStatus(num);
			ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
			DEROutputStream _out = new DEROutputStream(encodedBytes);
			// The basic response is DER-encoded and wrapped in an OCTET STRING typed by
			// id-pkix-ocsp-basic, which is how OCSPResponse carries its body.
			_out.writeObject(bresp.getDERObject());
			byte[] response = encodedBytes.toByteArray();
			ResponseBytes respBytes = new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(response));	
			OCSPResponse ocspResponse = new OCSPResponse(responseStatus, respBytes);
			
			
			// The declared length must match the bytes written below; both come from encoding the
			// same object.
			resp.setContentLength(ocspResponse.getDEREncoded().length);
			resp.setHeader("connection", "close");
			resp.setStatus(200);
			resp.setContentType("application/ocsp-response");
			OutputStream out = resp.getOutputStream();
			out.write(ocspResponse.getDEREncoded());
			out.flush();
			out.close();
			
			// Writes a copy of the same bytes to a local file after the client has already been
			// answered.
			FileOutputStream f = new FileOutputStream(
					new File("D://test/txt"));
			f.write(ocspResponse.getDEREncoded());
			f.flush();
			f.close();

		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Logs the request and writes nothing, so a GET gets an empty body.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)throws IOException{
		req.getRemoteAddr();
		System.out.println(req);
		System.out.println(req.getContentLength());
		System.out.println("==================================");
	}
	
	 /**
	  * Signs data with a key found from the path prefix keyIdx. Names ending in "RSA" load the
	  * first key entry of keyIdx.jks and sign through the JCA Signature. SM3withSM2 in any case,
	  * or the literal SM3withSM2Oid, decrypt keyIdx.pri with pwd, load keyIdx.pub as an EC key,
	  * hash with SM3 and sign the hash. Any exception is printed and null is returned.
	  */
	 public static byte[] sign(String keyIdx, int keySize, char [] pwd, byte[] data, String signAlg, String sm2Id)
	  {
	    byte[] _signvalue = (byte[])null;
	    try
	    {
	      if ((signAlg != null) && (signAlg.endsWith(RSA)))
	      {
	        FileInputStream fis = new FileInputStream(new File(keyIdx + ".jks"));
	        KeyStore ks = KeyStore.getInstance("jks");
	        ks.load(fis, pwd);
	        fis.close();
	        // Walks the aliases until the first key entry; if none is a key entry, _alias ends as
	        // the last alias visited, or null for an empty store.
	        String _alias = null;
	        Enumeration alias = ks.aliases();
	        while (alias.hasMoreElements())
	        {
	          _alias = (String)alias.nextElement();
	          if (ks.isKeyEntry(_alias)) break;
	        }
	        PrivateKey _privkey = (PrivateKey)ks.getKey(_alias, pwd);
	
	        // Maps a name or OID to a JCA algorithm: "sha256withrsa" becomes SHA256withRSA, the
	        // PKCS#1 MD5 OID becomes MD5withRSA, and an unmatched name such as "RSA" keeps the
	        // default SHA1withRSA.
	        String alg = SHA1withRSA;
	        if ((signAlg.equalsIgnoreCase(SHA256withRSA)) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) {
	          alg = SHA256withRSA;
	        }
	        else {
	          if ((signAlg.equalsIgnoreCase(SHA1withRSA)) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())))
	            alg = SHA1withRSA;
	          else if ((signAlg.equalsIgnoreCase(MD5withRSA)) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId()))) {
	            alg = MD5withRSA;
	          }
	        }
	        Signature sign = Signature.getInstance(alg, provider);
	        sign.initSign(_privkey);
	        sign.update(data);
	        _signvalue = sign.sign();
	      } else {
	        // A name that is neither an RSA name nor one of the two SM2 names is rejected here and
	        // ends as a null return through the catch below.
	        if (((signAlg == null) || (!signAlg.equalsIgnoreCase(SM3withSM2))) && (!(signAlg.equals(SM3withSM2Oid))))
	          throw new Exception(signAlg + " NOT support.");
	        FileInputStream fis = new FileInputStream(new File(keyIdx + ".pri"));
	        byte[] b = new byte[fis.available()];
	
	        fis.read(b);
	        fis.close();
	        // The .pri file holds the private key password-encrypted, and the same pwd used for
	        // the keystore case decrypts it.
	        byte[] _privkey = CipherUtil.PBEdecrypt(pwd, b);
	        FileInputStream in = new FileInputStream(new File(keyIdx + ".pub"));
	        byte[] bski = new byte[in.available()];
	        in.read(bski);
	        in.close();
	        
	        // The .pub file is read as a DER SubjectPublicKeyInfo; the key is used only by the
	        // identity-bound hash.
	        X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
	        KeyFactory asymKf = KeyFactory.getInstance("EC", provider);
	        PublicKey pk = asymKf.generatePublic(eks);
	
	        byte[] hash = (byte[])null;
	        // A non-empty sm2Id selects SM3WithId, which also takes the identity bytes and public
	        // key; null or "" falls back to a plain SM3 digest of data.
	        if ((sm2Id != null) && (sm2Id.length() > 0))
	          hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(), pk);
	        else {
	          hash = CipherUtil.hash(SM3, data);
	        }
	        _signvalue = SM2Impl.signHash(hash, _privkey);
	      }
	    } catch (FileNotFoundException e) {
	      e.printStackTrace();
	    } catch (KeyStoreException e) {
	      e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    } catch (CertificateException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } catch (UnrecoverableKeyException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return _signvalue;
	  }
	
	/**
	 * Parses a yyyyMMddHHmmss string as Shanghai local time, so a time field of 10:10:00 gives
	 * 02:10:00 UTC; on a parse error it prints the error and returns null.
	 */
	private static Date fomateDate(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Prints a startup marker, then delegates to HttpServlet.init for the standard initialization.
	 */
	@Override
	public void init() throws ServletException {
		System.out.println("111111111");
		
		super.init();
	}
	
}
