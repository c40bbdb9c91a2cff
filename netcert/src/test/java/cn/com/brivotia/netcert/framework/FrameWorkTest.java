/*
 * Checks that FrameWork.getVersion reports the title and version found in the manifest of the jar
 * its class was loaded from. The test builds a jar of the built classes with a hand-made manifest.
 * It loads FrameWork through a class loader with a null parent, so the copy inside that jar is
 * used rather than the one on the test classpath. It then calls the static method by reflection.
 */
package cn.com.brivotia.netcert.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameWorkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void versionComesFromTheJarManifest() throws Exception {
		// the entries the jar plugin adds (addDefaultImplementationEntries): project name and version
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "netcert");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0");
		File jar = FwJar.ofBuiltClasses(tmp.newFile("netcert.jar"), mf);
		try (URLClassLoader l = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			Class<?> fw = Class.forName(FrameWork.class.getName(), true, l);
			// The expected text is the title, one space, then the version: "netcert" and "1.0"
			// give "netcert 1.0".
			assertEquals("netcert 1.0", fw.getMethod("getVersion").invoke(null));
		}
	}
}
