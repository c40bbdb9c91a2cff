/*
 * Performs key operations through a hardware security module reached by the native SDF calls of
 * SwsdsLibrary: exporting stored public keys, generating key pairs, signing and verifying, and
 * wrapping or unwrapping private keys under key-encryption keys. All state is static. init opens
 * the device once and stores its handle in hDev, and the other device-facing methods open a
 * short-lived session on that handle for each call, so init must run before any of them. Results
 * come back from native code through IntByReference and ByteBuffer out-parameters or JNA
 * structures, and are copied into Java arrays or encoded with genEncoded or SM2Cipher. Private-key
 * work on an internal key index first obtains access with a password. RSA wrapping finishes in
 * Java with PKCS#1 unpadding and RC4, and external RSA keys go through JCE with the INFOSEC
 * provider.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.RC4;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.RSArefPublicKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.SwsdsLibrary;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ECCCryptoHSM {
	/**
	 * The same 16-byte array is passed as the IV to every SDF_Encrypt and SDF_Decrypt call in this
	 * class, so wrapPrvKey and unWrapPrvKey pair up only while it holds the same contents.
	 */
	private static byte[] SM_IV = new byte[16];
	/**
	 * Device handle from SDF_OpenDevice. Zero means not opened, which is the state init checks for
	 * and release restores. It is static and package-private, so all callers in the process share
	 * one device handle.
	 */
	static int hDev;
	/**
	 * Opens the device only when hDev is zero, so repeated calls reuse the existing handle. On a
	 * nonzero library code it throws CryptoException with the code in hex and leaves hDev at zero,
	 * so a later call tries again.
	 */
	public static void init() throws CryptoException{
		if(hDev == 0){
			IntByReference myhDev = new IntByReference();
			int ret = SwsdsLibrary.INSTANCE.SDF_OpenDevice(myhDev);
			if(ret != 0){
				throw new CryptoException("exception in hsm init,ret=0x"+Integer.toHexString(ret));
			}else{
				hDev = myhDev.getValue();
			}
		}
	}

	/**
	 * hDev is cleared before the return code is checked, so even after a failed close the next
	 * init opens a fresh handle instead of reusing the old one.
	 */
	public static void release()throws CryptoException{
		int ret = SwsdsLibrary.INSTANCE.SDF_CloseDevice(hDev);
		hDev = 0;
		if(ret != 0){
			throw new CryptoException("exception in hsm realse,ret=0x"+Integer.toHexString(ret));
		}
	}
	/**
	 * Reads the ECC signing public key stored at keyIdx, which must be a decimal integer string
	 * for Integer.parseInt. The device fills a JNA structure passed by reference, the session is
	 * closed, and only then is the structure encoded.
	 */
	public static byte[] exportPubKey(String keyIdx) throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x"+Integer.toHexString(ret));
		}
		cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference pubref = new cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference();
		ret = SwsdsLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(hSess.getValue(),Integer.parseInt(keyIdx), pubref);
		// The session is closed before throwing so it is not left open. The close's own code is
		// ignored because the export error is the one reported.
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		// Close errors are checked on the success path, so a caller can get an exception even
		// after the key was exported.
		int ret2 = SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		if(ret2!= 0){
			throw new CryptoException("exception in hsm close Session ,ret=0x"+Integer.toHexString(ret2));
		}
		retData = pubref.genEncoded();
		return retData;
	}
	
	/**
	 * Same sequence as exportPubKey, but for the RSA signing key at keyIdx. It returns the
	 * genEncoded form of the lite RSA structure.
	 */
	public static byte[] exportRSAPubKey(String keyIdx) throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x"+Integer.toHexString(ret));
		}
		RSArefPublicKeyLite.ByReference pubref = new RSArefPublicKeyLite.ByReference();
		ret = SwsdsLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(hSess.getValue(), Integer.parseInt(keyIdx), pubref);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		int ret2 = SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		if(ret2!= 0){
			throw new CryptoException("exception in hsm close Session ,ret=0x"+Integer.toHexString(ret2));
		}
		retData = pubref.genEncoded();
		return retData;
	}
	
	/**
	 * Reads the ECC encryption public key at keyIdx. The session-close result is not checked here,
	 * so only open and export failures raise CryptoException.
	 */
	public static byte[] exportEncPubKey(String keyIdx) throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x"+Integer.toHexString(ret));
		}
		cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference pubref = new cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference();
		ret = SwsdsLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(hSess.getValue(),Integer.parseInt(keyIdx), pubref);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm export encrypt public key ,ret=0x"+Integer.toHexString(ret));
		}

		SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		retData = pubref.genEncoded();
		return retData;
	}
	
	/**
	 * RSA counterpart of exportEncPubKey. Here a nonzero code from closing the session throws even
	 * after a successful export.
	 */
	public static byte[] exportRSAEncPubKey(String keyIdx) throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x"+Integer.toHexString(ret));
		}
		RSArefPublicKeyLite.ByReference pubref = new RSArefPublicKeyLite.ByReference();
		ret = SwsdsLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(hSess.getValue(), Integer.parseInt(keyIdx), pubref);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x"+Integer.toHexString(ret));
		}
		int ret2 = SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		if(ret2!= 0){
			throw new CryptoException("exception in hsm close Session ,ret=0x"+Integer.toHexString(ret2));
		}
		retData = pubref.genEncoded();
		return retData;
	}
	
	/**
	 * Generates a key pair in the device and returns two encodings: index 0 is the public key and
	 * index 1 the private key. alg is matched against SM2 and RSA ignoring case; any other name
	 * closes the session and throws. For SM2 the length is fixed at 256 and keyLen is not read.
	 * For RSA, keyLen is passed through as the requested key length, e.g. 2048.
	 */
	public static byte[][] genKeyPair(String alg, int keyLen)throws CryptoException{
		byte[][] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		// Two empty arrays, so once the session is open the result is never null.
		retData = new byte[2][0];
		if(ret != 0){
			throw new CryptoException("exception in hsm generate keypair,open session,ret=0x"+Integer.toHexString(ret));
		}

		if(alg.equalsIgnoreCase("SM2")){
			cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference pubref = new cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey.ByReference();
			cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPrivateKey.ByReference priref = new cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPrivateKey.ByReference();
			// The algorithm id and the 256-bit length are passed as literals, and pubref and
			// priref receive the generated key.
			ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(hSess.getValue(), 132096, 256, pubref, priref);
			retData[0]= pubref.genEncoded();
			retData[1]= priref.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			RSArefPublicKeyLite.ByReference pubref = new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference priref = new RSArefPrivateKeyLite.ByReference();
			ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(hSess.getValue(), keyLen, pubref, priref);
			retData[0]= pubref.genEncoded();
			retData[1]= priref.genEncoded();
			
		}else{
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support ("+alg+").");
		}

		// One check covers both branches. On failure the encodings made above are discarded by the
		// throw, after the session is closed.
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm generate keypair  ,ret=0x"+Integer.toHexString(ret));
		}
		SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		return retData;
	}

	/**
	 * Encrypts data under a caller-supplied key. The key bytes are imported to get a handle, then
	 * SDF_Encrypt runs with id 257, the same id getSymAlgId maps to SM1. The handle is destroyed
	 * and the session closed on both the success path and the encryption-failure path.
	 */
	public static byte[] SM1Enc(byte[] key,byte[] data)throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm sm1enc,open session,ret=0x"+Integer.toHexString(ret));
		}
		IntByReference myhKey = new IntByReference(0); 
		ret = SwsdsLibrary.INSTANCE.SDF_ImportKey(hSess.getValue(), key, key.length, myhKey);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm sm1enc,import key,ret=0x"+Integer.toHexString(ret));
		}

		IntByReference retlen = new IntByReference(0);
		// Output buffer of 10240 bytes. The device writes from position 0 and retlen says how many
		// bytes to copy, e.g. retlen 32 copies the first 32 bytes.
		ByteBuffer buff = ByteBuffer.allocate(1024*10);
		ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(hSess.getValue(), myhKey.getValue(), 257, SM_IV,
				data, data.length, buff, retlen);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), myhKey.getValue());
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm sm1enc,ret=0x"+Integer.toHexString(ret));
		}
		retData = new byte[retlen.getValue()];
		buff.get(retData);
		SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), myhKey.getValue());
		SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		return retData;
	}

	/**
	 * Produces a fresh symmetric key-encryption key protected under the device's internal public
	 * key at keyIdx, and returns only its wrapped form. With wrapAlg SM2 (any case), the device
	 * generates a key of symKeyLen bytes, passed in bits (e.g. 16 becomes 128). Otherwise, device
	 * random bytes are PKCS#1 padded and pushed through the internal RSA public-key operation.
	 */
	public static byte[] wrapKek(String wrapAlg, int symKeyLen, String keyIdx, int keySize, char[] pwd)throws CryptoException{
		byte[] retData = null;
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x"+Integer.toHexString(ret));
		}

		if("SM2".equalsIgnoreCase(wrapAlg)){
			ECCCipher.ByReference eccref = new ECCCipher.ByReference();
			IntByReference mykey = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(hSess.getValue(), Integer.parseInt(keyIdx),
					symKeyLen*8, eccref, mykey);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x"+Integer.toHexString(ret));
			}

			// The session is closed before the ciphertext fields are copied; JNA has already read
			// the structure back into Java fields after the call.
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			SM2Cipher c = new SM2Cipher();
			// x, y and M are copied as 32 bytes each and C as clength bytes. SM2Cipher.getEncode
			// then gives the byte form that wrapPrvKey and unWrapPrvKey read back with
			// SM2Cipher.parse.
			System.arraycopy(eccref.x, 0, c.x, 0, 32);
			System.arraycopy(eccref.y, 0, c.y, 0, 32);
			System.arraycopy(eccref.M, 0, c.M, 0, 32);
			c.cLen = eccref.clength;
			c.C = new byte[c.cLen];
			System.arraycopy(eccref.C, 0, c.C, 0, c.cLen);
			retData = c.getEncode();
		}else{
			// Random key of exactly symKeyLen bytes, taken from the device's generator.
			byte[] sm1key = new byte[symKeyLen];
			ret = SwsdsLibrary.INSTANCE.SDF_GenerateRandom(hSess.getValue(), symKeyLen, sm1key);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x"+Integer.toHexString(ret));
			}

			// keySize and the mode string ENC go to CipherUtil.pkcs1Padding, which builds the
			// block b that the RSA operation encrypts.
			byte[] b = CipherUtil.pkcs1Padding(sm1key, keySize, "ENC");
			// 1024-byte output buffer; retlen gives the ciphertext length copied out below.
			ByteBuffer buff = ByteBuffer.allocate(1024);
			IntByReference retlen = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(hSess.getValue(), Integer.parseInt(keyIdx), 
					66048, b, b.length, buff, retlen);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}

			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			retData = new byte[retlen.getValue()];
			buff.get(retData);
		}
		return retData;
	}
	
	/**
	 * Encrypts the private key bytes pk under a key-encryption key that arrives only in wrapped
	 * form, encKek, as wrapKek returns it. The internal key at keyIdx is unlocked with pwd and
	 * used to recover the KEK, and the KEK then encrypts pk. In the SM2 branch the KEK stays in
	 * the device as a handle and pk is encrypted there with the algorithm named by kekAlg. In the
	 * other branch the KEK is recovered into Java and pk is RC4-encrypted.
	 */
	public static byte[] wrapPrvKey(byte[] encKek, String keyIdx, int keySize, String wrapAlg, String kekAlg, 
			char[] pwd, byte[] pk)throws CryptoException{
		byte[] retData = new byte[0];
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x"+Integer.toHexString(ret));
		}
		if("SM2".equalsIgnoreCase(wrapAlg)){
			// Only SM4 or SM1 are accepted, ignoring case; anything else throws CryptoException
			// here.
			int iKekAlg = getSymAlgId(kekAlg);
			// encKek is parsed and copied field by field into the native ECCCipher layout: 32
			// bytes each for x, y and M, and cLen bytes for C.
			SM2Cipher ci = SM2Cipher.parse(encKek);
			ECCCipher cc = new ECCCipher();
			System.arraycopy(ci.x, 0, cc.x, 0, 32);
			System.arraycopy(ci.y, 0, cc.y, 0, 32);
			System.arraycopy(ci.M, 0, cc.M, 0, 32);
			cc.clength = ci.cLen;
			System.arraycopy(ci.C, 0, cc.C, 0, ci.cLen);
			// Access to the private key at keyIdx must be granted before SDF_ImportKeyWithISK_ECC
			// can use it. The password is turned into bytes with the platform default charset.
			ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx), new String(pwd).getBytes(), pwd.length);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("xception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"+Integer.toHexString(ret));
			}

			IntByReference mykey = new IntByReference(0);
			// Decrypts the KEK inside the device with the internal private key. Only a handle
			// comes back in mykey, so the KEK bytes stay out of Java in this branch.
			ret = SwsdsLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSess.getValue(), Integer.parseInt(keyIdx), cc, mykey);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
			}

			ByteBuffer buff2 = ByteBuffer.allocate(1024);
			IntByReference retlen2 = new IntByReference(0);
			// Encrypts pk with the recovered KEK into a 1024-byte buffer; retlen2 gives the
			// ciphertext length.
			ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(hSess.getValue(), mykey.getValue(), iKekAlg, SM_IV, pk, pk.length, buff2,retlen2 );
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
				SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
			}

			// Cleanup releases access, destroys the KEK handle and closes the session, in the same
			// order as the error path above.
			retData = new byte[retlen2.getValue()];
			buff2.get(retData);
			SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
			SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		}else{
			// RSA path: the unlocked private key decrypts encKek, which yields the PKCS#1 block
			// built by wrapKek's RSA branch.
			ByteBuffer buff = ByteBuffer.allocate(1024);
			IntByReference retlen = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx), new String(pwd).getBytes(), pwd.length);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"+Integer.toHexString(ret));
			}

			// The raw private-key operation returns the padded block, so CipherUtil.pkcs1UnPadding
			// below is what extracts the KEK.
			ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSess.getValue(), Integer.parseInt(keyIdx), 
					66048, encKek, encKek.length, buff, retlen);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}
			SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			retData = new byte[retlen.getValue()];
			buff.get(retData); 
			byte[] kek = CipherUtil.pkcs1UnPadding(retData);  //remove the PKCS#1 padding to get the kek

			// RC4, keyed with the recovered KEK, processes pk. The array returned is pk itself,
			// the caller's own input array.
			RC4 rc4 = new RC4(kek);
			rc4.encrypt(pk);
			retData = pk;
		}
		return retData;
	 }
	
	/**
	 * Reverses wrapPrvKey with the same encKek, keyIdx, pwd and algorithm choices: the KEK is
	 * recovered the same way and then decrypts pk. The SM2 branch runs SDF_Decrypt with the id for
	 * kekAlg and the shared IV. The RSA branch applies RC4 again, which undoes the earlier RC4
	 * because the same key yields the same keystream XORed over the bytes.
	 */
	public static byte[] unWrapPrvKey(byte[] encKek, String kekAlg, String keyIdx, String wrapAlg,char[] pwd, byte[] pk)throws CryptoException{
		byte[] retData = new byte[0];
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x"+Integer.toHexString(ret));
		}
		if("SM2".equalsIgnoreCase(wrapAlg)){
			int iKekAlg = getSymAlgId(kekAlg);
			SM2Cipher ci = SM2Cipher.parse(encKek);
			ECCCipher cc = new ECCCipher();
			System.arraycopy(ci.x, 0, cc.x, 0, 32);
			System.arraycopy(ci.y, 0, cc.y, 0, 32);
			System.arraycopy(ci.M, 0, cc.M, 0, 32);
			cc.clength = ci.cLen;
			System.arraycopy(ci.C, 0, cc.C, 0, ci.cLen);
			ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx), new String(pwd).getBytes(), pwd.length);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm unwrap privatekey,GetPrivateKeyAccessRight,ret=0x"+Integer.toHexString(ret));
			}
			IntByReference mykey = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(hSess.getValue(), Integer.parseInt(keyIdx), cc, mykey);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm unwrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
			}
			ByteBuffer buff = ByteBuffer.allocate(1024);
			IntByReference retlen2 = new IntByReference(0);
			// Needs the same kekAlg and IV as the wrapPrvKey call that produced pk; otherwise the
			// output is not the original key.
			ret = SwsdsLibrary.INSTANCE.SDF_Decrypt(hSess.getValue(), mykey.getValue(), iKekAlg, SM_IV, 
					pk, pk.length, buff, retlen2);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
				SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x"+Integer.toHexString(ret));
			}
			retData = new byte[retlen2.getValue()];
			buff.get(retData);
			SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
			SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		}else{
			ByteBuffer buff = ByteBuffer.allocate(1024);
			IntByReference retlen = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx), new String(pwd).getBytes(), pwd.length);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"+Integer.toHexString(ret));
			}
			ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSess.getValue(), Integer.parseInt(keyIdx), 
					66048, encKek, encKek.length, buff, retlen);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"+Integer.toHexString(ret));
			}
			SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx));
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			retData = new byte[retlen.getValue()];
			buff.get(retData); 
			byte[] kek = CipherUtil.pkcs1UnPadding(retData);  //remove the PKCS#1 padding to get the kek
			// Same RC4 call as in wrapPrvKey. With the same KEK the keystream repeats, so the
			// wrapped bytes turn back into the plain key, and pk is returned as the result.
			RC4 rc4 = new RC4(kek);
			rc4.encrypt(pk);
			retData = pk;
		}
		return retData;
	}
	
	/**
	 * Signs data with the internal private key at keyIdx after unlocking it with pwd. An SM2
	 * signature comes back in an ECCSignature structure and is returned in its genEncoded form.
	 * RSA uses the raw private-key operation with the literal 65792 and returns retlen bytes from
	 * a 1024-byte buffer. alg is compared ignoring case, and any other value throws.
	 */
	public static byte[] sign(String alg,String keyIdx,char[] pwd,byte[] data)throws CryptoException{
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm signature,open session,ret=0x"+Integer.toHexString(ret));
		}
		
		// Unlocking happens before alg is checked, so a wrong password fails even when alg is
		// unsupported.
		ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(hSess.getValue(), Integer.parseInt(keyIdx), new String(pwd).getBytes(), pwd.length);
		if(ret != 0){
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			throw new CryptoException("exception in hsm signature,GetPrivateKeyAccessRight,ret=0x"+Integer.toHexString(ret));
		}

		byte[] retdata  = new byte[0];
		if(alg.equalsIgnoreCase("SM2")){
			ECCSignature.ByReference eccsign = new ECCSignature.ByReference();
			ret = SwsdsLibrary.INSTANCE.SDF_InternalSign_ECC(hSess.getValue(), Integer.parseInt(keyIdx), data, data.length, eccsign);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm  sm2 signature,ret=0x"+Integer.toHexString(ret));
			}

			retdata = eccsign.genEncoded();
		}else if(alg.equalsIgnoreCase("RSA")){
			ByteBuffer buff = ByteBuffer.allocate(1024);
			IntByReference retlen = new IntByReference(0);
			ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(hSess.getValue(), Integer.parseInt(keyIdx), 
					65792, data, data.length, buff, retlen);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm  rsa signature,ret=0x"+Integer.toHexString(ret));
			}
			retdata = new byte[retlen.getValue()];
			buff.get(retdata); 
		}else{
			throw new CryptoException("exception in hsm rsa signature,alg not support ("+alg+").");
		}
		SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		return retdata;
	}
	
	/**
	 * Checks an SM2 signature against an external public key given as bytes. pk supplies x at
	 * offsets 4 to 35 and y at 36 to 67; sign supplies r in its first 32 bytes and s in the next
	 * 32. Any nonzero device return, whether a bad signature or another error, gives false. Arrays
	 * shorter than 68 and 64 bytes make System.arraycopy throw ArrayIndexOutOfBoundsException.
	 */
	public static boolean verify (byte[] data,byte[] sign,byte[] pk)throws CryptoException{
		IntByReference hSess = new IntByReference(0);
		int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
		if(ret != 0){
			throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x"+Integer.toHexString(ret));
		}
		ECCrefPublicKey ecc = new ECCrefPublicKey();
		ecc.bits = 256;
		System.arraycopy(pk, 4, ecc.x, 0, 32);
		System.arraycopy(pk, 36, ecc.y, 0, 32);
		ECCSignature eccsign = new ECCSignature();
		System.arraycopy(sign, 0, eccsign.r, 0, 32);
		System.arraycopy(sign, 32, eccsign.s, 0, 32);
		ret = SwsdsLibrary.INSTANCE.SDF_ExternalVerify_ECC(hSess.getValue(), 131328, ecc, data, data.length, eccsign);
		// The session is closed before the result is examined, so both outcomes release it.
		SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
		if(ret == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Encrypts data with an external RSA public key through JCE, using RSA/ECB/PKCS1Padding from
	 * the INFOSEC provider. Any exception, including a missing provider, is wrapped in
	 * CryptoException.
	 */
	private static byte[] RSAEncWithPubKey(byte[] data,PublicKey pub)throws CryptoException{
		try{
			Cipher mcc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
			mcc.init(Cipher.ENCRYPT_MODE, pub);
			mcc.update(data);
			byte[] encData = mcc.doFinal();
			return encData;
		}catch(Exception e){
			throw new CryptoException(e);
		}
	}
	
	/**
	 * Encrypts data for the holder of the external public key pub. The ciphertext is returned as
	 * encPrivKey and the protected 16-byte session key as encUserKek. For EC or SM2 keys, the
	 * device generates the session key under pub and encrypts data with it using the id for
	 * symAlg, which must be SM4 or SM1. For RSA keys, the session key comes from SecureRandom,
	 * data is encrypted by symEnc and the key by RSAEncWithPubKey. Any other key algorithm name
	 * throws.
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] data, PublicKey pub, String symAlg)throws CryptoException{
		String pubkeyalg =pub.getAlgorithm();
		byte[] encData = null;
		int sessionKeyLen = 16;
		byte[] encSessionKey = null;
		// The algorithm name may be the EC OID string, or EC or SM2 in any case.
		if (pubkeyalg.equals("1.2.840.10045.2.1") || pubkeyalg.equalsIgnoreCase("SM2") || pubkeyalg.equalsIgnoreCase("EC")
				||pubkeyalg.equalsIgnoreCase("EC")||pubkeyalg.equalsIgnoreCase("SM2")) {
			int iKekAlg = getSymAlgId(symAlg);
			// The point bytes from CipherUtil carry one byte before x, so x is read from offsets 1
			// to 32 and y from 33 to 64.
			byte[] bsPubKey = CipherUtil.sm2PublicKeyToByte(pub);
			IntByReference hSess = new IntByReference(0);
			int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, hSess);
			if(ret != 0){
				throw new CryptoException("exception in hsm sm2 enc by export public key,open session,ret=0x"+Integer.toHexString(ret));
			}
			ECCrefPublicKey eccpub = new ECCrefPublicKey();
			eccpub.bits=256;
			System.arraycopy(bsPubKey, 1, eccpub.x, 0, 32);
			System.arraycopy(bsPubKey, 33, eccpub.y, 0, 32);
			ECCCipher.ByReference ecccp = new ECCCipher.ByReference();
			IntByReference mykey = new IntByReference(0);
			// The 16-byte session key length is passed as 128 bits. The device returns the key
			// encrypted under pub in ecccp, and a handle in mykey that the SDF_Encrypt call below
			// uses.
			ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(hSess.getValue(), sessionKeyLen*8, 132096, eccpub, ecccp, mykey);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm  sm2 enc,ret=0x"+Integer.toHexString(ret));
			}

			IntByReference retlen = new IntByReference(0);
			// Output buffer of 10240 bytes; retlen gives the actual ciphertext length copied out.
			ByteBuffer buff = ByteBuffer.allocate(1024*10);
			ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(hSess.getValue(), mykey.getValue(), iKekAlg, SM_IV,
					data, data.length, buff, retlen);
			if(ret != 0){
				SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
				SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
				throw new CryptoException("exception in hsm sm1enc,ret=0x"+Integer.toHexString(ret));
			}
			byte[] retdata = new byte[retlen.getValue()];
			buff.get(retdata);
			encData = retdata;
			SwsdsLibrary.INSTANCE.SDF_DestroyKey(hSess.getValue(), mykey.getValue());
			SwsdsLibrary.INSTANCE.SDF_CloseSession(hSess.getValue());
			// The session-key ciphertext is converted to the SM2Cipher encoding exactly as wrapKek
			// does, so the same parser reads either.
			SM2Cipher c = new SM2Cipher();
			System.arraycopy(ecccp.x, 0, c.x, 0, 32);
			System.arraycopy(ecccp.y, 0, c.y, 0, 32);
			System.arraycopy(ecccp.M, 0, c.M, 0, 32);
			c.cLen = ecccp.clength;
			c.C = new byte[c.cLen];
			System.arraycopy(ecccp.C, 0, c.C, 0, c.cLen);
			encSessionKey = c.getEncode();
		}else if (pubkeyalg.equals(PKCSObjectIdentifiers.rsaEncryption) || pubkeyalg.equalsIgnoreCase("RSA")) {
			// The RSA path does not touch the device; a fresh 16-byte session key comes from
			// SecureRandom.
			SecureRandom sr = new SecureRandom();
			byte[] sessionKey = new byte[sessionKeyLen];
			sr.nextBytes(sessionKey);
			//数据加密
			encData = symEnc(symAlg,sessionKey,data);
			//key加密
			encSessionKey = RSAEncWithPubKey(sessionKey,pub);
		}else{
			throw new CryptoException(pubkeyalg+" Not support");
		}
		WrapedEncKeyByUser key = new WrapedEncKeyByUser();
		key.setEncPrivKey(encData);
		key.setEncUserKek(encSessionKey);
		return key;
	}
	/**
	 * For RC4 (any case), the RC4 class runs over data and data itself is returned. Any other name
	 * is used unchanged as both the SecretKeySpec algorithm and the JCE transformation from
	 * INFOSEC; e.g. SM4 gives Cipher.getInstance("SM4", "INFOSEC") with that provider's default
	 * mode and padding. Failures are wrapped in CryptoException.
	 */
	private static byte[] symEnc(String symAlg,byte[] key,byte[] data)throws CryptoException{
		byte[] encData = null;
		if(symAlg.equalsIgnoreCase("RC4")){
			RC4 rc4 = new RC4(key);
			rc4.encrypt(data);
			encData = data;
		}else{
			try {
				SecretKey sk = new SecretKeySpec(key, symAlg);
				Cipher ci = Cipher.getInstance(symAlg, "INFOSEC");
				ci.init(Cipher.ENCRYPT_MODE, sk);
				encData = ci.doFinal(data);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}
		return encData;
	}
	
	/**
	 * Maps a symmetric algorithm name, ignoring case, to the numeric id the device calls take: SM4
	 * gives 8193 and SM1 gives 257. Any other name, including null, throws CryptoException,
	 * because equalsIgnoreCase returns false for null.
	 */
	private static int getSymAlgId(String kekAlgName)throws CryptoException{
		int iKekAlg = 0;
		if("SM4".equalsIgnoreCase(kekAlgName)){
			iKekAlg = 8193;
		}else if("SM1".equalsIgnoreCase(kekAlgName)){
			iKekAlg = 257;
		}else{
			throw new CryptoException("kek alg ["+kekAlgName+"] NOT support");
		}
		return iKekAlg;
	}
	
}
