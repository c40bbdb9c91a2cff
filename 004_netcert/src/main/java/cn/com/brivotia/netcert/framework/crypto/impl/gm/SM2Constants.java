/*
 * Supplies shared values for SM2 curve arithmetic. The small integers 1, 2, 3, 4 and 8 and the
 * curve coefficient gma are held as field elements modulo SM2GMParameter.gmp, and the base point
 * gmg is wrapped as a JPECPoint.Fp.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import cn.com.brivotia.math.ec.ECConstants;
import cn.com.brivotia.math.ec.ECFieldElement;

import java.math.BigInteger;

public interface SM2Constants {
    /**
     * Reading any field here first initializes SM2GMParameter, because every value is built from
     * its gmp, gma or gmg.
     */
    public static final ECFieldElement ONE = new ECFieldElement.Fp(SM2GMParameter.gmp, ECConstants.ONE);
    public static final ECFieldElement TWO = new ECFieldElement.Fp(SM2GMParameter.gmp, ECConstants.TWO);
    public static final ECFieldElement FOUR = new ECFieldElement.Fp(SM2GMParameter.gmp, BigInteger.valueOf(4));
    public static final ECFieldElement THREE = new ECFieldElement.Fp(SM2GMParameter.gmp, BigInteger.valueOf(3));
    public static final ECFieldElement EIGHT = new ECFieldElement.Fp(SM2GMParameter.gmp, BigInteger.valueOf(8));
    public static final ECFieldElement A = new ECFieldElement.Fp(SM2GMParameter.gmp, SM2GMParameter.gma);
    public static final JPECPoint jg = new JPECPoint.Fp(SM2GMParameter.gmg);
}
