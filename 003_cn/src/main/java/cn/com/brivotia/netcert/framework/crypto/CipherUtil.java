/*
 * Static helpers for keys and certificates: decoding public keys, rebuilding raw key pair bytes as
 * DER, RC4 wrapping with a random 8-byte prefix, little-endian int/byte conversion, CRL revocation
 * checks, certificate validity checks and SHA-1 public-key hashing. checkRevoke and certValid
 * verify signatures through the default soft IHSM that HSM.getInst returns for a null or empty
 * name. Calls that name the "INFOSEC" provider need it registered in java.security.Security first,
 * as ExportCSR does. symEncrpt and symDecrpt work only as a pair, since decryption drops the
 * prefix that encryption adds.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.RSAPublicKeyStructure;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

public class CipherUtil {
	/**
	 * For RSA the input must be a bare DER sequence of modulus and public exponent. Any other
	 * algorithm name expects X.509 SubjectPublicKeyInfo bytes. Every failure, including a first
	 * object that is not a sequence or a missing provider, is rethrown as CryptoException with the
	 * original as its cause.
	 */
	public static PublicKey getPublicKey(String algorithm, byte[] pubkeyBytes) throws CryptoException {
		PublicKey pub = null;
		try {
			if ("RSA".equalsIgnoreCase(algorithm)) {
				ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(pubkeyBytes));
				DERSequence seq = (DERSequence) is.readObject();
				RSAPublicKeyStructure struct = new RSAPublicKeyStructure(seq);
				RSAPublicKeySpec spec = new RSAPublicKeySpec(struct.getModulus(), struct.getPublicExponent());
				KeyFactory keyFact = KeyFactory.getInstance("RSA", "INFOSEC");
				pub = keyFact.generatePublic(spec);
			} else {
				X509EncodedKeySpec keyspec = new X509EncodedKeySpec(pubkeyBytes);
				KeyFactory keyFactory = KeyFactory.getInstance(algorithm, "INFOSEC");
				pub = keyFactory.generatePublic(keyspec);
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}

		return pub;
	}
	
	/**
	 * keyPair[0] is the public half and keyPair[1] the private half. For SM2 the public bytes get
	 * a leading 0x04 and the private bytes are copied unchanged. For RSA both halves are rebuilt
	 * as DER. Any other keyAlg returns two nulls.
	 */
	public static byte[][] packageKeyPair(byte[][] keyPair, String keyAlg) throws Exception {
		byte[][] new_keyPair = new byte[2][];

		if (keyAlg.equalsIgnoreCase("SM2")) {
			// uncompressed point prefix
			new_keyPair[0] = new byte[keyPair[0].length + 1];
			new_keyPair[0][0] = 0x04;
			System.arraycopy(keyPair[0], 0, new_keyPair[0], 1, keyPair[0].length);
			new_keyPair[1] = new byte[keyPair[1].length];

			System.arraycopy(keyPair[1], 0, new_keyPair[1], 0, new_keyPair[1].length);

		} else if (keyAlg.equalsIgnoreCase("RSA")) {

			//公钥的拼装
			byte[] modulus = new byte[256];  
			// The raw public blob has a 4-byte header before a 256-byte (2048-bit) modulus, so
			// keyPair[0] needs at least 260 bytes or arraycopy throws.
			System.arraycopy(keyPair[0], 4, modulus, 0, 256);	
			byte[] exponent = new byte[]{0x01,0x00,0x01}; 
			DERSequence derSeq = new DERSequence(new ASN1Encodable[] { new DERInteger(new BigInteger(1, modulus)),  
					new DERInteger(exponent) });
			AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
			byte[] bPubKey = (new SubjectPublicKeyInfo(algId, derSeq.getEncoded())).getEncoded();
			
			//私钥的拼装
			byte[] bPrivKey = null;
			
			// The private blob is a 4-byte length field and then 1152 bytes: N and D at 256 each
			// and p, q, dp, dq, q_inv at 128 each, 2*256 + 5*128 = 1152. keyPair[1] therefore
			// needs at least 1156 bytes.
			byte[] privKeyTmp = new byte[1152];  
			byte[] ctLengthBuf = new byte[4];  
			System.arraycopy(keyPair[1], 0, ctLengthBuf, 0, ctLengthBuf.length);  

			CipherUtil.bytesToInt(ctLengthBuf);  
			System.arraycopy(keyPair[1], 4, privKeyTmp, 0, 1152);  
			
			byte[] N = new byte[256];  
			byte[] D = new byte[256];  
			byte[] p = new byte[128];  
			byte[] q = new byte[128];  
			byte[] dp = new byte[128];  
			byte[] dq = new byte[128];  
			byte[] q_inv = new byte[128];  
			 
			System.arraycopy(privKeyTmp, 0, N, 0, 256);  
			System.arraycopy(privKeyTmp, 256, D, 0, 256);  
			System.arraycopy(privKeyTmp, 512, p, 0, 128);  
			System.arraycopy(privKeyTmp, 640, q, 0, 128);  
			System.arraycopy(privKeyTmp, 768, dp, 0, 128);  
			System.arraycopy(privKeyTmp, 896, dq, 0, 128);  
			System.arraycopy(privKeyTmp, 1024, q_inv, 0, 128);
			 
			// The exponent is fixed at 65537 rather than read from the blob. Every other field is
			// read as an unsigned magnitude, so a leading byte of 0x80 or above stays positive.
			RSAPrivateKeyStructure ASN1 = new RSAPrivateKeyStructure(new BigInteger(1,N),
					BigInteger.valueOf(65537),	new BigInteger(1,D),new BigInteger(1,p),new BigInteger(1,q),
					new BigInteger(1,dp),new BigInteger(1,dq),new BigInteger(1,q_inv));  
			bPrivKey = ASN1.getEncoded();            
			
			new_keyPair[0] = bPubKey;
			new_keyPair[1] = bPrivKey;
		}
		
		return new_keyPair;
	}
	
	private static final String RC4 = "RC4";

	/**
	 * Prepends 8 SecureRandom bytes to src and RC4-encrypts the whole buffer with keyStream as the
	 * key.
	 */
	public static byte[] symEncrpt(byte[] src ,byte[] keyStream) throws Exception{
		byte[] head = new byte[8];
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(head);

		byte[] _keyStream = new byte[head.length + src.length];
		System.arraycopy(head, 0, _keyStream, 0, head.length);
		System.arraycopy(src, 0, _keyStream, head.length,src.length);

		SoftCryptoAndStore crypto = new SoftCryptoAndStore();
		byte[] encbuf = SoftCryptoAndStore.symEnc(RC4, _keyStream, null, keyStream);

		return encbuf;
	}
	
	public static byte[] symDecrpt(byte[] encBuf ,byte[] keyStream) throws Exception{
		SoftCryptoAndStore crypto = new SoftCryptoAndStore();
		byte[] result = SoftCryptoAndStore.symDec(RC4, encBuf, null, keyStream);

		// Strips symEncrpt's 8-byte prefix. If symDec returns fewer than 8 bytes, the size is
		// negative and Java throws NegativeArraySizeException.
		byte[] result2 = new byte[result.length - 8];
		System.arraycopy(result, 8, result2, 0, result2.length);

		return result2;
	}  
	
	/**
	 * Little-endian: 1152 (0x480) becomes {0x80, 0x04, 0x00, 0x00}.
	 */
	public static byte[] intToBytes(int value )   
	{   
	    byte[] src = new byte[4];  
	    src[0] = (byte) ((value & 0xFF));  
	    src[1] = (byte) ((value>>8  & 0xFF));  
	    src[2] = (byte) ((value>>16 & 0xFF));  
	    src[3] = (byte) ((value>>24 & 0xFF));  
	    return src;  
	}
	
	/**
	 * Inverse of intToBytes for 4 bytes: {0x80, 0x04, 0, 0} gives 0x80 + (0x04 << 8) = 1152, and a
	 * set top bit in src[3] yields a negative int. Java masks int shifts to five bits, so a fifth
	 * byte would be added at shift 0.
	 */
	public static int bytesToInt(byte[] src){  
	    int value;      
	    value = 0;
	    for (int i = 0; i < src.length; i++) {  
	    	value += (int)(src[i] & 0xff) << (8*i);  
	    }     
	    return value;  

	} 
	
	/**
	 * Throws unless the CRL file at arlLoc is unexpired, verifies under signerCert's key and does
	 * not list serialNumber. On success it returns nextUpdate, which is null if the CRL has none.
	 * Expiry is checked before the signature, so an expired list reports that first.
	 */
	public static Date checkRevoke(String arlLoc, X509Certificate signerCert, BigInteger serialNumber)
			throws Exception {
		IHSM hsm = HSM.getInst(null);
		Date nextUpdate = null;

		if (arlLoc == null || arlLoc.length() == 0)
			throw new Exception("ARL file NOT set");

		File arlFile = new File(arlLoc);
		if (arlFile.exists()) {
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "INFOSEC").generateCRL(new FileInputStream(
					arlFile));

			if (crl.getNextUpdate() != null && crl.getNextUpdate().getTime() < System.currentTimeMillis())
				throw new Exception("the ARL is EXPIRED");

			nextUpdate = crl.getNextUpdate();

			if (!hsm.verify(crl.getTBSCertList(), crl.getSignature(), signerCert.getPublicKey(), crl.getSigAlgOID(), SM2Id.getVerifyId("CERT")))
				throw new Exception("the ARL May NOT correct (verify signature failed)");

			if (crl.getRevokedCertificate(serialNumber) != null)
				throw new Exception("ca is REVOKED by it's parent");
		} else {
			throw new Exception("ARL file[" + arlLoc + "] NOT found");
		}

		return nextUpdate;
	}
	
	/**
	 * Returns 0 when both certificates are currently valid and issuer's key verifies cert. It
	 * returns -1 if cert is outside its period, -2 if issuer is, and -3 if the signature fails.
	 * Only the first failure is reported. The current time must be strictly after notBefore and
	 * strictly before notAfter.
	 */
	public static int certValid(X509Certificate cert, X509Certificate issuer) throws Exception {
		long thisTime = System.currentTimeMillis();
		if (cert.getNotBefore().getTime() >= thisTime || 
				thisTime >= cert.getNotAfter().getTime()) {
			return -1;
		}
		
		if (issuer.getNotBefore().getTime() >= thisTime || 
				thisTime >= issuer.getNotAfter().getTime()) {
			return -2;
		}
		
		byte[] signedBuf = cert.getTBSCertificate();
		byte[] signature = cert.getSignature();
		PublicKey vKey = issuer.getPublicKey();
		String algorithm = cert.getSigAlgOID();
		
		if (!HSM.getInst("").verify(signedBuf, signature, vKey, algorithm, SM2Id.getVerifyId("CERT"))) 
			return -3;
		
		return 0;
	}
	
	/**
	 * Hashes only the subject public key bits, without the algorithm identifier, into a 20-byte
	 * SHA-1 digest. getEncoded() must yield SubjectPublicKeyInfo DER.
	 */
	public static byte[] publicKeyHash(PublicKey publicKey) throws Exception {
		SubjectPublicKeyInfo pubInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(
				new ByteArrayInputStream(publicKey.getEncoded())).readObject());
		MessageDigest sha1 = MessageDigest.getInstance("SHA1", "INFOSEC");
		sha1.update(pubInfo.getPublicKeyData().getBytes());
		
		return sha1.digest();
	}
}
