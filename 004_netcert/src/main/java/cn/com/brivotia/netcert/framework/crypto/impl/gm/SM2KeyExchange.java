/*
 * Implements both sides of an SM2 key agreement using SM2GMParameter's curve and one static
 * SecureRandom. genKeyPair(byte[], byte[]) draws a scalar in [1, n-1] and writes it together with
 * its 65-byte point encoding, and main uses it for each party's static pair and ephemeral pair.
 * genSessionKeyClient (responder B) and genSessionKeyServer (initiator A) each combine their own
 * private and random scalars with the peer's public and ephemeral points. Each then hashes the
 * shared point followed by ZA and ZB, in that order, through SM2Util.kdf. Matching inputs give
 * both sides the same klen bytes; a point at infinity gives null, as does a server-side rb that
 * fails to decode.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECPoint;
import cn.com.brivotia.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2密钥交换协议。
 */
public class SM2KeyExchange {
    // SM2算法实现中的一些常数
    private static final int SM2_SIZE = 32;
    /**
     * Equals 2^127 (a one bit followed by 127 zeros). w2 - 1 masks the low 127 bits, so xbar = w2
     * + (x & (w2 - 1)) keeps the low 127 bits of a coordinate and sets bit 127; low bits equal to
     * 5 give 2^127 + 5.
     */
    private static final BigInteger w2 = new BigInteger(
                                                        "80000000000000000000000000000000",
                                                        16);
    /**
     * Cofactor; multiplying by 1 leaves tA and tB unchanged.
     */
    private static final BigInteger h = BigInteger.ONE;
    private static final ECPoint gmg = SM2GMParameter.gmg;
    private static final BigInteger gmn = SM2GMParameter.gmn;
    private static int nBitLength = gmn.bitLength();
    /**
     * Created once when the class loads and shared by every key-generation call.
     */
    private static SecureRandom random = getSecureRandom();

    /**
     * 取得一个安全的随机数。
     * 
     * @return 随机数发生器。
     */
    public static SecureRandom getSecureRandom() {
        // Prefers the SHA1PRNG provider; if getInstance throws, falls back to the default
        // SecureRandom, so the result is never null.
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (Exception exp) {
            random = new SecureRandom();
        }
        return random;
    }

    /**
     * 产生椭圆曲线的一个点。
     * 
     * @param kg
     *            椭圆曲线上的一个点。
     * @param k
     *            产生的私钥（随机数）。
     */
    public static void genKeyPair(ECPoint kg, BigInteger k) {
        do {
            k = new BigInteger(nBitLength, random);
            k = k.mod(gmn);
        } while (k.compareTo(BigInteger.ZERO) <= 0);
        kg = gmg.multiply(k);
    }

    /**
     * 产生椭圆曲线的一个点。
     * 
     * @param rabi
     *            大数表示私钥。
     * @param ra
     *            椭圆曲线上的一个点。
     */
    public static void genKeyPair(byte[] rabi, byte[] ra) {
        BigInteger k = null;
        ECPoint kg = null;
        // new BigInteger(nBitLength, random) lies in [0, 2^nBitLength - 1]; reducing mod n and
        // retrying on zero leaves k in [1, n-1].
        do {
            k = new BigInteger(nBitLength, random);
            k = k.mod(gmn);
        } while (k.compareTo(BigInteger.ZERO) <= 0);
        kg = gmg.multiply(k);
        byte[] kbi = BigIntegers.asUnsignedByteArray(k);
        // rabi must be at least as long as the unsigned magnitude of k; a shorter k is right-aligned.
        System.arraycopy(kbi, 0, rabi, rabi.length - kbi.length, kbi.length);
        // Copies exactly 65 bytes of the encoding, so ra needs at least 65; genSessionKeyClient
        // reads bytes 1..32 of such an array as the x coordinate.
        System.arraycopy(SM2Util.point2octect(kg), 0, ra, 0, 65);
    }

