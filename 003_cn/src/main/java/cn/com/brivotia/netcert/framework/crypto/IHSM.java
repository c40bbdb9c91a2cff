/*
 * Contract for hardware or soft cryptographic modules, plus shared algorithm-name and OID
 * constants. Callers here call init before use and release after, as ExportCSR does around CSR
 * generation. HSM.getInst calls setSupportedSymAlg_GM right after creating an instance. Private
 * keys are addressed by an index string and password rather than passed as key objects. Methods
 * that create or rewrap key pairs exchange byte arrays alongside encrypted KEK bytes.
 */
package cn.com.brivotia.netcert.framework.crypto;

import java.security.PublicKey;

public interface IHSM {
	public static final String RSA = "RSA";
	public static final String SM2 = "SM2";
	
	public static final String SIGN = "SIGN";
	public static final String ENC = "ENC";
	
	public static final String EC = "EC";
	public static final String SM3 = "SM3";
	public static final String SM1= "SM1";
	public static final String SM4= "SM4";
	public static final String RC4= "RC4";
	
	public static final String SHA256 = "SHA256";
	public static final String SHA1 = "SHA1";
	
	public static final String INFOSEC = "INFOSEC";
	
	public static final String SHA1withRSA = "SHA1withRSA";
	public static final String SHA256withRSA = "SHA256withRSA";
	public static final String SM3withSM2 = "SM3withSM2";
	public static final String MD5withRSA = "MD5withRSA";
	
	public static final String SM3withSM2Oid = "1.2.156.10197.1.501";
	public static final String SM2PublickOid = "1.2.840.10045.2.1";
	public static final String SM2PublicSpecOid = "1.2.156.10197.1.301";

	public static final String SM1Oid = "1.2.156.10197.1.102";
	public static final String SM3Oid = "1.2.156.10197.1.401";
	public static final String SM4Oid = "1.2.156.10197.1.104";
	
	public void init() throws CryptoException;
	
	public void release() throws CryptoException;
	
	public void setSupportedSymAlg_GM(String[] _supportedSymAlg_GM);
	
	public String[] getSupportedSymAlg_GM();
	
	public byte[] sign(String keyIndex, int keyLength, char[] password, byte[] signedBuf, 
			String algorithmEnc, String id) throws CryptoException ;
	
	/**
	 * CipherUtil passes the signature algorithm OID of a certificate or CRL and the id from
	 * SM2Id.getVerifyId("CERT").
	 */
	public boolean verify(byte[] signedBuf, byte[] signature, PublicKey vKey, 
			String oid, String id) throws CryptoException ;
	
	public byte[] genKEK(int keyLen, String keyIdx, int keyIdxNum, char[] pwd, String keyAlg) throws CryptoException ;
	
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keyIdxNum, 
			char[] pwd, String keyAlg, String symAlg, String encAlg, int encLen) throws CryptoException ;
	
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPriKey, byte[] encKek, String symAlg, String keyIdx, 
			String keyAlg, char[] pwd, PublicKey userPubKey, String userSymAlg) throws CryptoException ;
	
	public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey, byte[] oldEncKek, byte[] newEncKek, 
			String keyIdx, int keyIdxNum, String keyAlg, char[] pwd) throws CryptoException ;
	
	public PublicKey exportPublicKey(String keyAlg, String usage, String keyIdx, int keyLen, char[] pwd) throws CryptoException ;
}
