/*
 * Maps channel-security names to receiver class names, loaded once from the receiver entries of
 * the bundled trans.xml resource, and builds the matching receiver reflectively. init looks up the
 * class by the ChannelSecure name, calls its (Listener, ChannelSecure, ChannelConf) constructor,
 * and starts it on a new thread before returning it. If the resource fails to load, the error is
 * only logged and the map stays empty, so every init call then fails as unsupported.
 */
package cn.com.brivotia.netcert.framework.transport;

import cn.com.brivotia.netcert.framework.Listener;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ReceiverFactory {

	private static FileLogger log = FileLogger.getLogger(ReceiverFactory.class);

	public static ExecutorService readerPool = null;

	private static Properties transDescriptor = new Properties();

	static {
		try {
			InputStream is = HSM.class.getResourceAsStream("/cn/com/brivotia/netcert/framework/transport/trans.xml");
			Document doc = new SAXReader().read(is);

			is.close();
			@SuppressWarnings("unchecked")
			List<Element> es = (List<Element>) (List) doc.selectNodes("/transImpls/receiver");
			// A later entry with the same name overwrites an earlier one.
			for (Element e : es) {
				String name = e.attributeValue("name");
				String clazz = e.attributeValue("class");
				transDescriptor.setProperty(name, clazz);
			}
		} catch (Exception e) {
			log.errlog("init error.", e);
		}
	}

	public static Receiver init(Listener bossListener, ChannelSecure secure, ChannelConf conf) throws TransportException {
		String name = secure.getName();
		if (!transDescriptor.containsKey(name)) {
			throw new TransportException("Receiver [" + name + "] NOT support.");
		}

		try {
			// The class needs a public constructor with exactly these parameter types; a missing
			// class or constructor, or a failing constructor, is wrapped in TransportException.
			Receiver receiver = (Receiver) Class.forName(transDescriptor.getProperty(name)).getConstructor(Listener.class, ChannelSecure.class, ChannelConf.class)
					.newInstance(bossListener, secure, conf);

			// The receiver is already running when returned; the caller must keep the reference to
			// call stop later.
			new Thread(receiver).start();

			return receiver;
		} catch (Exception e) {
			throw new TransportException(e);
		}
	}
}