    /**
     * 产生会话密钥（作为客户端）。
     * 
     * @param ra
     *            发起者（服务器）的临时公钥。
     * @param pka
     *            发起者（服务器）的公钥。
     * @param rb
     *            响应者（客户端1）的临时公钥。
     * @param pkb
     *            响应者（客户端1）的公钥。
     * @param rba
     *            响应者（客户端1）的随机数。
     * @param dba
     *            响应者（客户端1）的私钥。
     * @param ida
     *            发起者（服务器）的身份ID。
     * @param idb
     *            响应者（客户端1）的身份ID。
     * @param klen
     *            会话密钥的长度，字节。
     * @return 会话密钥。
     */
    public static byte[] genSessionKeyClient(byte[] ra, byte[] pka, byte[] rb,
                                             byte[] pkb, byte[] rba, byte[] dba,
                                             byte[] ida, byte[] idb, int klen) {
        // x2 first receives rb's x coordinate (bytes 1..32) and is later overwritten with V's x by
        // point2octect, so x2bar must be taken before that call.
        byte[] x2 = new byte[SM2_SIZE];
        byte[] y2 = new byte[SM2_SIZE];
        System.arraycopy(rb, 1, x2, 0, SM2_SIZE);
        ECPoint rap;
        ECPoint pap;
        BigInteger x2bi = new BigInteger(1, x2);
        BigInteger x2bar = w2.add(x2bi.and(w2.add(BigInteger.ONE.negate())));
        BigInteger db = new BigInteger(1, dba);
        BigInteger k = new BigInteger(1, rba);
        BigInteger tb = (db.add(x2bar.multiply(k)).mod(gmn)).multiply(h);
        rap = SM2Util.octect2point(ra);
        pap = SM2Util.octect2point(pka);
        ECPoint v;
        // V = [tB](PA + [x1bar]RA), evaluated as [tB]PA + [x1bar*tB]RA; the product x1bar*tB is
        // left unreduced, which yields the same point because RA is a multiple of G, whose order
        // is n.
        v = pap.multiply(tb);
        BigInteger x1bar = w2.add(rap.getX().toBigInteger()
                .and(w2.add(BigInteger.ONE.negate())));
        v = v.add(rap.multiply(x1bar.multiply(tb)));
        // A point at infinity has no coordinates to hash, so no key is returned.
        if (v.isInfinity())
            return null;
        byte[] za = SM2Util.getZA(ida, pka);
        byte[] zb = SM2Util.getZA(idb, pkb);
        // KDF input is xV || yV || ZA || ZB; the server builds the same order from U, which equals
        // V when both sides hold matching keys.
        byte[] x2y2 = new byte[SM2_SIZE * 2 + za.length + zb.length];
        SM2Util.point2octect(v, x2, y2);
        System.arraycopy(x2, 0, x2y2, 0, SM2_SIZE);
        System.arraycopy(y2, 0, x2y2, SM2_SIZE, SM2_SIZE);
        System.arraycopy(za, 0, x2y2, SM2_SIZE * 2, za.length);
        System.arraycopy(zb, 0, x2y2, SM2_SIZE * 2 + za.length, zb.length);
        byte[] kb = new byte[klen];
        System.arraycopy(SM2Util.kdf(x2y2, klen), 0, kb, 0, klen);
        return kb;
    }

