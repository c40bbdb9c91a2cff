/*
 * Holds connection, signing and debug settings as plain fields whose getters and setters store and
 * return values unchanged, with no validation. A caller that skips a setter gets 0 for the port,
 * the timeouts and the connection limit, and null for every other field.
 */
package cn.com.brivotia.netcert.rads61;

import java.io.Writer;
import java.security.cert.Certificate;

/**
 * The connection settings that SenderCreator reads to reach the CA.
 */
public class SysProperty {

	private String transIP;
	private int transPort;
	/**
	 * Both timeouts are plain ints; this class checks neither their unit nor their range, and 0 or
	 * negative values are kept as given.
	 */
	private int connectTimeout;
	private int transTimeout;
	/** The local address to bind; null lets the system choose. */
	private String localIP;
	private String hsmName;
	private String keyIdx;
	private String pwd;
	private String signAlgName;
	private Certificate signCert;
	private String protocolName;
	private String chanelEncryptName;
	private String SSL_TrustStore;
	/**
	 * Defaults to 0, and nothing here requires a positive value.
	 */
	private int maxConnection;
	/** When set, every response must be signed with this certificate. */
	private Certificate caResponseCert;
	private Writer debugWriter;
	private String country;

	public String getTransIP() {
		return transIP;
	}

	/**
	 * Setters accept null and empty strings alike.
	 */
	public void setTransIP(String transIP) {
		this.transIP = transIP;
	}

	public int getTransPort() {
		return transPort;
	}

	public void setTransPort(int transPort) {
		this.transPort = transPort;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getTransTimeout() {
		return transTimeout;
	}

	public void setTransTimeout(int transTimeout) {
		this.transTimeout = transTimeout;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public String getHsmName() {
		return hsmName;
	}

	public void setHsmName(String hsmName) {
		this.hsmName = hsmName;
	}

	public String getKeyIdx() {
		return keyIdx;
	}

	public void setKeyIdx(String keyIdx) {
		this.keyIdx = keyIdx;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getSignAlgName() {
		return signAlgName;
	}

	public void setSignAlgName(String signAlgName) {
		this.signAlgName = signAlgName;
	}

	public Certificate getSignCert() {
		return signCert;
	}

	/**
	 * Stores the caller's Certificate object itself; it is neither copied nor checked.
	 */
	public void setSignCert(Certificate signCert) {
		this.signCert = signCert;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public String getChanelEncryptName() {
		return chanelEncryptName;
	}

	public void setChanelEncryptName(String chanelEncryptName) {
		this.chanelEncryptName = chanelEncryptName;
	}

	public String getSSL_TrustStore() {
		return SSL_TrustStore;
	}

	public void setSSL_TrustStore(String SSL_TrustStore) {
		this.SSL_TrustStore = SSL_TrustStore;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public Certificate getCaResponseCert() {
		return caResponseCert;
	}

	public void setCaResponseCert(Certificate caResponseCert) {
		this.caResponseCert = caResponseCert;
	}

	public Writer getDebugWriter() {
		return debugWriter;
	}

	/**
	 * The Writer is kept by reference and never closed here, so closing it stays with the caller.
	 */
	public void setDebugWriter(Writer debugWriter) {
		this.debugWriter = debugWriter;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
