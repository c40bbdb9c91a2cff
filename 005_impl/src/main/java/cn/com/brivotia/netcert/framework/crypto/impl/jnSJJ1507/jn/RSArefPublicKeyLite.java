/*
 * JNA mapping of the native RSA public key struct: bits, then 256-byte m and e in that order.
 * genEncoded returns 4 + 256 = 260 bytes: the 4 bytes from CipherUtil.intToBytes(bits), then all
 * of m.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

 /*
	 * typedef struct RSArefPublicKeyStruct { unsigned int bits; unsigned char
	 * m[RSAref_MAX_LEN]; unsigned char e[RSAref_MAX_LEN]; }RSArefPublicKey ;
	 */
public class RSArefPublicKeyLite extends Structure {
     public int bits;
     public byte[] m=new byte[MyNativeLibrary.RSAref_MAX_LEN];
     public byte[] e=new byte[MyNativeLibrary.RSAref_MAX_LEN];
     
     
     public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference{
   
     }
     
     public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue{
   
     }
     

 	/**
 	 * The order must match the C struct in the block comment, since JNA computes each field's
 	 * native offset from it.
 	 */
 	protected List getFieldOrder() {
		return Arrays.asList("bits", "m","e");
	}

	// RSA密钥打包（不含e）
	public byte[] genEncoded(){ 
		  byte[] bitsBytes=CipherUtil.intToBytes(bits);
		  byte[] output=new byte[4+MyNativeLibrary.RSAref_MAX_LEN];
		  int offset=0;
		  System.arraycopy(bitsBytes, 0, output, offset, 4);
		  offset+=4;
		  // m is copied whole at offset 4, filling bytes 4-259 whatever the key's actual bit
		  // count.
		  System.arraycopy(this.m, 0, output, offset, MyNativeLibrary.RSAref_MAX_LEN);
		  return output; 
	}

}
