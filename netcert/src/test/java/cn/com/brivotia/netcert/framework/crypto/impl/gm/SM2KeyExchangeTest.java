/*
 * Runs SM2KeyExchange.main with System.out captured, checks for 128 lines that each pair two equal
 * hex bytes, and checks that the joined key is not all zeros.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SM2KeyExchangeTest {

	@Test
	public void mainPrintsTheSameKeyForBothSides() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush makes every line reach the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			SM2KeyExchange.main(new String[0]);
		} finally {
			// Restoring stdout in finally holds even when main throws.
			System.setOut(old);
		}
		String[] lines = out.toString().trim().split("\r?\n");
		assertEquals(128, lines.length);
		StringBuilder key = new StringBuilder();
		for (String l : lines) {
			assertTrue(l, l.matches("[0-9A-F]{2}=[0-9A-F]{2}"));
			assertEquals(l, l.substring(0, 2), l.substring(3));
			key.append(l.substring(0, 2));
		}
		// At least one nonzero hex digit is required, so an all-zero key fails.
		assertTrue(key.toString().matches(".*[1-9A-F].*"));
	}
}
