package cn.com.brivotia.netcert.util.shamir.secretshare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Middle Share Data Class<br>
 * This class contains a single share and the information to recover it
 * 
 */
public class Share implements Serializable {
	/**
	 * Group parameters shared by all shares of one secret; relativeBasis compares these four to
	 * accept another share.
	 */
	private BigInteger p = null;
	private BigInteger q = null;
	private BigInteger g = null;
	private BigInteger h = null;

	private int shareNumber = 0;
	private BigInteger secretShare = null;
	private BigInteger secretCommitment = null;
	/**
	 * One public value per share, indexed by share number minus one, so its length is n.
	 */
	private BigInteger[] publicShareVersions = null;
	private int k = 0;

	/**
	 * DataObject to hold a share
	 * 
	 * @param x
	 *            shareNumber
	 * @param s
	 *            secretShare
	 * @param t
	 *            secretCommitment
	 * @param p
	 *            foundational number p
	 * @param q
	 *            foundational number q
	 * @param g
	 *            foundational subgroup number g
	 * @param h
	 *            foundational subgroup number h
	 * @param y
	 *            array of valid public share versions
	 * @param k
	 *            minimum number of shares needed to recover the secret
	 * @throws ShareException
	 */
	public Share(int x, BigInteger s, BigInteger t, BigInteger p,
			BigInteger q, BigInteger g, BigInteger h,
			BigInteger[] y, int k) throws ShareException {
		// Share numbers start at 1, because index shareNumber - 1 is used in the public-value
		// array.
		if (x <= 0) {
			throw new ShareException(
					"Share value cannot be less than or equal to 0");
		}
		if (s == null) {
			throw new ShareException("Secret Share is null");
		}
		if (t == null) {
			throw new ShareException("Confirmation Share is null");
		}
		if (p == null) {
			throw new ShareException("P is null");
		}
		if (q == null) {
			throw new ShareException("Q is null");
		}
		if (g == null) {
			throw new ShareException("G is null");
		}
		if (h == null) {
			throw new ShareException("H is null");
		}
		if (y == null) {
			throw new ShareException("Y is null");
		}

		this.shareNumber = x;
		this.secretShare = s;
		this.secretCommitment = t;

		this.p = p;
		this.q = q;
		this.g = g;
		this.h = h;
		this.k = k;

		// The caller's array is stored as given, not copied.
		this.publicShareVersions = y;
	}

	/**
	 * Share method to return share Number
	 * 
	 * @return share number
	 */
	public int getShareNumber() {
		return shareNumber;
	}

	/**
	 * return secret share value
	 */
	public BigInteger getSecretShare() {
		// Adding zero hands out a new BigInteger rather than the stored field.
		return secretShare.add(BigInteger.ZERO);
	}

	/**
	 * return secret commitment value
	 */
	public BigInteger getSecretCommitment() {
		return secretCommitment.add(BigInteger.ZERO);
	}

	/**
	 * return public version of this secret share
	 */
	public BigInteger getPublicVersion() {
		// Valid only when 1 <= shareNumber <= n; otherwise ArrayIndexOutOfBoundsException.
		return publicShareVersions[shareNumber - 1];
	}

	/**
	 * return an array copy of all the public share versions
	 */
	public BigInteger[] getAllPublicVersion() {
		BigInteger[] returnPublicShares = new BigInteger[publicShareVersions.length];
		for (int i = 0; i < publicShareVersions.length; i++) {
			returnPublicShares[i] = publicShareVersions[i].add(BigInteger.ZERO);
		}

		return returnPublicShares;
	}

	/**
	 * return first subgroup fundational number
	 */
	public BigInteger getG() {
		return g.add(BigInteger.ZERO);
	}

	/**
	 * return second subgroup fundational number
	 */
	public BigInteger getH() {
		return h.add(BigInteger.ZERO);
	}

	/**
	 * return first foundational prime
	 */
	public BigInteger getP() {
		return p.add(BigInteger.ZERO);
	}

	/**
	 * return second foundational prime
	 */
	public BigInteger getQ() {
		return q.add(BigInteger.ZERO);
	}

	/**
	 * return this share's k value, where k is the minimum number of shares
	 * needed to recover the secret
	 */
	public int getK() {
		return k;
	}

