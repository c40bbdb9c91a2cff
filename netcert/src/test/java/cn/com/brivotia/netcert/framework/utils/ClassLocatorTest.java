/*
 * Checks ClassLocator.findByInterface by building a jar of the compiled classes and loading it
 * through a parentless URLClassLoader set as the thread's context loader. In the protocol package
 * the search finds XMLProtocol for IProtocol; in the transport package it finds nothing.
 */
package cn.com.brivotia.netcert.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.brivotia.netcert.framework.FwJar;
import cn.com.brivotia.netcert.framework.protocol.IProtocol;
import cn.com.brivotia.netcert.framework.protocol.impl.xml.XMLProtocol;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLocatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Installs the given loader as context loader for the one call and restores the previous
	 * loader in finally, so later code sees the original.
	 */
	private static Class<?> find(ClassLoader context, String pkg, Class<?> itf) throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(context);
		try {
			return ClassLocator.findByInterface(pkg, itf);
		} finally {
			t.setContextClassLoader(old);
		}
	}

	@Test
	public void findsTheImplementationInTheJarAndNothingElsewhere() throws Exception {
		File jar = FwJar.ofBuiltClasses(tmp.newFile("netcert.jar"), null);
		// With a null parent, this loader sees the jar's classes rather than the test class path.
		try (URLClassLoader inJar = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			assertEquals(XMLProtocol.class, find(inJar, "cn.com.brivotia.netcert.framework.protocol", IProtocol.class));
			// no class of the package declares the interface
			assertNull(find(inJar, "cn.com.brivotia.netcert.framework.transport.chanel", IProtocol.class));
		}
		// only jar: locations are searched; the classes folder of a build gives nothing
		if (!FwJar.builtClasses().isFile())
			assertNull(find(getClass().getClassLoader(), "cn.com.brivotia.netcert.framework.protocol", IProtocol.class));
	}
}
