/*
 * Groups a certificate, its key index and password, the IHSM holding the key and trusted
 * certificates.
 */
package cn.com.brivotia.netcert.framework.crypto;

import java.security.cert.X509Certificate;

public interface IKeyStore {
	public X509Certificate getCert();
	
	public String getKeyIdx();
	
	public char[] getPwd();
	
	public IHSM getHsm();
	
	public X509Certificate[] getTrustCerts();
}
