/*
 * Carries signing parameters: the HSM and key index to sign with, the key password, the signature
 * algorithm name and the signer certificate. All of them are set once in the constructor, and
 * there are no setters.
 */
package cn.com.brivotia.netcert.framework.transport.chanel;

import java.security.cert.Certificate;

public class ChannelSign {

	private String hsm;

	private String keyIdx;

	private char[] pwd;

	private String signAlgName;

	private Certificate signCert;

	public ChannelSign(String hsm, String keyIdx, char[] pwd, String signAlgName, Certificate signCert) {
		this.hsm = hsm;
		this.keyIdx = keyIdx;
		this.pwd = pwd;
		this.signAlgName = signAlgName;
		this.signCert = signCert;
	}

	public String getKeyIdx() {
		return keyIdx;
	}

	/**
	 * Returns the array that was passed in, not a copy, so changes made through it show up in
	 * every later getPwd call.
	 */
	public char[] getPwd() {
		return pwd;
	}

	public String getSignAlgName() {
		return signAlgName;
	}

	public Certificate getSignCert() {
		return signCert;
	}

	public String getHsm() {
		return hsm;
	}
}
