/*
 * Registers a security provider, fills a SysProperty with the RADS connection and signing
 * settings, and loads the signing certificate from a file. It then passes these settings to
 * CertManager and sends one certificate request built from a Properties map.
 */
package cn.com.brivotia.netcert.rads61.test;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.rads61.CertManager;
import cn.com.brivotia.netcert.rads61.SysProperty;

import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Properties;

public class RADSDemo {
    public static void main(String[] args) {
        // Registered before the certificate factory lookup below, which asks for a provider by the
        // name "INFOSEC".
        Security.addProvider(new InfosecProvider());
        //向全局设置类中设置连接RADS的参数
        SysProperty property = new SysProperty();
        //RADS的IP
        property.setTransIP("127.0.0.1");
        //RADS监听的端口
        property.setTransPort(12345);
        //RADS传输使用的加密机，为空表示不使用加密机
        property.setHsmName("");
        //与RADS通信使用的协议
        property.setProtocolName("XML");
        //签名私钥的密钥索引
        property.setKeyIdx("D:/tmp/demo/raoper");
        //私钥保护密码
        property.setPwd("11111111");
        //签名使用的签名算法
        property.setSignAlgName("SM3withSM2");
        Certificate signCert = null;
        try {
            // If the file cannot be read or parsed, the stack trace is printed and signCert stays
            // null, which is then passed to setSignCert.
            signCert = CertificateFactory.getInstance("X.509", "INFOSEC").generateCertificate(
                    new FileInputStream("D:/tmp/demo/raoper.cer"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //调用RADS时的签名证书
        property.setSignCert(signCert);
        property.setChanelEncryptName("plain");//通道加密方式，plain表示不加密
        property.setCountry("CN");//国家名
        try {
            // The settings are handed over before the manager instance is fetched.
            CertManager.setSysProperty(property);
            CertManager certService = CertManager.getInstance();
            Properties requestProps = new Properties();
            //申请证书的参数
            requestProps.put("TEMPLATENAME", "templatename");
            //SUBJECTDN格式为以逗号分隔的多个属性，各属性设置以等号分隔，如：CN=user,O=org,C=CN
            requestProps.put("SUBJECTDN", "dn");
            requestProps.put("VALIDITYLEN", "12");
            requestProps.put("UUID", "1");
            new ArrayList<String>();
            // The return value is not kept, and any exception from the request goes to the catch
            // below.
            certService.requestCert(requestProps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
