/*
 * Factory and cache for IHSM implementations. The static initializer reads impl/hsm.xml from the
 * classpath. For each hsm element with an os entry that prefixes os.name, ignoring case, it
 * records the class name and gm_symAlg list under the element's name. getInst turns a name into an
 * instance, sets its GM symmetric algorithms and caches it, so repeated names return the same
 * object.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.netcert.framework.crypto.impl.SoftImpl;
import cn.com.brivotia.netcert.framework.crypto.impl.StandardHSM;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * the specific HSM to use is configed in CLASSPATH/cn/com/brivotia/netcert/framework/crypto/impl/hsm.xml
 *
 */
public class HSM {
	public static final String CUSTOM_HSM = "_custom_hsm_";
	public static final String STANDARD_HSM = "_standard_hsm_";

	private static IHSM defaultImpl = new SoftImpl();
	private static Map<String, IHSM> hsms = new HashMap<String, IHSM> ();
	private static Properties hsmDescriptor = new Properties();
	private static Map<String,String[]> gmSupportedSymAlg = new HashMap<String,String[]>();

	static {
		// A parse error, including a missing gm_symAlg attribute, only prints a stack trace and
		// stops reading the remaining elements.
		try {
			String osName = System.getProperty("os.name").toLowerCase();
			InputStream in = HSM.class.getResourceAsStream("/cn/com/brivotia/netcert/framework/crypto/impl/hsm.xml");
			if (in != null) {
				SAXReader reader = new SAXReader();
				Document doc = reader.read(in);
				in.close();

				Iterator it = doc.getRootElement().elementIterator("hsm");
				while (it.hasNext()) {
					Element e = (Element)it.next();
					String name = e.attributeValue("name");
					String[] oss = e.attributeValue("os").split(",");
					for (String os : oss) {
						if (osName.startsWith(os.toLowerCase())) {
							hsmDescriptor.setProperty(name, e.attributeValue("class"));
							String gmSymAlg = e.attributeValue("gm_symAlg");
							gmSupportedSymAlg.put(name, gmSymAlg.split(","));
							break;
						} 
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null or empty returns the shared SoftImpl, which is never cached. CUSTOM_HSM is followed by
	 * a class name. STANDARD_HSM is followed by a value passed to StandardHSM.regist, and that
	 * instance supports only SM4. Other names must come from hsm.xml. The class needs a public
	 * no-argument constructor.
	 */
	public static IHSM getInst(String hsmName) throws CryptoException {
		String sn = null;
		if (hsmName == null || hsmName.length() == 0)
			return defaultImpl;

		if (hsms.containsKey(hsmName))
			return hsms.get(hsmName);

		String className = null;
		if (hsmName.startsWith(CUSTOM_HSM)) {
			className = hsmName.substring(CUSTOM_HSM.length());
		} else if (hsmName.startsWith(STANDARD_HSM)) {
			className = "cn.com.brivotia.netcert.framework.crypto.impl.StandardHSM";
			sn = hsmName.substring(STANDARD_HSM.length());
		} else {
			if (hsmDescriptor.containsKey(hsmName)) {
				className = hsmDescriptor.getProperty(hsmName);
			} else {
				throw new CryptoException("HSM [" + hsmName + "] NOT support.");
			}
		}

		try {
			IHSM result = (IHSM) Class.forName(className).newInstance();
			if (hsmName.startsWith(STANDARD_HSM)) {
				((StandardHSM)result).regist(sn);
				result.setSupportedSymAlg_GM(new String[]{"SM4"});
			} else {
				// Custom names have no gmSupportedSymAlg entry, so they receive null.
				result.setSupportedSymAlg_GM(gmSupportedSymAlg.get(hsmName));
			}

			hsms.put(hsmName, result);
			return result;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Lists only names whose os entry matched this OS, in the key set's unspecified order.
	 */
	public static String[] getSupportedHSM() {
		Set oss = hsmDescriptor.keySet();
		String[] r = new String[oss.size()];
		int i = 0;
		for (Object e : oss) {
			r[i++] = (String)e;
		}

		return r;
	}
}
