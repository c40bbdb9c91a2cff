package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.jce.provider.JCERSAPublicKey;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This class is the implementaion of the Software Crypto Engine,
 * it implements the <code>IHSM</code> interface.
 * 
 * Supported symmetric algorithm:
 * SM4
 * 
 * @see cn.com.brivotia.netcert.framework.crypto.IHSM
 */
public class SoftImpl implements IHSM {
    /* 支持的对称算法 */
    private String[] supportedSymAlg_GM = {
            "SM4"
    };

    public void clearCache() {
        SoftCryptoAndStore.clearCache();
    }

    public PublicKey exportPublicKey( String alias, String id, String keyAlg,
            int keyIndex, char[] password ) throws CryptoException {
        try {
            return SoftCryptoAndStore.exportPublicKey( alias, id, keyAlg, keyIndex,
                    password );
        } catch (Exception e) {
            throw new CryptoException( e );
        }
    }

    /**
     * The software engine needs no setup or teardown, so init and release do nothing.
     */
    public void init() throws CryptoException {
        
    }

    public void release() throws CryptoException {
        
    }

    public byte[] sign( String keyIdx, int keyIndex, char[] pwd, byte[] signData,
            String signAlg, String fromProvider ) throws CryptoException {
        try {
            return SoftCryptoAndStore.sign( keyIdx, keyIndex, pwd, signData,
                    signAlg, fromProvider );
        } catch (Exception e) {
            throw new CryptoException( e );
        }
    }

    public boolean verify( byte[] verifyData, byte[] signature, PublicKey publicKey, String signAlg,
            String fromProvider ) throws CryptoException {
        try {
            return SoftCryptoAndStore.verify( verifyData, signature, publicKey,
                    signAlg, fromProvider );
        } catch (Exception e) {
            throw new CryptoException( e );
        }
    }

    /**
     * Generate a new key kek, and encrypt it with public key from specific
     * slot.
     * 
     * @param keyLen size of the key in bytes.
     * @param keyAlg the key algorithm.
     * @param keyIndex index of the key.
     * @param pwd the pass phrase of the key.
     * @param keyIdx slot index.
     * @return encrypted kek.
     * @throws CryptoException if any error occurs.
     */
    public byte[] genKEK( int keyLen, String keyAlg, int keyIndex, char[] pwd,
            String keyIdx ) throws CryptoException {
        // keyLen is a byte count, so 16 gives a 128-bit kek; the plaintext kek is never returned,
        // only its encryption.
        byte[] kek = new byte[ keyLen ];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes( kek );
        // The kek is encrypted under the "ENC" public key of slot keyIdx, so only that slot's
        // private key can recover it.
        PublicKey publicKey = exportPublicKey( keyIdx, "ENC", keyAlg, keyIndex,
                pwd );
        byte[] encryptedKEK = asymEnc( kek, publicKey );
        return encryptedKEK;
    }

    public byte[][] genEncKeyPair( byte[] encKek, String keyIdx,
    		int keyIdxNum, char[] pwd, String keyStoreAlg, String symAlg,
    		String encAlg, int encLen ) throws CryptoException {
        // For SM2, symAlg must match the first supported GM algorithm, so only SM4 is accepted.
        if( "SM2".equalsIgnoreCase( encAlg ) ) {
            if( !getSupportedSymAlg_GM()[ 0 ].equalsIgnoreCase( symAlg ) )
                throw new CryptoException( "exception in hsm generate keypair, kek Algorthm not support (" + symAlg + ")." );
            try {
                byte[][] keyPair = null;
                // SM2 pairs are repackaged before wrapping, while RSA pairs are wrapped exactly as
                // generated; index 1 is the private key in both cases.
                keyPair = CipherUtil.packageKeyPair( 
                        SoftCryptoAndStore.genKeyPair( encAlg, encLen ), "SM2" );
                byte[] wrapedPriKey = wrapPrvKey( encKek, keyIdx, keyStoreAlg, symAlg, pwd, keyPair[ 1 ] );
                // The plaintext private key in slot 1 is replaced by its wrapped form, so callers
                // never receive it in clear.
                keyPair[ 1 ] = wrapedPriKey;
                return keyPair;
            } catch ( Exception e ) {
                throw new CryptoException( e );
            }
        } else if( "RSA".equalsIgnoreCase( encAlg ) ) {
            try {
                byte[][] keyPair = SoftCryptoAndStore.genKeyPair( encAlg, encLen );
                byte[] wrapedPriKey = wrapPrvKey( encKek, keyIdx, keyStoreAlg, symAlg, pwd, keyPair[ 1 ] );
                keyPair[ 1 ] = wrapedPriKey;
                return keyPair;
            } catch ( Exception e ) {
                throw new CryptoException( e );
            }
        } else {
            throw new CryptoException( "exception in hsm generate keypair ,Algorthm not support (" + encAlg + ")." );
        }
    }

    /**
     * Unwrap the private key with the old kek and wrap it again
     * with the user's public key.
     */
    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey( byte[] encOldPriKey, 
    		byte[] oldEncKek, String symAlg, String keyIdx, String keyAlg, char[] pwd, 
    		PublicKey publicKey, String userSymAlg ) 
        	throws CryptoException {
        // The private key is briefly in clear here, and that array is never zeroed afterwards.
        byte[] privateKey = unWrapPrvKey( oldEncKek, symAlg, keyIdx, keyAlg, pwd, encOldPriKey );
        return wrapPrivKeyByExteralPubKey( privateKey, publicKey, userSymAlg );
    }

