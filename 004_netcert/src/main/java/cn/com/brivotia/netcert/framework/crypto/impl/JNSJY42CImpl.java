/*
 * Adapts a hardware security module, reached only through static calls on ECCCryptoHSM, to the
 * IHSM interface. Public keys are read from the device by key index, rebuilt as JCA PublicKey
 * objects and cached. RSA signing hashes and DER-wraps the data here and the device signs the
 * padded block; SM2 signing sends the device an SM3 digest. Key-pair generation and private-key
 * wrapping, unwrapping and rewrapping go to the device, with the password turned into bytes on
 * each call, while verification never calls the device.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.nist.NISTObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509ObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JNSJY42CImpl implements IHSM
{	
			/**
			 * The cache is static, so every instance shares it, and the map is thread-safe, but
			 * concurrent first lookups can both reach the device. Once a key is cached it is
			 * never evicted, even if the device key at that index changes.
			 */
			private static Map<KeyID,PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID,PublicKey>();
			/**
			 * Held per instance, unlike the static cache; starts empty and is replaced whole by
			 * setSupportedSymAlg_GM.
			 */
			private String[] supportedSymAlg_GM = new String[]{};
	
	/**
	 * Returns the cached key when present; otherwise reads raw bytes from the device, builds a
	 * PublicKey through KeyFactory and caches it. pwd is not used and is not part of the cache
	 * key, and a type other than RSA or SM2 (case ignored) throws before the device is called.
	 */
	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC,	String keyIdx, int keySize, char[] pwd)
	throws CryptoException{

		KeyID keyId = new KeyID(RSAorSM2,SIGNorENC,keyIdx,keySize);
		if(pubkeyCache.containsKey(keyId)){
			return pubkeyCache.get(keyId);
		}
		
		PublicKey pk = null;
		
		if(!"RSA".equalsIgnoreCase(RSAorSM2)){
			if(!"SM2".equalsIgnoreCase(RSAorSM2)){
				throw new CryptoException(RSAorSM2+" NOT support.");
			}
			byte[] bb = new byte[]{};
			// Any SIGNorENC other than SIGN, null included, exports the encryption key.
			if("SIGN".equalsIgnoreCase(SIGNorENC))
				bb = ECCCryptoHSM.exportPubKey(keyIdx);
			else
				bb = ECCCryptoHSM.exportEncPubKey(keyIdx);
			// uncompressed point: 0x04 || X || Y
			byte[] d2 = new byte[65];
			d2[0] = 4;
			// The export must hold at least 64 bytes, X in bb[0..31] and Y in bb[32..63], which
			// land at d2[1..32] and d2[33..64], giving 1 + 32 + 32 = 65 bytes. Bytes past index 63
			// are ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
			for(int i=0;i<32;i++){
				d2[1+i] = bb[i];
			}
			for(int i=0;i<32;i++){
				d2[33+i] = bb[32+i];
			}
			// id-ecPublicKey with the SM2 curve
			AlgorithmIdentifier algi = new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.10045.2.1"),
					new DERObjectIdentifier("1.2.156.10197.1.301"));
			// DER-encoding the SubjectPublicKeyInfo lets the key enter KeyFactory through
			// X509EncodedKeySpec, the standard route for an encoded public key.
			SubjectPublicKeyInfo ski = new SubjectPublicKeyInfo(algi,d2);
			try {
				byte[] bski = ski.getEncoded();
				X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
				// The factory comes from a named provider that must already be registered;
				// otherwise getInstance fails and the catch wraps it in CryptoException.
				KeyFactory asymKf = KeyFactory.getInstance("EC", "INFOSEC");
				pk = asymKf.generatePublic(eks);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}else{
			byte[] bb = new byte[]{};
			if("SIGN".equalsIgnoreCase(SIGNorENC))
				bb = ECCCryptoHSM.exportRSAPubKey(keyIdx);
			else
				bb = ECCCryptoHSM.exportRSAEncPubKey(keyIdx);
			
			// modulus follows the first 4 bytes; exponent is fixed at 65537
			int clen = bb.length -4;
			// Example: a 260-byte export gives clen 256, a 2048-bit modulus, and the signum-1
			// constructor below keeps it positive even when its top bit is set. An export shorter
			// than 4 bytes makes clen negative and this allocation throws.
			byte[] N = new byte[clen];
			System.arraycopy(bb, 4, N, 0, clen);
			byte[] E = new byte[]{1,0,1};
			RSAPublicKeySpec pubspec = new RSAPublicKeySpec(new BigInteger(1,N),new BigInteger(1,E));
			
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");  
				pk = kf.generatePublic(pubspec); 
			}catch (Exception e) {
				throw new CryptoException(e);
			}
		}
		// Only keys that were built reach the cache, since every failure above throws first.
		pubkeyCache.put(keyId, pk);
		return pk;
	}

	
	/**
	 * Both this and release call static ECCCryptoHSM methods and touch no instance state.
	 */
	public void init() throws CryptoException{
		ECCCryptoHSM.init();
	}
	
	public void release() throws CryptoException{
		ECCCryptoHSM.release();
	}
	
	/**
	 * Dispatches on signAlg: RSA names or their PKCS#1 OIDs build a DigestInfo that the device
	 * signs after padding, SM3withSM2 sends the device an SM3 digest, and anything else, null
	 * included, throws.
	 */
	public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data,
			String signAlg, String sm2Id) throws CryptoException {
		
		byte[] b = null;
		try 
		{
			if (signAlg != null
					&& (signAlg.equalsIgnoreCase("SHA1withRSA")
							|| signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
							|| signAlg.equalsIgnoreCase("SHA256withRSA")
							|| signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) 
			{
				
				String alg = "";
				// SHA-256 is picked when either its name or its OID matches; every other value
				// that passed the check above becomes SHA-1.
				if(signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
					alg = "SHA256withRSA";
				else
					alg = "SHA1withRSA";
				
				byte[] tbsdata = new byte[] {};
				
				if (alg.equalsIgnoreCase("SHA1withRSA")) 
				{
					byte[] hashdata = CipherUtil.hash("SHA1", data);
					// DigestInfo is a SEQUENCE of AlgorithmIdentifier (hash OID, no parameters
					// passed) and an OCTET STRING holding the hash, 20 bytes for SHA-1.
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1,
							null));
					v.add(new DEROctetString(hashdata));
					DERSequence seqdig = new DERSequence(v);
					byte[] digestdata;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
					
					// keySize goes to the padding and must agree with the device key at keyIdx,
					// since nothing here checks it.
					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata, keySize, "SIGN");
					// The password reaches the device as bytes in the platform default charset.
					byte[] bb = ECCCryptoHSM.sign("RSA", keyIdx, new String(pwd).getBytes(), tbedata);
					return bb;
				} 
				else if(alg.equalsIgnoreCase("SHA256withRSA")){
					byte[] hashdata = CipherUtil.hash("SHA256", data);
					// Same DigestInfo layout with the SHA-256 OID, here over a 32-byte hash.
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
							null));
					v.add(new DEROctetString(hashdata));
					DERSequence seqdig = new DERSequence(v);
					byte[] digestdata;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
					
					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata, keySize, "SIGN");
					byte[] bb = ECCCryptoHSM.sign("RSA", keyIdx, new String(pwd).getBytes(), tbedata);
					return bb;
				} 
				else 
					throw new CryptoException(signAlg + " NOT support.");
					
			} 
			else 
				if (signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2")) 
				{
					byte[] hash = null;
					// A non-empty sm2Id is passed with the data and the signing public key to
					// CipherUtil.SM3WithId; the key comes from exportPublicKey with size 256, so
					// it is cached after the first call. A null or empty sm2Id hashes the bare
					// data.
					if (sm2Id != null && sm2Id.length() > 0) {
						hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(),	exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
					} else {
						hash = CipherUtil.hash("SM3", data);
					}
					byte[] bb = ECCCryptoHSM.sign("SM2", keyIdx, new String(pwd).getBytes(), hash);
					return bb;
				}
			else
				throw new CryptoException(signAlg+ " NOT support.");

		}catch (Exception e) {
			// A CryptoException thrown above is also caught here and wrapped in another.
			throw new CryptoException(e);
		}

	}

	/**
	 * Builds a new SoftImpl on each call and returns its answer; ECCCryptoHSM is not called.
	 */
	public boolean verify(byte[] data, byte[] sign, PublicKey pk,
			String signAlg, String sm2Id) throws CryptoException {
		return new SoftImpl().verify(data, sign, pk, signAlg, sm2Id);
	}
	
	/**
	 * Hands every argument, the password still as char[], to ECCCryptoHSM.wrapKek, with RSAorSM2
	 * moved to the front.
	 */
	public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd,	String RSAorSM2)
	throws CryptoException{
		return ECCCryptoHSM.wrapKek(RSAorSM2, keyLen, keyIdx, keySize, pwd);

	}
	
	/**
	 * Generates a pair for userKeyAlg and keyLen, then wraps the private half under encKek with
	 * the device key at keyIdx.
	 */
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd, String wrapAlg, String kekAlg, String userKeyAlg, int keyLen)
	throws CryptoException{
		byte[][] kp = genRawKeyPair(userKeyAlg,keyLen);
		byte[] encPri = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keySize, wrapAlg, kekAlg, new String(pwd).getBytes(),kp[1]);
		// Index 0 stays as packaged; index 1 is overwritten, so the plain private key is not
		// handed back.
		kp[1] = encPri;
		return kp;
	}
	
	/**
	 * The same device call, genEccKeyPair, is used whatever RSAorSM2 names;
	 * CipherUtil.packageKeyPair then reformats its output and any failure there becomes a
	 * CryptoException.
	 */
	private byte[][] genRawKeyPair(String RSAorSM2, int keyLen) throws CryptoException{
		byte[][] retKeyPair = null;
		byte[][] bsKeyPair = ECCCryptoHSM.genEccKeyPair(RSAorSM2,keyLen);
		try {
			retKeyPair = CipherUtil.packageKeyPair(bsKeyPair, RSAorSM2);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return retKeyPair;
	}
	
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] encKek, String serverKekAlg, 
			String keyIdx, String RSAorSM2, char[] pwd, PublicKey userPubKey,String usrKekAlg)
	throws CryptoException { 
		// The private key exists as plain bytes in this method between being unwrapped with encKek
		// and serverKekAlg and being wrapped for userPubKey with usrKekAlg.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(encKek, serverKekAlg, keyIdx, RSAorSM2, new String(pwd).getBytes(), wrapedPriv);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, userPubKey, usrKekAlg);
	}
	
	public byte[] reWrapPrivKeyByKek(String kekAlg,
			byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek,
			String keyIdx, int keySize, String RSAorSM2, char[] pwd)			
	throws CryptoException{
		// The old and new KEK share one kekAlg; the key is unwrapped under oldKek, then wrapped
		// under newKek.
		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, kekAlg, keyIdx, RSAorSM2, new String(pwd).getBytes(), wrapedPrivKeyByOldKek);
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, keySize, RSAorSM2, kekAlg, new String(pwd).getBytes(), priv);
	}

	
	@Override
	public void setSupportedSymAlg_GM(String[] algNames) {
		// Stores the caller's array itself, null included, and the getter returns that same
		// reference, so later changes to it show through.
		supportedSymAlg_GM = algNames;
	}

	
	@Override
	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}
}
