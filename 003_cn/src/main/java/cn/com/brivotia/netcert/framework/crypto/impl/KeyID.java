/*
 * Builds a key from index, usage, algorithm and length joined with "||", so two KeyID objects are
 * equal and hash alike exactly when their joined strings match.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

/**
 * 作用:
 *  给Key做唯一标识
 */
class KeyID {

    private String keyMsg;

    KeyID(String keyIdx, String keyUsage, String keyAlg, int keyLen ) {
        // Example: ("k1", "ENC", "SM2", 256) gives "k1||ENC||SM2||256".
        this.keyMsg = keyIdx + "||" + keyUsage + "||" + keyAlg + "||" + String.valueOf( keyLen );
    }

    @Override
    public int hashCode() {
        return keyMsg.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null )return false;
        if( !( obj instanceof KeyID ) )return false;
        return this.getKeyMsg().equals( ( ( KeyID ) obj ).getKeyMsg() );
    }


    public String getKeyMsg() {
        return keyMsg;
    }
}