	/**
	 * return this share's n value, where n is the number of shares this secret
	 * was broken into
	 */
	public int getN() {
		return publicShareVersions.length;
	}

	/**
	 * method used to serialize this data structure
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject must read fields in exactly this order and with the same types, or the stream
		// misaligns.
		out.writeInt(shareNumber);
		out.writeObject(secretShare);
		out.writeObject(secretCommitment);
		out.writeObject(publicShareVersions);

		out.writeObject(p);
		out.writeObject(q);
		out.writeObject(g);
		out.writeObject(h);
		out.writeInt(k);
	}

	/**
	 * serialize this object to an array of bytes
	 * 
	 * @throws IOException
	 */
	public byte[] getSerialized() throws IOException {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		ObjectOutputStream ObjStream = new ObjectOutputStream(bStream);
		ObjStream.writeObject(this);
		ObjStream.close();

		return bStream.toByteArray();
	}

	/**
	 * method used to deserialized this data structure
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		shareNumber = in.readInt();
		secretShare = (BigInteger) in.readObject();
		secretCommitment = (BigInteger) in.readObject();
		publicShareVersions = (BigInteger[]) in.readObject();

		p = (BigInteger) in.readObject();
		q = (BigInteger) in.readObject();
		g = (BigInteger) in.readObject();
		h = (BigInteger) in.readObject();
		k = in.readInt();
	}

	/**
	 * add two verified shares together; this share is updated in place
	 * 
	 * @param addedShare
	 *            share to add to this one
	 * @param commitmentValue
	 *            array of valid polynomial values
	 * @throws ShareUtilException
	 * @throws ShareAddException
	 */
	public void add(Share addedShare, BigInteger[] commitmentValue)
			throws ShareException, ShareUtilException, ShareAddException {
		// Shares are added only at the same x position, since sums of polynomials are evaluated
		// pointwise.
		if (shareNumber != addedShare.shareNumber) {
			throw new ShareAddException("Incorrect Share Number");
		}

		if (!this.relativeBasis(addedShare)) {
			throw new ShareAddException("added share is not relatively equal");
		}

		// Only the added share is checked against commitmentValue; this share is assumed valid.
		if (!addedShare.verify(commitmentValue)) {
			throw new ShareAddException(
					"added share failed self-integrity check");
		}

		BigInteger newSecretShare = null;
		BigInteger newSecretCommitment = null;
		BigInteger newPublicShareVersions[] = null;

		try {
			// Both sums are reduced mod q, the exponent group order, so they stay in range.
			newSecretShare = secretShare.add(addedShare.getSecretShare());
			newSecretShare = newSecretShare.mod(q);

			newSecretCommitment = secretCommitment.add(addedShare
					.getSecretCommitment());
			newSecretCommitment = newSecretCommitment.mod(q);

			newPublicShareVersions = new BigInteger[publicShareVersions.length];

			for (int i = 0; i < newPublicShareVersions.length; i++) {
				newPublicShareVersions[i] = new BigInteger(
						publicShareVersions[i].toByteArray());

				for (int m = 0; m < commitmentValue.length; m++) {
					BigInteger commitmentValueExponent = BigInteger.valueOf(
							i + 1).pow(m);
					BigInteger commitmentValuePower = commitmentValue[m]
							.modPow(commitmentValueExponent, p);
					// Multiplying by each C_m^((i+1)^m) mod p folds the added polynomial's
					// commitment into each public value.
					newPublicShareVersions[i] = newPublicShareVersions[i]
							.multiply(commitmentValuePower);
					newPublicShareVersions[i] = newPublicShareVersions[i]
							.mod(p);
				}
			}
		} catch (ArithmeticException e) {
			throw new ShareUtilException("Arithmetic error during update");
		}

		// Fields change only after all arithmetic succeeds, so a failure leaves this share
		// untouched.
		secretShare = newSecretShare;
		secretCommitment = newSecretCommitment;
		publicShareVersions = newPublicShareVersions;
	}

