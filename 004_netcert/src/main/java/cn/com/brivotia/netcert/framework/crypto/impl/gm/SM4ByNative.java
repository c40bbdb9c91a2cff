package cn.com.brivotia.netcert.framework.crypto.impl.gm;

/**
 * SM4算法，供本地库gmIpp加载成功时使用。
 * <p>
 * SoftCryptoAndStore picks this class only after System.loadLibrary("gmIpp") succeeds. No native
 * gmIpp code is part of this build, so it does exactly what SM4Impl does.
 */
public class SM4ByNative extends SM4Impl {
    /**
     * Adds no behaviour; every SM4 operation comes from SM4Impl.
     */
    public SM4ByNative() {
        super();
    }
}
