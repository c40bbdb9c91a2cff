/*
 * Wraps a native cryptographic device, reached through JNA calls on MyNativeLibrary, behind static
 * methods that export public keys, generate key pairs, sign and verify, and wrap or unwrap key
 * material. All methods share one device handle and one session handle held in static fields, so
 * init must run before the other calls, and release closes both and resets them to zero.
 * Private-key operations first obtain an access right for the key index with a password, and the
 * index is cached until release. ECC calls pass the parsed key index minus 32, while RSA calls
 * pass it unchanged.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.RC4;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm.RSArefPublicKeyLite;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ECCCryptoHSM {
	/**
	 * One shared 16-byte IV handed to every SDF_Encrypt and SDF_Decrypt call here, so data
	 * encrypted by one method can be decrypted by another with the same key.
	 */
	private static byte[] SM_IV = new byte[16];
	/**
	 * Device and session handles shared by all methods. A value of 0 means not opened; init tests
	 * for it and release restores it.
	 */
	private static int hDev=0;
	private static int hSession=0;
	/**
	 * Key index strings whose private-key access right this session already holds. The list is
	 * also the lock for granting and releasing those rights.
	 */
	private static List<String> _keyIdxWithAccessRight=new ArrayList<String>();
	
	/**
	 * Requests access once per index string and remembers it, so later calls with the same string
	 * skip the password check. Strings are compared as given, so "33" and "033" are requested
	 * separately even though both parse to 33. The index goes to the device unshifted, unlike in
	 * the ECC operations.
	 */
	private static void getPrivateKeyAccessRight(String keyIdx,char[] pwd) throws CryptoException{
		synchronized(_keyIdxWithAccessRight){
			if(!_keyIdxWithAccessRight.contains(keyIdx)){
				// The password becomes bytes in the platform default charset, and its char count
				// is passed as the length.
				int ret=MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSession,Integer.parseInt(keyIdx), new String(pwd).getBytes(),pwd.length);
				if(ret!=0){
					throw new CryptoException("exception in getPrivateKeyAccessRight["+keyIdx+"],ret=0x"+Integer.toHexString(ret));
				}
				// The index is recorded only after a zero return, so a failed request is tried
				// again on the next call.
				_keyIdxWithAccessRight.add(keyIdx);
			}
		}
	}
	
	/**
	 * Releases each cached right and empties the list under the same lock as the grant path, so a
	 * concurrent grant cannot slip in between the loop and the clear.
	 */
	private static void releasePrivateKeyAccessRight(){
		synchronized(_keyIdxWithAccessRight){
			for(String idx : _keyIdxWithAccessRight){
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSession, Integer.parseInt(idx));
			}
			_keyIdxWithAccessRight.clear();
		}
	}
	/**
	 * Opens the device and then a session on it, storing both handles. It does nothing while a
	 * session is open, so repeated calls reuse the first session.
	 */
	public static void init() throws CryptoException{
		if(hSession==0){
			IntByReference myhDev=new IntByReference();
			int ret=MyNativeLibrary.INSTANCE.SDF_OpenDevice(myhDev);
			if(ret!=0){
				throw new CryptoException("exception in hsm init,ret=0x"+Integer.toHexString(ret));
			}
			// hDev is stored before the session opens. If opening the session fails, hSession
			// stays 0 and the next init opens the device again.
			hDev=myhDev.getValue();			
			IntByReference hSess=new IntByReference(0);
			ret=MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev,hSess);
			if(ret!=0){
				throw new CryptoException("exception in hsm export sign public key,open session,ret=0x"+Integer.toHexString(ret));
			}
			hSession=hSess.getValue();
		}
	}
	
	/**
	 * Cached rights are dropped first because they are released against hSession, which must still
	 * be open. The handles are reset only after both closes succeed; if either close throws, the
	 * old values remain and init will not reopen.
	 */
	public static void release() throws CryptoException{
		releasePrivateKeyAccessRight();
		int ret=MyNativeLibrary.INSTANCE.SDF_CloseSession(hSession);
		if(ret!=0){
			throw new CryptoException("exception in hsm realse session,ret=0x"+Integer.toHexString(ret));
		}
		ret=MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
		if(ret!=0){
			throw new CryptoException("exception in hsm realse device,ret=0x"+Integer.toHexString(ret));
		}
		hSession=0;
		hDev=0;
	}
	/**
	 * Exports the ECC signing public key. The index string "33" reaches the device as 1.
	 */
	public static byte[] exportPubKey(String keyIdx) throws CryptoException{
		ECCrefPublicKey.ByReference pubref=new ECCrefPublicKey.ByReference();
		int ret=MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(hSession,Integer.parseInt(keyIdx)-32, pubref);
		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		return pubref.genEncoded();
	}
	
	/**
	 * RSA counterpart, with the index passed without the offset of 32.
	 */
	public static byte[] exportRSAPubKey(String keyIdx) throws CryptoException{
		RSArefPublicKeyLite.ByReference pubref=new RSArefPublicKeyLite.ByReference();
		int ret=MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(hSession,Integer.parseInt(keyIdx), pubref);
		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		return pubref.genEncoded();
	}
	
	/**
	 * Same offset of 32 as exportPubKey, but for the ECC encryption public key.
	 */
	public static byte[] exportEncPubKey(String keyIdx) throws CryptoException{
		ECCrefPublicKey.ByReference pubref=new ECCrefPublicKey.ByReference();
		int ret=MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(hSession,Integer.parseInt(keyIdx)-32, pubref);
		if(ret!=0){
			throw new CryptoException("exception in hsm export encrypt public key ,ret=0x"+Integer.toHexString(ret));
		}
		return pubref.genEncoded();
	}
	
	public static byte[] exportRSAEncPubKey(String keyIdx) throws CryptoException{
		RSArefPublicKeyLite.ByReference pubref=new RSArefPublicKeyLite.ByReference();
		int ret=MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(hSession,Integer.parseInt(keyIdx), pubref);
		if(ret!=0){
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		return pubref.genEncoded();
	}
	
	/**
	 * Returns {public, private} encodings in that order. SM2 is fixed at 256 bits and ignores
	 * keyLen, while RSA passes keyLen as given. An unsupported name throws before any device call.
	 */
	public static byte[][] genKeyPair(String alg,int keyLen) throws CryptoException{
		int ret=0;
		byte[][] retData=new byte[2][0];
		if(alg.equalsIgnoreCase("SM2")){
			ECCrefPublicKey.ByReference pubref=new ECCrefPublicKey.ByReference();
			ECCrefPrivateKey.ByReference priref=new ECCrefPrivateKey.ByReference();
			ret=MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(hSession, 0x20200, 256, pubref,priref);
			retData[0]=pubref.genEncoded();
			retData[1]=priref.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			RSArefPublicKeyLite.ByReference pubref=new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference priref=new RSArefPrivateKeyLite.ByReference();
			ret=MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(hSession,keyLen,pubref,priref);
			retData[0]=pubref.genEncoded();
			retData[1]=priref.genEncoded();
		}else{
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support ("+alg+").");
		}
		if(ret!=0){
			throw new CryptoException("exception in hsm generate keypair  ,ret=0x"+Integer.toHexString(ret));
		}
		return retData;
	}
	
	public static byte[] wrapKek(String wrapAlg, int symKeyLen, String keyIdx, int keySize, char[] pwd) throws CryptoException {
		if("SM2".equalsIgnoreCase(wrapAlg)){
			ECCCipher.ByReference eccref=new ECCCipher.ByReference();
			IntByReference mykey=new IntByReference(0);
			// symKeyLen is in bytes and the device takes bits, so 16 becomes 128.
			int ret=MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(hSession, Integer.parseInt(keyIdx)-32, symKeyLen*8, eccref, mykey);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x"+Integer.toHexString(ret));
			}
			// The key handle is destroyed at once. Only the encrypted form leaves this method, in
			// the shape that wrapPrvKey and unWrapPrvKey read with SM2Cipher.parse.
			MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, mykey.getValue());
			// x, y and M are copied at 32 bytes each, and exactly clength bytes of C, so only the
			// used part of C is encoded.
			SM2Cipher c=new SM2Cipher();
			System.arraycopy(eccref.x, 0, c.x, 0, 32);
			System.arraycopy(eccref.y, 0, c.y, 0, 32);
			System.arraycopy(eccref.M, 0, c.M, 0, 32);
			c.cLen=eccref.clength;
			c.C=new byte[c.cLen];
			System.arraycopy(eccref.C, 0, c.C, 0,c.cLen );
			return c.getEncode();
		}else{			
			// For other wrap algorithms, random bytes from the device form the key. They are
			// PKCS#1-padded to keySize and then run through the internal RSA public key.
			byte[] sm1key=new byte[symKeyLen];			
			int ret=MyNativeLibrary.INSTANCE.SDF_GenerateRandom(hSession,symKeyLen, sm1key);
			if(ret!=0){
				throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x"+Integer.toHexString(ret));
			}
			//PK加密
			byte[] b = CipherUtil.pkcs1Padding(sm1key, keySize, "ENC");
			
			// Output goes into a 1024-byte buffer, and retlen gives how many bytes the device
			// wrote.
			ByteBuffer buff=ByteBuffer.allocate(1024);
			IntByReference retlen=new IntByReference(0);
			ret=MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(hSession, Integer.parseInt(keyIdx), 0x00010200, b, b.length, buff, retlen);
			if(ret!=0){
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}
			byte[] retData=new byte[retlen.getValue()];
			buff.get(retData);			
			return retData;
		}
	}
	
	/**
	 * 数字证书 rsa&sm1:填充 --same 密钥信封 sm2-- 加密
	 * @param pk 待加密数据
	 * @return 返回数据
	 */
	public static byte[] wrapPrvKey(byte[] encKek,String keyIdx,int keySize,String wrapAlg, String kekAlg,char[] pwd, byte[] pk) throws CryptoException{
		// Recovers the key inside encKek with the internal private key at keyIdx and uses it to
		// encrypt pk.
		byte[] retData=new byte[0];
		if("SM2".equalsIgnoreCase(wrapAlg)){
			// Resolved first, so an unsupported kekAlg fails before any access right is requested
			// or any key is imported.
			int iKekAlg=getSymAlgId(kekAlg);
			SM2Cipher ci=SM2Cipher.parse(encKek);
			ECCCipher cc=new ECCCipher();
			System.arraycopy(ci.x, 0, cc.x, 0, 32);
			System.arraycopy(ci.y, 0, cc.y, 0, 32);
			System.arraycopy(ci.M, 0, cc.M, 0, 32);
			cc.clength=ci.cLen;
			System.arraycopy(ci.C, 0,cc.C, 0, ci.cLen);
			// The access right must be held before the private key can import the session key.
			getPrivateKeyAccessRight(keyIdx, pwd);
			IntByReference mykey=new IntByReference(0);
			// Import yields a handle to the recovered session key; the index again carries the
			// offset of 32.
			int ret=MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSession, Integer.parseInt(keyIdx)-32, cc, mykey);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x"+Integer.toHexString(ret));
			}
			// The finally block destroys the imported key handle whether or not encryption
			// succeeds.
			try{
				ByteBuffer buff2=ByteBuffer.allocate(2048);
		    	IntByReference retlen2=new IntByReference(0);    	
		    	// Encrypts pk with the imported key, under the id from getSymAlgId, into a
		    	// 2048-byte buffer.
		    	ret=MyNativeLibrary.INSTANCE.SDF_Encrypt(hSession,mykey.getValue(), iKekAlg, SM_IV, pk, pk.length, buff2, retlen2);
		    	if(ret!=0){
		    		throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
		    	}
		    	retData=new byte[retlen2.getValue()];
		    	buff2.get(retData);
			}finally{
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, mykey.getValue());
			}
		}else{
			//PK解密
			ByteBuffer buff=ByteBuffer.allocate(1024);
			IntByReference retlen=new IntByReference(0);
			// The private RSA operation recovers the padded key from encKek. pkcs1UnPadding then
			// strips the padding to leave the key bytes, and RC4 with that key encrypts pk.
			getPrivateKeyAccessRight(keyIdx, pwd);
			//rsa mode--填充
			int ret=MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx),0x00010200, 
					encKek, encKek.length,buff,retlen);
			if(ret!=0){
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}
			retData=new byte[retlen.getValue()];
			buff.get(retData);
			//去掉填充,得到kek
			byte[] kek = CipherUtil.pkcs1UnPadding(retData);
			//对私钥加密
			RC4 rc4 = new RC4(kek);
			//内部进行加密
			rc4.encrypt(pk);
			// The returned array is pk itself, the same array handed to rc4.encrypt.
			retData = pk;
		}
		return retData;
	}
	public static byte[] unWrapPrvKey(byte[] encKek, String kekAlg,String keyIdx,String wrapAlg,char[] pwd, byte[] pk) throws CryptoException{
		// Mirrors wrapPrvKey. The SM2 path uses SDF_Decrypt, and the RSA path repeats the same RC4
		// call, which undoes the earlier one because RC4 is its own inverse.
		byte[] retData=new byte[0];
		if("SM2".equalsIgnoreCase(wrapAlg)){
			int iKekAlg=getSymAlgId(kekAlg);
			SM2Cipher ci=SM2Cipher.parse(encKek);
			ECCCipher cc=new ECCCipher();
			System.arraycopy(ci.x, 0, cc.x, 0, 32);
			System.arraycopy(ci.y, 0, cc.y, 0, 32);
			System.arraycopy(ci.M, 0, cc.M, 0, 32);
			cc.clength=ci.cLen;
			System.arraycopy(ci.C, 0,cc.C, 0, ci.cLen);
			getPrivateKeyAccessRight(keyIdx, pwd);
			IntByReference mykey=new IntByReference(0);
			int ret=MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSession, Integer.parseInt(keyIdx)-32, cc, mykey);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x"+Integer.toHexString(ret));
			}
			try{
				ByteBuffer buff2=ByteBuffer.allocate(2048);
		    	IntByReference retlen2=new IntByReference(0);    	
		    	// Uses the same shared SM_IV as wrapPrvKey, which is needed to decrypt that
		    	// method's output.
		    	ret=MyNativeLibrary.INSTANCE.SDF_Decrypt(hSession,mykey.getValue(), iKekAlg, SM_IV, pk, pk.length, buff2, retlen2);
		    	if(ret!=0){
		    		throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
		    	}
		    	retData=new byte[retlen2.getValue()];
		    	buff2.get(retData);
			}finally{
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, mykey.getValue());
			}
		}else{
			//PK解密
			ByteBuffer buff=ByteBuffer.allocate(1024);
			IntByReference retlen=new IntByReference(0);
			getPrivateKeyAccessRight(keyIdx, pwd);
			//rsa mode--填充
			int ret=MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx),0x00010200, 
					encKek, encKek.length,buff,retlen);
			if(ret!=0){
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}
			retData=new byte[retlen.getValue()];
			buff.get(retData);
			//去掉填充,得到kek
			byte[] kek = CipherUtil.pkcs1UnPadding(retData);
			//对私钥解密(RC4加解密相同)
			RC4 rc4 = new RC4(kek);
			rc4.encrypt(pk);
			retData = pk;
		}
		return retData;
	}
	
	/**
	 * Maps a name to a device algorithm id without regard to case: "sm4" gives 0x401 and "SM1"
	 * gives 0x101. Any other name throws.
	 */
	private static int getSymAlgId(String kekAlgName)
			throws CryptoException {
		int iKekAlg=0;
		if("SM1".equalsIgnoreCase(kekAlgName)){
			iKekAlg=0x101;
		}else if("SM4".equalsIgnoreCase(kekAlgName)){
			iKekAlg=0x401;
		}else{
			throw new CryptoException("kek alg ["+kekAlgName+"] NOT support");
		}
		return iKekAlg;
	}
	
	public static byte[] sign(String alg,String keyIdx,char[] pwd,byte[] data) throws CryptoException{
		// The access right is obtained before the algorithm is checked, so an unsupported name
		// still leaves the right cached.
		getPrivateKeyAccessRight(keyIdx, pwd);
		byte[] retdata=new byte[0];
		if(alg.equalsIgnoreCase("SM2")){
			ECCSignature.ByReference eccsign=new ECCSignature.ByReference();			
			// SM2 signs data as passed with the key at index minus 32 and returns the encoded
			// signature.
			int ret=MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(hSession, Integer.parseInt(keyIdx)-32, data, data.length, eccsign);
			if(ret!=0){
				throw new CryptoException("exception in hsm  sm2 signature,ret=0x"+Integer.toHexString(ret));
			}
			retdata=eccsign.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			ByteBuffer buff=ByteBuffer.allocate(1024);
			IntByReference retlen=new IntByReference(0);
			// RSA runs the private-key operation on data as given, and the result length comes
			// from retlen.
			int ret=MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSession, Integer.parseInt(keyIdx), 0x00010100, data, data.length, buff, retlen);
			if(ret!=0){
				throw new CryptoException("exception in hsm  rsa signature,ret=0x"+Integer.toHexString(ret));
			}	
			retdata=new byte[retlen.getValue()];
			buff.get(retdata);
		}else{
			throw new CryptoException("exception in hsm rsa signature,alg not support ("+alg+").");
		}
		return retdata;
	}
	
	/**
	 * Checks an SM2 signature against an external public key in a short-lived session of its own
	 * on hDev.
	 */
	public static boolean verify(byte[] data,byte[] sign,byte[] pk) throws CryptoException{
		IntByReference hSess=new IntByReference(0);
		int ret=MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev,hSess);
		byte[] retData=new byte[0];
		if(ret!=0){
			throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x"+Integer.toHexString(ret));
		}
		ECCrefPublicKey ecc=new ECCrefPublicKey();
		ecc.bits=256;
		// pk holds raw coordinates: x in bytes 4 to 35 and y in bytes 36 to 67, so it needs at
		// least 68 bytes. sign supplies r from bytes 0 to 31 and s from bytes 32 to 63.
		System.arraycopy(pk, 4,ecc.x, 0, 32);
		System.arraycopy(pk, 36,ecc.y, 0, 32);
		ECCSignature eccsign=new ECCSignature();	
		System.arraycopy(sign, 0,eccsign.r, 0, 32);
		System.arraycopy(sign, 32,eccsign.s, 0, 32);
		
		ret=MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(hSess.getValue(), 0x00020200, ecc, data, data.length, eccsign);
		// The session closes before the result is examined. Any nonzero code, whether from a bad
		// signature or a device error, yields false.
		MyNativeLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		if(ret==0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Encrypts with an external RSA key using PKCS#1 padding through the named JCA provider, and
	 * wraps every failure in CryptoException.
	 */
	private static byte[] RSAEncWithPubKey(byte[] data,PublicKey pub) throws CryptoException{		
		try{
			Cipher mcc=Cipher.getInstance("RSA/ECB/PKCS1Padding","INFOSEC");
			mcc.init(Cipher.ENCRYPT_MODE, pub);
			mcc.update(data);
			return mcc.doFinal();
		}catch (Exception e) {
			throw new CryptoException(e);
		}		
	}
	
	/**
	 * @param symAlg 数据加密算法
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] data,PublicKey pub,String symAlg) throws CryptoException{
		// A 16-byte session key is used on both paths; the SM2 path passes it to the device as 128
		// bits.
		int sessionKeyLen=16;
		byte[] encData= null;
		byte[] encSessionKey= null;
		String pubkeyalg=pub.getAlgorithm();
		// Elliptic-curve keys are recognised by the EC OID string, "EC" or "SM2".
		if(pubkeyalg.equals("1.2.840.10045.2.1") || pubkeyalg.equalsIgnoreCase("EC")|| pubkeyalg.equalsIgnoreCase("EC") ||pubkeyalg.equalsIgnoreCase("SM2")){
			//SM2加密
			int iKekAlg=getSymAlgId(symAlg);//加密数据算法
			// x is read from offset 1 and y from offset 33, which fits one leading byte followed
			// by two 32-byte coordinates.
			byte[] bsPubKey=CipherUtil.sm2PublicKeyToByte(pub);
			ECCrefPublicKey pubref=new ECCrefPublicKey.ByReference();
			pubref.bits=256;
			System.arraycopy(bsPubKey, 1, pubref.x, 0, 32);
			System.arraycopy(bsPubKey, 33, pubref.y, 0, 32);
			ECCCipher.ByReference eccref=new ECCCipher.ByReference();
			IntByReference mykey=new IntByReference(0);
			// The device creates the session key and returns both a handle to it and its form
			// encrypted under the external key.
			int ret=MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(hSession, sessionKeyLen*8, 0x20800, pubref, eccref, mykey);
			if(ret!=0){
				throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x"+Integer.toHexString(ret));
			}
			try{
				IntByReference retlen=new IntByReference(0);
				ByteBuffer buff=ByteBuffer.allocate(10240);
				ret=MyNativeLibrary.INSTANCE.SDF_Encrypt(hSession, mykey.getValue(), iKekAlg,SM_IV, data, data.length, buff, retlen);
				if(ret!=0){
					throw new CryptoException("exception in hsm sm1enc,ret=0x"+Integer.toHexString(ret));
				}
				byte[] retdata=new byte[retlen.getValue()];
				buff.get(retdata);
				encData = retdata;
			}finally{
				// The handle is destroyed before packaging. eccref stays usable because the
				// earlier call already filled it.
				MyNativeLibrary.INSTANCE.SDF_DestroyKey(hSession, mykey.getValue());
			}
			SM2Cipher c=new SM2Cipher();
			System.arraycopy(eccref.x, 0, c.x, 0, 32);
			System.arraycopy(eccref.y, 0, c.y, 0, 32);
			System.arraycopy(eccref.M, 0, c.M, 0, 32);
			c.cLen=eccref.clength;
			c.C=new byte[c.cLen];
			System.arraycopy(eccref.C, 0, c.C, 0,c.cLen );
			encSessionKey = c.getEncode();
		}
		else if(pubkeyalg.equals(PKCSObjectIdentifiers.rsaEncryption) || pubkeyalg.equalsIgnoreCase("RSA")){
			//RSA加密
			SecureRandom sr=new SecureRandom();
			// On the RSA path the key comes from SecureRandom in software. symEnc encrypts data
			// with it, and the key itself is then encrypted under pub.
			byte[] sessionKey=new byte[sessionKeyLen];
			sr.nextBytes(sessionKey);   
			//使用sessionKey进行encData
			encData= symEnc(symAlg,sessionKey,data);
			//公钥加密
			encSessionKey = RSAEncWithPubKey(sessionKey,pub);
		}
		else{
			throw new CryptoException(pubkeyalg+" Not support");
		}
		// The result pairs the encrypted data with the encrypted session key, and a receiver needs
		// both.
		WrapedEncKeyByUser key=new WrapedEncKeyByUser();
		key.setEncPrivKey(encData);
		key.setEncUserKek(encSessionKey);
		return key;
	}
	/**
	 * RC4 is handled by the RC4 class and returns the data array itself. Any other name serves as
	 * both the key algorithm and the cipher transformation in the named provider, so that
	 * transformation's default mode and padding apply.
	 */
	private static byte[] symEnc(String symAlg, byte[] key, byte[] data)
			throws CryptoException {
		byte[] encData=null;
		if(symAlg.equalsIgnoreCase("RC4")){
			RC4 rc4 = new RC4(key);
			rc4.encrypt(data);
			encData = data;
		}else{
			
			try{
				SecretKey sk = new SecretKeySpec(key, symAlg);
				Cipher ci = Cipher.getInstance(symAlg,"INFOSEC");
				ci.init(Cipher.ENCRYPT_MODE,sk);
				encData=ci.doFinal(data);
			}catch(Exception e){
				throw new CryptoException(e);
			}
		}
		return encData;
	}
}
