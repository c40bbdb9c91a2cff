package cn.com.brivotia.netcert.rads;

/**
 * CRL revocaction reason
 */

public final class RevokeReasonRes
{
	/**
	 * The revocation reason is not specified
	 */
	public final static int unspecified 			= 0;

	/**
	 * The private key has been compromized
	 */
	public final static int keyCompromise 			= 1;

	/**
	 * The user affiliation has changed
	 */
	public final static int affiliationChanged 		= 3;

	/**
	 * The certificate has been superseded
	 */
	public final static int superseded				= 4;
	
	/**
	 * Privilege withdraw
	 */
	public final static int privilegeWithdrawn		= 9;
}
