/*
 * Computes HMAC with the SM3 digest over a 64-byte block. The key is fitted to 64 bytes, and the
 * inner pad (key XOR 0x36) is fed before any data. doFinal then hashes the outer pad (key XOR
 * 0x5c) followed by the 32-byte inner hash. doFinal feeds the inner pad again at the end, so one
 * object serves successive messages under the same key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.hmac;

import cn.com.brivotia.netcert.framework.crypto.IHmac;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM3Digest;

import java.nio.ByteBuffer;

/**
 * This class is the implementation of the keyed-hash message authentication 
 * code algorithm which is using the SM3 as the signature algorithm.
 */
public class HmacSM3 implements IHmac {

    private int B = 64;
    private byte[] key = null;

    private byte[] ipad = new byte[ this.B ];
    private byte[] opad = new byte[ this.B ];
    private SM3Digest md = new SM3Digest();

    /**
     * Constructor
     * @param key the authentication key.
     */
    public HmacSM3( byte[] key ) {
        for( int i = 0; i < B; i++ ) {
            ipad[ i ] = 0x36;
            opad[ i ] = 0x5c;
        }
        // Keys over 64 bytes are replaced by their 32-byte SM3 hash, and then every key is
        // zero-padded to 64 bytes.
        if( key.length > B ) {
            byte[] v = new byte[ 32 ];
            md.update( key, 0, key.length );
            md.digest( v );
            key = v;
            md.reset();
        }
        this.key = new byte[ B ];
        System.arraycopy( key, 0, this.key, 0, key.length );
        for( int i = key.length; i < this.key.length; i++ )
            this.key[ i ] = 0x00;

        prepare();
    }

    public byte[] doFinal() {
        byte[] r = new byte[ 32 ];
        md.digest( r );
        byte[] src = r;
        md.reset();
        byte[] sk = new byte[ B ];
        for( int i = 0; i < B; i++ )
            sk[ i ] = ( byte ) ( ( key[ i ] ^ opad[ i ] ) & 0x00FF );
        // The outer input is 64 + 32 = 96 bytes: the outer pad, then the inner hash.
        byte[] sr = new byte[ B + src.length ];
        System.arraycopy( sk, 0, sr, 0, sk.length );
        System.arraycopy( src, 0, sr, sk.length, src.length );
        md.update( sr, 0, sr.length );
        r = new byte[ 32 ];
        md.digest( r );
        src = r;
        // Feeds the inner pad again so that later updates begin a fresh message.
        prepare();
        return src;
    }

    public void update( byte[] data) {
        md.update( data, 0, data.length );
    }

    public void update( ByteBuffer data ) {
        // Copies the buffer's remaining bytes into an array, which moves the buffer's position to
        // its limit.
        byte[] b = new byte[ data.remaining() ];
        data.get( b );
        md.update( b, 0, b.length );
    }

    public void update( byte[] data, int start, int len ) {
        md.update( data, start, len );
    }

    private void prepare() {
        byte[] sk = new byte[ B ];
        for( int i = 0; i < B; i++ )
            sk[ i ] = ( byte ) ( ( key[ i ] ^ ipad[ i ] ) & 0x00FF );
        md.update( sk, 0, sk.length );
    }
}
