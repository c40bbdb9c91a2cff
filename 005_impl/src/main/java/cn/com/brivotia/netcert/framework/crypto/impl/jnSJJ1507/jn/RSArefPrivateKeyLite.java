/*
 * JNA mapping of the native RSA private key struct in the block comment: bits, then 256-byte m, e
 * and d, then five 128-byte CRT fields, in the order getFieldOrder gives. genEncoded packs the key
 * into one flat 1156-byte array: 4 bytes from CipherUtil.intToBytes(bits), then m, d, prime1,
 * prime2, pexp1, pexp2 and coef, each copied whole.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/*
 typedef struct RSArefPrivateKeyStruct {
unsigned int bits;
unsigned char m[RSAref_MAX_LEN];
unsigned char e[RSAref_MAX_LEN];
unsigned char d[RSAref_MAX_LEN];
unsigned char prime1[RSAref_MAX_PLEN];
unsigned char prime2[RSAref_MAX_PLEN];
unsigned char pexp1[RSAref_MAX_PLEN];
unsigned char pexp2[RSAref_MAX_PLEN];
unsigned char coef[RSAref_MAX_PLEN];
} RSArefPrivateKey; 
 */
public class RSArefPrivateKeyLite extends Structure {
   public int bits;
   /**
    * Sizes come from MyNativeLibrary so the Java layout matches the C struct; changing one length
    * shifts every later field's native offset.
    */
   public byte[] m=new byte[MyNativeLibrary.RSAref_MAX_LEN];
   public byte[] e=new byte[MyNativeLibrary.RSAref_MAX_LEN];
   public byte[] d=new byte[MyNativeLibrary.RSAref_MAX_LEN];
   
   public byte[] prime1=new byte[MyNativeLibrary.RSAref_MAX_PLEN];
   public byte[] prime2=new byte[MyNativeLibrary.RSAref_MAX_PLEN];
   public byte[] pexp1=new byte[MyNativeLibrary.RSAref_MAX_PLEN];
   public byte[] pexp2=new byte[MyNativeLibrary.RSAref_MAX_PLEN];
   public byte[] coef=new byte[MyNativeLibrary.RSAref_MAX_PLEN];
   
   public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference{
 
   }
   
   public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue{
 
   }

	/**
	 * JNA lays the struct out in this order; the names must match the public fields exactly and
	 * follow the C declaration above.
	 */
	protected List getFieldOrder() {
		return Arrays.asList("bits", "m","e","d","prime1","prime2","pexp1","pexp2","coef");
	}

	// RSA密钥打包（不含e）
	public byte[] genEncoded() {
		byte[] bitsBytes = CipherUtil.intToBytes(bits);
		// 4 + 128 * 9 = 1156 bytes: m and d take 256 each (two slots apiece) and the five CRT
		// fields one slot each, so 4 + 512 + 640 = 1156.
		byte[] output = new byte[4 + MyNativeLibrary.RSAref_MAX_PLEN * 9];
		int offset = 0;
		// arraycopy needs intToBytes to return at least 4 bytes; with fewer it throws
		// IndexOutOfBoundsException.
		System.arraycopy(bitsBytes, 0, output, offset, 4);
		offset += 4;
		System.arraycopy(this.m, 0, output, offset, MyNativeLibrary.RSAref_MAX_LEN);
		offset += MyNativeLibrary.RSAref_MAX_LEN;
		System.arraycopy(this.d, 0, output, offset, MyNativeLibrary.RSAref_MAX_LEN);
		offset += MyNativeLibrary.RSAref_MAX_LEN;
		 
		System.arraycopy(this.prime1, 0, output, offset, MyNativeLibrary.RSAref_MAX_PLEN);
		offset += MyNativeLibrary.RSAref_MAX_PLEN;
		System.arraycopy(this.prime2, 0, output, offset, MyNativeLibrary.RSAref_MAX_PLEN);
		offset += MyNativeLibrary.RSAref_MAX_PLEN;
		System.arraycopy(this.pexp1, 0, output, offset, MyNativeLibrary.RSAref_MAX_PLEN);
		offset += MyNativeLibrary.RSAref_MAX_PLEN;
		System.arraycopy(this.pexp2, 0, output, offset, MyNativeLibrary.RSAref_MAX_PLEN);
		offset += MyNativeLibrary.RSAref_MAX_PLEN;
		// No offset advance follows: coef starts at 4 + 256 + 256 + 4 * 128 = 1028 and fills bytes
		// 1028-1155, ending exactly at the array's end.
		System.arraycopy(this.coef, 0, output, offset, MyNativeLibrary.RSAref_MAX_PLEN);
		return output; 
	}

}
