package com.brivotia.skfcspenrolljni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The JNI enrolment library (stubs/native/skfcspenrolljni.c) as EnrollSkfCspJNIEnvelop.main uses it. */
public class EnrollSkfCspJNIEnvelopTest {
	@Test
	public void mainPrintsTheVersionAndTheProviders() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			EnrollSkfCspJNIEnvelop.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString("UTF-8").split("\\r?\\n");
		assertEquals("版本号：1.0.0 (stand-in)", lines[0]);
		assertEquals(3, lines.length);
		assertTrue(lines[1], lines[1].startsWith("rsa提供者数组：") && lines[1].length() > "rsa提供者数组：".length());
		assertTrue(lines[2], lines[2].startsWith("rsa提供者数组："));
	}
}
