/*
 * Checks the threshold behaviour of InfosecShamirSplit: five shares with a threshold of three are
 * made, any three in any order recover the secret, and two give null. Asking for fewer shares than
 * the threshold throws SplitException. A second test mixes in a share from another split and still
 * expects the secret from the three good ones.
 */
package cn.com.brivotia.netcert.util.shamir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.util.shamir.secretshare.SplitException;

import java.math.BigInteger;

import org.junit.Test;

public class InfosecShamirSplitTest {

	@Test
	public void anyThreeOfFiveSharesRecoverTheSecretAndTwoDoNot() throws Exception {
		BigInteger secret = new BigInteger("123456789012345678901234567");
		byte[][] shares = InfosecShamirSplit.InfosecShare(secret, 5, 3);
		assertEquals(5, shares.length);

		assertEquals(secret, InfosecShamirSplit.InfosecRecover(new byte[][] { shares[0], shares[1], shares[2] }));
		assertEquals(secret, InfosecShamirSplit.InfosecRecover(new byte[][] { shares[4], shares[1], shares[3] }));
		// Below the threshold the result is null, not an exception or a wrong number.
		assertNull(InfosecShamirSplit.InfosecRecover(new byte[][] { shares[0], shares[1] }));
		try {
			InfosecShamirSplit.InfosecShare(secret, 2, 3);
			fail("fewer shares than the threshold");
		} catch (SplitException e) {
			assertEquals("n is less than k", e.getMessage());
		}
	}

	@Test
	public void aChangedShareIsPassedOverWhileEnoughGoodOnesRemain() throws Exception {
		BigInteger secret = new BigInteger("1234");
		byte[][] shares = InfosecShamirSplit.InfosecShare(secret, 5, 3);
		byte[][] other = InfosecShamirSplit.InfosecShare(new BigInteger("4321"), 5, 3);
		// Four shares are given and one is foreign, leaving three correct ones, exactly the
		// threshold.
		assertEquals(secret, InfosecShamirSplit.InfosecRecover(new byte[][] { shares[0], other[1], shares[2], shares[3] }));
	}
}
