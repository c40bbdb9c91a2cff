/*
 * JNA mapping of a two-byte version record, a major byte followed by a minor byte.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 版本信息(size=2)
 */
public class VersionStru extends Structure {
	/**
	 * (size=1)
	 */
	public byte major;
	/**
	 * (size=1)
	 */
	public byte minor;

	/**
	 * JNA lays fields out in this listed order, so major comes first in native memory.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "major", "minor" });
	}

	public static class ByValue extends VersionStru implements Structure.ByValue {
	}

	public static class ByReference extends VersionStru implements
			Structure.ByReference {
	}
}
