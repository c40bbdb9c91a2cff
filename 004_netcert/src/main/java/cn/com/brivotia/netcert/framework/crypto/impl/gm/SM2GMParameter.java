package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECCurve;
import cn.com.brivotia.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * SM2椭圆曲线公钥密码算法推荐曲线参数（GB/T 32918.5）。
 * <p>
 * The curve y^2 = x^3 + ax + b over the prime field Fp, its base point G of order n (cofactor 1),
 * held as the ECPoint of the BouncyCastle 1.45 API that SM2KeyExchange works with.
 */
public class SM2GMParameter {
    /**
     * 素数p。
     */
    public static final BigInteger gmp = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    /**
     * 系数a。
     */
    public static final BigInteger gma = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    /**
     * 系数b。
     */
    public static final BigInteger gmb = new BigInteger(
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    /**
     * 基点G的阶n。
     */
    public static final BigInteger gmn = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    /**
     * 基点G的x坐标。
     */
    private static final BigInteger gmgx = new BigInteger(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    /**
     * 基点G的y坐标。
     */
    private static final BigInteger gmgy = new BigInteger(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    /**
     * 基点G（非压缩形式）。Its curve, gmg.getCurve(), is the SM2 curve.
     */
    public static final ECPoint gmg = new ECCurve.Fp(gmp, gma, gmb).createPoint(gmgx, gmgy, false);
}
