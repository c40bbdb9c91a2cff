/*
 * Adapts a second hardware security module to IHSM through the static methods of the swhsm
 * ECCCryptoHSM class. RSA signing is prepared in software: the hash, the DigestInfo and the PKCS#1
 * padding are built here, so the device only applies the raw private-key operation. SM2 signing
 * hashes in software and sends the digest. exportPublicKey converts raw device key bytes into
 * INFOSEC-provider PublicKey objects and keeps them in a static map, and sign calls it to fetch
 * the SM2 key for ID-based hashing. Verification, KEK generation and key wrapping are passed
 * straight to the device class.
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
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWSJJ1012Impl implements IHSM {
    /**
     * Static and thread-safe, shared by all instances; never cleared, even on release(). The
     * key leaves out the PIN.
     */
    private static Map<KeyID, PublicKey> pubkeyCache = new
            ConcurrentHashMap<KeyID, PublicKey>();

    /**
     * Only the getter and setter use this field; no method here reads it, and the setter accepts
     * null.
     */
    private String[] supportedSymAlg_GM = new String[]{};

    public SWSJJ1012Impl() {
    }

    public void init() throws CryptoException {
        ECCCryptoHSM.init();
    }

    public void release() throws CryptoException {
        ECCCryptoHSM.release();
    }

    public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
        this.supportedSymAlg_GM = supportedSymAlg_GM;
    }

    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }

    public byte[] sign(String sigPrivKeyHandle, int modulusBits, char[] pin,
                       byte[] source, String sigAlg, String fingerSM3)
            throws CryptoException {
        // Every exception from the body is rewrapped as a new CryptoException with the original as
        // cause. This includes the CryptoExceptions thrown below for unsupported names.
        try{
        // Names and OIDs match case-insensitively. A null sigAlg skips both branches and ends in
        // the "null NOT support." exception, which the catch then wraps.
        if (sigAlg != null
                && (sigAlg.equalsIgnoreCase("SHA1withRSA") || sigAlg
                .equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                        .getId()) || sigAlg.equalsIgnoreCase("SHA256withRSA") || sigAlg
                .equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                        .getId()))) {

            String algID = "";

            // Reduces the four accepted spellings to two names. The SHA-256 name or OID gives
            // SHA256withRSA; anything else here must be a SHA-1 form, because the outer test let
            // only those four through.
            if (sigAlg.equalsIgnoreCase("SHA256withRSA")
                    || sigAlg
                    .equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                            .getId())) {
                algID = "SHA256withRSA";
            } else {
                algID = "SHA1withRSA";
            }

            // build the DigestInfo, pad it per PKCS#1 and sign the raw block
            if (algID.equalsIgnoreCase("SHA1withRSA")) {
                // The DigestInfo is SEQUENCE { AlgorithmIdentifier with NULL parameters (a null
                // argument is written as NULL), OCTET STRING digest }; for SHA-1 the digest is 20 bytes.
                byte[] digest = SoftCryptoAndStore.hash("SHA1", source);
                ASN1EncodableVector algorithm = new ASN1EncodableVector();
                algorithm.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
                algorithm.add(new DEROctetString(digest));
                DERSequence sequence = new DERSequence(algorithm);
                byte[] digestInfoBytes = null;
                // An encoding failure is rethrown as a CryptoException carrying only its message,
                // and the outer catch then wraps that exception again.
                try {
                    digestInfoBytes = sequence.getEncoded();
                } catch (IOException e) {
                    throw new CryptoException(e.getMessage());
                }
                // The device signs the block returned by pkcs1Padding in SIGN mode. This device
                // call takes no key size, so modulusBits reaches it only through the padding.
                return ECCCryptoHSM.sign("RSA", sigPrivKeyHandle, pin,
                                         SoftCryptoAndStore.pkcs1Padding(digestInfoBytes, modulusBits, "SIGN"));
            } else if (algID.equalsIgnoreCase("SHA256withRSA")) {
                // Same steps as the SHA-1 branch, with a SHA-256 digest and the NIST id_sha256 OID
                // in the DigestInfo.
                byte[] digest = SoftCryptoAndStore.hash("SHA256", source);
                ASN1EncodableVector algorithm = new ASN1EncodableVector();
                algorithm.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
                algorithm.add(new DEROctetString(digest));
                DERSequence sequence = new DERSequence(algorithm);
                byte[] digestInfoBytes = null;
                try {
                    digestInfoBytes = sequence.getEncoded();
                } catch (IOException e) {
                    throw new CryptoException(e.getMessage());
                }
                return ECCCryptoHSM.sign("RSA", sigPrivKeyHandle, pin,
                                         SoftCryptoAndStore.pkcs1Padding(digestInfoBytes, modulusBits, "SIGN"));
            } else {
                throw new CryptoException(sigAlg + " NOT support.");
            }
        } else if (sigAlg != null && sigAlg.equalsIgnoreCase("SM3withSM2")) {
            byte[] signedHash = null;
            // With a non-empty signer ID, the SM3 digest mixes in the ID bytes (platform default
            // charset) and the signing public key. That key is fetched through exportPublicKey
            // with the handle as reference, SIGN usage and length 256, and is cached afterwards.
            // With a null or empty ID, a plain SM3 hash is used, and modulusBits plays no part in
            // SM2 signing.
            if (fingerSM3 != null && fingerSM3.length() > 0) {
                signedHash = SoftCryptoAndStore.SM3WithId(source, fingerSM3.getBytes(),
                        exportPublicKey("SM2", "SIGN", sigPrivKeyHandle, 256, pin));
            } else {
                signedHash = SoftCryptoAndStore.hash("SM3", source);
            }
            return ECCCryptoHSM.sign("SM2", sigPrivKeyHandle, pin,
                                     signedHash);
        } else {
            throw new CryptoException(sigAlg + " NOT support.");
        }
        }catch(Exception e){
            throw new CryptoException(e);
        }
    }

    public boolean verify(byte[] source, byte[] sigValue, PublicKey pubKey,
                          String sigAlg, String fingerSM3)
            throws CryptoException {
        // Verification goes to the device class with every argument unchanged.
        return ECCCryptoHSM.verify(source, sigValue, pubKey, sigAlg,
                                   fingerSM3);
    }

    public byte[] genKEK(int keyLen, String keyIdx, int keyIdxNum, char[] pwd,
                         String keyAlg) throws CryptoException {
        // The argument order differs from the interface: keyAlg goes first in the device call.
        return ECCCryptoHSM.wrapKek(keyAlg, keyLen, keyIdx, keyIdxNum, pwd);
    }

    public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keyIdxNum,
                                  char[] pwd, String keyAlg, String symAlg,
                                  String encAlg, int encLen)
            throws CryptoException {
        // encAlg is the algorithm of the generated pair; only the private half at
        // index 1 is wrapped.
        byte[][] twoArrays = genRawKeyPair(encAlg, encLen);
        twoArrays[1] = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keyIdxNum,
                                               keyAlg, symAlg, pwd, twoArrays[1]);

        return twoArrays;
    }

    private byte[][] genRawKeyPair(String algID, int modulusBits)
            throws CryptoException {
        byte[][] twoArrays = null;
        // The device generates the pair for algID and the given size, and CipherUtil reformats it.
        // Packaging failures are wrapped in CryptoException.
        twoArrays = ECCCryptoHSM.genKeyPair(algID, modulusBits);
        try {
            return CipherUtil.packageKeyPair(twoArrays, algID);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPriKey,
            byte[] encKek, String symAlg, String keyIdx, String keyAlg, char[] pwd, PublicKey userPubKey, String userSymAlg) throws CryptoException {

        // Unwraps the private key under the KEK into a local array, then wraps it under the user's
        // public key with userSymAlg.
        byte[] rawKey = ECCCryptoHSM.unWrapPrvKey(encKek, symAlg, keyIdx, keyAlg, pwd, encPriKey);
       return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(rawKey, userPubKey, userSymAlg);
    }

    public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey, byte[] oldEncKek,
            byte[] newEncKek, String keyIdx, int keyIdxNum, String keyAlg, char[] pwd) throws CryptoException {

	// Unwraps with the old KEK and wraps with the new one. Both steps use the same keyIdx, keyAlg,
	// symAlg and pwd; keyIdxNum goes only to the wrap.
	return ECCCryptoHSM.wrapPrvKey(newEncKek, keyIdx, keyIdxNum, keyAlg, symAlg, pwd,
            ECCCryptoHSM.unWrapPrvKey(oldEncKek, symAlg, keyIdx, keyAlg, pwd, encOldPriKey));
	}

    public PublicKey exportPublicKey(String keyAlg, String usage,
                                     String pubKeyReferenceNoStr, int keylen, char[] pin) throws
            CryptoException {
        // The key leaves out pin, which this method never reads. Repeat calls with the same four
        // values return the same PublicKey without touching the device. The check and the put are
        // separate steps, so concurrent first calls may each export the key.
        KeyID id = new KeyID(keyAlg, usage, pubKeyReferenceNoStr, keylen);
        PublicKey pub = null;
        if (pubkeyCache.containsKey(id)) {
            pub = pubkeyCache.get(id);
        } else {
            pub = null;
            // Stays null in the RSA branch; only the SM2 branch fills it.
            byte[] pubkeyInBytes = null;
            if ("RSA".equalsIgnoreCase(keyAlg)) {
                byte[] pubkey = new byte[0];
                if ("SIGN".equalsIgnoreCase(usage)) {
                    pubkey = ECCCryptoHSM.exportRSAPubKey(pubKeyReferenceNoStr);
                } else {
                    pubkey = ECCCryptoHSM.exportRSAEncPubKey(pubKeyReferenceNoStr);
                }
                // the modulus follows a 4-byte header; the exponent is fixed at 65537
                int n_len = pubkey.length - 4;
                // Example: a 132-byte export gives a 128-byte, 1024-bit modulus. An export under 4
                // bytes makes n_len negative, and the NegativeArraySizeException is raised outside
                // any try, so it is not wrapped.
                byte[] n_bytes = new byte[n_len];
                System.arraycopy(pubkey, 4, n_bytes, 0, n_len);
                byte[] e_bytes = new byte[] {
                                 (byte) 1, (byte) 0, (byte) 1
                };
                // Signum 1 reads the modulus and exponent bytes as unsigned big-endian values.
                RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(new BigInteger(1,
                        n_bytes), new BigInteger(1, e_bytes));

                try {
                    // Needs the INFOSEC provider. A missing provider or a rejected spec surfaces
                    // as CryptoException with the original as cause.
                    KeyFactory keyfactory = KeyFactory.getInstance("RSA",
                            "INFOSEC");
                    pub = keyfactory.generatePublic(rsaSpec);

                } catch (Exception e) {
                    throw new CryptoException(e);
                }

            } else if ("SM2".equalsIgnoreCase(keyAlg)) {
                byte[] pubkey = new byte[0];
                // Any usage other than SIGN (case-insensitive), including null, selects the
                // encryption key.
                if ("SIGN".equalsIgnoreCase(usage)) {
                    pubkey = ECCCryptoHSM.exportPubKey(pubKeyReferenceNoStr);
                } else {
                    pubkey = ECCCryptoHSM.exportEncPubKey(pubKeyReferenceNoStr);
                }
                pubkeyInBytes = new byte[65];
                pubkeyInBytes[0] = 0x04;
                // Reads exactly the first 64 exported bytes: a shorter export throws
                // ArrayIndexOutOfBoundsException, and extra bytes are ignored.
                for (int i = 0; i < 32; i++) {
                    pubkeyInBytes[i + 1] = pubkey[i]; // x
                }
                for (int i = 0; i < 32; i++) {
                    pubkeyInBytes[i + 33] = pubkey[i + 32]; // y
                }

                // Wraps the point in an X.509 SubjectPublicKeyInfo with the EC public key OID and
                // the SM2 curve OID as parameter, the form the EC KeyFactory parses.
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
                SubjectPublicKeyInfo subjectpublickeyinfo = new SubjectPublicKeyInfo(algorithmIdentifier, pubkeyInBytes);

                try {
                    byte[] encodebyte = subjectpublickeyinfo.getEncoded();
                    X509EncodedKeySpec keySpec = new java.security.spec.X509EncodedKeySpec(encodebyte);

                    pub = KeyFactory.getInstance("EC", "INFOSEC").generatePublic(keySpec);
                } catch (Exception e) {
                   throw new CryptoException(e);
                }

            } else {
                throw new CryptoException(keyAlg + " NOT support.");
            }

            // Only successfully built keys are stored, since every failure above throws before the
            // put.
            pubkeyCache.put(id, pub);

        }

        return pub;
    }
}
