/*
 * Checks that DNItemReverseUtil.smallEnding puts a DN in C-first order and bigEnding in CN-first
 * order, and that each leaves a DN already in its order unchanged. It also checks that spaces are
 * trimmed, lower-case and alias keys are normalized, and a quoted comma is re-escaped. A malformed
 * DN must throw with the message "invalid DN: " followed by the input.
 */
package cn.com.brivotia.netcert.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DNItemReverseUtilTest {

	@Test
	public void dnsAreTurnedBothWaysAndLeftAloneWhenAlreadyInOrder() throws Exception {
		String big = "CN=Alice,OU=Dev,O=Example,L=Haidian,ST=Beijing,C=CN";
		String small = "C=CN,ST=Beijing,L=Haidian,O=Example,OU=Dev,CN=Alice";
		assertEquals(small, DNItemReverseUtil.smallEnding(big));
		assertEquals(small, DNItemReverseUtil.smallEnding(small));
		assertEquals(big, DNItemReverseUtil.bigEnding(small));
		assertEquals(big, DNItemReverseUtil.bigEnding(big));
		// spaces, aliases and values that need quoting
		assertEquals("C=CN,ST=Beijing,O=Example\\, Inc.,T=Boss,CN=Bob",
				DNItemReverseUtil.smallEnding(" cn = Bob , title=Boss, o=\"Example, Inc.\", s=Beijing, c=CN"));
		// order is judged by the first and last of the known attributes (E is not one)
		assertEquals("E=a@b.c,O=x,CN=y", DNItemReverseUtil.smallEnding("CN=y,O=x,E=a@b.c"));
		assertEquals("CN=y,O=x,E=a@b.c", DNItemReverseUtil.bigEnding("CN=y,O=x,E=a@b.c"));
		// A null DN gives null, while an all-blank DN gives an empty string rather than an error.
		assertNull(DNItemReverseUtil.smallEnding(null));
		assertEquals("", DNItemReverseUtil.bigEnding("  "));
	}

	@Test
	public void badDnsAreRejected() {
		// Each input must be rejected: a three-letter country, a country with a non-ASCII letter,
		// and an empty attribute value.
		for (String dn : new String[] { "CN=a,C=CHN", "CN=a,C=C\u00e4", "CN=a,O=,C=CN" }) {
			try {
				DNItemReverseUtil.smallEnding(dn);
				fail(dn);
			} catch (Exception e) {
				assertEquals("invalid DN: " + dn, e.getMessage());
			}
		}
	}
}
