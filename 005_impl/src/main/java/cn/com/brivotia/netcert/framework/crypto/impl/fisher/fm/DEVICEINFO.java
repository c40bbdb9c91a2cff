package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of the GM/T 0018 device information struct filled by SDF_GetDeviceInfo; array sizes
 * fix the native layout, so they must match the library's struct exactly.
 */
public class DEVICEINFO extends Structure {
	/**
	 * Layout: 40 + 16 + 16 = 72 bytes, then seven 4-byte ints counting the two of AsymAlgAbility,
	 * 100 bytes in all.
	 */
	public byte[] IssuerName = new byte[40];
	public byte[] DeviceName = new byte[16];
	public byte[] DeviceSerial = new byte[16];
	/**
	 * Java ints are signed, so a native value of 2^31 or more reads as negative.
	 */
	public int DeviceVersion;
	public int StandardVersion;
	public int[] AsymAlgAbility = new int[2];
	public int SymAlgAbility;
	public int HashAlgAbility;
	public int BufferSize;

	public DEVICEINFO() {
	}

	/**
	 * JNA lays out native memory in this order, so it must follow the native struct field order,
	 * not Java declaration order.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "IssuerName", "DeviceName", "DeviceSerial", "DeviceVersion",
				"StandardVersion", "AsymAlgAbility", "SymAlgAbility", "HashAlgAbility", "BufferSize" });
	}

	public static class ByValue extends DEVICEINFO implements Structure.ByValue {

	}

	public static class ByReference extends DEVICEINFO implements Structure.ByReference {

	}
}
