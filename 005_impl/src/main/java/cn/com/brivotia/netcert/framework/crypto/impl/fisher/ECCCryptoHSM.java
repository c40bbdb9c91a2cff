/*
 * Exposes a native SDF cryptographic device, reached through JNA, as static operations: exporting
 * and generating SM2 and RSA key pairs, signing and verifying, and wrapping or unwrapping private
 * keys under a key-encryption key. init must run before the device calls, because they use the
 * static session handle; verify instead opens its own short-lived session on the static device
 * handle. release closes both handles. Private-key operations first obtain an access right for
 * their key index and cache it until release frees them all. ECC device calls pass the key index
 * minus 32, while RSA calls and access-right calls pass it unchanged.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ECCCryptoHSM {

	/**
	 * Sixteen-byte IV of zeros passed to every SDF_Encrypt and SDF_Decrypt call in this class.
	 */
	private static byte[] SM_IV = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Device and session handles shared by all callers; init sets them, and release sets them back
	 * to null.
	 */
	private static Pointer hDev = null;
	private static Pointer hSession = null;

	
	/**
	 * Key indexes whose access right has already been granted in the current session, kept as the
	 * decimal strings callers pass in.
	 */
	private static List<String> _keyIdxWithAccessRight = new ArrayList<String>();

	/**
	 * Asks the device once per index. A later call for an index already in the list returns at
	 * once and does not use pass at all. The index is added only after the device returns 0, so a
	 * failed attempt is retried on the next call. The whole check-and-add runs under the list's
	 * lock, so two threads cannot request the same index twice.
	 */
	private static void getPrivateKeyAccessRight(String keyIdx,char[] pass) throws CryptoException{
		synchronized (_keyIdxWithAccessRight) {
			if(_keyIdxWithAccessRight.contains(keyIdx))return;
			int ret = 0;
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSession, Integer.parseInt(keyIdx), new String(pass).getBytes(), pass.length);
			if(ret!=0){
				throw new CryptoException("exception in getPrivateKeyAccessRight["+keyIdx+"],"+"ret=0x"+Integer.toHexString(ret));
			}
			_keyIdxWithAccessRight.add(keyIdx);
		}
	}
	
	/**
	 * The native return codes are ignored here, and the list is cleared regardless, so every index
	 * must be granted again after this call.
	 */
	private static void releasePrivateKeyAccessRight(){
		synchronized (_keyIdxWithAccessRight) {
			for(String keyIdx : _keyIdxWithAccessRight){
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSession, Integer.parseInt(keyIdx));
			}
			_keyIdxWithAccessRight.clear();
		}
	}
	
	/**
	 * Returns without doing anything once a session exists, so repeated calls do not open extra
	 * sessions.
	 */
	public static void init() throws CryptoException
	{
		if(hSession != null)return;
		int ret = 0;
		PointerByReference phDev= new PointerByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(phDev);

		if(ret!=0){
			throw new CryptoException("exception in hsm init,"+"ret=0x"+Integer.toHexString(ret));
		}
		// The device handle is stored before the session is opened, because SDF_OpenSession needs
		// it.
		hDev = phDev.getValue();
		PointerByReference phSession = new PointerByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key,open session,"+"ret=0x"+Integer.toHexString(ret));
		}
		hSession = phSession.getValue();
	}

	/**
	 * Access rights are released first because they belong to the session that is closed next. If
	 * closing the session or the device fails, the exception is thrown before the fields are
	 * reset, so both handles stay set.
	 */
	public static void release() throws CryptoException
	{
		releasePrivateKeyAccessRight();
		int ret = 0;
		ret = MyNativeLibrary.INSTANCE.SDF_CloseSession(
				hSession);
		if(ret!=0){
			throw new CryptoException("exception in hsm realse session,"+"ret=0x"+Integer.toHexString(ret));
		}
		ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
		if(ret!=0){
			throw new CryptoException("exception in hsm realse device,"+"ret=0x"+Integer.toHexString(ret));
		}
		hSession = null;
		hDev = null;
	}

	/**
	 * Exports the signing public key. Example: keyIdx "33" addresses ECC key 1 on the device.
	 */
	public static byte[] exportPubKey(String keyIdx)throws CryptoException
	{
		int ret = 0;
		ECCrefPublicKey.ByReference pubKey=new ECCrefPublicKey.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(hSession, Integer.parseInt(keyIdx)-32, pubKey);

		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,"+"ret=0x"+Integer.toHexString(ret));
		}
		return pubKey.genEncoded();
	}
	
	/**
	 * Unlike the ECC exports, the RSA key index is passed unchanged.
	 */
	public static byte[] exportRSAPubKey(String keyIdx)throws CryptoException
	{
		int ret = 0;
		RSArefPublicKeyLite.ByReference pubKey=new RSArefPublicKeyLite.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(hSession, Integer.parseInt(keyIdx), pubKey);
		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,"+"ret=0x"+Integer.toHexString(ret));
		}
		return pubKey.genEncoded();
	}

	public static byte[] exportEncPubKey(String keyIdx)throws CryptoException
	{
		int ret = 0;
		ECCrefPublicKey.ByReference pubKey=new ECCrefPublicKey.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(hSession, Integer.parseInt(keyIdx)-32,pubKey);

		if(ret!=0){
			throw new CryptoException("exception in hsm export encrypt public key ,"+"ret=0x"+Integer.toHexString(ret));
		}
		return pubKey.genEncoded();
	}
	
	public static byte[] exportRSAEncPubKey(String keyIdx)throws CryptoException
	{
		int ret = 0;
		RSArefPublicKeyLite.ByReference pubKey=new RSArefPublicKeyLite.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(hSession, Integer.parseInt(keyIdx), pubKey);

		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,"+"ret=0x"+Integer.toHexString(ret));
		}
		return pubKey.genEncoded();
	}
	
	/**
	 * Returns a two-element array: [0] is the public key encoding and [1] is the private key
	 * encoding. For SM2, keyBits is ignored and 256 bits are always used. An unsupported algorithm
	 * throws before the device is called. The encodings are built before the return code is
	 * checked, so a device failure still ends in an exception, not a result.
	 */
	public static byte[][] genKeyPair(String alg,int keyBits)throws CryptoException
	{
		int ret = 0;
		byte[][] pub = new byte[2][0];
		if(alg.equalsIgnoreCase("SM2")){
			ECCrefPublicKey.ByReference pubKey=new ECCrefPublicKey.ByReference();
			ECCrefPrivateKey.ByReference prvKey=new ECCrefPrivateKey.ByReference();

			// 131584 = 0x00020200
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(hSession, 131584, 256,pubKey,prvKey);
			pub[0] = pubKey.genEncoded();
			pub[1] = prvKey.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			RSArefPublicKeyLite.ByReference pubKey=new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference prvKey=new RSArefPrivateKeyLite.ByReference();

			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(hSession, keyBits, pubKey,prvKey);
			pub[0] = pubKey.genEncoded();
			pub[1] = prvKey.genEncoded();
		}else{
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support ("+alg+").");
		}
		if(ret!=0){
			throw new CryptoException("exception in hsm generate keypair  ,"+"ret=0x"+Integer.toHexString(ret));
		}
		return pub;
	}

	
	/**
	 * bitlen is used as a byte count. Example: 16 gives 16 random bytes on the RSA path, and asks
	 * the SM2 path for a 128-bit session key.
	 */
	public static byte[] wrapKek(String keyAlg, int bitlen, String keyIdx, int mode, char[] pin)throws CryptoException {
		if("SM2".equalsIgnoreCase(keyAlg)){
			int ret = 0;
			ECCCipher.ByReference inECCCipher = new ECCCipher.ByReference();
				PointerByReference keyHandle = new PointerByReference();
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(hSession, Integer.parseInt(keyIdx)-32, bitlen*8,inECCCipher,keyHandle);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,"+"ret=0x"+Integer.toHexString(ret));
			}
			// Only the SM2-encrypted form of the session key is returned, so the device handle is
			// destroyed right away. Its return code is not checked.
			MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, keyHandle.getValue());
			SM2Cipher sm2Cipher = new SM2Cipher();
			// Copies the native ciphertext fields into the portable SM2Cipher. C is sized from
			// clength, so only the used part of the fixed native buffer is kept.
			System.arraycopy(inECCCipher.x, 0, sm2Cipher.x, 0, 32);
			System.arraycopy(inECCCipher.y, 0, sm2Cipher.y, 0, 32);
			System.arraycopy(inECCCipher.M, 0, sm2Cipher.M, 0, 32);
			sm2Cipher.cLen = inECCCipher.clength;
			sm2Cipher.C = new byte[sm2Cipher.cLen];
			System.arraycopy(inECCCipher.C, 0, sm2Cipher.C, 0, sm2Cipher.cLen);
			
			return sm2Cipher.getEncode();
		}

		byte[] dstTemp = new byte[bitlen];
		int ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(hSession, bitlen, dstTemp);
		if(ret!=0){
			throw new CryptoException("exception in hsm  wrap kek,gen random,"+"ret=0x"+Integer.toHexString(ret));
		}
		// The random bytes are padded with the given mode before the raw RSA public-key operation,
		// which expects input that already has the full modulus length.
		dstTemp = SoftCryptoAndStore.pkcs1Padding(dstTemp, mode, "ENC");

		//做加密运算
	    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
		IntByReference returnProviderLength= new IntByReference(0);
		//做加密运算
		ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(hSession, Integer.parseInt(keyIdx),dstTemp,dstTemp.length,byteBuffer,returnProviderLength);
		if(ret!=0){
			throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,"+"ret=0x"+Integer.toHexString(ret));
		}
		// JNA writes into the buffer without moving its position, so get reads from index 0. If
		// the reported length were larger than the 1024-byte capacity, get would throw
		// BufferUnderflowException.
		byte[] dst = new byte[returnProviderLength.getValue()];
		byteBuffer.get(dst);
		return dst;
	}

	/**
	 * The SM2 path imports the SM2-encrypted session key with the internal private key at
	 * keyIdx-32 and encrypts encPrivatekey with it. The other path recovers an RC4 key with the
	 * internal RSA private key. symAlg is looked up first, so an unsupported name fails before any
	 * device work.
	 */
	public static byte[] wrapPrvKey(byte[] enckek, String keyIdx, int keyBits, String kekAlg, String symAlg,
                                    char[] pin, byte[] encPrivatekey) throws CryptoException
	{

		byte[] prvValue = new byte[0];
		if("SM2".equalsIgnoreCase(kekAlg)){
			int algnum = getSymAlgId(symAlg);
			SM2Cipher sm2Cipher = SM2Cipher.parse(enckek);
			ECCCipher eccCipher = new ECCCipher();
			System.arraycopy(sm2Cipher.x, 0, eccCipher.x, 0, 32);
			System.arraycopy(sm2Cipher.y, 0, eccCipher.y, 0, 32);
			System.arraycopy(sm2Cipher.M, 0, eccCipher.M, 0, 32);
			eccCipher.clength = sm2Cipher.cLen;
			System.arraycopy(sm2Cipher.C, 0, eccCipher.C, 0, sm2Cipher.cLen);

			// The access right must be held before the import, which uses the internal private
			// key.
			getPrivateKeyAccessRight(keyIdx, pin);
			PointerByReference keyhandle = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSession,Integer.parseInt(keyIdx)-32,eccCipher,keyhandle);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap privatekey,import key,"+"ret=0x"+Integer.toHexString(ret));
			}
			// The finally block destroys the imported session key even when encryption fails.
			try{
				//对私钥数据做加密
				ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
				IntByReference returnProviderLength = new IntByReference(0);
				ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(hSession,keyhandle.getValue(),algnum,SM_IV,encPrivatekey,encPrivatekey.length,byteBuffer,returnProviderLength);
				if(ret!=0){
					throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,"+"ret=0x"+Integer.toHexString(ret));
				}
				prvValue = new byte[returnProviderLength.getValue()];
				byteBuffer.get(prvValue);
			}finally {
				//销毁会话密钥
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession,keyhandle.getValue());
			}
		}else{ //其他 包括RSA
			int ret = 0;

				ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
				IntByReference returnProviderLength = new IntByReference(0);
				//做加解密运算
				getPrivateKeyAccessRight(keyIdx, pin);
				// The raw private-key operation on enckek yields the padded session key, and
				// pkcs1UnPadding below strips that padding.
				ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx), enckek, enckek.length, byteBuffer, returnProviderLength);
				if (ret != 0) {
					throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
				}

				byte[] sgdSigned = new byte[returnProviderLength.getValue()];
				byteBuffer.get(sgdSigned);
				byte[] sgdUnPadding = SoftCryptoAndStore.pkcs1UnPadding(sgdSigned);
				// Returns the caller's own array object, after rc4.encrypt has been run over it
				// with the recovered key.
				RC4 rc4 = new RC4(sgdUnPadding);
				rc4.encrypt(encPrivatekey);
				prvValue = encPrivatekey;
		}
		return prvValue;
	}


	/**
	 * Mirrors wrapPrvKey step for step, except that the SM2 path calls SDF_Decrypt. The RSA path
	 * is the same as in wrapPrvKey, because RC4 encryption and decryption are the same operation.
	 */
	public static byte[] unWrapPrvKey(byte[] enckek, String symAlg, String keyIdx, String kekAlg,
                                      char[] pin, byte[] encPrivatekey) throws CryptoException
	{
		byte[] prvValue = new byte[0];
		if("SM2".equalsIgnoreCase(kekAlg)){
			int algnum = getSymAlgId(symAlg);
			SM2Cipher sm2Cipher = SM2Cipher.parse(enckek);
			ECCCipher eccCipher = new ECCCipher();
			System.arraycopy(sm2Cipher.x, 0, eccCipher.x, 0, 32);
			System.arraycopy(sm2Cipher.y, 0, eccCipher.y, 0, 32);
			System.arraycopy(sm2Cipher.M, 0, eccCipher.M, 0, 32);
			eccCipher.clength = sm2Cipher.cLen;
			System.arraycopy(sm2Cipher.C, 0, eccCipher.C, 0, sm2Cipher.cLen);

			getPrivateKeyAccessRight(keyIdx, pin);
			PointerByReference keyhandle = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSession,Integer.parseInt(keyIdx)-32,eccCipher,keyhandle);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap privatekey,import key,"+"ret=0x"+Integer.toHexString(ret));
			}
			try{
				//对私钥数据做解密
				ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
				IntByReference returnProviderLength = new IntByReference(0);
				// The output buffer holds 2048 bytes. A reported length above that makes the get
				// below throw.
				ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(hSession,keyhandle.getValue(),algnum,SM_IV,encPrivatekey,encPrivatekey.length,byteBuffer,returnProviderLength);
				if(ret!=0){
					throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,"+"ret=0x"+Integer.toHexString(ret));
				}
				prvValue = new byte[returnProviderLength.getValue()];
				byteBuffer.get(prvValue);
			}finally {
				//销毁会话密钥
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession,keyhandle.getValue());
			}
		}else{ //其他 包括RSA
			int ret = 0;

				ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
				IntByReference returnProviderLength = new IntByReference(0);
				//做加解密运算

				getPrivateKeyAccessRight(keyIdx, pin);
				ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx), enckek, enckek.length, byteBuffer, returnProviderLength);
				if (ret != 0) {
					throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
				}

				byte[] sgdSigned = new byte[returnProviderLength.getValue()];
				byteBuffer.get(sgdSigned);
				byte[] sgdUnPadding = SoftCryptoAndStore.pkcs1UnPadding(sgdSigned);
				RC4 rc4 = new RC4(sgdUnPadding);
				rc4.encrypt(encPrivatekey);
				prvValue = encPrivatekey;
		}
		return prvValue;

	}
	
	/**
	 * The name is matched case-insensitively. Example: "sm4" returns 1025, and any name other than
	 * SM1 or SM4 throws.
	 */
	private static int getSymAlgId(String alg)throws CryptoException{
		int unAlg = 0x00000000;
		if("SM1".equalsIgnoreCase(alg))unAlg = 257; // SM1 ECB
		else if("SM4".equalsIgnoreCase(alg))unAlg = 1025; // SM4 ECB
		else throw new CryptoException("kek alg ["+alg+"] NOT support");
		return unAlg;
	}


	/**
	 * The access right is obtained before the algorithm is checked, so even a call with an
	 * unsupported alg asks the device for it.
	 */
	public static byte[] sign(String alg, String keyIdx, char[] pass,byte[] signSrc)throws CryptoException {
		getPrivateKeyAccessRight(keyIdx,pass);
		byte[] signature = new byte[0];
		if(alg.equalsIgnoreCase("SM2")){
			int ret = 0;
			ECCSignature.ByReference signatureData=new ECCSignature.ByReference();
			ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(hSession, Integer.parseInt(keyIdx)-32,
					signSrc,signSrc.length,signatureData);

			if(ret!=0){
				throw new CryptoException("exception in hsm  sm2 signature,"+"ret=0x"+Integer.toHexString(ret));
			}
			// The SM2 signature comes back as the native structure, and genEncoded turns it into
			// bytes.
			signature = signatureData.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			int ret = 0;
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
			IntByReference returnProviderLength= new IntByReference(0);
			// The raw RSA private-key operation returns at most 1024 bytes through the buffer.
			ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx), 
					signSrc,signSrc.length,byteBuffer,returnProviderLength);//要签名的数据必须经过HASH且做了Padding处理
			if(ret!=0){
				throw new CryptoException("exception in hsm  rsa signature,"+"ret=0x"+Integer.toHexString(ret));
			}
			signature = new byte[returnProviderLength.getValue()];
			byteBuffer.get(signature);
			
		}else{
			throw new CryptoException("exception in hsm rsa signature,alg not support ("+alg+").");
		}
		return signature;
	}

	/**
	 * Works only after init, because it opens a separate session on hDev. The session is closed
	 * before the result is read. Any nonzero verify code, including a device error, returns false,
	 * not an exception.
	 */
	public static boolean verify(byte[] original,byte[] signature,byte[] pub) throws CryptoException{

		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		byte[] pu = new byte[0];
		if(ret!=0){
			throw new CryptoException("exception in hsm sm2 verify,open session,"+"ret=0x"+Integer.toHexString(ret));
		}
		
		ECCrefPublicKey inECCrefPublicKey = new ECCrefPublicKey();
		inECCrefPublicKey.bits = 256;
		// pub is read as a fixed layout: x in bytes 4 to 35 and y in bytes 36 to 67. The signature
		// is read as r in bytes 0 to 31 and s in bytes 32 to 63.
		System.arraycopy(pub, 4, inECCrefPublicKey.x, 0, 32);
		System.arraycopy(pub, 36, inECCrefPublicKey.y, 0, 32);
		ECCSignature inSignatureVaule = new ECCSignature();
		System.arraycopy(signature, 0, inSignatureVaule.r, 0, 32);
		System.arraycopy(signature, 32, inSignatureVaule.s, 0, 32);
		// 131584 = 0x00020200
		int retVaule = MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(
				phSession.getValue(), 131584, inECCrefPublicKey ,original,original.length,
				inSignatureVaule);
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		if(retVaule==0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Any failure is wrapped in CryptoException, including a missing provider or an unsuitable
	 * key.
	 */
	private static byte[] RSAEncWithPubKey(byte[] src,PublicKey key) throws CryptoException{
		try {
			Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipher.update(src);
			return cipher.doFinal();
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	/**
	 * EC and SM2 keys take the device path: the device generates a session key under the external
	 * public key and encrypts privKey with SM1 or SM4. RSA keys take the software path. Both paths
	 * fill the result the same way: the encrypted key and the key-encryption key that protects it.
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] privKey,
			PublicKey pubKey, String alg) throws CryptoException {
		byte[] encryptedPrivKey = null;
		byte[] encryptedInEncKEK = null;
		final int UnitLength=16;
		String algOfPubkey = pubKey.getAlgorithm();
		if(algOfPubkey.equals("1.2.840.10045.2.1") ||
				algOfPubkey.equalsIgnoreCase("EC") ||
				algOfPubkey.equalsIgnoreCase("EC") ||
						algOfPubkey.equalsIgnoreCase("SM2")){
			// Checked first, so an unsupported symmetric name fails before the device creates a
			// key.
			int unSymAlg = getSymAlgId(alg);

			byte[] sm2pubKey = SoftCryptoAndStore.sm2PublicKeyToByte(pubKey);
			ECCrefPublicKey inECCrefPublicKey = new ECCrefPublicKey.ByReference();
			inECCrefPublicKey.bits = 256;
			// The converted key is read with one leading byte, then x in bytes 1 to 32 and y in
			// bytes 33 to 64.
			System.arraycopy(sm2pubKey, 1, inECCrefPublicKey.x, 0, 32);
			System.arraycopy(sm2pubKey, 33, inECCrefPublicKey.y, 0, 32);
			ECCCipher.ByReference outECCCipher = new ECCCipher.ByReference();
			PointerByReference phKey = new PointerByReference();
			// The session key is UnitLength*8 bits, which with UnitLength 16 is 128 bits.
			int rv = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(hSession, UnitLength/*bytes*/*8/*bits*/, 133120, inECCrefPublicKey,outECCCipher , phKey);
			if(rv!=0){
				throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,"+"ret=0x"+Integer.toHexString(rv));
			}
			
			try{
				//做加密运算
				IntByReference bufferLength = new IntByReference(0);
				ByteBuffer byteBuffer = ByteBuffer.allocate(10*1024);
				rv = MyNativeLibrary.INSTANCE.SDF_Encrypt(hSession, 
					phKey.getValue(),
					unSymAlg,
					SM_IV, 
					privKey,
					privKey.length,
					byteBuffer,
					bufferLength);
				if(rv !=0){
					throw new CryptoException("exception in hsm sm1enc,"+"ret=0x"+Integer.toHexString(rv));
				}
				
				encryptedPrivKey = new byte[bufferLength.getValue()];
				byteBuffer.get(encryptedPrivKey);
			}finally{
				// The session key is destroyed whether or not encryption succeeded. The caller
				// receives only its SM2-encrypted form, built below.
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, phKey.getValue());
			}
			SM2Cipher sm2Cipher = new SM2Cipher();
			System.arraycopy(outECCCipher.x, 0, sm2Cipher.x, 0, 32);
			System.arraycopy(outECCCipher.y, 0, sm2Cipher.y, 0, 32);
			System.arraycopy(outECCCipher.M, 0, sm2Cipher.M, 0, 32);
			sm2Cipher.cLen = outECCCipher.clength;
			sm2Cipher.C = new byte[sm2Cipher.cLen];
			System.arraycopy(outECCCipher.C, 0, sm2Cipher.C, 0, sm2Cipher.cLen);
				
			encryptedInEncKEK = sm2Cipher.getEncode();
		}else if(algOfPubkey.equals(PKCSObjectIdentifiers.rsaEncryption) ||
				algOfPubkey.equalsIgnoreCase("RSA")){ // RSA
			// The 16 random bytes named iv are used as the symmetric key for symEnc. The same
			// bytes are then RSA-encrypted with the caller's public key, so only the holder of the
			// matching private key can recover them.
			SecureRandom rnd = new SecureRandom();
			byte[] iv = new byte[UnitLength];
			rnd.nextBytes(iv);
			encryptedPrivKey = symEnc(alg,iv,privKey);
			encryptedInEncKEK = RSAEncWithPubKey(iv,pubKey);
		}else{
			throw new CryptoException(algOfPubkey + " Not support");
		}
		WrapedEncKeyByUser rv = new WrapedEncKeyByUser();
		rv.setEncPrivKey(encryptedPrivKey);
		rv.setEncUserKek(encryptedInEncKEK);
		return rv;
	}

	/**
	 * With "RC4", the method returns the same array object it passed to rc4.encrypt. Any other
	 * name goes to the INFOSEC provider as both the key algorithm and the cipher transformation,
	 * and any failure is wrapped in CryptoException.
	 */
	private static byte[] symEnc(String alg,byte[] keyData,byte[] privKey) throws CryptoException {
		byte[] encData = null;
		if(alg.equalsIgnoreCase("RC4")){
			RC4 rc4 = new RC4(keyData);
			rc4.encrypt(privKey);
			encData = privKey;
		}else{
			try {
				SecretKeySpec keySpec= new SecretKeySpec(keyData, alg);
				Cipher cipher= Cipher.getInstance(alg, "INFOSEC");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				encData = cipher.doFinal(privKey);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}
		return encData;
	}
}
