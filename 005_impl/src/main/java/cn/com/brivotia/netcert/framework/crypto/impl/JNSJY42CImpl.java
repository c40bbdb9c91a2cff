/*
 * Implements IHSM over the static ECCCryptoHSM calls of the jnSJY42C package. Device-exported RSA
 * or SM2 public keys are rebuilt as JCA PublicKey objects and cached in a static map shared across
 * instances. Signing computes the digest and RSA padding in software, and the device performs only
 * the private-key step. An SM2 signature with a DN first calls exportPublicKey to build the
 * identifier digest. Key-pair generation, KEK wrapping and rewrapping go to the device, while
 * verification goes to SoftImpl.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JNSJY42CImpl implements IHSM {



    /**
     * One static cache serves every instance. No code in this class evicts entries, so cached keys
     * persist while the class is loaded.
     */
    private static Map<KeyID,PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID,PublicKey>();
    /**
     * Empty until the setter runs. The getter returns this exact array, so callers can modify it
     * in place.
     */
    private String[] supportedSymAlg_GM = new String[]{};

    /**
     * 从加密机导出公钥，结果按密钥标识缓存。
     *
     * @param keyAlgorithm 非对称算法标识：RSA、SM2
     * @param usage        密钥用途，SIGN 为签名密钥，其他为加密密钥
     * @param symmKeyId    加密机中的密钥标识
     * @param keyBits      密钥位长
     */
    public PublicKey exportPublicKey(String keyAlgorithm, String usage, String symmKeyId, int keyBits, char[] password) throws CryptoException  {
        // Only the algorithm, usage, key id and bit length make up the lookup key.
        KeyID keyID = new KeyID(keyAlgorithm,usage,symmKeyId,keyBits);
        // A cached key is returned without any device call.
        if(pubkeyCache.containsKey(keyID)){
            return pubkeyCache.get(keyID);
        }else{
            PublicKey pk = null;
            if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
                byte[] modN = new byte[] {};
                byte[] keyModeN = null;
                // Only SIGN, in any case, picks the signing export. Anything else, null included,
                // picks the encryption export.
                if("SIGN".equalsIgnoreCase(usage)){
                    keyModeN = ECCCryptoHSM.exportRSAPubKey(symmKeyId);
                }else{
                    keyModeN = ECCCryptoHSM.exportRSAEncPubKey(symmKeyId);
                }
                // 跳过前 4 字节，其余为模数 N
                modN = new byte[keyModeN.length - 4];
                // For example, 132 exported bytes leave a 128-byte modulus. With fewer than 4
                // bytes, the array size above is negative and NegativeArraySizeException escapes
                // without CryptoException wrapping.
                System.arraycopy(keyModeN,4,modN,0,modN.length);
                // The exponent bytes 01 00 01 give 65537 for every key exported here.
                byte[] modE = new byte[] {0x01,0x00,0x01};
                // Signum 1 makes the big-endian bytes read as unsigned, so a high first byte does
                // not give a negative value.
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1,modN),new BigInteger(1,modE));
                try {
                    // Any provider or key-spec failure is rethrown as CryptoException.
                    KeyFactory factory = KeyFactory.getInstance("RSA",
                            "INFOSEC");
                    pk = factory.generatePublic(keySpec);
                }catch(Exception ex){
                    throw new  CryptoException(ex);
                }
            } else if ("SM2".equalsIgnoreCase(keyAlgorithm)) {
                byte[] pub = new byte[] {};
                if("SIGN".equalsIgnoreCase(usage)){
                    // Bytes 0 to 31 of pub are taken as X and bytes 32 to 63 as Y. Fewer than 64
                    // bytes throws ArrayIndexOutOfBoundsException before the try.
                    pub = ECCCryptoHSM.exportPubKey(symmKeyId);
                }else{
                    pub = ECCCryptoHSM.exportEncPubKey(symmKeyId);
                }
                // 拼接为未压缩点格式 04 || X || Y
                byte[] pub65 = new byte[65];
                pub65[0] = 0x04;
                // For example, pub[31] goes to pub65[32] and pub[63] to pub65[64], the last of the
                // 65 bytes.
                for(int i = 0; i < 32; i++){
                    pub65[i+1] = pub[i];
                }
                for(int i = 0;i < 32; i++){
                    pub65[i+33] = pub[i+32];
                }
                // The two fixed object identifiers fill the algorithm and parameter fields, so the
                // DER key names its curve.
                AlgorithmIdentifier ai = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"),
                        new DERObjectIdentifier("1.2.156.10197.1.301"));
                SubjectPublicKeyInfo subInfo = new SubjectPublicKeyInfo(ai, pub65);
                try {
                    byte[] pubencode = subInfo.getEncoded();
                    // The key is built by DER-encoding the SubjectPublicKeyInfo and decoding it
                    // through an EC KeyFactory.
                    X509EncodedKeySpec x509ks = new X509EncodedKeySpec(pubencode);
                    KeyFactory keyFactory = KeyFactory.getInstance("EC",
                            "INFOSEC");
                    pk = keyFactory.generatePublic(x509ks);
                } catch (Exception ex) {
                    throw new CryptoException(ex);
                }
            }else{
                // Null and any unlisted algorithm reach this throw, and nothing is cached for
                // them.
                throw new CryptoException(keyAlgorithm + " NOT support.");
            }
            // The cache receives only keys whose construction succeeded.
            pubkeyCache.put(keyID,pk);
            return pk;
        }
    }

    public void init() throws CryptoException {
        ECCCryptoHSM.init();
    }

    public void release() throws CryptoException {
        ECCCryptoHSM.release();
    }

    /**
     * Three paths: SHA-1 RSA, SHA-256 RSA and SM3withSM2. For RSA, the DigestInfo and padding are
     * built locally and the device signs the padded block. For SM2, the device signs a locally
     * computed SM3 digest. Any other alg, or null, throws.
     */
    public byte[] sign(String symmkeyId, int keyBits, char[] password, byte[] source, String alg, String certdn) throws CryptoException {
        byte[] signature = null;
        try{
            // Matching ignores case and accepts either the algorithm name or its dotted OID
            // string.
            if(alg != null && (alg.equalsIgnoreCase("SHA1withRSA")
                               || alg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
                               || alg.equalsIgnoreCase("SHA256withRSA")
                               || alg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()) )){
                String realSignAlg = "SHA1withRSA";
                // Only the SHA-256 name or OID switches the choice, and everything else admitted
                // above stays SHA1withRSA.
                if( alg.equalsIgnoreCase("SHA256withRSA")
                    || alg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                    realSignAlg = "SHA256withRSA";
                }
                byte[] b20 = new byte[]{};
                if(realSignAlg.equalsIgnoreCase("SHA1withRSA")){
                    byte[] bPacked = null;

                    byte[] bHash = SoftCryptoAndStore.hash("SHA1",source);
                    // Encodes SEQUENCE { AlgorithmIdentifier(SHA-1, null parameters), OCTET STRING
                    // of the 20-byte hash } for PKCS#1 v1.5.
                    ASN1EncodableVector vStore = new ASN1EncodableVector();
                    vStore.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1,null));
                    vStore.add( new DEROctetString(bHash));
                    DERSequence deRSeq = new DERSequence(vStore);
                    try{
                        bPacked = deRSeq.getEncoded();
                    }catch(IOException dex){
                        throw new CryptoException(dex.getMessage());
                    }
                    // The padding step takes keyBits and the SIGN mode. Its output, held in modN,
                    // is the block the device signs.
                    byte[] modN = SoftCryptoAndStore.pkcs1Padding(bPacked,keyBits, "SIGN");
                    // The password is turned into bytes with the platform default charset before
                    // it reaches the device.
                    signature = ECCCryptoHSM.sign("RSA", symmkeyId, new String(password).getBytes(), modN);
                }else if(realSignAlg.equalsIgnoreCase("SHA256withRSA")){
                    byte[] bPacked = null;
                    byte[] bHash = SoftCryptoAndStore.hash("SHA256",source);
                    ASN1EncodableVector vStore = new ASN1EncodableVector();
                    // The SHA-256 case builds the same structure with the NIST SHA-256 identifier.
                    vStore.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,null));
                    vStore.add( new DEROctetString(bHash));
                    DERSequence deRSeq = new DERSequence(vStore);
                    try{
                        bPacked = deRSeq.getEncoded();
                    }catch(IOException dex){
                        throw new CryptoException(dex.getMessage());
                    }
                    byte[] modN = SoftCryptoAndStore.pkcs1Padding(bPacked,keyBits, "SIGN");
                    signature = ECCCryptoHSM.sign("RSA", symmkeyId, new String(password).getBytes(), modN);
                }else{
                    throw new CryptoException(alg + " NOT support.");
                }
            }else if(alg != null && alg.equalsIgnoreCase("SM3withSM2")){
                byte[] sourceToSign = null;
                // When a DN is given, SM3WithId combines the data, the DN bytes in the platform
                // charset and the exported signing public key. Otherwise a plain SM3 hash is
                // signed.
                if(null != certdn && certdn.length() > 0){
                    // Uses 256 bits and SIGN usage, so a repeat call with the same key id is
                    // served from the cache.
                    PublicKey pubKey = this.exportPublicKey("SM2","SIGN", symmkeyId, 256, password);
                    sourceToSign = SoftCryptoAndStore.SM3WithId(source,certdn.getBytes(),pubKey);
                }else{
                    sourceToSign = SoftCryptoAndStore.hash("SM3",source);
                }
                signature = ECCCryptoHSM.sign("SM2", symmkeyId, new String(password).getBytes(), sourceToSign);
            }else{
                throw new CryptoException(alg + " NOT support.");
            }
        }catch(Exception ex){
            // All exceptions are rewrapped, including CryptoExceptions from above, so the cause
            // may itself be a CryptoException.
            throw new CryptoException(ex);
        }
        return signature;
    }
    public boolean verify(byte[] dval, byte[] sign, PublicKey pubKey, String signAlg, String certdn) throws CryptoException {
        //验签交由软件实现完成
        SoftImpl softImpl = new SoftImpl();
        // A fresh SoftImpl is used for each call, and verification never involves the device.
        return softImpl.verify(dval,sign,pubKey,signAlg,certdn);
    }

    public byte[] genKEK(int keyLen, String keyIdx, int keyIdxNum, char[] pwd, String keyAlg) throws CryptoException {

        // Unlike the other device calls here, pwd is passed as a char array rather than as bytes.
        byte[] kek = ECCCryptoHSM.wrapKek(keyAlg,keyLen,keyIdx,keyIdxNum,pwd);
        return kek;
    }

    public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keyIdxNum, char[] pwd, String keyAlg, String symAlg, String encAlg, int encLen) throws CryptoException {
        // Element 1 of the packaged pair is swapped for its wrapped form under encKek, and element
        // 0 is returned unchanged.
        byte[][] result = genRawKeyPair(encAlg, encLen);
        result[1] = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx,keyIdxNum,keyAlg, symAlg, new String(pwd).getBytes(), result[1]);
        return result;
    }

    private byte[][] genRawKeyPair(String alg, int keySize) throws CryptoException {
        byte[][] rawKeyPair = null;
        // Generation happens on the device, and CipherUtil then packages the pair with the same
        // algorithm name. Failures there surface as CryptoException.
        rawKeyPair = ECCCryptoHSM.genEccKeyPair(alg, keySize);
        try {
            rawKeyPair = CipherUtil.packageKeyPair(rawKeyPair, alg);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
        return rawKeyPair;
    }

    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPriKey, byte[] encKek, String symAlg, String keyIdx, String keyAlg,
                                                      char[] pwd, PublicKey userPubKey, String userSymAlg) throws CryptoException {
        // Unwraps with the KEK, symAlg and password, then wraps the raw value for userPubKey with
        // userSymAlg. The raw value exists only in this local.
        byte[] rawKeyValue = ECCCryptoHSM.unWrapPrvKey(encKek,symAlg,keyIdx,keyAlg,new String(pwd).getBytes(),encPriKey);
        return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(rawKeyValue,userPubKey,userSymAlg);
    }

    public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey, byte[] oldEncKek, byte[] newEncKek,  String keyIdx, int keyIdxNum,String keyAlg,char[] pwd)  throws CryptoException{
        // Rewraps by unwrapping under oldEncKek and wrapping under newEncKek, keeping the index,
        // algorithm and password. A failed unwrap stops before any wrapping.
        byte[] raw = ECCCryptoHSM.unWrapPrvKey(oldEncKek,symAlg,keyIdx,keyAlg,new String(pwd).getBytes(),encOldPriKey);
        return ECCCryptoHSM.wrapPrvKey(newEncKek, keyIdx, keyIdxNum, keyAlg,symAlg,new String(pwd).getBytes(), raw);
    }

    public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
        // The caller's array is stored as given, and null is allowed.
        this.supportedSymAlg_GM = supportedSymAlg_GM;
    }

    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }

}
