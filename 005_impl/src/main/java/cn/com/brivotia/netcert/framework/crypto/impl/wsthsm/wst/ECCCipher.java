/*
 * JNA mapping of the native ECC ciphertext structure that MyNativeLibrary's ECC key-exchange and
 * encrypt/decrypt calls fill or read. The order in getFieldOrder fixes the native memory layout.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCCipher extends Structure
{

	public byte x[] = new byte[32];
	public byte y[] = new byte[32];
	public byte M[] = new byte[32];
	public int clength;
	public byte C[] = new byte[16];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "x", "y", "M", "clength", "C" });
	}

	public static class ByValue extends ECCCipher implements Structure.ByValue
	{

	}

	public static class ByReference extends ECCCipher implements Structure.ByReference
	{

	}
}
