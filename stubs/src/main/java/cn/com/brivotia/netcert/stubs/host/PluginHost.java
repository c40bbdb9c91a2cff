/*
 * Stand-in for the host platform that loads the user-certificate plug-ins (IUserCertRequest:
 * InforSecCertRequest, AllerexCertRequest); the host is not part of the project. It does the host's
 * part and no more: reads the plug-in's configuration from a properties file (class= the plug-in,
 * every other name=value given to the plug-in's setter of that name, as a String or an int), builds
 * an XMLData from the name=value arguments, calls createCA, updateCA or deleteCA and prints the map
 * it gets back.
 */
package cn.com.brivotia.netcert.stubs.host;

import com.milatec.pf.framework.interfaces.IUserCertRequest;
import com.milatec.pf.util.XMLData;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PluginHost {
	/** The plug-in named by the configuration, set up through its setters. */
	public static IUserCertRequest load(Properties conf) throws Exception {
		Object plugin = Class.forName(conf.getProperty("class")).newInstance();
		for (String name : conf.stringPropertyNames()) {
			if (name.equals("class"))
				continue;
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method found = null;
			for (Method m : plugin.getClass().getMethods())
				if (m.getName().equals(setter) && m.getParameterTypes().length == 1)
					found = m;
			if (found == null)
				throw new IllegalArgumentException("no setter " + setter + " in " + plugin.getClass().getName());
			String value = conf.getProperty(name);
			found.invoke(plugin, found.getParameterTypes()[0] == int.class ? (Object) Integer.valueOf(value) : value);
		}
		return (IUserCertRequest) plugin;
	}

	/** Arguments: config.properties create|update|delete [name=value ...] */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: PluginHost <config.properties> create|update|delete [name=value ...]");
			return;
		}
		Properties conf = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), "UTF-8")) {
			conf.load(in);
		}
		IUserCertRequest plugin = load(conf);
		XMLData userInfo = new XMLData();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			userInfo.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Map result;
		if (args[1].equals("create"))
			result = plugin.createCA(userInfo);
		else if (args[1].equals("update"))
			result = plugin.updateCA(userInfo);
		else if (args[1].equals("delete"))
			result = plugin.deleteCA(userInfo);
		else
			throw new IllegalArgumentException("not an operation: " + args[1]);
		System.out.println(new TreeMap(result));
	}
}
