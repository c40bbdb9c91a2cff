/*
 * Static helpers for the crypto framework: converting SM2 and RSA keys between raw bytes and DER
 * SubjectPublicKeyInfo or PKCS#1 forms, hashing with SM3 or JCE digests, HMAC, PKCS#5 and PKCS#1
 * padding, and RC4 encryption keyed directly or from a password. It also runs certificate and CRL
 * checks that hand signature checks to IHSM.verify. The class keeps no state besides the RC4 name.
 * Several methods request the INFOSEC provider by name, so it must be registered with Security
 * before they are called.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.RSAPublicKeyStructure;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Util;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM3Digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Key;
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
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
	/**
	 * Algorithm name used for the JCE key generator, the cipher and the SecretKeySpec in the
	 * symmetric helpers.
	 */
	private static final String RC4 = "RC4";
	/**
	 * convert public key to byte[]
	 * @param pk
	 * @return byte[]
	 */
	public static byte[] sm2PublicKeyToByte(PublicKey pk) throws CryptoException {
		// Returns the raw contents of the SubjectPublicKeyInfo BIT STRING, such as the 65-byte
		// 04||X||Y point of an SM2 key, which SM3WithId relies on. Any parse or cast failure is
		// wrapped in CryptoException.
		try {
			byte[] bpk = pk.getEncoded();

			// the encoded key is the DER form of:
			// 
			// SubjectPublicKeyInfo ::= SEQUENCE {       
			// 		algorithm 			AlgorithmIdentifier,       
			// 		publicKey 			BIT STRING }       
			ByteArrayInputStream bis = new ByteArrayInputStream(bpk);
			ASN1InputStream derIn = new ASN1InputStream(bis);
			
			ASN1Sequence seq = (ASN1Sequence) derIn.readObject();
			SubjectPublicKeyInfo spk = new SubjectPublicKeyInfo(seq);
			DERBitString derBits = spk.getPublicKeyData();
			
			byte[] pub = derBits.getBytes();
			return pub;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * restore a public key from byte[]
	 * @param alg
	 * @param pubKey
	 * @return PublicKey
	 */
	public static PublicKey getPublicKey(String alg, byte[] pubKey) throws CryptoException {
		try {
			// The RSA branch expects a bare DER SEQUENCE of modulus and public exponent, not a
			// SubjectPublicKeyInfo, while every other alg expects X.509 SubjectPublicKeyInfo
			// bytes. Both paths need the INFOSEC provider registered, and any failure, including
			// input that is not a sequence, surfaces as CryptoException.
			if("RSA".equalsIgnoreCase(alg)) {
				ASN1InputStream dis = new ASN1InputStream(new ByteArrayInputStream(pubKey));
				RSAPublicKeyStructure ps = new RSAPublicKeyStructure((DERSequence) dis.readObject());
				
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");
				PublicKey pk = kf.generatePublic(new RSAPublicKeySpec(ps.getModulus(), ps.getPublicExponent()));
				
				return pk;
			}else {
				X509EncodedKeySpec eks = new X509EncodedKeySpec(pubKey);
				KeyFactory kf = KeyFactory.getInstance(alg, "INFOSEC");
				PublicKey pk = kf.generatePublic(eks);
				
				return pk;
			}
		}catch(Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * package the keypair in DER format, so it can be recognized by jdk
	 * @param bsKeyPair
	 * @return DER format key pair
	 * @throws Exception
	 */
	public static byte[][] packageKeyPair(byte bsKeyPair[][], String RSAorSM2) throws Exception{
		// Turns raw key material into the pair {DER SubjectPublicKeyInfo, private key bytes}; for
		// any algorithm other than SM2 or RSA both entries stay null. All sizes are fixed, so the
		// RSA branch handles only 2048-bit keys.
		byte [][] retKeyPair = new byte[2][];
		//pub key
		if(RSAorSM2.equalsIgnoreCase("SM2")) {
			//sm2 public key example:
			// 3059 
			// 30130607 2A8648CE 3D020106 082A811C CF550182 2D034200 
			// 04A0A25A2B 8E812610 EAB8D84D 715A0BA2 84B89017 B1BCBF25 95AB3052 BE817BE2 7CBB6537 F5089092 25B39E00 1053617B 940EFD13 181FAD7C CCF1E2AA 03575819
			byte[] d2 = new byte[65];
			// Builds the 65-byte uncompressed point: 0x04, then X from bsKeyPair[0][0..31], then Y
			// from bsKeyPair[0][32..63].
			d2[0] = 0x04;

			for(int i=0;i<32;i++){
				d2[i+1] = bsKeyPair[0][i];
			}
			for(int i=0;i<32;i++){
				d2[i+33] = bsKeyPair[0][i+32];
			}
			
			// The first OID is the algorithm and the second its parameters; the point becomes the
			// BIT STRING of the SubjectPublicKeyInfo.
			AlgorithmIdentifier algi = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"),new DERObjectIdentifier("1.2.156.10197.1.301"));

			SubjectPublicKeyInfo spk = new SubjectPublicKeyInfo(algi,d2);


			byte[] bsPubKey = new byte[0];
			bsPubKey = spk.getEncoded();
			
			//private key
			byte[] bsPriKey = new byte[64];
			
			for(int i=0;i<bsPriKey.length;i++){
				bsPriKey[i] = 0;
			}

			// The 32-byte private scalar lands in the upper half of a 64-byte buffer and bytes
			// 0..31 stay zero, so scalar byte 0 ends up at index 32.
			System.arraycopy(bsKeyPair[1], 0, bsPriKey, 32, 32);

			retKeyPair[0] = bsPubKey;
			retKeyPair[1] = bsPriKey;
			
			return retKeyPair;
		}else if(RSAorSM2.equalsIgnoreCase("RSA")){
			byte[] modulus = new byte[256];
			// bsKeyPair[0] is read as a 4-byte prefix followed by the 256-byte modulus; the prefix
			// is skipped.
			System.arraycopy(bsKeyPair[0], 4, modulus, 0, 256);
			// public exponent 65537 (0x010001)
			byte[] expBytes = {0x01,0x00,0x01};
			byte[] exponent = expBytes;
			
			// Encodes the PKCS#1 RSAPublicKey SEQUENCE that becomes the BIT STRING contents of the
			// SubjectPublicKeyInfo; the exponent is the fixed value above, not read from the
			// input.
			DERSequence seq = new DERSequence(new ASN1Encodable[] {
                    new DERInteger(new BigInteger(1, modulus)),
                    new DERInteger(exponent) });
			AlgorithmIdentifier algi = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
			byte[] pubd = new byte[0];
			pubd = seq.getEncoded();
			SubjectPublicKeyInfo spk = new SubjectPublicKeyInfo(algi,pubd);

			byte[] bsPubKey = new byte[0];
			bsPubKey = spk.getEncoded();
			
			//private key
			byte[] bsPriKey = new byte[1152];
			
			byte[] keyLenBytes = new byte[4];
			System.arraycopy(bsKeyPair[1], 0, keyLenBytes, 0, 4);
			bytesToInt(keyLenBytes);
			// Skips the 4-byte prefix of bsKeyPair[1] and takes the next 1152 bytes, which must
			// exist or arraycopy throws.
			System.arraycopy(bsKeyPair[1], 4, bsPriKey, 0, 1152);
			/*m, d, prime1, prime2, pexp1, pexp2, coef
			256 + 256 + 128 + 128 + 128 + 128 + 128*/
			byte[] pri_m = new byte[256];
			byte[] pri_d = new byte[256];
			byte[] pri_prime1 = new byte[128];
			byte[] pri_prime2 = new byte[128];
			byte[] pri_pexp1 = new byte[128];
			byte[] pri_pexp2 = new byte[128];
			byte[] pri_coef = new byte[128];


			// Offsets are running sums of the field sizes: 0, 256, 512, 640, 768, 896 and 1024,
			// with the last field ending at 1152.
			System.arraycopy(bsPriKey, 0, pri_m, 0, 256);
			System.arraycopy(bsPriKey, 256, pri_d, 0, 256);
			System.arraycopy(bsPriKey, 512, pri_prime1, 0, 128);
			System.arraycopy(bsPriKey, 640, pri_prime2, 0, 128);
			System.arraycopy(bsPriKey, 768, pri_pexp1, 0, 128);
			System.arraycopy(bsPriKey, 896, pri_pexp2, 0, 128);
			System.arraycopy(bsPriKey, 1024, pri_coef, 0, 128);
			
			// The private block carries no public exponent, so 65537 is supplied again here; the
			// DER encoding of this structure becomes the private half of the result.
			RSAPrivateKeyStructure rsapri = new RSAPrivateKeyStructure(
					new BigInteger(1,pri_m),
					BigInteger.valueOf(65537),
					new BigInteger(1,pri_d), 
					new BigInteger(1,pri_prime1), 
					new BigInteger(1,pri_prime2), 
					new BigInteger(1,pri_pexp1), 
					new BigInteger(1,pri_pexp2), 
					new BigInteger(1,pri_coef));

			retKeyPair[0] = bsPubKey;
			retKeyPair[1] = rsapri.getEncoded();
			
			return retKeyPair;
		}else{
			return retKeyPair;
		}
	}

	/**
	 * get the digest of the data
	 * @param alg
	 * @param data
	 * @return
	 */
	public static byte[] hash(String alg, byte[] data) {
		// SM3 is computed by SM3Digest with a fixed 32-byte output; any other name goes to
		// MessageDigest, and an unknown algorithm becomes an unchecked RuntimeException.
		if(alg.equalsIgnoreCase("SM3")){
			byte[] hash = new byte[32];
			SM3Digest digestGen = new SM3Digest();

			digestGen.update(data);

			digestGen.digest(hash);
			return hash;
		}else {
			try {
				MessageDigest md = MessageDigest.getInstance(alg);
				md.update(data);
				return md.digest();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Computes SM3(ZA || data), with ZA taken from SM2Util.getZA over the id and the public point.
	 * The first byte of the encoded point is dropped, so pkData holds just the 64 bytes X||Y.
	 */
	public static byte[] SM3WithId(byte[] data, byte[] sm2Id, PublicKey pk) throws CryptoException {
		byte[] b = CipherUtil.sm2PublicKeyToByte(pk);
		
		byte[] pkData = new byte[64];
		System.arraycopy(b, 1, pkData, 0, pkData.length);
		
		byte[] digest = new byte[32];
		SM3Digest sm3=new SM3Digest();
		sm3.update(SM2Util.getZA(sm2Id,pkData));
		sm3.update(data);
		sm3.digest(digest);
		return digest;
	}

	/**
	 * pkcs5padding pads the Data out to a multiple of the block size 
	 * and each byte of pad = # of bytes of padding
	 * @param data
	 * @param blockSize
	 * @return byte[] 
	 */
	public static byte[] pkcs5padding(byte[] data, int blockSize)
	{
		// Always adds between 1 and blockSize bytes. With block 8, 5 bytes become 8 bytes ending
		// in three 0x03, and 8 bytes become 16 bytes ending in eight 0x08.
		int dlen = data.length;
		//padding before length = dlen, after length = dlenAfterPadding
		int dlenafterpadding=(dlen/blockSize+1)*blockSize;
		byte[] dataafterpadding=new byte[dlenafterpadding];
		System.arraycopy(data, 0, dataafterpadding, 0, dlen);

		//if dlen % blockSize = 0,padd += blockSize
		byte padd =(byte)((dlenafterpadding - dlen)%blockSize);

		if(padd==0)
			padd=(byte) blockSize;

		for(int i=dlenafterpadding-1;i>dlen-1;i--){
			dataafterpadding[i]=padd;
		}
		return dataafterpadding;
	}
	
	/**
	 * Builds a block of keybits/8 bytes laid out as 00, type, filler, 00, data; data.length must
	 * be at most keybits/8 - 3 for the filler loop to end. With 1024 bits and 20 bytes of data,
	 * indices 2..106 hold filler, index 107 is 00 and the data fills 108..127.
	 */
	public static byte[] pkcs1Padding(byte[] data, int keybits, String signOrEnc) {
		byte[] block = new byte[keybits/8];
		block[0] = 0x00;
		
		if("SIGN".equalsIgnoreCase(signOrEnc)) {
			block[1] = 0x01;
			for (int i = 2; i != block.length - data.length - 1; i++) {
				block[i] = (byte) 0xFF;
			}
		}else {
			// Encryption filler bytes are redrawn until nonzero, so the first zero after index 1
			// is the separator that pkcs1UnPadding searches for.
			block[1] = 0x02;
			
			byte[] b = new byte[1];
			Random rnd = new SecureRandom();
			for (int i = 2; i != block.length - data.length - 1; i++) {
				do {
					rnd.nextBytes(b);
				} while (b[0] == 0);
				block[i] = b[0];
			}
		}
		
		block[block.length - data.length - 1] = 0x00;
		System.arraycopy(data, 0, block, block.length - data.length, data.length);
		return block;
	}
	
	public static byte[] pkcs1UnPadding(byte[] b) {
		// Scans from index 2 for the first zero byte and returns everything after it, so 00 01 FF
		// FF 00 AA BB gives AA BB. If no zero is found, contentLen is -1 and the allocation
		// throws.
		int i = 2;
		while(i < b.length && b[i] != 0) {
			i++;
		}
		int contentLen = b.length - i - 1;
		byte[] d = new byte[contentLen];
		System.arraycopy(b, i+1, d, 0, contentLen);
		
		return d;
	}
	
	/**
	 * generate a key for the symmetric encryption
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public static byte[] genSymKey(int len) throws Exception {
		// Uses the INFOSEC KeyGenerator, with len as the key size that provider expects, and
		// returns the raw key bytes.
		KeyGenerator kg = KeyGenerator.getInstance(RC4, "INFOSEC");
		kg.init(len);
		SecretKey key = kg.generateKey();
		return key.getEncoded();
	}
	
	/**
	 * symmetric encrypt
	 * @param k
	 * @param d
	 * @return
	 */
	public static byte[] symEncrpt(byte[] k, byte[] d) throws Exception {
		// Output is RC4 over 8 bytes from Random followed by d, so it is 8 bytes longer than d.
		// symDecrpt undoes this by decrypting and then dropping the first 8 bytes.
		byte[] b = null;
		
		byte[] salt = new byte[8];
		Random rnd = new Random();
		rnd.nextBytes(salt);
		
		byte[] tmp = new byte[salt.length + d.length];
		System.arraycopy(salt, 0, tmp, 0, salt.length);
		System.arraycopy(d, 0, tmp, salt.length, d.length);
		
		Key key = new SecretKeySpec(k, RC4);
		Cipher encCipher = Cipher.getInstance(RC4, "INFOSEC");
		encCipher.init(Cipher.ENCRYPT_MODE, key);
		b = encCipher.doFinal(tmp);
		
		return b;
	}
	
	public static byte[] symDecrpt(byte[] k, byte[] e) throws Exception {
		byte[] b = null;
		
		Key key = new SecretKeySpec(k, RC4);
		Cipher encCipher = Cipher.getInstance(RC4, "INFOSEC");
		encCipher.init(Cipher.DECRYPT_MODE, key);
		b = encCipher.doFinal(e);
		
		// Ciphertext shorter than 8 bytes gives a negative length here and the allocation throws.
		byte[] r = new byte[b.length - 8];
		System.arraycopy(b, 8, r, 0, r.length);
		
		return r;
	}
	
	/**
	 * Output is the 8-byte salt in clear followed by RC4 over a copy of d, keyed with the SM3
	 * digest of the password's default-charset bytes. The RC4 call works on the copy enc, whose
	 * contents are then returned, so d itself is not changed.
	 */
	public static byte[] PBEencrypt(char[] k, byte[] d) throws Exception {
		byte[] encData = null;
		
		byte[] salt = new byte[8];
		Random rnd = new Random();
		rnd.nextBytes(salt);
		
		byte[] key = new byte[32];
		SM3Digest sm3=new SM3Digest();
		sm3.update(new String(k).getBytes());
		sm3.digest(key);
		
		byte[] enc = new byte[d.length];
		System.arraycopy(d, 0, enc, 0, d.length);
		RC4 infosecRc4=new RC4(key);
		infosecRc4.encrypt(enc);

		encData = new byte[salt.length + enc.length];
		System.arraycopy(salt, 0, encData, 0, salt.length);
		System.arraycopy(enc, 0, encData, salt.length, enc.length);
		
		return encData;
	}
	
	/**
	 * Splits off the 8-byte salt, derives the same SM3 key from the password and runs the same RC4
	 * call over the remaining bytes, returning that buffer as the plaintext.
	 */
	public static byte[] PBEdecrypt(char[] k, byte[] e) throws Exception {
		byte[] salt = new byte[8];
		byte[] encData = new byte[e.length - salt.length];
		System.arraycopy(e, 0, salt, 0, salt.length);
		System.arraycopy(e, salt.length, encData, 0, encData.length);
		
		byte[] key = new byte[32];
		SM3Digest sm3=new SM3Digest();
		sm3.update(new String(k).getBytes());
		sm3.digest(key);
		
		byte[] d = new byte[encData.length];
		System.arraycopy(encData, 0, d, 0, encData.length);
		RC4 infosecRc4=new RC4(key);
		infosecRc4.encrypt(encData);
		
		return encData;
	}

	/**
	 * get the hash of the data using HMAC method
	 * @param k
	 * @param d
	 * @return hash
	 */
	public static byte[] hmac(byte[] k, byte[] d) {
		// HMAC over SM3 with a 64-byte block: keys longer than 64 bytes are first hashed to 32,
		// then zero-padded to 64. The result is SM3((k1 ^ opad) || SM3((k1 ^ ipad) || d)), 32
		// bytes long.
		SM3Digest sm3=new SM3Digest();
		int blockLen = 64;
		byte[] ipad = new byte[blockLen], opad = new byte[blockLen];

		for(int i=0;i<blockLen;i++)
		{
			ipad[i] = 0x36;
			opad[i] = 0x5C;
		}

		if(k.length > blockLen)
		{
			//need to use hash 
			byte[] out = new byte[32];
			sm3.update(k);
			sm3.digest(out);
			k = out;
		}

		byte k1[]=new byte[blockLen];
		System.arraycopy(k, 0, k1, 0, k.length);

		//k1 = k || zeros
		for(int i=k.length;i<k1.length;i++){
			k1[i] = 0x00;
		}

		//append k||ipad
		byte[] step1 = new byte[blockLen];
		for(int i=0;i<blockLen;i++){
			step1[i] = (byte)((k1[i] ^ ipad[i])&0xFF);
		}

		byte[] step2 = new byte[blockLen + d.length];
		System.arraycopy(step1, 0, step2, 0, step1.length);
		System.arraycopy(d, 0, step2, step1.length, d.length);

		//append hash
		byte[] hash_step2 = new byte[32];
		// reset makes the inner hash start from a fresh state whether or not the long-key branch
		// used sm3.
		sm3.reset();
		sm3.update(step2);
		sm3.digest(hash_step2);

		//k||opad
		byte[] step3 = new byte[blockLen];
		for(int i=0;i<blockLen;i++){
			step3[i] = (byte)((k1[i]^opad[i])&0xFF);
		}

		byte[] step4 = new byte[blockLen + hash_step2.length];
		System.arraycopy(step3, 0, step4, 0, step3.length);
		System.arraycopy(hash_step2, 0, step4, step3.length, hash_step2.length);

		//append hash
		byte[] hash = new byte[32];
		sm3.reset();
		sm3.update(step4);
		sm3.digest(hash);

		return hash;
	}
	
	public static byte[] hmac(byte[] k, byte[] d, String hashAlg) throws Exception {
		// Same construction with any digest from the INFOSEC provider. The block length stays 64
		// bytes whatever hashAlg is, and the output length is that digest's length.
		MessageDigest md = MessageDigest.getInstance(hashAlg, "INFOSEC");
		int blockLen = 64;
		byte[] ipad = new byte[blockLen], opad = new byte[blockLen];

		for(int i=0;i<blockLen;i++)
		{
			ipad[i] = 0x36;
			opad[i] = 0x5C;
		}

		if(k.length > blockLen)
		{
			//need to use hash 
			md.update(k);
			byte[] out = md.digest();
			k = out;
		}

		byte k1[]=new byte[blockLen];
		System.arraycopy(k, 0, k1, 0, k.length);

		//k1 = k || zeros
		for(int i=k.length;i<k1.length;i++){
			k1[i] = 0x00;
		}

		//append k||ipad
		byte[] step1 = new byte[blockLen];
		for(int i=0;i<blockLen;i++){
			step1[i] = (byte)((k1[i] ^ ipad[i])&0xFF);
		}

		byte[] step2 = new byte[blockLen + d.length];
		System.arraycopy(step1, 0, step2, 0, step1.length);
		System.arraycopy(d, 0, step2, step1.length, d.length);

		//append hash
		md.reset();
		md.update(step2);
		byte[] hash_step2 = md.digest();

		//k||opad
		byte[] step3 = new byte[blockLen];
		for(int i=0;i<blockLen;i++){
			step3[i] = (byte)((k1[i]^opad[i])&0xFF);
		}

		byte[] step4 = new byte[blockLen + hash_step2.length];
		System.arraycopy(step3, 0, step4, 0, step3.length);
		System.arraycopy(hash_step2, 0, step4, step3.length, hash_step2.length);

		//append hash
		md.reset();
		md.update(step4);
		byte[] hash = md.digest();

		return hash;
	}

	/**
	 * Little-endian: 300 (0x012C) becomes 2C 01 00 00. SM2Cipher.parse reads its length field in
	 * this same order.
	 */
	public static byte[] intToBytes( int i){
		byte[] b = new byte[4];

		b[0] = (byte)( i         & 0xFF );
		b[1] = (byte)((i >> 8 )  & 0xFF );
		b[2] = (byte)((i >> 16)  & 0xFF );
		b[3] = (byte)((i >> 24)  & 0xFF );


		return b;
	}

	public static int bytesToInt( byte[] b){
		int n = 0;
		for(int i=0;i<b.length;i++){
			n += b[i] << (i*8);
		}
		return n;
	}
	
	/**
	 * check whether the certificate has been revoked by the issuer certificate
	 * @param crlFile
	 * @param issuer
	 * @param sn
	 * @return date of the next update
	 * @throws Exception
	 */
	public static Date checkRevoke(String crlFile, X509Certificate issuer, BigInteger sn) throws Exception {
		// Checks run in this order, and each failure throws a plain Exception: the file name is
		// set and the file exists, the CRL is not past nextUpdate, the CRL signature verifies
		// under the issuer key through IHSM.verify, and sn is not in the revoked list. Returns
		// nextUpdate, which is null when the CRL has none.
		IHSM hsm = HSM.getInst(null);
		
		if(crlFile == null || crlFile.length() == 0) {
			throw new Exception("ARL file NOT set");
		}
		File fCrl = new File(crlFile);
		if(!fCrl.exists()) {
			throw new Exception("ARL file[" + crlFile + "] NOT found");
		}

		X509CRL arl = (X509CRL) CertificateFactory.getInstance("X.509", "INFOSEC").generateCRL(new FileInputStream(fCrl));
		// A CRL without nextUpdate is never treated as expired.
		if(arl.getNextUpdate() != null && arl.getNextUpdate().getTime() < System.currentTimeMillis()) {
			throw new Exception("the ARL is EXPIRED");
		}
		if(!hsm.verify(arl.getTBSCertList(), arl.getSignature(), issuer.getPublicKey(), arl.getSigAlgOID(), SM2Id.getVerifyId("CERT"))) {
			throw new Exception("the ARL May NOT correct (verify signature failed)");
		}
		
		if(arl.getRevokedCertificate(sn) != null) {
			throw new Exception("ca is REVOKED by it's parent");
		}
		
		return arl.getNextUpdate();
	}
	
	/**
	 * check if the certificate is valid
	 * @param toBeChecked
	 * @param issuer
	 * @return 0 if validate pass, or error code.
	 * @throws Exception
	 */
	public static int certValid(X509Certificate toBeChecked, X509Certificate issuer) throws Exception {
		// Returns -1 when the certificate is outside its validity, -2 when the issuer is, -3 when
		// the issuer key does not verify the signature, else 0. The bounds are strict, so a time
		// equal to notBefore or notAfter counts as invalid. Dates are checked first, so an expired
		// certificate gives -1 without any signature check.
		long now = System.currentTimeMillis();
		if(!(toBeChecked.getNotBefore().getTime() < now && now < toBeChecked.getNotAfter().getTime())) {
			return -1; // certificate is NOT valid
		}
		
		if(!(issuer.getNotBefore().getTime() < now && now < issuer.getNotAfter().getTime())) {
			return -2; // issuer certificate is NOT valid
		}
		
		byte[] tbsCertificate = toBeChecked.getTBSCertificate();
		byte[] signature = toBeChecked.getSignature();
		PublicKey publicKey = issuer.getPublicKey();
		String sigAlgOID = toBeChecked.getSigAlgOID();

		IHSM hsm = HSM.getInst("");
		if (!hsm.verify(tbsCertificate, signature, publicKey, sigAlgOID, SM2Id.getVerifyId("CERT"))) {
			return -3; // verify signature failed
		}
		
		return 0;
	}
	
	public static byte[] publicKeyHash(PublicKey pk) throws Exception {
		// Hashes only the BIT STRING contents of the SubjectPublicKeyInfo, not the whole DER
		// structure, giving a 20-byte SHA1 value from the INFOSEC provider.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(pk.getEncoded())).readObject());
		MessageDigest md = MessageDigest.getInstance("SHA1", "INFOSEC");
		
		md.update(spki.getPublicKeyData().getBytes());
		byte[] b = md.digest();
		
		return b;
	}
}
