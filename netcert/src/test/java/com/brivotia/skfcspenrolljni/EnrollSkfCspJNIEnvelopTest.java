/*
 * Runs EnrollSkfCspJNIEnvelop.main in this JVM with standard output captured and expects exactly
 * three lines: a version line, then two provider lines, the first of which is not empty. The
 * library's directory is pointed at an empty temporary folder through the process environment, so
 * no providers file from the machine is read.
 */
package com.brivotia.skfcspenrolljni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JNI enrolment library (stubs/native/skfcspenrolljni.c) as EnrollSkfCspJNIEnvelop.main uses it. */
public class EnrollSkfCspJNIEnvelopTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface LibC extends Library {
		int setenv(String name, String value, int overwrite);
	}

	@Test
	public void mainPrintsTheVersionAndTheProviders() throws Exception {
		// a machine of its own (no providers file: the stand-in's two providers)
		Native.load("c", LibC.class).setenv("CSP_STANDIN_DIR", tmp.getRoot().getPath(), 1);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Restored in finally, so a failing main does not leave later output going into the
		// buffer.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			EnrollSkfCspJNIEnvelop.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Both line-ending styles are accepted.
		String[] lines = buf.toString("UTF-8").split("\\r?\\n");
		assertEquals("版本号：1.0.0 (stand-in)", lines[0]);
		assertEquals(3, lines.length);
		assertTrue(lines[1], lines[1].startsWith("rsa提供者数组：") && lines[1].length() > "rsa提供者数组：".length());
		assertTrue(lines[2], lines[2].startsWith("rsa提供者数组："));
	}
}