    /**
     * 产生会话密钥（作为服务器）。
     * 
     * @param rabi
     *            发起者（服务器）的随机数。
     * @param ra
     *            发起者（服务器）的临时公钥。
     * @param daa
     *            发起者（服务器）的私钥。
     * @param rb
     *            响应者（客户端1）的临时公钥。
     * @param pka
     *            发起者（服务器）的公钥。
     * @param pkb
     *            响应者（客户端1）的公钥。
     * @param ida
     *            发起者（服务器）的身份ID。
     * @param idb
     *            响应者（客户端1）的身份ID。
     * @param klen
     *            会话密钥的长度。
     * @return 会话密钥。
     */
    public static byte[] genSessionKeyServer(byte[] rabi, byte[] ra,
                                             byte[] daa, byte[] rb,
                                             byte[] pka, byte[] pkb,
                                             byte[] ida, byte[] idb, int klen) {
        ECPoint rap = null;
        ECPoint rbp = null;
        ECPoint pbp = null;
        // 计算tA
        rap = SM2Util.octect2point(ra);
        BigInteger x1bar = w2.add(rap.getX().toBigInteger()
                .and(w2.add(BigInteger.ONE.negate())));
        // tA = (x1bar * rA + dA) mod n, the initiator's counterpart to the client's tB.
        BigInteger ta = x1bar.multiply(new BigInteger(1, rabi)).add(
                new BigInteger(1, daa));
        ta = ta.mod(gmn);
        ta = ta.multiply(h);
        // 计算U=[ta]*(Pb+[xb(bar)]*Rb)
        rbp = SM2Util.octect2point(rb);
        // A null decoding of rb ends the exchange with no key.
        if (rbp == null) {
            return null;
        }
        BigInteger x2bar = w2.add(rbp.getX().toBigInteger()
                .and(w2.add(BigInteger.ONE.negate())));
        pbp = SM2Util.octect2point(pkb);
        // U = [tA](PB + [x2bar]RB), evaluated as [tA*x2bar]RB + [tA]PB.
        ECPoint up = rbp;
        up = up.multiply(ta.multiply(x2bar));
        up = up.add(pbp.multiply(ta));
        if (up.isInfinity()) {
            return null;
        }
        // 计算KA
        byte[] xu = new byte[SM2_SIZE];
        byte[] yu = new byte[SM2_SIZE];
        SM2Util.point2octect(up, xu, yu);
        byte[] za = SM2Util.getZA(ida, pka);
        byte[] zb = SM2Util.getZA(idb, pkb);
        byte[] x2y2 = new byte[SM2_SIZE * 2 + za.length + zb.length];
        System.arraycopy(xu, 0, x2y2, 0, SM2_SIZE);
        System.arraycopy(yu, 0, x2y2, SM2_SIZE, SM2_SIZE);
        System.arraycopy(za, 0, x2y2, SM2_SIZE * 2, za.length);
        System.arraycopy(zb, 0, x2y2, SM2_SIZE * 2 + za.length, zb.length);
        byte[] ka = new byte[klen];
        System.arraycopy(SM2Util.kdf(x2y2, klen), 0, ka, 0, klen);
        return ka;
    }

    /**
     * 测试用。
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Self-test: builds static and ephemeral pairs for both parties, derives the key on each
        // side and prints client=server byte pairs, which match when the exchange agrees.
        byte[] da = new byte[SM2_SIZE];
        byte[] db = new byte[SM2_SIZE];
        byte[] pka = new byte[65];
        byte[] pkb = new byte[65];
        genKeyPair(da, pka);
        genKeyPair(db, pkb);
        byte[] rabi = new byte[SM2_SIZE];
        byte[] ra = new byte[65];
        genKeyPair(rabi, ra);
        byte[] rbbi = new byte[SM2_SIZE];
        byte[] rb = new byte[65];
        genKeyPair(rbbi, rb);
        byte[] ida = "PARTY-A@SAMPLE.EXAMPLE".getBytes();
        byte[] idb = "PARTY-B@SAMPLE.EXAMPLE".getBytes();
        int klen = 128;
        byte[] kb = genSessionKeyClient(ra, pka, rb, pkb, rbbi, db, ida, idb,
                                        klen);
        byte[] ka = genSessionKeyServer(rabi, ra, da, rb, pka, pkb, ida, idb,
                                        klen);
        for (int i = 0; i < klen; i++) {
            System.out.println(String.format("%02X", kb[i]) + "="
                    + String.format("%02X", ka[i]));
        }
    }
}
