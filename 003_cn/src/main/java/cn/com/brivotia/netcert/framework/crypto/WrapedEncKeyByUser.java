package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.util.Base64;

/**
 * Holds a private key encrypted with a session key, and that session key
 * encrypted with the user's public key.
 */
public class WrapedEncKeyByUser {
    private byte[] encPrivKey;
    private byte[] encUserKek;

    public WrapedEncKeyByUser() {
        super();
    }

    /**
     * Get the encrypted user private key.
     * @return encrypted private key.
     */
    public byte[] getEncPrivKey() {
        return encPrivKey;
    }

    /**
     * Set the encrypted user private key.
     * @param encPrivKey encrypted private key.
     */
    public void setEncPrivKey(byte[] encPrivKey) {
        this.encPrivKey = encPrivKey;
    }

    /**
     * Get the encrypted kek.
     * @return encrypted kek.
     */
    public byte[] getEncUserKek() {
        return encUserKek;
    }

    /**
     * Set the encrypted kek.
     * @param encUserKek encrypted kek.
     */
    public void setEncUserKek( byte[] encUserKek ) {
        this.encUserKek = encUserKek;
    }

    /**
     * Convert this wrapped private key to an SM2 envelope.
     * @param encryptedKey base64 encoded key placed after the kek.
     * @param symmetricAlgorithm symmetric key algorithm, SM1 or SM4.
     * @return base64 encoded SM2 envelope.
     * @throws Exception if the kek cannot be parsed or encoding fails.
     */
    public String getSM2Envelope( String encryptedKey, String symmetricAlgorithm )
            throws Exception {

        // Stays null for any algorithm other than SM1 or SM4, so the envelope then gets a null
        // first element.
        AlgorithmIdentifier algID = null;
        if( "SM1".equalsIgnoreCase( symmetricAlgorithm ) )
            algID = new AlgorithmIdentifier( "1.2.156.10197.1.102" );
        else if( "SM4".equalsIgnoreCase( symmetricAlgorithm ) )
            algID = new AlgorithmIdentifier( "1.2.156.10197.1.104" );

        // encUserKek must hold exactly one DER SEQUENCE; any other top-level type fails the cast
        // with ClassCastException.
        ASN1InputStream ais = new ASN1InputStream( encUserKek );
        ASN1Sequence kek = (ASN1Sequence) ais.readObject();
        ais.close();

        // Element order is fixed as algorithm, kek, the decoded encryptedKey, then the encrypted
        // private key; readers rely on this order.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add( algID );
        v.add( kek );
        // encryptedKey must be valid base64, and it is wrapped as a bit string with no unused
        // bits.
        v.add( new DERBitString( Base64.decode( encryptedKey ) ) );
        v.add( new DERBitString( encPrivKey ) );

        return Base64.encode( new DERSequence( v ).getEncoded() );
    }
}
