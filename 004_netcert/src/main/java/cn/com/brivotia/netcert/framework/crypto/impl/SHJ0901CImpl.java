/*
 * Adapts a hardware security module, reached through static ECCCryptoHSM calls, to the IHSM
 * interface. Key export, signing, KEK generation and private-key wrapping go to the device, while
 * verify runs in software through SoftImpl. Exported public keys are rebuilt as JCA PublicKey
 * objects and cached statically, and sign reads that cache when an SM2 signature needs the
 * signer's key for the user-ID digest. Device calls are expected to fall between init and release.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.ECCCryptoHSM;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SHJ0901CImpl implements IHSM{
	/**
	 * Cache shared by all instances of this class, keyed by algorithm, usage, index and length. It
	 * is a concurrent map, and entries are never removed.
	 */
	private static Map<KeyID,PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID,PublicKey>();
	/**
	 * Starts as an empty array. The setter stores the caller's array itself, so later changes to
	 * it show here, and null may be stored.
	 */
	private String[] supportedSymAlg_GM = new String[]{};

	@Override
	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC,
			String keyIdx, int keyLen, char[] ownerKEK)
			throws CryptoException {		
		// The cache key leaves out ownerKEK, so a cached key is returned whatever ownerKEK a later
		// call passes.
		KeyID keyId = new KeyID(RSAorSM2,SIGNorENC,keyIdx,keyLen);
		// Lookup and put are separate steps, so concurrent misses on one key may each query the
		// device, and the last put wins.
		if(pubkeyCache.containsKey(keyId)){
			return pubkeyCache.get(keyId);
		}
		
		PublicKey pk = null;
		byte[] bb = new byte[]{};
		// Names match ignoring case. Anything but RSA or SM2 throws before the device is touched,
		// and any SIGNorENC other than SIGN selects the encryption key.
		if(!"RSA".equalsIgnoreCase(RSAorSM2)){
			if(!"SM2".equalsIgnoreCase(RSAorSM2)){
				throw new CryptoException(RSAorSM2+" NOT support.");
			}
			if("SIGN".equalsIgnoreCase(SIGNorENC)){
				bb = ECCCryptoHSM.exportPubKey(keyIdx);
			}else{
				bb = ECCCryptoHSM.exportEncPubKey(keyIdx);
			}
			
			// uncompressed EC point: 0x04 || X || Y
			byte[] d2 = new byte[65];
			d2[0]=4;
			// The device buffer must hold at least 64 bytes, with X in bytes 0–31 and Y in 32–63.
			// A shorter buffer throws ArrayIndexOutOfBoundsException, and extra bytes are ignored.
			for(int i=0; i<32;i++){
				d2[i+1] = bb[i];
			}
			
			for(int i=0; i<32;i++){
				d2[i+33] = bb[i+32];
			}
			
			// The X.509 EC public key OID, with the SM2 curve OID as its parameter, lets the DER
			// encoding go through X509EncodedKeySpec and the INFOSEC provider.
			AlgorithmIdentifier algi = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
			SubjectPublicKeyInfo spk = new SubjectPublicKeyInfo(algi, d2);
			try{
				byte[] pubkey = spk.getEncoded();		
				X509EncodedKeySpec eks = new X509EncodedKeySpec(pubkey);
				KeyFactory kf = KeyFactory.getInstance("EC","INFOSEC");
				pk = kf.generatePublic(eks);				
				
			}catch(Exception e){
				throw new CryptoException(e);
			}
		}else{
			if("SIGN".equalsIgnoreCase(SIGNorENC)){
				bb = ECCCryptoHSM.exportRSAPubKey(keyIdx);
			}else{
				bb = ECCCryptoHSM.exportRSAEncPubKey(keyIdx);
			}
			// Skips a 4-byte prefix and reads the rest as an unsigned big-endian modulus, so a
			// 260-byte buffer gives a 2048-bit modulus. Under 4 bytes, the array length goes
			// negative and throws.
			int clen = bb.length-4;
			byte[] N = new byte[clen];
			System.arraycopy(bb, 4, N, 0, clen);
			// The exponent is fixed, not read from the device: bytes 01 00 01 give 65537.
			byte[] E = new byte[]{1,0,1};
			
			RSAPublicKeySpec pubspec = new RSAPublicKeySpec(new BigInteger(1,N),new BigInteger(1,E));  
	        try{  
	          KeyFactory kf = KeyFactory.getInstance("RSA","INFOSEC");  
	          pk = kf.generatePublic(pubspec);
	        }catch(Exception e){
	        	throw new CryptoException(e);
	        }
		}
		pubkeyCache.put(keyId, pk);
		return pk;
	}

	@Override
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	@Override
	public void release() throws CryptoException {	
		ECCCryptoHSM.release();
	}

	@Override
	public byte[] sign(String keyIdx, int keyLen, char[] ownerKEK, byte[] data,
			String signAlg, String userId) throws CryptoException {
		// Accepts names or OIDs case-insensitively and reduces both to the OID string the device
		// takes. RSA passes the raw data to the device.
		if(signAlg != null && 
		   (signAlg.equalsIgnoreCase("SHA1withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()) || signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) ){
			if(signAlg.equalsIgnoreCase("SHA1withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())){
				return ECCCryptoHSM.sign(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(),keyIdx, keyLen, ownerKEK, data);
			}else{
				return ECCCryptoHSM.sign(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),keyIdx, keyLen, ownerKEK, data);
			}
		}else if(signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2")){			
			byte[] hash = null;
			if(userId != null && userId.length()>0){
				// With a user ID, the digest folds in the ID bytes (platform default charset) and
				// the SM2 signing key exported at length 256, whatever keyLen is.
				hash = CipherUtil.SM3WithId(data, userId.getBytes(), exportPublicKey("SM2","SIGN",keyIdx,256,ownerKEK));
			}else{
				hash = CipherUtil.hash("SM3", data);
			}
			// For SM2, the device signs the SM3 digest, not the data.
			return ECCCryptoHSM.sign("SM2",keyIdx, keyLen, ownerKEK, hash);
		}else{
			throw new CryptoException(signAlg+" NOT support.");
		}
	}

	@Override
	public boolean verify(byte[] data, byte[] sign, PublicKey pk,
			String signAlg, String userId) throws CryptoException {
		// Builds a new SoftImpl per call, so verification never reaches the device.
		return new SoftImpl().verify(data, sign, pk, signAlg, userId);
	}

	@Override
	public byte[] genKEK(int keyLen, String keyIdx, int keyItemLen,
			char[] ownerKEK, String kekAlg) throws CryptoException {
		return ECCCryptoHSM.wrapKek(kekAlg, keyLen, keyIdx, keyItemLen, ownerKEK);
	}
	
	@Override
	public byte[][] genEncKeyPair(byte[] wrapedKek, String keyIdx, int keyItemLen,
			char[] ownerKEK, String wrapAlg, String kekAlg, 
			String keyAlg, int keyLen)
			throws CryptoException {
		// Index 1, the private part, is overwritten with its wrapped form, so the returned pair
		// never carries it unwrapped.
		byte[][] kp = this.genRawKeyPair(keyAlg, keyLen);
		byte[] encPri = ECCCryptoHSM.wrapPrvKey(wrapedKek, keyIdx, keyItemLen, wrapAlg, kekAlg, ownerKEK, kp[1]);
		kp[1] = encPri;
		return kp;		
	}

	private byte[][] genRawKeyPair(String algName, int keyLen) throws CryptoException{
		byte[][] retKeyPair = null;
		byte[][] bsKeyPair = ECCCryptoHSM.genKeyPair(algName, keyLen);
		try{
			
			retKeyPair = CipherUtil.packageKeyPair(bsKeyPair, algName);
		}catch(Exception e){
			throw new CryptoException(e);
		}
		return retKeyPair;
	}
	
	
	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] wrapedKek, String kekAlg, String keyIdx,String keyAlg, char[] ownerKEK, PublicKey pk, String usrKekAlg) throws CryptoException {
		// Unwraps under the device-side KEK, then rewraps for the caller's public key with
		// usrKekAlg. The plain key exists only in this local array between the calls.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(wrapedKek, kekAlg, keyIdx, keyAlg, ownerKEK, wrapedPriv);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, pk, usrKekAlg);
	}

	
	@Override
	public byte[] reWrapPrivKeyByKek(String wrapAlg,
			byte[] userWrapedPrivKey, byte[] oldKek, byte[] newKek,
			String keyIdx, int itemLen, String keyAlg, char[] ownerKEK)
			throws CryptoException {
		// Unwraps under oldKek and rewraps under newKek, using the same keyIdx and ownerKEK for
		// both steps.
		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, wrapAlg, keyIdx, keyAlg, ownerKEK, userWrapedPrivKey);
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, itemLen, keyAlg, wrapAlg, ownerKEK, priv);
	}

	@Override
	public void setSupportedSymAlg_GM(String[] algNames) {
		this.supportedSymAlg_GM = algNames;
	}

	@Override
	public String[] getSupportedSymAlg_GM() {
		return this.supportedSymAlg_GM;
	}

}
