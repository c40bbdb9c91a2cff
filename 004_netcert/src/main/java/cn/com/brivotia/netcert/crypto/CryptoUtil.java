/*
 * Static helpers convert between encoded RSA keys, certificates and PKCS#7 data and JCA objects.
 * DER parsing uses the library's ASN.1 classes, and factory lookups go through the provider named
 * INFOSEC, which must be registered first. Failures are rethrown as CryptoException: code 16 for
 * private keys, 17 for public keys, 23 for certificates, and message-only errors for PKCS#7
 * chains. The byte formats pair up: `getPublicKey(PublicKey)` yields the bare PKCS#1 form that
 * `getPublicKey(String, byte[])` reads back.
 */
package cn.com.brivotia.netcert.crypto;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.pkcs.ContentInfo;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.SignedData;
import cn.com.brivotia.asn1.x509.RSAPublicKeyStructure;
import cn.com.brivotia.asn1.x509.X509CertificateStructure;
import cn.com.brivotia.jce.provider.X509CertificateObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 *
 * <p>Title: NetCertCA  -- CryptoUtil </p>
 * <p>Description:操作数字证书的静态类 </p>
 */
public class CryptoUtil {

	public static final String RSA = "RSA";

	/**
	 * 将私钥从PKCS#8格式转化为PrivateKey对象
	 *
	 * @param privKey byte[] 私钥
	 * @param alg String 密钥对应的算法
	 * @throws CryptoException
	 * @return PrivateKey 私钥对象
	 */

	public static PrivateKey getPrivateKey(String alg,byte[] privKey) throws CryptoException {

		// Any failure here becomes code 16, whether it is an unknown algorithm, a missing provider
		// or bytes that are not PKCS#8.
		try {
			PKCS8EncodedKeySpec p8 = new PKCS8EncodedKeySpec(privKey);
			KeyFactory kf = KeyFactory.getInstance(alg, "INFOSEC");
			PrivateKey pk = kf.generatePrivate(p8);
			return pk;
		} catch (Exception e) {
			 throw new CryptoException((short) 16,
             "Can not convert PrivateKey(Not PrivateKeyInfo) bytearray to Privatekey object");
		}
	}

	/**
	 * 将PrivateKey对象转化为私钥的PKCS#8格式
	 *
	 * @param prikey PrivateKey 私钥
	 * @return byte[] 私钥
	 */
	public static byte[] getPrivateKeyInfo(PrivateKey prikey) {
		// For keys whose format is PKCS#8, this encoding is the PrivateKeyInfo that
		// `getPrivateKey(String, byte[])` accepts.
		return prikey.getEncoded();
	}

	/**
	 * 将私钥对象中的RSA私钥转化为PKCS1格式
	 *
	 * @param prikey PrivateKey 私钥
	 * @throws CryptoException
	 * @return byte[] 私钥
	 */
	public static byte[] getPrivateKey(PrivateKey prikey) throws CryptoException {
		byte[] p1priK = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(prikey.getEncoded());
		DERInputStream din = new DERInputStream(bis);
		try {
			// PrivateKeyInfo is SEQUENCE {version, algorithm, privateKey OCTET STRING, ...}. Index
			// 2 holds the PKCS#1 RSAPrivateKey bytes. Only IOException is caught, so a
			// ClassCastException from an unexpected structure is not converted.
			ASN1Sequence derSeqP8 = (ASN1Sequence)din.readObject();
			DEROctetString derP1octetString = (DEROctetString)derSeqP8.getObjectAt(2);
			p1priK = derP1octetString.getOctets();
			bis.close();
			din.close();
			return p1priK;

		} catch (IOException ex) {
			 throw new CryptoException((short) 16,
             "Can not convert PrivateKey object to PKCS1 Privatekey bytearray");
		}
	}