	/**
	 * relative basis verifies that both shares are equal in foundational numbers
	 * 
	 * @param comparedShare
	 *            share to validate with this one
	 * @return true if verified
	 */
	public boolean relativeBasis(Share comparedShare) {
		// Every parameter is compared even after a mismatch; the result is the same either way.
		boolean returnValue = true;
		// check foundational number g
		if (!g.equals(comparedShare.getG())) {
			returnValue = false;
		}
		if (!h.equals(comparedShare.getH())) {
			returnValue = false;
		}
		if (!p.equals(comparedShare.getP())) {
			returnValue = false;
		}
		if (!q.equals(comparedShare.getQ())) {
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * do a Self-verify to make sure this share is integral without the
	 * commitment value array<br>
	 * this method is used to validate this share is not corrupted
	 * 
	 * @return true if this share matches its own public version
	 * @throws ShareUtilException
	 */
	public boolean selfVerify() throws ShareUtilException {
		BigInteger calculatedPublicShare = ShareUtil
				.calculatePublicVersion(secretShare, secretCommitment, p, g, h);

		// Checks only internal consistency; a share whose values and public array were altered
		// together still passes.
		return publicShareVersions[shareNumber - 1]
				.equals(calculatedPublicShare);
	}

	/**
	 * verify to make sure this share is integral and the values aren't
	 * corrupted<br>
	 * this method is used to verify with the PolynomialValue array<br>
	 * however this method cannot verify the PolynomialValue array
	 * 
	 * @param commitmentValue
	 *            array of valid polynomial values
	 * @return true if verified
	 * @throws ShareUtilException
	 * @throws ShareException
	 */
	public boolean verify(BigInteger[] commitmentValue) throws ShareException,
			ShareUtilException {
		// There must be one commitment per coefficient, that is k values for a degree k-1
		// polynomial.
		if (commitmentValue.length != k) {
			throw new ShareException("invalid commitmentValue length");
		}

		boolean verified = false;

		if (selfVerify()) {
			// now check for the commitment value array
			BigInteger calculatedPublicShare = BigInteger.ONE;
			for (int j = 0; j < commitmentValue.length; j++) {
				BigInteger commitmentValueExponent = BigInteger.valueOf(
						shareNumber).pow(j);
				BigInteger commitmentValuePower = commitmentValue[j].modPow(
						commitmentValueExponent, p);
				calculatedPublicShare = calculatedPublicShare
						.multiply(commitmentValuePower);
				calculatedPublicShare = calculatedPublicShare.mod(p);
			}

			// the calculated Public Version should match what it says it should
			// be
			verified = (ShareUtil.calculatePublicVersion(secretShare,
					secretCommitment, p, g, h).equals(calculatedPublicShare));
		}

		return verified;
	}

	/**
	 * Verifies secretShare.<br>
	 * This method only verifies single shares
	 * 
	 * @param questionedShare
	 *            share to compare this share too
	 * @return true if verified
	 * @throws ShareUtilException
	 * @throws ShareException
	 */
	public boolean verifyShare(Share questionedShare)
			throws ShareUtilException, ShareException {
		if (questionedShare == null) {
			throw new ShareException("questionedShare is null");
		}

		BigInteger calculatedPublicShare = ShareUtil.calculatePublicVersion(
				questionedShare.getSecretShare(),
				questionedShare.getSecretCommitment(), p, g, h);

		// the calculated Public Version should match what it says it should be
		return publicShareVersions[questionedShare.getShareNumber() - 1]
				.equals(calculatedPublicShare);
	}

	/**
	 * create a copy of this share
	 * 
	 * @return a copy of this share
	 * @throws ShareException
	 */
	public Share copy() throws ShareException {
		// The new Share keeps the same array and BigInteger references, so add on either one
		// leaves the other unaffected only because add swaps in a new array.
		return new Share(shareNumber, secretShare, secretCommitment, p, q, g,
				h, publicShareVersions, k);
	}

	/**
	 * replace this share's secret share value and commitment value with
	 * random values
	 * 
	 * @param numBits
	 *            number of bits to use in the share
	 */
	public void corruptShare(int numBits) {
		// Values are drawn at random and reduced mod q, so selfVerify will then almost surely
		// fail.
		SecureRandom sr = new SecureRandom();
		secretShare = new BigInteger(numBits, sr);
		secretShare = secretShare.mod(q);

		secretCommitment = new BigInteger(numBits, sr);
		secretCommitment = secretCommitment.mod(q);
	}
}
