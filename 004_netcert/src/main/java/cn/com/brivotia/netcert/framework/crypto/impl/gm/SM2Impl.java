package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2椭圆曲线公钥密码算法（GB/T 32918）：密钥对生成、签名、验证、加密、解密。
 * <p>
 * Keys are byte arrays: the private key d is 32 bytes big-endian, the public key is the 65-byte
 * point 04 || X || Y. Signing and verifying take the 32-byte hash e, already computed by the caller
 * (SM3 of Z || M, or SM3 of M alone). A signature is the DER SEQUENCE { r INTEGER, s INTEGER }; a
 * ciphertext is the DER SEQUENCE { x INTEGER, y INTEGER, M OCTET STRING (SM3 hash, 32 bytes),
 * C OCTET STRING } that SM2Cipher parses.
 */
public class SM2Impl {
    private static final int SM2_SIZE = 32;
    private static final X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(),
            x9.getN(), x9.getH());
    private static final BigInteger n = domain.getN();
    /**
     * One generator is shared by all calls for keys, nonces and encryption.
     */
    private static final SecureRandom random = new SecureRandom();

    public SM2Impl() {
    }

    /**
     * 产生SM2密钥对。
     * 
     * @param d
     *            私钥写入此处，32字节。
     * @param pub
     *            公钥写入此处，65字节 04 || X || Y。
     */
    public static void genKeyPair(byte[] d, byte[] pub) {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, random));
        AsymmetricCipherKeyPair kp;
        BigInteger dv;
        // d = n - 1 is not a usable SM2 signing key, since 1 + d must be invertible mod n.
        do {
            kp = gen.generateKeyPair();
            dv = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
        } while (dv.compareTo(n.subtract(BigInteger.ONE)) >= 0);
        // Left-padded to 32 bytes, so a d with leading zero bytes still fills all of d.
        byte[] db = BigIntegers.asUnsignedByteArray(SM2_SIZE, dv);
        byte[] pb = ((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false);
        // d needs at least 32 bytes and pub at least 65, or arraycopy throws.
        System.arraycopy(db, 0, d, 0, SM2_SIZE);
        System.arraycopy(pb, 0, pub, 0, pb.length);
    }

    /**
     * 对杂凑值签名。
     * 
     * @param e
     *            待签名的杂凑值，32字节。
     * @param d
     *            私钥，32字节。
     * @return DER编码的签名 SEQUENCE { r, s }。
     */
    public static byte[] signHash(byte[] e, byte[] d) {
        BigInteger da = new BigInteger(1, d);
        // Valid keys are 1 to n - 2, the range genKeyPair produces.
        if (da.signum() <= 0 || da.compareTo(n.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("SM2 private key out of range");
        }
        // e is taken whole as an unsigned integer; it is not truncated to 32 bytes.
        BigInteger ev = new BigInteger(1, e);
        // Depends only on d, so it is computed once outside the retry loop.
        BigInteger dPlus1Inv = BigIntegers.modOddInverse(n, da.add(BigInteger.ONE));
        FixedPointCombMultiplier mult = new FixedPointCombMultiplier();
        while (true) {
            // A fresh k on each attempt; the loop ends only when both r and s are usable.
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            ECPoint p = mult.multiply(domain.getG(), k).normalize();
            // r = (e + x1) mod n, with r != 0 and r + k != n
            BigInteger r = ev.add(p.getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // s = ((1 + d)^-1 * (k - r * d)) mod n, with s != 0
            BigInteger s = dPlus1Inv.multiply(k.subtract(r.multiply(da))).mod(n);
            if (s.signum() == 0) {
                continue;
            }
            try {
                return StandardDSAEncoding.INSTANCE.encode(n, r, s);
            } catch (java.io.IOException ex) {
                throw new IllegalStateException("cannot encode SM2 signature", ex);
            }
        }
    }

    /**
     * 验证杂凑值的签名。
     * 
     * @param e
     *            杂凑值，32字节。
     * @param sig
     *            DER编码的签名 SEQUENCE { r, s }。
     * @param pub
     *            公钥，65字节 04 || X || Y（也接受64字节 X || Y）。
     * @return 签名正确时为true；签名或公钥格式不对时为false。
     */
    public static boolean verifyHash(byte[] e, byte[] sig, byte[] pub) {
        // A null public key or signature yields false rather than an exception.
        ECPoint q = decodePublicKey(pub);
        if (q == null || sig == null) {
            return false;
        }
        BigInteger r;
        BigInteger s;
        try {
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, sig);
            r = rs[0];
            s = rs[1];
        } catch (Exception ex) {
            return false;
        }
        // r and s must lie in 1 to n - 1; anything else fails before a point is computed.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n, (x1, y1) = [s]G + [t]PA, R = (e + x1) mod n
        BigInteger t = r.add(s).mod(n);
        // A zero t rejects the signature, as the standard requires.
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, q, t).normalize();
        if (p.isInfinity()) {
            return false;
        }
        BigInteger rr = new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n);
        return rr.equals(r);
    }

    /**
     * 公钥加密。
     * 
     * @param m
     *            明文，不能为空。
     * @param pub
     *            公钥，65字节 04 || X || Y（也接受64字节 X || Y）。
     * @return DER编码的密文 SEQUENCE { x, y, M, C }。
     */
    public static byte[] encrypt(byte[] m, byte[] pub) {
        if (m == null || m.length == 0) {
            throw new IllegalArgumentException("SM2 cannot encrypt empty data");
        }
        ECPoint q = decodePublicKey(pub);
        if (q == null) {
            throw new IllegalArgumentException("invalid SM2 public key");
        }
        // C1C3C2 puts the SM3 hash before the ciphertext, which the slicing below relies on.
        SM2Engine engine = new SM2Engine(new org.bouncycastle.crypto.digests.SM3Digest(), SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, domain), random));
        byte[] c;
        try {
            c = engine.processBlock(m, 0, m.length);
        } catch (Exception ex) {
            throw new IllegalStateException("SM2 encryption failed", ex);
        }
        // c = 04 || x1 || y1 || C3 || C2
        int off = 1;
        byte[] x = Arrays.copyOfRange(c, off, off + SM2_SIZE);
        off += SM2_SIZE;
        byte[] y = Arrays.copyOfRange(c, off, off + SM2_SIZE);
        off += SM2_SIZE;
        byte[] hash = Arrays.copyOfRange(c, off, off + SM2_SIZE);
        off += SM2_SIZE;
        // C2 has the plaintext's length, so a 10-byte m gives a 107-byte c and a 10-byte C.
        byte[] cipher = Arrays.copyOfRange(c, off, c.length);

        ASN1EncodableVector v = new ASN1EncodableVector();
        // Encoded as positive INTEGERs, so leading zero bytes of a coordinate are dropped; decrypt
        // pads them back.
        v.add(new ASN1Integer(new BigInteger(1, x)));
        v.add(new ASN1Integer(new BigInteger(1, y)));
        v.add(new DEROctetString(hash));
        v.add(new DEROctetString(cipher));
        try {
            return new DERSequence(v).getEncoded();
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("cannot encode SM2 ciphertext", ex);
        }
    }

    /**
     * 私钥解密。
     * 
     * @param c
     *            DER编码的密文 SEQUENCE { x, y, M, C }。
     * @param d
     *            私钥，32字节。
     * @return 明文；密文格式不对或校验失败时为null。
     */
    public static byte[] decrypt(byte[] c, byte[] d) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(c));
            if (seq.size() != 4) {
                return null;
            }
            BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
            BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
            byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            byte[] cipher = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
            // M must be 32 bytes, and an empty C is refused before decryption.
            if (hash.length != SM2_SIZE || cipher.length == 0) {
                return null;
            }
            // 1 + 96 + the length of C, e.g. 107 for a 10-byte C.
            byte[] in = new byte[1 + SM2_SIZE * 3 + cipher.length];
            in[0] = 0x04;
            // asUnsignedByteArray throws if x or y exceeds 32 bytes, which ends in null below.
            System.arraycopy(BigIntegers.asUnsignedByteArray(SM2_SIZE, x), 0, in, 1, SM2_SIZE);
            System.arraycopy(BigIntegers.asUnsignedByteArray(SM2_SIZE, y), 0, in, 1 + SM2_SIZE, SM2_SIZE);
            System.arraycopy(hash, 0, in, 1 + SM2_SIZE * 2, SM2_SIZE);
            System.arraycopy(cipher, 0, in, 1 + SM2_SIZE * 3, cipher.length);

            SM2Engine engine = new SM2Engine(new org.bouncycastle.crypto.digests.SM3Digest(), SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, d), domain));
            return engine.processBlock(in, 0, in.length);
        } catch (Exception ex) {
            // a malformed ciphertext, a point off the curve, or a hash mismatch
            return null;
        }
    }

    /**
     * The public key as a point on the curve, or null when it is not a valid SM2 public key.
     */
    private static ECPoint decodePublicKey(byte[] pub) {
        if (pub == null) {
            return null;
        }
        byte[] enc = pub;
        // 64 bytes are taken as X || Y and given the 04 prefix.
        if (pub.length == SM2_SIZE * 2) {
            enc = new byte[SM2_SIZE * 2 + 1];
            enc[0] = 0x04;
            System.arraycopy(pub, 0, enc, 1, pub.length);
        }
        // Compressed points are refused, so only 65-byte keys starting with 04 pass.
        if (enc.length != SM2_SIZE * 2 + 1 || enc[0] != 0x04) {
            return null;
        }
        try {
            // decodePoint checks that the point lies on the curve and throws otherwise.
            ECPoint q = domain.getCurve().decodePoint(enc);
            return q.isInfinity() ? null : q;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
