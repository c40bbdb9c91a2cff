/*
 * Wraps a client-side ITransport chosen by channel-security name from the sender entries of
 * trans.xml, and exposes a single request-and-reply call plus close. The constructor instantiates
 * the mapped class through its (ChannelConf, ChannelSecure) constructor. send delegates to
 * sendAndReceive, so each call returns the peer's reply. A failed resource load is only logged,
 * which leaves no names supported, so every constructor call then throws.
 */
package cn.com.brivotia.netcert.framework.transport;

import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Sender {

	private static final FileLogger logger = FileLogger.getLogger(Sender.class);

	private static Properties transDescriptor = new Properties();

	private ITransport tr;

	static {
		try {
			InputStream is = HSM.class.getResourceAsStream("/cn/com/brivotia/netcert/framework/transport/trans.xml");
			Document doc = new SAXReader().read(is);
			is.close();
			@SuppressWarnings("unchecked")
			List<Element> es = (List<Element>) (List) doc.selectNodes("/transImpls/sender");
			for (Element e : es) {
				String name = e.attributeValue("name");
				String clazz = e.attributeValue("class");
				transDescriptor.setProperty(name, clazz);
			}
		} catch (Exception e) {
			logger.errlog("getResourceAsStream failed", e);
		}
	}

	public Sender(ChannelConf conf, ChannelSecure secure) throws TransportException {
		String name = secure.getName();
		if (!transDescriptor.containsKey(name)) {
			throw new TransportException("Sender [" + name + "] NOT support.");
		}

		try {
			// Implementations need a public constructor taking ChannelConf and then ChannelSecure,
			// the reverse of the receiver order; any reflection failure is logged and rethrown as
			// TransportException.
			tr = (ITransport) Class.forName(transDescriptor.getProperty(name)).getConstructor(ChannelConf.class, ChannelSecure.class).newInstance(conf, secure);
		} catch (Exception e) {
			logger.errlog("can not instantiation transImpls", e);
			throw new TransportException(e);
		}
	}

	/**
	 * Returns the reply bytes from the peer, not just an acknowledgement of sending.
	 */
	public byte[] send(byte[] b) throws TransportException {
		return tr.sendAndReceive(b);
	}

	public void close() {
		tr.close();
	}
}
