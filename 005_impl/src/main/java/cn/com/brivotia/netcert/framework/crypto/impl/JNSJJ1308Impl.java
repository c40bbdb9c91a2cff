/*
 * Connects the IHSM interface to a hardware security module through the static ECCCryptoHSM class
 * of the jnSJJ1308 package. Public keys exported from the device arrive as raw bytes. RSA keys are
 * rebuilt from a modulus and SM2 keys from point coordinates, and the results are kept in a static
 * cache that sign also reads for the SM3withSM2 user-ID digest. For RSA, signing hashes the data,
 * builds the DigestInfo and pads it in software before the device applies the key; verification
 * runs wholly in software. Key-encryption keys and encryption key pairs are generated, wrapped,
 * unwrapped and rewrapped by the device, and this class only moves the buffers between those
 * calls.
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
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the class implements the interface <code>IHSM </code>.
 * 
 */
public class JNSJJ1308Impl implements IHSM{

	/**
	 * Process-wide cache shared by every instance; a concurrent map safe for parallel use, and entries
	 * are never removed, so a key regenerated on the device under the same id keeps returning the
	 * old public key.
	 */
	private static Map<KeyID, PublicKey> pubkeyCache=new ConcurrentHashMap<KeyID, PublicKey>();

	
	public PublicKey exportPublicKey(String keyAlg, String keyUsage, String keyId, int keySpec, char[] pin)
			throws CryptoException {
		// The cache key holds algorithm, usage, id and key size. On a hit the device is not
		// contacted.
		KeyID key = new KeyID(keyAlg, keyUsage, keyId, keySpec);
		if(pubkeyCache.containsKey(key)){
			return pubkeyCache.get(key);
		}
		PublicKey pubKey = null;	
		// Names are compared case-insensitively against literals, so a null keyAlg matches no
		// branch and ends in the "null NOT support." exception.
		if ("RSA".equalsIgnoreCase(keyAlg)) {
			byte[] pkey = new byte[0];
			// Any usage other than "SIGN", null included, exports the encryption key stored under
			// that id.
			if ("SIGN".equalsIgnoreCase(keyUsage)) {
				pkey = ECCCryptoHSM.exportRSAPubKey(keyId);
			} else {
				pkey = ECCCryptoHSM.exportRSAEncPubKey(keyId);
			}
			// The first four bytes of the device buffer are skipped and the rest is the modulus.
			// For example, a 260-byte buffer gives a 256-byte (2048-bit) modulus. A buffer shorter
			// than four bytes throws NegativeArraySizeException outside the try, so that exception
			// is not wrapped in CryptoException.
			byte[] modulus = new byte[pkey.length - 4];
			System.arraycopy(pkey, 4, modulus, 0, modulus.length);

			// The exponent is not read from the device; it is fixed at 0x010001, which is 65537.
			byte[] pubExponent = new byte[] { 0x01, 0x00, 0x01 };
			RSAPublicKeySpec rsaPubSpec = new RSAPublicKeySpec(
					new BigInteger(1, modulus), new BigInteger(1, pubExponent));

			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");
				pubKey = kf.generatePublic(rsaPubSpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else if ("SM2".equalsIgnoreCase(keyAlg)) {
			byte[] pkey = new byte[0];
			if ("SIGN".equalsIgnoreCase(keyUsage)) {
				pkey = ECCCryptoHSM.exportPubKey(keyId);
				
			} else {
				pkey = ECCCryptoHSM.exportEncPubKey(keyId);
			}
			// Builds a 65-byte uncompressed point: the prefix 0x04, then the first 32 device bytes
			// as X and the next 32 as Y. Bytes past 64 are ignored, and a shorter buffer throws
			// ArrayIndexOutOfBoundsException.
			byte[] P256PublicKeyBytes = new byte[64 + 1];
			P256PublicKeyBytes[0] = 0x04;
			for (int i = 0; i < 32; i++) {
				P256PublicKeyBytes[1 + i] = pkey[i];
			}
			for (int i = 0; i < 32; i++) {
				P256PublicKeyBytes[33 + i] = pkey[32 + i];
			}

			// The point goes into a SubjectPublicKeyInfo with the two fixed object identifiers, so
			// the key factory can parse it as an X.509-encoded EC key.
			AlgorithmIdentifier algoId = new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
			SubjectPublicKeyInfo pub1 = new SubjectPublicKeyInfo(algoId, P256PublicKeyBytes);
			
			try {
				byte[] pub1Encc=pub1.getEncoded();
				X509EncodedKeySpec rsaPubSpec = new X509EncodedKeySpec(pub1Encc);
				KeyFactory kf = KeyFactory.getInstance("EC", "INFOSEC");		
				pubKey = kf.generatePublic(rsaPubSpec);
				
			} catch (Exception e) {
				throw new CryptoException(e);
			}
			

		} else {
			throw new CryptoException(keyAlg+" NOT support.");
		}
		
		// Only a key built without an exception reaches the cache.
		pubkeyCache.put(key, pubKey);
		
		return pubKey;
	}

	public void init() throws CryptoException 
	{
		// Both init and release call static methods, so no device session is held in fields of
		// this object.
		ECCCryptoHSM.init();
	}
	

	public void release() throws CryptoException
	{
		ECCCryptoHSM.release();
	}

	public byte[] sign(String keyId, int keyLen, char[] pin, byte[] inBuf, String sigAlg, String userID)
			throws CryptoException {
		byte[] signFromHSM = null;
		try{
			// RSA is selected by either the JCA name or the OID string of SHA-1 or SHA-256 with
			// RSA. A null sigAlg skips both branches and reaches the final throw.
			if (sigAlg != null
					&& (sigAlg.equalsIgnoreCase("SHA1withRSA")
							|| sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()) || sigAlg
							.equalsIgnoreCase("SHA256withRSA")
							|| sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) {
				String sigAlgStr = "";
				// 确定签名所用Hash算法
				if (sigAlg.equalsIgnoreCase("SHA256withRSA")
						|| sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
					sigAlgStr = "SHA256withRSA";
				} else {
					sigAlgStr = "SHA1withRSA";
				}
				byte[] digest = new byte[0];
				if (sigAlgStr.equalsIgnoreCase("SHA1withRSA")) {
					// 如果输入数据为M，那么 digest=SHA1(M)
					digest = SoftCryptoAndStore.hash("SHA1", inBuf);
					// 构建DERSequence(AlgID + digest);
					ASN1EncodableVector v = new ASN1EncodableVector();
					// With the digest this forms a DigestInfo SEQUENCE; the OCTET STRING holds 20
					// bytes for SHA-1.
					v.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
					v.add(new DEROctetString(digest));
					DERSequence derseq = new DERSequence(v);
					// 对结果PKCS#1填充
					try {
						byte[] retmp = derseq.getEncoded();
						// The DER DigestInfo is PKCS#1-padded for a key of keyLen, so the device
						// receives the padded block rather than the message.
						byte[] padbuf = SoftCryptoAndStore.pkcs1Padding(retmp, keyLen, "SIGN");
						// The PIN becomes bytes in the platform default charset. A null pin throws
						// NullPointerException, which the outer catch wraps.
						signFromHSM = ECCCryptoHSM.sign("RSA", keyId, new String(pin).getBytes(), padbuf);
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
				} else if (sigAlgStr.equalsIgnoreCase("SHA256withRSA")) {
					digest = SoftCryptoAndStore.hash("SHA256", inBuf);
					// 构建DERSequence(AlgID + digest);
					ASN1EncodableVector v = new ASN1EncodableVector();
					// Same layout as the SHA-1 branch, with the SHA-256 identifier and a 32-byte
					// digest.
					v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
					v.add(new DEROctetString(digest));
					DERSequence derseq = new DERSequence(v);
					// 对结果PKCS#1填充
					try {
						byte[] retmp = derseq.getEncoded();
						byte[] padbuf = SoftCryptoAndStore.pkcs1Padding(retmp, keyLen, "SIGN");
						signFromHSM = ECCCryptoHSM.sign("RSA", keyId, new String(pin).getBytes(), padbuf);
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
				} else {
					throw new CryptoException(sigAlg+" NOT support.");
				}

			} else if (sigAlg != null && sigAlg.equalsIgnoreCase("SM3withSM2")) {

				// 如果输入数据为M，那么 digest=SM3(ID+PK+M)
				byte[] digest = null;

				if (userID != null && userID.length() > 0) {
					// A non-empty user ID brings the signing public key into the digest. That key
					// is fetched through exportPublicKey with keySpec 256, so repeat calls hit the
					// cache. A null or empty ID falls back to plain SM3 of the input.
					digest = SoftCryptoAndStore.SM3WithId(inBuf, userID.getBytes(), exportPublicKey("SM2", "SIGN", keyId, 256,pin));
				} else {
					digest = SoftCryptoAndStore.hash("SM3", inBuf);
				}
				// For SM2 the digest itself goes to the device, with no DigestInfo or padding.
				signFromHSM = ECCCryptoHSM.sign("SM2", keyId, new String(pin).getBytes(), digest);
				
			} else { // 不支持的算法
				throw new CryptoException(sigAlg+" NOT support.");
			}
			
		}catch(Exception e){
			// Every exception from the branches, including the CryptoExceptions thrown inside
			// them, is wrapped once more here, so the original is the cause.
			throw new CryptoException(e);
		}

		return signFromHSM;
	}
	

	public boolean verify(byte[] data, byte[] signature, PublicKey pubkey, String sigAlg, String userID)
			throws CryptoException {
		

		// A new SoftImpl is made for each call, and the device is never used.
		return new SoftImpl().verify(data, signature, pubkey, sigAlg, userID);

	}
	@Override
	public byte[] genKEK(int power, String algorithmInfo, int mode, char[] password, String alias)
			throws CryptoException {
		byte[] kekBytes = ECCCryptoHSM.wrapKek(alias, power, algorithmInfo, mode, password);
		
		return kekBytes;
	}

	@Override
	public byte[][] genEncKeyPair(byte[] wrapedKek, String algoType_Mode, int mode, char[] password, String alias,
			String purpose, String algo, int power) throws CryptoException {
		// Element 1 of the packaged pair is wrapped under the caller's KEK and then overwritten,
		// so the returned array holds it only in wrapped form. Element 0 stays as CipherUtil
		// packaged it.
		byte[][] keypair=genRawKeyPair(algo, power);
		byte[] wPrvkey = ECCCryptoHSM.wrapPrvKey(wrapedKek, alias, mode, algoType_Mode, purpose, new String(password).getBytes(), keypair[1]);
		keypair[1]=wPrvkey;
		return keypair;
	}
	
	/*
	 * 生成明文状态的密钥对
	 */
	private byte[][] genRawKeyPair(String algo,int keyLength) throws CryptoException{
		byte[][] keypair=null;
		// The device generates the pair and CipherUtil converts it to the standard encoding. Only
		// the conversion is wrapped in CryptoException here.
		keypair = ECCCryptoHSM.genEccKeyPair(algo, keyLength);
		try{
			byte[][] keypair_standard =CipherUtil.packageKeyPair(keypair,algo);
			return keypair_standard;
		}catch(Exception e){
			throw new CryptoException(e);
		}
		
	}

	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedKEK, byte[] wrapedPrvKey, String alias, 
			String purpose, String kek_algo, char[] password, PublicKey pubkey,String alg) throws CryptoException {
		// The private key is unwrapped with the stored KEK and password, then rewrapped under the
		// caller's public key with alg. Between the two device calls it sits in clear form in a
		// local array.
		byte[] prvkey=ECCCryptoHSM.unWrapPrvKey(wrapedPrvKey, alias, purpose, kek_algo, new String(password).getBytes(), wrapedKEK);
		WrapedEncKeyByUser wrapedkey= ECCCryptoHSM.wrapPrivKeyByExteralPubKey(prvkey, pubkey, alg);
		return wrapedkey;
	}

	@Override
	public byte[] reWrapPrivKeyByKek(String alias, byte[] wrapedKEK_old, byte[] wrapedPrvKey, byte[] wrapedKEK_new,
			String purpose, int keyLength, String kek_algo, char[] password) throws CryptoException {
		// Moves a wrapped private key to another KEK: it is unwrapped under wrapedKEK_old, and the
		// result is wrapped under wrapedKEK_new with the same password.
		byte[] entext1=ECCCryptoHSM.unWrapPrvKey(wrapedPrvKey, alias, purpose, kek_algo, new String(password).getBytes(), wrapedKEK_old);
		byte[] entext2=ECCCryptoHSM.wrapPrvKey(wrapedKEK_new, purpose, keyLength, kek_algo, alias, new String(password).getBytes(), entext1);
		return entext2;
	}
	
	
	/**
	 * Starts as an empty array, not null. The setter stores the caller's array itself and the
	 * getter returns that same array, so later edits to it show through.
	 */
	private String[] supportedSymAlg_GM=new String[0];
	public void setSupportedSymAlg_GM(String[] algo){
		this.supportedSymAlg_GM=algo;
	}
	
	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}
	
	
	}
