/*
 * Checked exception for this layer; CipherUtil.getPublicKey and HSM.getInst wrap underlying
 * failures in it as the cause.
 */
package cn.com.brivotia.netcert.framework.crypto;

public class CryptoException extends Exception {
	public CryptoException(){
		super();
	}
	
	public CryptoException(Throwable cause) {  
        super(cause);  
    }  
  
    public CryptoException(String msg) {  
        super(msg);  
    }  
    
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
