/*
 * STAND-IN. The project calls cn.com.brivotia.jce.provider.JCESM2PublicKey from its maker's JCE
 * provider library, which is not part of the project. This class stands in for it: the SM2 public
 * key that the INFOSEC provider (InfosecProvider) gives out, written from what the callers use
 * (getX, getY, getBits, and a java.security.PublicKey of algorithm "EC"). The curve arithmetic is
 * BouncyCastle's (bcprov-jdk18on).
 */
package cn.com.brivotia.jce.provider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An SM2 public key (GB/T 32918, curve sm2p256v1).
 * <p>
 * Its algorithm is "EC" and its encoding the X.509 SubjectPublicKeyInfo with the algorithm
 * id-ecPublicKey (1.2.840.10045.2.1) and the SM2 curve (1.2.156.10197.1.301) as parameter, the
 * point uncompressed. getX and getY give the coordinates as 32 bytes each, big-endian.
 * It is also a java.security.interfaces.ECPublicKey, so EC code that takes any ECPublicKey (the
 * SM3withSM2 signature of BouncyCastle, for one) accepts it.
 */
public class JCESM2PublicKey implements ECPublicKey {
    private static final long serialVersionUID = 1L;

    /** id-ecPublicKey */
    static final ASN1ObjectIdentifier ID_EC_PUBLIC_KEY = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
    /** the SM2 curve sm2p256v1 */
    static final ASN1ObjectIdentifier SM2_CURVE = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    static final X9ECParameters SM2_X9 = GMNamedCurves.getByOID(SM2_CURVE);
    /** The SM2 domain parameters, named so BouncyCastle knows the curve by its name. */
    static final ECNamedCurveSpec SM2_SPEC = new ECNamedCurveSpec("sm2p256v1", SM2_X9.getCurve(),
            SM2_X9.getG(), SM2_X9.getN(), SM2_X9.getH(), SM2_X9.getSeed());

    private static final int SIZE = 32;

    private final byte[] x;
    private final byte[] y;

    /**
     * A key from its coordinates.
     * 
     * @param x the x coordinate, big-endian, unsigned (leading zero bytes allowed).
     * @param y the y coordinate, big-endian, unsigned (leading zero bytes allowed).
     * @throws IllegalArgumentException if (x, y) is not a point of the SM2 curve.
     */
    public JCESM2PublicKey(byte[] x, byte[] y) {
        this(new BigInteger(1, x), new BigInteger(1, y));
    }

    JCESM2PublicKey(BigInteger x, BigInteger y) {
        if (x.bitLength() > SIZE * 8 || y.bitLength() > SIZE * 8) {
            throw new IllegalArgumentException("SM2 public key coordinate longer than 32 bytes");
        }
        // validates that the point lies on the curve
        SM2_X9.getCurve().validatePoint(x, y);
        this.x = BigIntegers.asUnsignedByteArray(SIZE, x);
        this.y = BigIntegers.asUnsignedByteArray(SIZE, y);
    }

    /**
     * The key in a SubjectPublicKeyInfo: id-ecPublicKey with the SM2 curve named (or no curve
     * given), or the SM2 curve OID as the algorithm itself.
     * 
     * @throws IllegalArgumentException if it is not an SM2 public key.
     */
    static JCESM2PublicKey getInstance(SubjectPublicKeyInfo info) {
        AlgorithmIdentifier alg = info.getAlgorithm();
        ASN1Encodable params = alg.getParameters();
        boolean sm2;
        if (SM2_CURVE.equals(alg.getAlgorithm())) {
            sm2 = true;
        } else if (ID_EC_PUBLIC_KEY.equals(alg.getAlgorithm())) {
            sm2 = params == null || params instanceof ASN1Null || SM2_CURVE.equals(params)
                    || isSm2Explicit(params);
        } else {
            sm2 = false;
        }
        if (!sm2) {
            throw new IllegalArgumentException("not an SM2 public key: " + alg.getAlgorithm().getId()
                    + (params == null ? "" : " " + params));
        }
        org.bouncycastle.math.ec.ECPoint p = SM2_X9.getCurve().decodePoint(info.getPublicKeyData().getOctets())
                .normalize();
        if (p.isInfinity()) {
            throw new IllegalArgumentException("SM2 public key is the point at infinity");
        }
        return new JCESM2PublicKey(p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
    }

    private static boolean isSm2Explicit(ASN1Encodable params) {
        try {
            X9ECParameters p = X9ECParameters.getInstance(params);
            return p.getCurve().equals(SM2_X9.getCurve()) && p.getG().equals(SM2_X9.getG())
                    && p.getN().equals(SM2_X9.getN());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the x coordinate, 32 bytes big-endian.
     */
    public byte[] getX() {
        return Arrays.clone(x);
    }

    /**
     * @return the y coordinate, 32 bytes big-endian.
     */
    public byte[] getY() {
        return Arrays.clone(y);
    }

    /**
     * @return the key size in bits, 256.
     */
    public int getBits() {
        return SIZE * 8;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * @return the DER SubjectPublicKeyInfo.
     */
    public byte[] getEncoded() {
        byte[] point = new byte[1 + SIZE * 2];
        point[0] = 0x04;
        System.arraycopy(x, 0, point, 1, SIZE);
        System.arraycopy(y, 0, point, 1 + SIZE, SIZE);
        try {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(ID_EC_PUBLIC_KEY, SM2_CURVE), point)
                    .getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode SM2 public key", e);
        }
    }

    public ECPoint getW() {
        return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    public ECParameterSpec getParams() {
        return SM2_SPEC;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JCESM2PublicKey)) {
            return false;
        }
        JCESM2PublicKey k = (JCESM2PublicKey) o;
        return Arrays.areEqual(x, k.x) && Arrays.areEqual(y, k.y);
    }

    public int hashCode() {
        return Arrays.hashCode(x) * 31 + Arrays.hashCode(y);
    }

    public String toString() {
        return "SM2 Public Key [" + getBits() + " bits]\n  X: " + Hex.toHexString(x) + "\n  Y: "
                + Hex.toHexString(y) + "\n";
    }
}
