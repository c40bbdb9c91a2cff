package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECCurve;
import cn.com.brivotia.math.ec.ECPoint;

import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2算法的辅助函数：用户杂凑值Z、点与字节串的转换、密钥派生函数KDF（GB/T 32918）。
 * <p>
 * Points use the BouncyCastle 1.45 ECPoint on the curve of SM2GMParameter. A point as bytes is the
 * 65-byte uncompressed form 04 || X || Y, each coordinate 32 bytes big-endian.
 */
public class SM2Util {
    private static final int SM2_SIZE = 32;
    private static final ECCurve curve = SM2GMParameter.gmg.getCurve();

    /**
     * 计算用户杂凑值 ZA = SM3(ENTLA || IDA || a || b || xG || yG || xA || yA)。
     * 
     * @param id
     *            用户身份标识，长度不超过8191字节。
     * @param pk
     *            用户公钥，64字节 X || Y 或65字节 04 || X || Y。
     * @return 32字节的ZA。
     */
    public static byte[] getZA(byte[] id, byte[] pk) {
        int off;
        // The coordinates are hashed from pk at off, so a 64-byte key starts at 0 and a 65-byte
        // key skips its 04 prefix; every other length or prefix is rejected.
        if (pk.length == SM2_SIZE * 2) {
            off = 0;
        } else if (pk.length == SM2_SIZE * 2 + 1 && pk[0] == 0x04) {
            off = 1;
        } else {
            throw new IllegalArgumentException("SM2 public key must be X||Y (64 bytes) or 04||X||Y (65 bytes)");
        }
        // ENTLA is the bit length of the ID as two bytes, so the ID is at most 8191 bytes.
        int entl = id.length * 8;
        // Example: an 8191-byte ID gives 65528 bits and passes; 8192 bytes gives 65536, which no
        // longer fits in two bytes.
        if (entl > 0xFFFF) {
            throw new IllegalArgumentException("SM2 user ID longer than 8191 bytes");
        }
        SM3Digest sm3 = new SM3Digest();
        // High byte first: a 16-byte ID gives 128 bits, written as 00 80.
        sm3.update(new byte[] { (byte) (entl >> 8), (byte) entl });
        sm3.update(id);
        // Each curve value is hashed as exactly 32 bytes, so leading zero bytes are kept and the
        // hash input has a fixed width.
        sm3.update(toBytes(SM2GMParameter.gma));
        sm3.update(toBytes(SM2GMParameter.gmb));
        sm3.update(toBytes(SM2GMParameter.gmg.getX().toBigInteger()));
        sm3.update(toBytes(SM2GMParameter.gmg.getY().toBigInteger()));
        sm3.update(pk, off, SM2_SIZE * 2);
        byte[] za = new byte[SM2_SIZE];
        sm3.digest(za);
        return za;
    }

    /**
     * 点转换为非压缩字节串。
     * 
     * @param p
     *            椭圆曲线上的点，不能是无穷远点。
     * @return 65字节 04 || X || Y。
     */
    public static byte[] point2octect(ECPoint p) {
        byte[] b = new byte[SM2_SIZE * 2 + 1];
        byte[] x = new byte[SM2_SIZE];
        byte[] y = new byte[SM2_SIZE];
        point2octect(p, x, y);
        b[0] = 0x04;
        System.arraycopy(x, 0, b, 1, SM2_SIZE);
        System.arraycopy(y, 0, b, 1 + SM2_SIZE, SM2_SIZE);
        return b;
    }

    /**
     * 取得点的坐标。
     * 
     * @param p
     *            椭圆曲线上的点，不能是无穷远点。
     * @param x
     *            x坐标写入此处，32字节，高位补零。
     * @param y
     *            y坐标写入此处，32字节，高位补零。
     */
    public static void point2octect(ECPoint p, byte[] x, byte[] y) {
        if (p.isInfinity()) {
            throw new IllegalArgumentException("the point at infinity has no coordinates");
        }
        copyFixed(p.getX().toBigInteger(), x);
        copyFixed(p.getY().toBigInteger(), y);
    }

    /**
     * 非压缩字节串转换为点。
     * 
     * @param b
     *            65字节 04 || X || Y。
     * @return 曲线上的点；长度、格式不对或不在曲线上时为null。
     */
    public static ECPoint octect2point(byte[] b) {
        // Bad input gives null, not an exception, so callers must test the result.
        if (b == null || b.length != SM2_SIZE * 2 + 1 || b[0] != 0x04) {
            return null;
        }
        byte[] xb = new byte[SM2_SIZE];
        byte[] yb = new byte[SM2_SIZE];
        System.arraycopy(b, 1, xb, 0, SM2_SIZE);
        System.arraycopy(b, 1 + SM2_SIZE, yb, 0, SM2_SIZE);
        BigInteger x = new BigInteger(1, xb);
        BigInteger y = new BigInteger(1, yb);
        BigInteger p = SM2GMParameter.gmp;
        // Values of p or more are not field elements; rejecting them keeps each point to one
        // encoding.
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
            return null;
        }
        // y^2 = x^3 + ax + b (mod p)
        BigInteger lhs = y.multiply(y).mod(p);
        // (x^2 + a)·x + b, which equals x^3 + ax + b.
        BigInteger rhs = x.multiply(x).add(SM2GMParameter.gma).multiply(x).add(SM2GMParameter.gmb).mod(p);
        if (!lhs.equals(rhs)) {
            return null;
        }
        return curve.createPoint(x, y, false);
    }

    /**
     * 密钥派生函数：K = Hv(Z || ct) || Hv(Z || ct+1) || ...，ct从1开始，32位大端，Hv为SM3。
     * 
     * @param z
     *            共享的秘密字节串。
     * @param klen
     *            要得到的密钥长度，字节。
     * @return klen字节的密钥。
     */
    public static byte[] kdf(byte[] z, int klen) {
        // A negative klen fails here with NegativeArraySizeException; zero returns the empty
        // array.
        byte[] k = new byte[klen];
        if (klen == 0) {
            return k;
        }
        // BouncyCastle's KDF2 counts from 1 in 32-bit big-endian, as in the formula above; the
        // null IV adds nothing after the counter.
        KDF2BytesGenerator gen = new KDF2BytesGenerator(new org.bouncycastle.crypto.digests.SM3Digest());
        gen.init(new KDFParameters(z, null));
        gen.generateBytes(k, 0, klen);
        return k;
    }

    private static byte[] toBytes(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(SM2_SIZE, v);
    }

    /**
     * Writes v big-endian into the whole of out, zero-padded on the left.
     */
    private static void copyFixed(BigInteger v, byte[] out) {
        byte[] b = BigIntegers.asUnsignedByteArray(out.length, v);
        System.arraycopy(b, 0, out, 0, out.length);
    }
}
