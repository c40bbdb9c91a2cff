/*
 * Supplies the SM2 signer and verifier ids, read once at class load from lib/sm2id.conf under the
 * working directory, with a built-in default used when the file or key is missing.
 */
package cn.com.brivotia.netcert.framework.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SM2Id {
    private static Properties p = new Properties();
    private static final String _default_ = "1234567812345678";
    static{
        try {
            File fp = new File("lib/sm2id.conf");
            if(fp.exists()) {
                p.load(new FileInputStream(fp));
                System.out.println(fp.getAbsolutePath()+" loaded, and SM2 ID used.");
            }else{
                System.out.println(fp.getAbsolutePath()+" NOT found, default SM2 ID used.");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the sign key; deviceName is not consulted, so every device gets the same id.
     */
    public static String getSignId(String deviceName){
        return p.getProperty("sign", _default_);
    }

    public static String getVerifyId(String deviceName){
        return p.getProperty("verify",_default_);
    }
}
