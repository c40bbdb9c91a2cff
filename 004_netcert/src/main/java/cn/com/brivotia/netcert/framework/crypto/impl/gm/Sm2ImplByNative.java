package cn.com.brivotia.netcert.framework.crypto.impl.gm;

/**
 * SM2算法，供本地库gmIpp加载成功时使用。
 * <p>
 * SoftCryptoAndStore picks this class only after System.loadLibrary("gmIpp") succeeds. No native
 * gmIpp code is part of this build, so it does exactly what SM2Impl does.
 */
public class Sm2ImplByNative extends SM2Impl {
    /**
     * Adds no behaviour; every SM2 operation comes from SM2Impl.
     */
    public Sm2ImplByNative() {
        super();
    }
}
