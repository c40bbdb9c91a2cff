/*
 * Collects the security settings of one named channel as string key/value pairs under the key
 * constants declared here, plus a set of trusted X.509 certificates. The name is what
 * ReceiverFactory and Sender use to pick a transport implementation. Setting SSL_TrustStore is
 * handled differently from other keys: its value is a certificate file path that is parsed and
 * added to the trust set instead of being stored, and ALG is overwritten with that certificate's
 * public-key algorithm.
 */
package cn.com.brivotia.netcert.framework.transport.chanel;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ChannelSecure {

    public static final String SSL_TrustStore = "SSL_TrustStore";

    public static final String SSL_ServerStore = "SSL_ServerStore";

    public static final String SSL_ServerStorePass = "SSL_ServerStorePass";

    public static final String SSL_ClientStore = "SSL_ClientStore";

    public static final String SSL_ClientStorePass = "SSL_ClientStorePass";

    public static final String SPKM_SignKey = "SPKM_SignKey";

    public static final String SPKM_SignKey_HSM = "SPKM_SignKey_HSM";

    public static final String SPKM_SignKeyPass = "SPKM_SignKeyPass";

    public static final String SPKM_SignCert = "SPKM_SignCert";

    public static final String SPKM_EncKey = "SPKM_EncKey";

    public static final String SPKM_EncKey_HSM = "SPKM_EncKey_HSM";

    public static final String SPKM_EncKeyPass = "SPKM_EncKeyPass";

    public static final String SPKM_EncCert = "SPKM_EncCert";

    public static final String ALG = "ALG";

    private String name;

    private Properties conf = new Properties();

    /**
     * A HashSet, so adding an equal certificate twice keeps one copy, and the array from
     * getSSL_TrustStore has no fixed order.
     */
    private Set<X509Certificate> trustStore = new HashSet<X509Certificate>();

    public ChannelSecure(String name) {
        this.name = name;
    }

    public void setConf(String key, String value) {
        if (SSL_TrustStore.equals(key)) {
            // 每次调用加入一张信任证书，支持多张证书
            File certFile = new File(value);
            // A path that does not exist is skipped without any message, leaving the trust set and
            // ALG unchanged.
            if (certFile.exists()) {
                try {
                    // Uses one specific named security provider; if it is not registered or
                    // parsing fails, the exception is only printed and no certificate is added.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
                    X509Certificate c = (X509Certificate) cf.generateCertificate(new FileInputStream(certFile));
                    trustStore.add(c);

                    // ALG 记录最近加入的证书的公钥算法
                    conf.setProperty(ALG, c.getPublicKey().getAlgorithm());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other key, including ALG itself, is stored as given, and repeating a key
            // replaces its earlier value.
            conf.setProperty(key, value);
        }
    }

    public String getConf(String key) {
        // A missing key returns an empty string instead of null, so an unset key looks the same as
        // one set to an empty value.
        return conf.getProperty(key, "");
    }

    public String getName() {
        return name;
    }

    /**
     * Adds an already-parsed certificate directly; unlike setConf, this leaves ALG unchanged.
     */
    public void addSSL_TrustStore(X509Certificate cert) {
        this.trustStore.add(cert);
    }

    public X509Certificate[] getSSL_TrustStore() {
        // Builds a new array on each call, so changing it does not alter the stored set.
        return trustStore.toArray(new X509Certificate[0]);
    }
}
