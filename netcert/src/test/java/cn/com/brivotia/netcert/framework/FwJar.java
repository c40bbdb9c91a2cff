package cn.com.brivotia.netcert.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test helper: the built classes as a jar, as the jar plugin lays one out (a folder entry before
 * the files under it). Tests run before the package phase, so they make their own copy.
 */
public class FwJar {
	/** Where the built classes are: a folder in a Maven build, or a jar. */
	public static File builtClasses() throws Exception {
		return new File(FrameWork.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static File ofBuiltClasses(File jar, Manifest mf) throws Exception {
		File classes = builtClasses();
		// An already built jar is used as it is when no manifest is wanted; the jar argument is
		// then left unwritten.
		if (classes.isFile() && mf == null)
			return classes;
		if (mf == null)
			mf = new Manifest();
		// A caller's own Manifest-Version is kept; otherwise 1.0 is added.
		mf.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
		Path root = classes.toPath();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
				Stream<Path> walk = Files.walk(root)) {
			// Sorting puts each folder before every path under it, because a path sorts before its
			// longer children.
			List<Path> all = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
			for (Path p : all) {
				// Jar entry names use '/' whatever the platform's separator.
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					out.putNextEntry(new JarEntry(name + "/"));
				} else {
					out.putNextEntry(new JarEntry(name));
					Files.copy(p, out);
				}
				out.closeEntry();
			}
		}
		return jar;
	}
}
