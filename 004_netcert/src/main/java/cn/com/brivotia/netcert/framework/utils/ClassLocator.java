/*
 * Finds, inside a jar on the classpath, the first class under a package whose class file lists a
 * given interface, and loads it. findByInterface resolves the package directory through the
 * context class loader and walks every jar entry. Each matching class file goes to ASM's
 * ClassReader with a ClzVisitor, which appends the class's internal name to a shared list when the
 * interface is declared. The first entry that leaves the list non-empty ends the search.
 */
package cn.com.brivotia.netcert.framework.utils;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;

public class ClassLocator {
	/**
	 * Collects the internal name of a visited class if the interfaces it declares directly contain
	 * the filter; interfaces inherited from a superclass are not seen. Only visit does any work.
	 */
	private static class ClzVisitor implements ClassVisitor {

		private String interfaceFilter;
		private List<String> classNames;

		private ClzVisitor(String interfaceFilter, List<String> classNames) {
			this.interfaceFilter = interfaceFilter;
			this.classNames = classNames;
		}

		@Override
		public void visit(int version, int access, String name, String sup,
				String[] clzs, String sour) {
			if (clzs != null)
				for (String clz : clzs) {
					if (clz.equals(interfaceFilter)) {
						this.classNames.add(name);
						break;
					}
				}
		}

		@Override
		public void visitAttribute(Attribute attribute) {
		}

		@Override
		public void visitEnd() {
		}

		@Override
		public void visitField(int access, String name, String type,
				Object value, Attribute attribute) {
		}

		@Override
		public void visitInnerClass(String name, String outerName, String innerName,
				int access) {
		}

		@Override
		public CodeVisitor visitMethod(int access, String name, String desc,
				String[] exceptions, Attribute attribute) {
			// Returning null tells ASM not to visit this method's code.
			return null;
		}

	}

	public static Class findByInterface(String packageName, Class cls)
			throws Exception {
		Class ret = null;// 返回

		String packagePath = packageName.replace(".", "/");// 路径转化
		// Class files name interfaces in slash form, so the filter is converted to match, e.g.
		// a.b.Svc becomes a/b/Svc.
		String interfaceFilter = cls.getName().replace(".", "/");

		URL url = Thread.currentThread().getContextClassLoader()
				.getResource(packagePath);// 搜索路径
		if (url == null)
			return ret;

		String protocol = url.getProtocol();// 协议

		// Only the jar protocol is scanned; for a package found elsewhere, or not found at all,
		// null is returned.
		if ("jar".equals(protocol)) {
			List<String> classList = new ArrayList<String>();
			JarURLConnection juc = (JarURLConnection) url.openConnection();
			JarFile jar = juc.getJarFile();// JAR文件
			Enumeration<JarEntry> jarEntries = jar.entries();// 枚举List

			while (jarEntries.hasMoreElements()) {
				// The list is reused for every entry, so it is emptied before each class is read.
				classList.clear();
				JarEntry je = jarEntries.nextElement();

				// A prefix match, so classes in subpackages are scanned too.
				if (je.getName().endsWith(".class")
						&& je.getName().startsWith(packagePath)) {
					InputStream cis = jar.getInputStream(jar.getEntry(je
							.getName()));// 类文件输入流
					ClassReader cr = new ClassReader(cis);
					cr.accept(new ClzVisitor(interfaceFilter, classList), false);
					cis.close();
					if (classList.size() > 0)
						return Class.forName(classList.get(0).replace("/", "."));// 查找第一个匹配的类

				}
			}
		}

		return ret;
	}
}