    /**
     * Unwrap the private key with the old kek and wrap it again with the new kek.
     */
    public byte[] reWrapPrivKeyByKek( String symAlg, byte[] encOldPriKey, byte[] oldEncKek, 
    		byte[] newEncKek, String keyIdx, int keyIdxNum, String keyAlg, 
    		char[] pwd ) throws CryptoException {
        byte[] privateKey = unWrapPrvKey( oldEncKek, symAlg, keyIdx, keyAlg, pwd, encOldPriKey );
        // keyAlg is used both to decrypt the old kek and to decrypt the new one, so both keks must
        // be encrypted for the same slot key.
        byte[] encryptedPrivKey = wrapPrvKey( newEncKek, keyIdx, keyAlg, symAlg, pwd, privateKey );
        return encryptedPrivKey;
    }

    /* the supported list is fixed */
    public void setSupportedSymAlg_GM( String[] supportedSymAlg_GM ) {
    }

    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }

    private byte[] unWrapPrvKey( byte[] encKek, String symAlg, 
    		String keyIdx, String keyAlg, char[] pwd, byte[] encPriKey ) 
        	throws CryptoException {
        try {
            byte[] kek = asymDec( encKek, keyIdx, keyAlg, pwd );
            // The null argument means no IV is passed to the symmetric cipher.
            byte[] privateKey = SoftCryptoAndStore.symDec( symAlg, kek, null, encPriKey );
            // The kek is wiped only on success; if decryption throws, it is left in memory.
            Arrays.fill( kek, ( byte ) 0 );
            return privateKey;
        } catch ( Exception e ) {
            throw new CryptoException( e );
        }
    }

    /**
     * Wrap user's private key, use the kek and a symmetric key algorithm
     * to wrap the user's private key.
     * 
     * @param kek an encrypted kek.
     * @param keyIdx index of the key decrypting the kek.
     * @param keyAlg algorithm of the key decrypting the kek.
     * @param symAlg symmetric algorithm.
     * @param pwd kek's pwd.
     * @param privateKey key which need to encrypt.
     * @return encrypted key.
     */
    private byte[] wrapPrvKey( byte[] kek, String keyIdx, String keyAlg, 
    		String symAlg, char[] pwd, byte[] privateKey ) 
        	throws CryptoException {
        try {
            byte[] kek1 = asymDec( kek, keyIdx, keyAlg, pwd );
            byte[] newWrapedKey = SoftCryptoAndStore.symEnc( symAlg, kek1, null, privateKey );
            Arrays.fill( kek1, ( byte ) 0 );
            return newWrapedKey;
        } catch ( Exception e ) {
            throw new CryptoException( e );
        }
    }

    /**
     * Wrap user's private key, use the user public key and a symmetric key 
     * algorithm to wrap the user's private key.
     * 
     * @param publicKey user's pulbic key.
     * @param symAlg symmetric algorithm
     * return WrapedEncKeyByUser, including encrypted private key and encypted kek.
     */
    private WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(
        byte[] privKey, PublicKey publicKey, String symAlg ) throws CryptoException {
        WrapedEncKeyByUser usePubk = null;
        byte[] sessionKey = null;
        // The session key is always 16 bytes, which matches the key size of SM4 or AES-128.
        int symAlgLen = 16;

        if( publicKey instanceof JCESM2PublicKey ) { // GM
            // Only SM2 keys have symAlg checked; for RSA keys, symAlg goes straight to symEnc.
            if( !getSupportedSymAlg_GM()[ 0 ].equalsIgnoreCase( symAlg ) )
                throw new CryptoException( 
                		"exception in hsm wrap keypair by user's PublicKey, kek Algorthm not support (" + symAlg + ")." );
            sessionKey = new byte[ symAlgLen ];
            new SecureRandom().nextBytes( sessionKey );
            try {
                byte[] pk = SoftCryptoAndStore.symEnc( symAlg, sessionKey, null, privKey );
                byte[] kekByPuK = asymEnc( sessionKey, publicKey );
                // The session key is zeroed only on the success path.
                Arrays.fill( sessionKey, ( byte ) 0 );
                usePubk = new WrapedEncKeyByUser();
                usePubk.setEncPrivKey( pk );
                usePubk.setEncUserKek( kekByPuK );
            } catch ( Exception e ) {
                throw new CryptoException( e );
            }
        } else if( publicKey instanceof JCERSAPublicKey ) { // RSA
            sessionKey = new byte[ symAlgLen ];
            new SecureRandom().nextBytes( sessionKey );
            try {
                byte[] pk = SoftCryptoAndStore.symEnc( symAlg, sessionKey, null, privKey );
                byte[] kekByPuK = asymEnc( sessionKey, publicKey );
                Arrays.fill( sessionKey, ( byte ) 0 );
                usePubk = new WrapedEncKeyByUser();
                usePubk.setEncPrivKey( pk );
                usePubk.setEncUserKek( kekByPuK );
            } catch ( Exception e ) {
                throw new CryptoException( e );
            }
        } else {
            // If publicKey is null, getAlgorithm() throws NullPointerException instead of
            // CryptoException.
            throw new CryptoException( publicKey.getAlgorithm() + " Not support" );
        }

        return usePubk;
    }

    public byte[] asymEnc( byte[] data, PublicKey pk ) throws CryptoException {
        try {
            return SoftCryptoAndStore.asymEnc( data, pk );
        } catch (Exception e) {
            throw new CryptoException( e );
        }
    }

    public byte[] asymDec( byte[] data, String keyIdx, String keyAlg, char[] pwd ) throws CryptoException {
        try {
            return SoftCryptoAndStore.asymDec( data, keyIdx, keyAlg, pwd );
        } catch (Exception e) {
            throw new CryptoException( e );
        }
    }
}
