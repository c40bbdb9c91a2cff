/*
 * Maps protocol names to IProtocol implementation classes, read once when the class loads from
 * protocol.xml beside this package on the classpath, and hands out a new instance per lookup. If
 * loading fails, the error is logged and the map keeps whatever entries were read before it, so
 * any name that was not loaded fails later in getInst.
 */
package cn.com.brivotia.netcert.framework.protocol;

import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 协议封装/解析工厂类
 * 
 */
public class Protocol {
	private static FileLogger log = FileLogger.getLogger(Protocol.class);
	private static Map<String, Class> prt = new HashMap<String, Class>();
	
	static{
		try {
			InputStream in = Protocol.class.getResourceAsStream("/" + Protocol.class.getPackage().getName().replaceAll("\\.", "/") + "/protocol.xml");
			SAXReader reader = new SAXReader();
			Document document = reader.read(in);
			in.close();
			Iterator<Element> it = document.getRootElement().elementIterator("protocol");

			while (it.hasNext()) {
				Element elm = it.next();
				String type = elm.attributeValue("name");
				Class cls = Class.forName(elm.attributeValue("class"));
				prt.put(type, cls);
			}
		} catch (Exception e) {
			log.errlog("generate Protocol Impl ERROR: " + e.getMessage(), e);
		}
	}
	public static IProtocol getInst(String tag) throws ProtocolException {
		if(prt.containsKey(tag)){
			try {
				// Each call creates a fresh instance through the no-argument constructor;
				// instantiation or cast failures become ProtocolException.
				return (IProtocol) prt.get(tag).newInstance();
			} catch (Exception e) {
				throw new ProtocolException(e);
			}
		}
		throw new ProtocolException("Protocol ["+tag+"] NOT support");
	}

}