	/**
	 * 将公钥从PKCS#1格式转化为PublicKey对象
	 *
	 * @param pubKey byte[] 公钥
	 * @param alg String 密钥对应的算法
	 * @throws CryptoException
	 * @return PublicKey 公钥对象
	 */
	public static PublicKey getPublicKey(String alg, byte[] pubKey) throws
			CryptoException {
		try{
			 String keyAlgorithm = alg;
			 ByteArrayInputStream bIn=new ByteArrayInputStream(pubKey);
			 DERInputStream dIn = new DERInputStream(bIn);
			 // The input must be a bare PKCS#1 RSAPublicKey SEQUENCE {modulus, publicExponent},
			 // not a SubjectPublicKeyInfo that wraps one.
			 RSAPublicKeyStructure ps = new RSAPublicKeyStructure((DERConstructedSequence) dIn.readObject());
			 KeyFactory f = KeyFactory.getInstance(keyAlgorithm,"INFOSEC");
			 PublicKey k=null;
			 bIn.close();
			 // The spec is always RSAPublicKeySpec, so an `alg` whose factory rejects it ends in
			 // code 17.
			 k=f.generatePublic(new RSAPublicKeySpec(ps.getModulus(),ps.getPublicExponent()));
			 return k;
		}catch(Exception e){
			 throw new CryptoException((short) 17,
             "Can not convert PublicKey(Not PublicKeyInfo) bytearray to PublicKey object");
		}
	}


	/**
	 * 将PublicKey对象转化为公钥的PKCS#1格式
	 *
	 * @param pubKey PublicKey 公钥
	 * @throws CryptoException
	 * @return byte[] 公钥
	 */
	public static byte[] getPublicKey(PublicKey pubKey) throws CryptoException {
		byte[] pubkey = null;
		byte[] pubkeyinfo = pubKey.getEncoded();
		ByteArrayInputStream bIn=new ByteArrayInputStream(pubkeyinfo);
		DERInputStream dIn = new DERInputStream(bIn);
		DERConstructedSequence derseq = null;
		try {
			// SubjectPublicKeyInfo is SEQUENCE {algorithm, subjectPublicKey BIT STRING}. The bit
			// string at index 1 carries the PKCS#1 key bytes returned below.
			derseq = (DERConstructedSequence)dIn.readObject();
		} catch (IOException ex) {
			throw new CryptoException((short) 17,
                                      "Can not convert PublicKey Object to  PublicKey(Not PublicKeyInfo) bytearray");
		}
		DERBitString bitpubkey = (DERBitString) derseq.getObjectAt(1);
		return bitpubkey.getBytes();
	}

