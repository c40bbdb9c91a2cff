/*
 * Computes HMAC with SHA1 over a 64-byte block. The key is fitted to 64 bytes and XORed with 0x36,
 * and this inner pad is fed to the digest before any data. doFinal then hashes the key XORed with
 * 0x5c followed by the inner hash. After doFinal the inner pad is fed again, so the object can be
 * reused for the next message with the same key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.hmac;

import cn.com.brivotia.netcert.framework.crypto.IHmac;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the keyed-hash message authentication code algorithm
 * which is using the SHA1 as the signature algorithm.
 */
public class HmacSHA1 implements IHmac {
    private int B = 64;
    private MessageDigest md = null;
    private byte[] key = null;

    private byte[] ipad = new byte[ this.B ];
    private byte[] opad = new byte[ this.B ];

    /**
     * Constructor
     * 
     * @param key the authentication key.
     * @throws NoSuchAlgorithmException if not found SHA1 algorithm.
     */
    public HmacSHA1( byte[] key ) throws NoSuchAlgorithmException {
        this.md = MessageDigest.getInstance( "SHA1" );
        for( int i = 0; i < B; i++ ) {
            ipad[ i ] = 0x36;
            opad[ i ] = 0x5c;
        }
        // Keys longer than the 64-byte block are replaced by their 20-byte SHA1 hash, and shorter
        // keys are right-padded with zero bytes below.
        if( key.length > B ) {
            md.update( key );
            key = md.digest();
            md.reset();
        }
        this.key = new byte[ B ];
        System.arraycopy( key, 0, this.key, 0, key.length );
        for( int i = key.length; i < this.key.length; i++ )
            this.key[ i ] = 0x00;

        prepare();
    }

    public byte[] doFinal() {
        byte[] src = md.digest();
        md.reset();
        byte[] sk = new byte[ B ];
        for( int i = 0; i < B; i++ )
            sk[ i ] = ( byte ) ( ( key[ i ] ^ opad[ i ] ) & 0x00FF );
        // The outer hash input is 64 + 20 = 84 bytes: the outer pad, then the inner hash.
        byte[] sr = new byte[ B + src.length ];
        System.arraycopy( sk, 0, sr, 0, sk.length );
        System.arraycopy( src, 0, sr, sk.length, src.length );
        md.update( sr );
        src = md.digest();
        // Feeds the inner pad again so that the next update starts a new message.
        prepare();
        return src;
    }

    public void update( byte[] data ) {
        md.update( data );
    }

    public void update( ByteBuffer data ) {
        md.update( data );
    }

    public void update( byte[] data, int start, int len ) {
        md.update( data, start, len );
    }

    private void prepare() {
        byte[] sk = new byte[ B ];
        for( int i = 0; i < B; i++ )
            sk[ i ] = ( byte ) ( ( key[ i ] ^ ipad[ i ] ) & 0x00FF );
        md.update( sk );
    }
}
