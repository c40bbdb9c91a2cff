/*
 * Holds an ECC private key as a bit length and a 64-byte value D in native struct order, and
 * extracts the last 32 bytes of D as the raw key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.ECCref_MAX_LEN;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECCref的私钥结构体
 * 
 */
public class ECCrefPrivateKey extends Structure {
	
    public int bits;			// ECC密钥对的模长

    public byte[] D = new byte[ECCref_MAX_LEN];	// ECC密钥对的私钥值
    
	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"bits", "D"});
	}

    /**
     * 返回私钥值D的后32字节
     */
    public byte[] genEncoded() {
                
    	byte[] tf = new byte[32];
    	// Copies bytes 32 to 63 of D into a new array, so changing the result does not touch the
    	// struct.
    	System.arraycopy(this.D,32,tf,0,32);
    	final byte[] tmp = tf;
    	return tmp;
    }
    
	public ECCrefPrivateKey()
	{}
    
   public ECCrefPrivateKey(int bits, byte[] d)
   {
		super();
		this.bits = bits;
		// Only a 64-byte d is accepted; the caller's array itself becomes D, and bits is stored
		// unchecked.
		if (d.length != D.length)
		{
			throw new IllegalArgumentException("Wrong array size !");
		}
		D = d;
	}

   public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {}
    
   public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {}
}
