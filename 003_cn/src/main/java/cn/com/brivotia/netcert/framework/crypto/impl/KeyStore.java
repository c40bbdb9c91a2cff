/*
 * Holds a crypto engine from HSM.getInst together with either a trusted certificate list or a key
 * index, password and certificate, and hands them out through getters. Each constructor fills only
 * its own fields, so the getters for the other fields return null. Engine setup failures are
 * rethrown as RuntimeException.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.IKeyStore;

import java.security.cert.X509Certificate;

/**
 * This class implements the <code>IKeyStore</code> interface.
 * It holds an HSM instance together with the key index, password,
 * certificate and the trusted certificates.
 * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore
 */
public class KeyStore implements IKeyStore {
    private IHSM hsm;
    private X509Certificate[] trustCerts;
    private X509Certificate cert;
    private String keyIdx;
    private char[] pwd;
    
    public KeyStore( X509Certificate[] trustCerts ) {
        super();
        try {
            // Gets the engine for an empty algorithm name and, unlike the other constructor, does
            // not call init on it.
            hsm = HSM.getInst( "" );
        } catch ( Exception e ) {
            throw new RuntimeException( "init hsm in KeyStore error", e );
        }
        this.trustCerts = trustCerts;
    }
    
    public KeyStore( String keyAlg, String keyIdx, char[] pwd, X509Certificate cert ) {
        super();
        try {
            hsm = HSM.getInst( keyAlg );
            // The engine is initialised before the key fields are stored, and any failure aborts
            // construction.
            hsm.init();
        } catch ( Exception e ) {
            throw new RuntimeException( "init hsm in KeyStore error", e );
        }
        this.keyIdx = keyIdx;
        this.pwd = pwd;
        this.cert = cert;
    }

    /**
     * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore#getCert()
     */
    public X509Certificate getCert() {
        return cert;
    }

    /**
     * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore#getKeyIdx()
     */
    public String getKeyIdx() {
        return keyIdx;
    }
    
    /**
     * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore#getPwd()
     */
    public char[] getPwd() {
        // Returns the array passed to the constructor, not a copy, so changes made through it show
        // in this store.
        return pwd;
    }

    /**
     * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore#getTrustCerts()
     */
    public X509Certificate[] getTrustCerts() {
        return trustCerts;
    }

    /**
     * @see cn.com.brivotia.netcert.framework.crypto.IKeyStore#getHsm()
     */
    public IHSM getHsm() {
        return hsm;
    }
}
