/*
 * Drives a CSP on a USB key through a native Windows enrollment library loaded with JNA. It can
 * list providers and certificates, generate a signing key with its P10 request, generate and
 * import an encryption key pair, import and export certificates, and sign data. The static
 * initializer extracts the DLL that matches the JVM's bitness, binds this class's native methods
 * to it and keeps one library handle that every call shares until free releases it. Most instance
 * methods first select the instance's provider in the library, then call the native function. Only
 * an HRESULT of zero counts as success; on failure the library's error text is fetched into an
 * exception.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.util.Base64;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.OaIdl.SAFEARRAY;
import com.sun.jna.platform.win32.OaIdl.VARIANT_BOOL;
import com.sun.jna.platform.win32.Variant.VARIANT;
import com.sun.jna.platform.win32.WTypes.BSTR;
import com.sun.jna.platform.win32.WTypes.BSTRByReference;
import com.sun.jna.platform.win32.WinDef.ULONG;
import com.sun.jna.platform.win32.WinNT.HRESULT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class UsbKeyCSPImpl implements IHSM {

    private static FileLogger log = FileLogger.getLogger(UsbKeyCSPImpl.class);

    private static NativeLibrary nativeLib;

    /**
     * Handle from getLibraryHandle, passed as the first argument of every native call; set to null
     * only by free.
     */
    private static Pointer handle;

    /**
     * Temporary copy of the DLL that the library is loaded from; free deletes it.
     */
    private static File enrollLib;

    /**
     * Provider name that setProvider selects in the library before each key, certificate or
     * signing call, and that listCert uses to filter certificates.
     */
    private String provider;

    /**
     * 从jar包释放dll库文件到临时文件并加载
     */
    static {
        // This property is "32" or "64", so the resource read is the _x32 or _x64 DLL, matching
        // the JVM that has to load it.
        String bit = System.getProperty("sun.arch.data.model");
        byte[] buffer = new byte[4096];
        int readBytes;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            // The library is loaded from a file path, so the DLL bundled as a class-path resource
            // is first copied to a temp file.
            enrollLib = File.createTempFile("XSKFCSPEnroll_", ".dll");
            in = UsbKeyCSPImpl.class
                    .getResourceAsStream("/cn/com/brivotia/netcert/framework/crypto/impl/ukey/XSKFCSPEnroll_x" + bit + ".dll");
            out = new FileOutputStream(enrollLib);
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            out.close();
            in.close();
            nativeLib = NativeLibrary.getInstance(enrollLib.getAbsolutePath());
            // bind the native methods of this class to the functions of the library with matching names
            Native.register(nativeLib);
            // obtain the library handle used by all further calls
            handle = getLibraryHandle();
        } catch (Exception e) {
            log.errlog("load DLL fail", e);
            // A static initializer that throws fails class initialization, so no method of this
            // class can run at all. A missing resource also ends here, since getResourceAsStream
            // then returns null and the first read throws a NullPointerException.
            throw new RuntimeException(e);
        }
    }

    private native static Pointer getLibraryHandle();

    private native static void releaseLibraryHandle(Pointer libraryHandle);

    /**
     * Switches the library's own error window on or off; callers turn it on only around calls
     * whose errors should be shown and off again afterwards.
     */
    private native static HRESULT isShowErrorWindow(Pointer libraryHandle, VARIANT_BOOL isShow);

    /**
     * Fetches the text of the library's last error; every caller uses it only after a failed call
     * and ignores its own HRESULT.
     */
    private native static HRESULT getEnrollError(Pointer libraryHandle, BSTRByReference lpstrError);

    private native static HRESULT rsa_csp_listProvider(Pointer libraryHandle, VARIANT.ByReference SAFEARRAY_lpstrProviderList);

    private native static HRESULT rsa_csp_getCountOfCert(Pointer libraryHandle, IntByReference iCount);

    private native static HRESULT rsa_csp_getCertInfo(Pointer libraryHandle, int iCertNum, VARIANT.ByReference SAFEARRAY_lpstrCertInfoList);

    private native static HRESULT rsa_csp_setProvider(Pointer libraryHandle, BSTR bstrProvider);

    private native static HRESULT rsa_csp_signData(Pointer libraryHandle, BSTR bstrContainerName, BSTR bstrInputData, BSTR bstrHashAlg,
            BSTRByReference lpstrSignedData);

    private native static HRESULT rsa_csp_genContainerP10(Pointer libraryHandle, VARIANT_BOOL vbIsSign, ULONG ulNumKeyBits,
            BSTR bstrContainerName, BSTR bstrProviderName, BSTR bstrSubjectDN, BSTR bstrSignAlg, VARIANT_BOOL vbIsExportable,
            VARIANT_BOOL vbIsStrongPwd, VARIANT.ByReference SAFEARRAY_lpstrP10DerData);

    private native static HRESULT rsa_csp_genEncKeyPair(Pointer libraryHandle, BSTRByReference lpstrKeyPairEnv);

    private native static HRESULT rsa_csp_importSignX509Cert(Pointer libraryHandle, BSTR bstrContainerName, BSTR bstrX509Cert);

    private native static HRESULT rsa_csp_importEncX509Cert(Pointer libraryHandle, BSTR bstrContainerName, BSTR bstrEncX509Cert,
            BSTR bstrKeyPairEnv, BSTR bstrEncX509CertPin, VARIANT_BOOL vbIsExportable, VARIANT_BOOL vbIsStrongPwd);

    private native static HRESULT rsa_csp_exportSignX509Cert(Pointer libraryHandle, BSTR bstrContainerName, BSTRByReference lpstrSignX509Cert);

    private native static HRESULT rsa_csp_exportEncX509Cert(Pointer libraryHandle, BSTR bstrContainerName, BSTRByReference lpstrEncX509Cert);

    private native static HRESULT rsa_csp_delEncKeyPair(Pointer libraryHandle);

    /**
     * Static, so it needs no provider and no instance. The names come from the SAFEARRAY the
     * library fills, with the count taken from its first bound. A failing call is logged and gives
     * an empty array rather than an exception.
     */
    public static String[] listProvider() {
        List<String> result = new ArrayList<String>();
        isShowErrorWindow(handle, new VARIANT_BOOL(true));
        VARIANT.ByReference parameter = new VARIANT.ByReference();
        HRESULT hr = rsa_csp_listProvider(handle, parameter);
        if (hr.intValue() == 0) {
            SAFEARRAY.ByReference sa = (SAFEARRAY.ByReference) parameter.getValue();
            int cnt = sa.rgsabound[0].cElements.intValue();
            for (int i = 0; i < cnt; i++) {
                result.add(element(sa, i).stringValue());
            }
        } else {
            log.errlog("rsa_csp_listProvider fail: " + hr.intValue());
        }
        // Turned off on both paths, so the window setting does not carry into later calls.
        isShowErrorWindow(handle, new VARIANT_BOOL(false));
        return result.toArray(new String[0]);
    }

    public UsbKeyCSPImpl(String provider) {
        this.provider = provider;
    }

    @Override
    @Deprecated
    public void init() {
    }

    @Override
    @Deprecated
    public void release() {
    }

    @Override
    @Deprecated
    public void setSupportedSymAlg_GM(String[] alg) {
    }

    @Override
    @Deprecated
    public String[] getSupportedSymAlg_GM() {
        return null;
    }

    /**
     * Each certificate's info is an eight-element array: provider, container, subject, issuer,
     * notBefore, notAfter, serial number and key type. A type of "SIGN" keeps AT_SIGNATURE entries
     * and "ENC" keeps AT_KEYEXCHANGE entries, both matched case-insensitively. Any other type
     * matches nothing and gives an empty array. This method does not call setProvider; the
     * provider filter is applied here in Java.
     */
    public CspCertInfo[] listCert(String type) {
        List<CspCertInfo> result = new ArrayList<CspCertInfo>();
        isShowErrorWindow(handle, new VARIANT_BOOL(true));
        IntByReference iCount = new IntByReference();
        HRESULT hr = rsa_csp_getCountOfCert(handle, iCount);
        if (hr.intValue() == 0) {
            // An index whose info cannot be read is logged and skipped, so the result can hold
            // fewer certificates than the count; a failed count gives an empty array.
            for (int i = 0; i < iCount.getValue(); i++) {
                VARIANT.ByReference certInfo = new VARIANT.ByReference();
                HRESULT hr1 = rsa_csp_getCertInfo(handle, i, certInfo);
                if (hr1.intValue() == 0) {
                    SAFEARRAY.ByReference sa = (SAFEARRAY.ByReference) certInfo.getValue();
                    VARIANT provider = element(sa, 0);
                    VARIANT container = element(sa, 1);
                    VARIANT subject = element(sa, 2);
                    VARIANT issuer = element(sa, 3);
                    VARIANT notBefore = element(sa, 4);
                    VARIANT notAfter = element(sa, 5);
                    VARIANT sn = element(sa, 6);
                    VARIANT keyType = element(sa, 7);
                    if (("SIGN".equalsIgnoreCase(type) && "AT_SIGNATURE".equalsIgnoreCase(keyType.stringValue()))
                            || ("ENC".equalsIgnoreCase(type) && "AT_KEYEXCHANGE".equalsIgnoreCase(keyType.stringValue()))) {
                        // An exact, case-sensitive comparison with this instance's provider name.
                        // The key type is only used for the filter and is not copied into
                        // CspCertInfo.
                        if (this.provider.equals(provider.stringValue())) {
                            // 过滤provider不匹配的证书
                            CspCertInfo csi = new CspCertInfo();
                            csi.provider = provider.stringValue();
                            csi.container = container.stringValue();
                            csi.subject = subject.stringValue();
                            csi.issuer = issuer.stringValue();
                            csi.notBefore = notBefore.stringValue();
                            csi.notAfter = notAfter.stringValue();
                            csi.sn = sn.stringValue();
                            result.add(csi);
                        }
                    }
                } else {
                    log.errlog("rsa_csp_listProvider fail: " + hr1.intValue());
                }
            }
        } else {
            log.errlog("rsa_csp_getCountOfCert fail: " + hr.intValue());
        }
        isShowErrorWindow(handle, new VARIANT_BOOL(false));
        return result.toArray(new CspCertInfo[0]);
    }

    /**
     * Returns two strings read from the returned array: index 0 is the container name the library
     * chose, index 1 is the P10 data.
     */
    public String[] genP10(int keyLen, String subject) throws CryptoException {
        setProvider();
        VARIANT.ByReference keyInfo = new VARIANT.ByReference();
        // This always asks for a signing key (true), which is neither exportable nor
        // strong-password protected. It passes "sha1" as the signature algorithm, an empty
        // container name, and an empty provider name, so the provider set by setProvider is the one used.
        HRESULT hr = rsa_csp_genContainerP10(handle, new VARIANT_BOOL(true), new ULONG(keyLen), new BSTR(""), new BSTR(""),
                new BSTR(subject), new BSTR("sha1"), new VARIANT_BOOL(false), new VARIANT_BOOL(false), keyInfo);
        if (hr.intValue() == 0) {
            String[] ret = new String[2];
            SAFEARRAY.ByReference sa = (SAFEARRAY.ByReference) keyInfo.getValue();
            VARIANT container = element(sa, 0);
            VARIANT p10 = element(sa, 1);
            ret[0] = container.stringValue();
            ret[1] = p10.stringValue();
            return ret;
        } else {
            // The checked CryptoException carries the library's error text, not the HRESULT, which
            // only goes to the log.
            log.errlog("rsa_csp_genContainerP10 fail: " + hr.intValue());
            BSTRByReference error = new BSTRByReference();
            getEnrollError(handle, error);
            throw new CryptoException(error.getString());
        }
    }

    /**
     * Imports the certificate under the given container of the provider that setProvider has just
     * selected.
     */
    public void importCert(String container, String base64Cert) {
        setProvider();
        isShowErrorWindow(handle, new VARIANT_BOOL(true));
        // A failed import is logged and thrown as an unchecked exception. The error window
        // turned on just above also shows it.
        HRESULT hr = rsa_csp_importSignX509Cert(handle, new BSTR(container), new BSTR(base64Cert));
        isShowErrorWindow(handle, new VARIANT_BOOL(false));
        if (hr.intValue() != 0) {
            log.errlog("rsa_csp_importSignX509Cert fail: " + hr.intValue());
            BSTRByReference error = new BSTRByReference();
            getEnrollError(handle, error);
            throw new IllegalStateException(error.getString());
        }
    }

    /**
     * Any type other than "SIGN" (compared case-insensitively), null included, exports the
     * encryption certificate. The string the library returns is handed back unchanged.
     */
    public String exportCertBase64(String type, String container) throws CryptoException {
        setProvider();
        BSTRByReference base64Cert = new BSTRByReference();
        HRESULT hr = null;
        if ("SIGN".equalsIgnoreCase(type)) {
            hr = rsa_csp_exportSignX509Cert(handle, new BSTR(container), base64Cert);
        } else {
            hr = rsa_csp_exportEncX509Cert(handle, new BSTR(container), base64Cert);
        }
        if (hr.intValue() == 0) {
            return base64Cert.getString();
        } else {
            log.errlog("export cert fail: " + hr.intValue());
            BSTRByReference error = new BSTRByReference();
            getEnrollError(handle, error);
            throw new CryptoException(error.getString());
        }
    }

    /**
     * Not supported by this implementation and always throws; the other deprecated key and verify
     * methods below behave the same way.
     */
    @Override
    @Deprecated
    public byte[][] genEncKeyPair(byte[] kekValue, String algId, int method, char[] pin, String curve, String extra1, String extra2,
            int keySlot) throws CryptoException {
        throw new CryptoException("not support");
    }

    /**
     * Creates the encryption key pair in the library and returns its string form. importEncKeyPair
     * later takes that string back as imKeyPair, together with the issued certificate.
     */
    public String genTmpKeyPair() throws CryptoException {
        setProvider();
        BSTRByReference keyPair = new BSTRByReference();
        HRESULT hr = rsa_csp_genEncKeyPair(handle, keyPair);
        if (hr.intValue() == 0) {
            return keyPair.getString();
        } else {
            log.errlog("rsa_csp_genEncKeyPair fail: " + hr.intValue());
            BSTRByReference error = new BSTRByReference();
            getEnrollError(handle, error);
            throw new CryptoException(error.getString());
        }
    }

    @Override
    @Deprecated
    public byte[] genKEK(int keyLength, String algId, int method, char[] pin, String extra1) throws CryptoException {
        throw new CryptoException("not support");
    }

    @Override
    @Deprecated
    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrappedKek, byte[] kekDigest, String padding, String encAlgId, String mode,
            char[] pin, PublicKey key, String curve) throws CryptoException {
        throw new CryptoException("not support");
    }

    /**
     * Sends the certificate, the key-pair string and its PIN in one call, under the given
     * container of the provider selected just before.
     */
    public void importEncKeyPair(String container, String base64Cert, String imKeyPair, String imKeyPairPin) {
        setProvider();
        isShowErrorWindow(handle, new VARIANT_BOOL(true));
        // Both flags are false, so the imported key is not exportable and no strong password is
        // requested. A failed import is reported to the caller as an unchecked exception.
        HRESULT hr = rsa_csp_importEncX509Cert(handle, new BSTR(container), new BSTR(base64Cert), new BSTR(imKeyPair), new BSTR(imKeyPairPin),
                new VARIANT_BOOL(false), new VARIANT_BOOL(false));
        isShowErrorWindow(handle, new VARIANT_BOOL(false));
        if (hr.intValue() != 0) {
            log.errlog("rsa_csp_importEncX509Cert fail: " + hr.intValue());
            BSTRByReference error = new BSTRByReference();
            getEnrollError(handle, error);
            throw new IllegalStateException(error.getString());
        }
        // The temporary encryption key pair is deleted only after a successful import, so a key
        // pair from genTmpKeyPair is kept when the import fails.
        rsa_csp_delEncKeyPair(handle);
    }

    @Override
    @Deprecated
    public byte[] reWrapPrivKeyByKek(String encAlgId, byte[] kekDigest, byte[] wrappedPrivKey, byte[] wrappedKek, String algId, int privKeySlot,
            String padding, char[] pin) throws CryptoException {
        throw new CryptoException("not support");
    }

    /**
     * Maps alg to the library's hash name. SHA256withRSA gives sha256, while SHA1withRSA, null and
     * any other value give sha1. The data is passed as text, so signData is decoded as UTF-8
     * first. The library returns the signature in Base64, which is decoded here to raw bytes.
     */
    @Override
    public byte[] sign(String container, int signLoginMethod, char[] pin, byte[] signData, String alg, String algParams) throws CryptoException {
        setProvider();
        String hashAlg = "sha1";
        if ("SHA1withRSA".equalsIgnoreCase(alg)) {
            hashAlg = "sha1";
        } else if ("SHA256withRSA".equalsIgnoreCase(alg)) {
            hashAlg = "sha256";
        }
        try {
            BSTRByReference signature = new BSTRByReference();
            // Decoding with new String replaces any byte sequence that is not valid UTF-8, so the
            // text sent to the library matches signData only when it holds UTF-8.
            HRESULT hr = rsa_csp_signData(handle, new BSTR(container), new BSTR(new String(signData, "UTF-8")), new BSTR(hashAlg), signature);
            if (hr.intValue() == 0) {
                return Base64.decode(signature.getString());
            } else {
                log.errlog("rsa_csp_signData fail: " + hr.intValue());
                BSTRByReference error = new BSTRByReference();
                getEnrollError(handle, error);
                throw new CryptoException(error.getString());
            }
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    @Override
    @Deprecated
    public boolean verify(byte[] content, byte[] signature, PublicKey pubKey, String alg, String algParam) throws CryptoException {
        throw new CryptoException("not support");
    }

    @Override
    @Deprecated
    public PublicKey exportPublicKey(String algId, String curve, String extra1, int pubKeySlot, char[] pin) throws CryptoException {
        throw new CryptoException("not support");
    }

    /**
     * Releases the shared handle, unbinds the native methods, disposes of the library and deletes
     * the temp DLL. The state is static, so this affects every instance. The static initializer
     * does not run again, so native calls cannot be made again in this JVM. The null check only
     * keeps a repeated call from releasing the handle twice.
     */
    public static void free() {
        if (handle != null) {
            releaseLibraryHandle(handle);
            handle = null;
        }
        Native.unregister();
        nativeLib.dispose();
        enrollLib.delete();
    }

    /**
     * Element i of a one-dimensional SAFEARRAY of VARIANTs, read in place. SAFEARRAY.getElement
     * goes through jna-platform's OleAuto, a stdcall library, which JNA can call only on Windows.
     */
    private static VARIANT element(SAFEARRAY sa, int i) {
        // The element address is pvData plus (i minus the lower bound) times the element size. For
        // example, with lLbound 0 and cbElements 16, element 7 starts 112 bytes in. The VARIANT is
        // then read from that memory directly.
        return new VARIANT(sa.pvData.getPointer().share((i - sa.rgsabound[0].lLbound.longValue()) * sa.cbElements.longValue()));
    }

    /**
     * Selects the provider for the native call that follows. The window is turned off again here,
     * so that call runs with it off unless the calling method turns it back on.
     */
    private void setProvider() {
        isShowErrorWindow(handle, new VARIANT_BOOL(true));
        rsa_csp_setProvider(handle, new BSTR(provider));
        isShowErrorWindow(handle, new VARIANT_BOOL(false));
    }
}
