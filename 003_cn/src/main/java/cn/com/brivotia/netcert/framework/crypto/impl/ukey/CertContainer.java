/*
 * Holds a container name together with an X.509 certificate; both are set once in the constructor
 * and exposed only through getters, with no setters.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import java.security.cert.X509Certificate;

public class CertContainer {
	private X509Certificate cer;
	private String containerName;
	public CertContainer(String containerName, X509Certificate cer) {
		this.cer = cer;
		this.containerName = containerName;
	}

	public X509Certificate getCert() {
		return cer;
	}

	public String getContainerName() {
		return containerName;
	}
}
