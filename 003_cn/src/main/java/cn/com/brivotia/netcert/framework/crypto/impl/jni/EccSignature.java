/*
 * Holds a signature as two 64-byte arrays, r and s, allocated fresh for each instance.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jni;

public class EccSignature {
    public byte r[] = new byte[64];

    public byte s[] = new byte[64];

    public EccSignature() {

    }
}
