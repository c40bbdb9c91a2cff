/*
 * Holds an SM2 ciphertext as four parts (coordinates x and y, M and C) and converts it to and from
 * a DER sequence of two integers and two octet strings; getEncode writes the same layout that
 * parse reads.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;

import java.math.BigInteger;

public class SM2Cipher {
    /**
     * Fixed at 32 bytes; parse right-aligns shorter values into it, leaving leading zero bytes.
     */
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];
    public byte[] M = new byte[32];
    /**
     * Set by parse to the length of C; getEncode does not read it.
     */
    public int cLen;
    public byte[] C = new byte[0];

    /**
     * Requires exactly four elements. Any failure, including the size check itself since it is
     * thrown inside the try, reaches the caller as a CryptoException wrapping the cause.
     */
    public static SM2Cipher parse(byte[] encoded) throws CryptoException {
        try {
            ASN1InputStream ais = new ASN1InputStream(encoded);
            ASN1Sequence seq = (ASN1Sequence) ais.readObject();
            if(seq.size() != 4){
                throw new CryptoException("invalid SM2Cipher content.");
            }
            SM2Cipher sm2Cipher = new SM2Cipher();
            byte[] x = ((DERInteger) seq.getObjectAt(0)).getValue().toByteArray();
            byte[] y = ((DERInteger) seq.getObjectAt(1)).getValue().toByteArray();

            int len = 0;
            // toByteArray may add a leading sign byte or drop leading zeros, so only the last 32
            // bytes at most are copied to the end of the field. Example: a 33-byte value loses its
            // first byte, and a 31-byte value lands at offset 1 behind one zero byte.
            len = x.length > sm2Cipher.x.length ? sm2Cipher.x.length : x.length;
            System.arraycopy(x, x.length - len, sm2Cipher.x, sm2Cipher.x.length-len, len);
            len = y.length > sm2Cipher.y.length ? sm2Cipher.y.length : y.length;
            System.arraycopy(y, y.length - len, sm2Cipher.y, sm2Cipher.y.length-len, len);
            sm2Cipher.M = ((DEROctetString)seq.getObjectAt(2)).getOctets();
            sm2Cipher.C = ((DEROctetString)seq.getObjectAt(3)).getOctets();
            sm2Cipher.cLen = sm2Cipher.C.length;
            return sm2Cipher;
        }catch (Exception e){
            throw new CryptoException(e);
        }
    }

    public byte[] getEncode() throws CryptoException {
        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            // Signum 1 reads the fixed-width arrays as unsigned, so a set top bit does not give a
            // negative integer.
            vector.add(new DERInteger(new BigInteger(1, x)));
            vector.add(new DERInteger(new BigInteger(1, y)));
            vector.add(new DEROctetString(M));
            vector.add(new DEROctetString(C));
            DERSequence seq = new DERSequence(vector);
            return seq.getEncoded();
        }catch (Exception e){
            throw new CryptoException(e);
        }
    }
}
