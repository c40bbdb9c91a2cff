/*
 * Holds an ECC signature as 64-byte r and s buffers filled through JNA, and re-encodes them as a
 * DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.ECCref_MAX_LEN;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * ECC签名数据结构
 * 
 */
public class ECCSignature extends Structure {
	
    public byte[] r = new byte[ECCref_MAX_LEN];	// ECC签名值的r部分

    public byte[] s = new byte[ECCref_MAX_LEN];	// ECC签名值的s部分

	/**
	 * JNA lays out the fields in this order, so it must match the native struct.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"r", "s"});
	}

    /**
     * 取r、s的后32字节，编码为DER格式的SEQUENCE{r, s}
     */
    public byte[] genEncoded() {
    	
    	byte[] tf1 = new byte[32];
    	byte[] tf2 = new byte[32];
    	byte[] tmp = new byte[ECCref_MAX_LEN];
    	// Only bytes 32 to 63 of each 64-byte buffer are read; anything in the first 32 bytes is
    	// dropped.
    	System.arraycopy(this.r, 32, tf1, 0, 32);
    	System.arraycopy(this.s, 32, tf2, 0, 32); 
    	
    	// Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or above still gives a
    	// positive INTEGER.
    	DERInteger dr = new DERInteger(new BigInteger(1,tf1));
		DERInteger ds = new DERInteger(new BigInteger(1,tf2));

		DERSequence aa = new DERSequence(new ASN1Encodable[]{dr,ds});
		try {
			tmp = aa.getEncoded();
		} catch (IOException e) {
			// If encoding fails, an empty array is returned instead of an exception being thrown.
			tmp = new byte[0];
		}
		return tmp;
    }
    
	public static class ByValue extends ECCSignature implements Structure.ByValue {}
    
	public static class ByReference extends ECCSignature implements Structure.ByReference {}
    
}
