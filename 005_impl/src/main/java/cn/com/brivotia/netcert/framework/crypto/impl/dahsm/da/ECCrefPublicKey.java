/*
 * Holds an ECC public key as a bit length and 64-byte X and Y buffers in native struct order, and
 * packs the last 32 bytes of each into one 64-byte value.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.ECCref_MAX_LEN;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECCref的公钥结构体
 * 
 */
public class ECCrefPublicKey extends Structure {
	
    public int bits;			// ECC密钥对的模长
    
    public byte[] x = new byte[ECCref_MAX_LEN];	// ECC密钥对的公钥X

    public byte[] y = new byte[ECCref_MAX_LEN];	// ECC密钥对的公钥Y
    
	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"bits", "x", "y"});
	}

    /**
     * 返回X、Y各自后32字节拼接的64字节公钥值
     */
    public byte[] genEncoded() {
    	byte[] tf = new byte[ECCref_MAX_LEN];
    	// ECCref_MAX_LEN/2 is 32, so tf[0..31] takes x[32..63] and tf[32..63] takes y[32..63],
    	// giving X followed by Y.
    	System.arraycopy(this.x, (ECCref_MAX_LEN/2), tf,0,(ECCref_MAX_LEN/2));
    	System.arraycopy(this.y, (ECCref_MAX_LEN/2), tf, (ECCref_MAX_LEN/2), (ECCref_MAX_LEN/2));
     	final byte[] tmp = tf;
    	return tmp;
    }
    
	public ECCrefPublicKey()
	{}
   public ECCrefPublicKey(int bits, byte[] x, byte[] y)
   {
		super();
		this.bits = bits;
		// Each coordinate must be exactly 64 bytes or an IllegalArgumentException is thrown; the
		// caller's arrays are kept, not copied.
		if (x.length != this.x.length)
		{
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length)
		{
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
	}
	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {}
    
	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {}
	
}
