/*
 * STAND-IN. The project calls cn.com.brivotia.jce.provider.InfosecProvider, the JCE provider
 * "INFOSEC" of its maker's library, which is not part of the project. This class stands in for
 * it, written from what the callers ask of the provider named "INFOSEC": SM3, SM3withSM2, SM4, RC4,
 * RSA (key pairs, keys, signatures, PKCS#1 encryption), the X.509 CertificateFactory, and the EC
 * KeyFactory for SM2 public keys. The algorithms themselves are BouncyCastle's (bcprov-jdk18on);
 * the classes here only adapt keys and certificates to the key classes the callers cast to:
 * JCESM2PublicKey for SM2, and the BouncyCastle 1.45 JCERSAPublicKey / JCERSAPrivateCrtKey
 * (relocated to cn.com.brivotia by bcprov-relocated, in this same package) for RSA.
 */
package cn.com.brivotia.jce.provider;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The JCE provider "INFOSEC".
 * <p>
 * Register it with {@code Security.addProvider(new InfosecProvider())} and ask for it by name:
 * <ul>
 * <li>MessageDigest: SM3, SHA1 (SHA-1), SHA-256, SHA-384, SHA-512, MD5</li>
 * <li>Signature: SM3withSM2 (user ID 1234567812345678), SHA1withRSA, SHA256withRSA, MD5withRSA,
 * and their OIDs</li>
 * <li>Cipher: RSA (PKCS#1 v1.5 padding by default, RSA/ECB/PKCS1Padding), RC4, SM4, AES, DESede,
 * DES (ECB/PKCS5Padding by default; other modes and paddings by transformation), 1.2.840.113549.3.7
 * (DESede/CBC/PKCS5Padding)</li>
 * <li>KeyGenerator: RC4, SM4, AES, DESede, DES</li>
 * <li>KeyPairGenerator: RSA (keys of the relocated JCERSAPublicKey / JCERSAPrivateCrtKey), EC or
 * SM2 (an SM2 key pair, the public key a JCESM2PublicKey)</li>
 * <li>KeyFactory: RSA (relocated JCERSAPublicKey, JCERSAPrivateCrtKey), EC or SM2 (public keys
 * are JCESM2PublicKey)</li>
 * <li>CertificateFactory: X.509, whose certificates give JCESM2PublicKey or JCERSAPublicKey
 * public keys; CRLs as BouncyCastle reads them</li>
 * </ul>
 */
public class InfosecProvider extends Provider {
    private static final long serialVersionUID = 1L;

    /** The provider's name. */
    public static final String PROVIDER_NAME = "INFOSEC";

    private static final String BC_DIGEST = "org.bouncycastle.jcajce.provider.digest.";
    private static final String BC_SYM = "org.bouncycastle.jcajce.provider.symmetric.";
    private static final String BC_RSA = "org.bouncycastle.jcajce.provider.asymmetric.rsa.";
    private static final String BC_EC = "org.bouncycastle.jcajce.provider.asymmetric.ec.";
    private static final String SELF = InfosecProvider.class.getName() + "$";

    public InfosecProvider() {
        super(PROVIDER_NAME, 1.0, "INFOSEC provider (stand-in over BouncyCastle): "
                + "SM2, SM3, SM4, RSA, RC4, X.509");

        put("MessageDigest.SM3", BC_DIGEST + "SM3$Digest");
        alias("MessageDigest", "1.2.156.10197.1.401", "SM3");
        put("MessageDigest.SHA-1", BC_DIGEST + "SHA1$Digest");
        alias("MessageDigest", "SHA1", "SHA-1");
        alias("MessageDigest", "SHA", "SHA-1");
        alias("MessageDigest", "1.3.14.3.2.26", "SHA-1");
        put("MessageDigest.SHA-256", BC_DIGEST + "SHA256$Digest");
        alias("MessageDigest", "SHA256", "SHA-256");
        alias("MessageDigest", "2.16.840.1.101.3.4.2.1", "SHA-256");
        put("MessageDigest.SHA-384", BC_DIGEST + "SHA384$Digest");
        alias("MessageDigest", "SHA384", "SHA-384");
        put("MessageDigest.SHA-512", BC_DIGEST + "SHA512$Digest");
        alias("MessageDigest", "SHA512", "SHA-512");
        put("MessageDigest.MD5", BC_DIGEST + "MD5$Digest");
        alias("MessageDigest", "1.2.840.113549.2.5", "MD5");

        put("Signature.SM3withSM2", BC_EC + "GMSignatureSpi$sm3WithSM2");
        alias("Signature", "1.2.156.10197.1.501", "SM3withSM2");
        put("Signature.SHA1withRSA", BC_RSA + "DigestSignatureSpi$SHA1");
        alias("Signature", "SHA1WithRSAEncryption", "SHA1withRSA");
        alias("Signature", "1.2.840.113549.1.1.5", "SHA1withRSA");
        alias("Signature", "1.3.14.3.2.29", "SHA1withRSA");
        put("Signature.SHA256withRSA", BC_RSA + "DigestSignatureSpi$SHA256");
        alias("Signature", "SHA256WithRSAEncryption", "SHA256withRSA");
        alias("Signature", "1.2.840.113549.1.1.11", "SHA256withRSA");
        put("Signature.MD5withRSA", BC_RSA + "DigestSignatureSpi$MD5");
        alias("Signature", "MD5WithRSAEncryption", "MD5withRSA");
        alias("Signature", "1.2.840.113549.1.1.4", "MD5withRSA");

        // PKCS#1 v1.5 unless the transformation names another padding, as the JDK's "RSA"
        put("Cipher.RSA", BC_RSA + "CipherSpi$PKCS1v1_5Padding");
        put("Cipher.RSA/ECB/PKCS1Padding", BC_RSA + "CipherSpi$PKCS1v1_5Padding");
        put("Cipher.RC4", BC_SYM + "ARC4$Base");
        alias("Cipher", "ARC4", "RC4");
        alias("Cipher", "ARCFOUR", "RC4");
        put("Cipher.SM4", BC_SYM + "SM4$ECB");
        put("Cipher.AES", BC_SYM + "AES$ECB");
        put("Cipher.DESede", BC_SYM + "DESede$ECB");
        alias("Cipher", "TripleDES", "DESede");
        put("Cipher.DES", BC_SYM + "DES$ECB");
        // des-ede3-cbc, the name CryptoHandler gives TRIPLEDESCBC (PKCS#5 padding)
        put("Cipher.1.2.840.113549.3.7", BC_SYM + "DESede$CBC");

        put("KeyGenerator.RC4", BC_SYM + "ARC4$KeyGen");
        alias("KeyGenerator", "ARC4", "RC4");
        alias("KeyGenerator", "ARCFOUR", "RC4");
        put("KeyGenerator.SM4", BC_SYM + "SM4$KeyGen");
        put("KeyGenerator.AES", BC_SYM + "AES$KeyGen");
        put("KeyGenerator.DESede", BC_SYM + "DESede$KeyGenerator");
        alias("KeyGenerator", "TripleDES", "DESede");
        put("KeyGenerator.DES", BC_SYM + "DES$KeyGenerator");

        put("KeyPairGenerator.RSA", SELF + "RSAKeyPairGenerator");
        put("KeyPairGenerator.EC", SELF + "SM2KeyPairGenerator");
        alias("KeyPairGenerator", "SM2", "EC");
        put("KeyFactory.RSA", SELF + "RSAKeyFactory");
        alias("KeyFactory", "1.2.840.113549.1.1.1", "RSA");
        put("KeyFactory.EC", SELF + "SM2KeyFactory");
        alias("KeyFactory", "SM2", "EC");
        alias("KeyFactory", "1.2.840.10045.2.1", "EC");

        put("CertificateFactory.X.509", SELF + "X509CertificateFactory");
        alias("CertificateFactory", "X509", "X.509");
    }

    private void alias(String type, String alias, String algorithm) {
        put("Alg.Alias." + type + "." + alias, algorithm);
    }

    /**
     * The BouncyCastle provider that does the work, kept private: it is not registered, so the
     * names that callers ask "INFOSEC" for do not depend on which providers are installed.
     */
    private static final class BC {
        static final Provider PROVIDER = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    }

    static Provider bc() {
        return BC.PROVIDER;
    }

    /**
     * The public key of a certificate as the INFOSEC key classes: JCESM2PublicKey for SM2, the
     * relocated JCERSAPublicKey for RSA, the certificate's own key otherwise.
     */
    static PublicKey toInfosecPublicKey(byte[] encodedCert, X509Certificate cert) {
        SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.Certificate.getInstance(encodedCert)
                .getSubjectPublicKeyInfo();
        String alg = info.getAlgorithm().getAlgorithm().getId();
        try {
            if (JCESM2PublicKey.ID_EC_PUBLIC_KEY.getId().equals(alg)
                    || JCESM2PublicKey.SM2_CURVE.getId().equals(alg)) {
                return JCESM2PublicKey.getInstance(info);
            }
            if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(alg)) {
                return new JCERSAPublicKey((RSAPublicKey) cert.getPublicKey());
            }
        } catch (RuntimeException e) {
            // an EC key on another curve, or a key BouncyCastle reads otherwise
        }
        return cert.getPublicKey();
    }

    static PrivateKey toInfosecPrivateKey(PrivateKey key) {
        if (key instanceof JCERSAPrivateKey) {
            return key;
        }
        if (key instanceof RSAPrivateCrtKey) {
            return new JCERSAPrivateCrtKey((RSAPrivateCrtKey) key);
        }
        if (key instanceof RSAPrivateKey) {
            return new JCERSAPrivateKey((RSAPrivateKey) key);
        }
        return key;
    }

    /**
     * KeyPairGenerator "RSA": key pairs of the relocated JCERSAPublicKey and JCERSAPrivateCrtKey.
     */
    public static class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator gen;

        public RSAKeyPairGenerator() throws java.security.NoSuchAlgorithmException {
            gen = KeyPairGenerator.getInstance("RSA", bc());
        }

        public void initialize(int keysize, SecureRandom random) {
            gen.initialize(keysize, random);
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            gen.initialize(params, random);
        }

        public KeyPair generateKeyPair() {
            KeyPair kp = gen.generateKeyPair();
            return new KeyPair(new JCERSAPublicKey((RSAPublicKey) kp.getPublic()),
                    new JCERSAPrivateCrtKey((RSAPrivateCrtKey) kp.getPrivate()));
        }
    }

    /**
     * KeyFactory "RSA": the relocated JCERSAPublicKey and JCERSAPrivateCrtKey (JCERSAPrivateKey
     * for a key without CRT values), from any RSA key spec.
     */
    public static class RSAKeyFactory extends KeyFactorySpi {
        private final KeyFactory kf;

        public RSAKeyFactory() throws java.security.NoSuchAlgorithmException {
            kf = KeyFactory.getInstance("RSA", bc());
        }

        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            return new JCERSAPublicKey((RSAPublicKey) kf.generatePublic(keySpec));
        }

        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            return toInfosecPrivateKey(kf.generatePrivate(keySpec));
        }

        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                throws InvalidKeySpecException {
            return kf.getKeySpec(key, keySpec);
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            if (key instanceof JCERSAPublicKey || key instanceof JCERSAPrivateKey) {
                return key;
            }
            if (key instanceof RSAPublicKey) {
                return new JCERSAPublicKey((RSAPublicKey) key);
            }
            if (key instanceof RSAPrivateKey) {
                return toInfosecPrivateKey((RSAPrivateKey) key);
            }
            throw new InvalidKeyException("not an RSA key: " + (key == null ? null : key.getClass().getName()));
        }
    }

    /**
     * KeyFactory "EC": SM2 public keys as JCESM2PublicKey (from an X509EncodedKeySpec or an
     * ECPublicKeySpec); private keys (PKCS8EncodedKeySpec, ECPrivateKeySpec) as BouncyCastle's.
     */
    public static class SM2KeyFactory extends KeyFactorySpi {
        private final KeyFactory kf;

        public SM2KeyFactory() throws java.security.NoSuchAlgorithmException {
            kf = KeyFactory.getInstance("EC", bc());
        }

        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            try {
                if (keySpec instanceof X509EncodedKeySpec) {
                    return JCESM2PublicKey.getInstance(
                            SubjectPublicKeyInfo.getInstance(((X509EncodedKeySpec) keySpec).getEncoded()));
                }
                if (keySpec instanceof ECPublicKeySpec) {
                    ECPublicKeySpec s = (ECPublicKeySpec) keySpec;
                    return new JCESM2PublicKey(s.getW().getAffineX(), s.getW().getAffineY());
                }
            } catch (RuntimeException e) {
                throw new InvalidKeySpecException("not an SM2 public key: " + e.getMessage(), e);
            }
            throw new InvalidKeySpecException("key spec not supported: "
                    + (keySpec == null ? null : keySpec.getClass().getName()));
        }

        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            return kf.generatePrivate(keySpec);
        }

        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                throws InvalidKeySpecException {
            if (key instanceof JCESM2PublicKey) {
                JCESM2PublicKey k = (JCESM2PublicKey) key;
                if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                    return (T) new X509EncodedKeySpec(k.getEncoded());
                }
                if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                    return (T) new ECPublicKeySpec(k.getW(), k.getParams());
                }
                throw new InvalidKeySpecException("key spec not supported: " + keySpec.getName());
            }
            return kf.getKeySpec(key, keySpec);
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            if (key instanceof JCESM2PublicKey) {
                return key;
            }
            if (key instanceof ECPublicKey) {
                try {
                    return JCESM2PublicKey.getInstance(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
                } catch (RuntimeException e) {
                    throw new InvalidKeyException("not an SM2 public key: " + e.getMessage(), e);
                }
            }
            return kf.translateKey(key);
        }
    }

    /**
     * KeyPairGenerator "EC" (also "SM2"): SM2 key pairs, the public key a JCESM2PublicKey, the
     * private key BouncyCastle's EC private key on the SM2 curve. Only 256-bit keys.
     */
    public static class SM2KeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator gen;
        private boolean initialised = false;

        public SM2KeyPairGenerator() throws java.security.NoSuchAlgorithmException {
            gen = KeyPairGenerator.getInstance("EC", bc());
        }

        public void initialize(int keysize, SecureRandom random) {
            if (keysize != 256) {
                throw new java.security.InvalidParameterException("SM2 keys are 256 bits");
            }
            try {
                gen.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new IllegalStateException(e);
            }
            initialised = true;
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            boolean sm2 = (params instanceof ECGenParameterSpec
                    && ("sm2p256v1".equalsIgnoreCase(((ECGenParameterSpec) params).getName())
                            || JCESM2PublicKey.SM2_CURVE.getId().equals(((ECGenParameterSpec) params).getName())))
                    || params == JCESM2PublicKey.SM2_SPEC;
            if (!sm2) {
                throw new InvalidAlgorithmParameterException("only the SM2 curve sm2p256v1 is supported");
            }
            gen.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            initialised = true;
        }

        public KeyPair generateKeyPair() {
            if (!initialised) {
                initialize(256, new SecureRandom());
            }
            KeyPair kp = gen.generateKeyPair();
            java.security.spec.ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
            return new KeyPair(new JCESM2PublicKey(w.getAffineX(), w.getAffineY()), kp.getPrivate());
        }
    }

    /**
     * CertificateFactory "X.509": BouncyCastle reads the certificates and CRLs; each certificate
     * is handed out as an InfosecX509Certificate, whose public key is an INFOSEC key class.
     */
    public static class X509CertificateFactory extends CertificateFactorySpi {
        private final CertificateFactory cf;

        public X509CertificateFactory() throws CertificateException {
            cf = CertificateFactory.getInstance("X.509", bc());
        }

        public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
            return wrap(cf.generateCertificate(inStream));
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
                throws CertificateException {
            List<Certificate> certs = new ArrayList<Certificate>();
            for (Certificate c : cf.generateCertificates(inStream)) {
                certs.add(wrap(c));
            }
            return certs;
        }

        public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
            return cf.generateCRL(inStream);
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
            return cf.generateCRLs(inStream);
        }

        public CertPath engineGenerateCertPath(InputStream inStream) throws CertificateException {
            return cf.generateCertPath(inStream);
        }

        public CertPath engineGenerateCertPath(InputStream inStream, String encoding)
                throws CertificateException {
            return cf.generateCertPath(inStream, encoding);
        }

        public CertPath engineGenerateCertPath(List<? extends Certificate> certificates)
                throws CertificateException {
            return cf.generateCertPath(certificates);
        }

        public Iterator<String> engineGetCertPathEncodings() {
            return cf.getCertPathEncodings();
        }

        private static Certificate wrap(Certificate c) throws CertificateException {
            if (c instanceof X509Certificate && !(c instanceof InfosecX509Certificate)) {
                return new InfosecX509Certificate((X509Certificate) c);
            }
            return c;
        }
    }
}