	/**
	 * 将byte[]转换为X509Certificate对象
	 *
	 * @param byteCert byte[] 证书
	 * @throws CryptoException
	 * @return X509Certificate 证书对象
	 */
	public static X509Certificate getX509Certificate(byte[] byteCert) throws
			CryptoException {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance(
					"X.509", "INFOSEC");
			// This is the byte-array counterpart of the certificate step. Every exception,
			// including the null check's own, is reported as code 23.
			X509Certificate x509Cert = (X509Certificate) certFactory.
					generateCertificate(new ByteArrayInputStream(byteCert));
			if (x509Cert == null)
				throw new Exception("can not generate x509 certificate");
			else
				return x509Cert;
		} catch (Exception ex) {
			throw new CryptoException((short) 23,"Can not convert bytearray to X509Certificate Object");
		}
	}
	
	public static Certificate[] getCertChain(byte[] in) throws CryptoException{
		DERInputStream din = new DERInputStream(new ByteArrayInputStream(in));
        DERObject pkcs;
        
        try 
        {
            pkcs = din.readObject();
        }
        catch (IOException e)
        {
            throw new CryptoException("can't decode PKCS7SignedData object");
        }
        
        // The top level must be a constructed SEQUENCE before it is read as ContentInfo. Any other
        // DER type is rejected here rather than failing inside `ContentInfo.getInstance`.
        if (!(pkcs instanceof DERConstructedSequence))
        {
            throw new CryptoException("Not a valid PKCS#7 object - not a sequence");
        }
        
        ContentInfo content = ContentInfo.getInstance(pkcs);
        
        // Only signed-data content is accepted. The error reports the OID that was found.
        if (!content.getContentType().equals(PKCSObjectIdentifiers.signedData))
        {
            throw new CryptoException("Not a valid PKCS#7 signed-data object - wrong header "+content.getContentType().getId());
        }
        
        
        SignedData     data = SignedData.getInstance(content.getContent());

        // contentInfo
        // certificates OPTIONAL
        // crls OPTIONAL
        // signerInfos
        
        Collection certs = new ArrayList();
        
        // The certificates field is optional. When it is absent, the method returns an empty array
        // rather than throwing.
        if (data.getCertificates() != null)
        {
            Enumeration e = ASN1Set.getInstance(data.getCertificates()).getObjects();

            try
            {
            while (e.hasMoreElements())
            {
                // Certificates are added in the order the SET enumerates them; no chain ordering
                // is applied.
                certs.add(new X509CertificateObject(X509CertificateStructure.getInstance(e.nextElement())));
            }
            }
            catch (java.security.cert.CertificateParsingException ex)
            {
                throw new CryptoException("can't decode certificate in PKCS7SignedData object");
            }
        }
        
        // The array's runtime type is X509Certificate[], so callers can cast its elements, as
        // `main` does.
        return (X509Certificate[])certs.toArray(new X509Certificate[0]);
	}

	
	public static PublicKey getPublicKey(byte[] pubkeyN,byte[] pubkeyE) throws CryptoException{
        
		try {
			// The sign argument 1 reads the bytes as an unsigned big-endian magnitude. A single
			// byte 0x80 gives 128, not -128, and an empty array gives zero.
			BigInteger biN=new BigInteger(1,pubkeyN);
			BigInteger biE=new BigInteger(1,pubkeyE);
			
			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(biN , biE);
				
			KeyFactory fact = KeyFactory.getInstance("RSA","INFOSEC");
			PublicKey pubKey = fact.generatePublic(pubKeySpec);
			
			return pubKey;
		}catch(Exception ex){
			throw new CryptoException((short) 17,
            "Can not convert PublicKey( N & E) bytearray to PublicKey object");
		}
        
		
	}
	
	   /**
	    * Arguments follow RSAPrivateCrtKeySpec's order: modulus, public exponent, private
	    * exponent, primes P and Q, the two CRT exponents, and `prikeyA` as the CRT coefficient.
	    * Each is read as unsigned big-endian.
	    */
	   public static PrivateKey getPrivateKey(byte[] pubkeyN,byte[] pubkeyE,byte[] prikeyD, byte[] prikeyP, byte[] prikeyQ, byte[] prikeyDP, byte[] prikeyDQ,
                                       byte[] prikeyA) throws CryptoException{

				try{
					BigInteger biN=new BigInteger(1,pubkeyN);
					BigInteger biE=new BigInteger(1,pubkeyE);
					BigInteger biD=new BigInteger(1,prikeyD);
					BigInteger biP=new BigInteger(1,prikeyP);
					BigInteger biQ=new BigInteger(1,prikeyQ);
					BigInteger biDP=new BigInteger(1,prikeyDP);
					BigInteger biDQ=new BigInteger(1,prikeyDQ);
					BigInteger biA=new BigInteger(1,prikeyA);


					RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(biN ,biE);

					KeyFactory fact = KeyFactory.getInstance("RSA","INFOSEC");
					
			        RSAPrivateCrtKeySpec		 isoPrivKeySpec =
			            new RSAPrivateCrtKeySpec(biN,biE,biD,biP,biQ,biDP,biDQ,biA);

			        PrivateKey privKey = fact.generatePrivate(isoPrivKeySpec);

				   return privKey;
				}catch(Exception ex){
					throw new CryptoException((short) 17,
							"Can not convert PublicKey( N & E) bytearray to PublicKey object");
				}
		}
		
	   public static PublicKey getPublicKey(String filename) throws CryptoException{
        
		   try{
			    FileInputStream fi = new FileInputStream(filename);
			    
			    // The buffer is sized from `available()` and filled by one `read`. The file
			    // content must be the bare PKCS#1 DER that `getPublicKey(String, byte[])` parses.
			    byte[] data = new byte[fi.available()];
			    fi.read(data);
			    fi.close();
			    
			    PublicKey pubKey = getPublicKey("RSA",data);
			    
				return pubKey;
			}catch(Exception ex){
				// I/O errors and parse errors collapse into this single code 17, so the cause is
				// not visible to callers.
				throw new CryptoException((short) 17,"Can not convert PublicKey file to  PublicKey(Not PublicKeyInfo) ");
			}
	   }
     
	public static void main(String args[]) {
			try{

				FileInputStream fisP7 = new FileInputStream("C:\\Program Files\\CAServer\\cert_old\\certchainsample.p7b");
				int p7len = fisP7.available();
				byte []bsP7 = new byte[p7len];
				fisP7.read(bsP7);
				fisP7.close();
				// Loads a fixed .p7b file, extracts its certificates and copies them into an
				// X509Certificate array. Any error is only printed.
				Certificate[] chain = getCertChain(bsP7);
				X509Certificate[] caSignningCertChain = new X509Certificate[chain.length];
				for(int i=0;i<chain.length;i++){
					caSignningCertChain[i] = (X509Certificate)chain[i];
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
	}
}
