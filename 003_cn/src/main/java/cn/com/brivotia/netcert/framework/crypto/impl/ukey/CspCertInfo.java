/*
 * Plain holder of seven public String fields, from container through provider, with no behavior.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

public class CspCertInfo {
	public String container;
	public String subject;
	public String issuer;
	public String sn;
	public String notBefore;
	public String notAfter;
	public String provider;
}
