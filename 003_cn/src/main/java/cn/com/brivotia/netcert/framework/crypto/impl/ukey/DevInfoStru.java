/*
 * JNA mapping of the device-information structure that SKF_GetDevInfo fills through a ByReference
 * pointer; it holds three embedded version structs, fixed-size byte arrays and int fields.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DevInfoStru extends Structure {
    /**
     * Nested Structure fields are laid out inline in the parent's memory, not as pointers.
     */
    public VersionStru ver = new VersionStru();
    public byte[] manu = new byte[64];
    public byte[] issuer = new byte[64];
    public byte[] label = new byte[32];
    public byte[] sn = new byte[32];
    public VersionStru hwVer = new VersionStru();
    public VersionStru firmwareVer = new VersionStru();
    public int algSymCap;
    public int algAsymCap;
    public int algHashCap;
    public int devAuthAlgId;
    public int totalSpace;
    public int freeSpace;
    public byte[] reserved = new byte[64];
    public DevInfoStru() {
    }
    @Override
    protected List getFieldOrder(){
        // Native offsets follow this list, so it must match the native struct exactly.
        return Arrays.asList("ver","manu","issuer","label","sn","hwVer","firmwareVer","algSymCap","algAsymCap","algHashCap","devAuthAlgId","totalSpace","freeSpace","reserved");
    }
    public static class ByValue extends DevInfoStru implements Structure.ByValue{
    }
    public static class ByReference extends DevInfoStru implements Structure.ByReference{
    }
}
