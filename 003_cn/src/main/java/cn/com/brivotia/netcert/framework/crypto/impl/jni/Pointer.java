/*
 * Wraps one mutable long, p, starting at zero; any holder of the object can update it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jni;

public class Pointer {

    public long p = 0;

    public Pointer() {

    }
}
