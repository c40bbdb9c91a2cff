package cn.com.brivotia.netcert.util.shamir.secretshare;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ShareUtil {
    /**
     * The split function takes several parameters, defined below.
     * This function takes a secret and splits it into several shares, following
     * Shamir's secret sharing scheme with Pederson's verifiable commitments.
     * Parameters:
     * s - BigInteger - the secret that will be split. Cannot be null.
     * n - the number of shares to create.
     * k - the number of shares needed to reconstruct the original secret.
     * numBits - the number of bits of the random polynomial coefficients.
     * p - prime modulus
     * q - prime which divides p-1
     * g - g^q is congruent to 1 in mod p. (alpha, in Pederson's
     * verifyable secret sharing (VSS) scheme)
     * h - h^q is congruent to 1 in mod p. (beta, in Pederson's scheme)
     * commitmentValues - filled with the k commitment values, the z values in
     * Pederson's VSS scheme. commitmentValues must be of size k.
     * Return value: an array of n shares
     */

    public static Share[] split(BigInteger s, int n, int k, int numBits, BigInteger p, BigInteger q, BigInteger g,
            BigInteger h, BigInteger[] commitmentValues) throws ShareUtilException, SplitException {
        // Passing null for r keeps the secret as the zeroth coefficient, so recover with a null
        // recoverAtX yields the secret itself.
        return split(s, n, k, numBits, p, q, g, h, commitmentValues, null);
    }

    public static Share[] split(BigInteger s, int n, int k, int numBits, BigInteger p, BigInteger q, BigInteger g,
            BigInteger h, BigInteger[] commitmentValues, BigInteger r) throws ShareUtilException, SplitException {
        // First, perform checking on all passed in values.
        if (commitmentValues == null) {
            throw new SplitException("The commitmentValues are null");
        }
        if (s == null) {
            throw new SplitException("The secret is null");
        }
        if (p == null) {
            throw new SplitException("p is null");
        }
        if (q == null) {
            throw new SplitException("q is null");
        }
        if (g == null) {
            throw new SplitException("g is null");
        }
        if (h == null) {
            throw new SplitException("h is null");
        }
        if (n < k) {
            throw new SplitException("n is less than k");
        }
        if (k != commitmentValues.length) {
            throw new SplitException("Incorrect length for commitment values array.");
        }
        // Requires p mod q to be 1, so q must be smaller than p. For example, p = 23 and q = 11
        // pass, since 23 mod 11 is 1.
        if (!BigInteger.ONE.equals(p.mod(q))) {
            throw new SplitException("q must divide p-1");
        }
        if (!BigInteger.ONE.equals(g.modPow(q, p))) {
            throw new SplitException("g^q must be congruent to 1 mod p");
        }
        if (!BigInteger.ONE.equals(h.modPow(q, p))) {
            throw new SplitException("h^q must be congruent to 1 mod p");
        }
        // Second, perform the split operation on S.
        SecureRandom sr = new SecureRandom();
        BigInteger polyF[] = new BigInteger[k];
        BigInteger polyG[] = new BigInteger[k];
        // The zeroth polynomial f coefficient is S.
        polyF[0] = s;
        // Set up the return array.
        Share[] returnShareArray = new Share[n];
        // The zeroth polynomial g coefficient is random, unless the secret
        // itself is zero.
        if (!s.equals(BigInteger.ZERO)) {
            // polyG[0] is not reduced mod q here, unlike the higher coefficients. The commitment
            // uses it directly as an exponent of h.
            polyG[0] = new BigInteger(numBits, sr);
        } else {
            polyG[0] = BigInteger.ZERO;
        }
        // Generate random polynomial coefficients of numBits bits reduced mod q,
        // starting at coefficient 1.
        int i;
        for (i = 1; i < k; i++) {
            polyF[i] = new BigInteger(numBits, sr);
            // Coefficients are reduced into [0, q) so that share arithmetic stays in the same
            // field that recover interpolates over.
            polyF[i] = polyF[i].mod(q);
            polyG[i] = new BigInteger(numBits, sr);
            polyG[i] = polyG[i].mod(q);
        }
        // If an intercept point r is supplied, replace each zeroth coefficient
        // with the negated value of its polynomial at r, mod q.
        if (r != null) {
            // get the current value with the unchanged polyF[0]
            BigInteger tempY = evaluatePoly(polyF, q, r.intValue());
            // invert it
            tempY = tempY.negate();
            // Adding q before taking mod keeps the result in [0, q). For example, with q = 11 and
            // a value of 4, -4 + 11 gives 7.
            tempY = tempY.add(q);
            // After this replacement the polynomial evaluates to 0 mod q at x = r. r.intValue()
            // truncates an r that does not fit in an int.
            polyF[0] = tempY.mod(q);
            // get the current value with the unchanged polyG[0]
            tempY = evaluatePoly(polyG, q, r.intValue());
            // invert it
            tempY = tempY.negate();
            tempY = tempY.add(q);
            polyG[0] = tempY.mod(q);
        }
        // Calculate and assign the commitment values.
        for (i = 0; i < k; i++) {
            if (polyF[i] == null) {
                System.out.println("polyF[" + i + "] is null");
            }
            // Each commitment is g^polyF[i] * h^polyG[i] mod p. The caller's array is overwritten
            // in place, so its length must equal k.
            commitmentValues[i] = calculatePublicVersion(polyF[i], polyG[i], p, g, h);
        }
        // Calculate the secret shares.
        BigInteger secretShares[] = new BigInteger[n];
        BigInteger commitShares[] = new BigInteger[n];
        BigInteger publicShares[] = new BigInteger[n];
        // Share numbers start at 1, because evaluating at x = 0 would give away the zeroth
        // coefficient.
        for (i = 1; i <= n; i++) {
            secretShares[i - 1] = evaluatePoly(polyF, q, i);
            commitShares[i - 1] = evaluatePoly(polyG, q, i);
            if (secretShares[i - 1] == null) {
                System.out.println("secretShare " + (i - 1) + " is null");
            }
            publicShares[i - 1] = calculatePublicVersion(secretShares[i - 1], commitShares[i - 1], p, g, h);
        }
        try {
            for (i = 1; i <= n; i++) {
                // Every share receives the same publicShares array, so a share can check other
                // shares against it.
                returnShareArray[i - 1] = new Share(i, secretShares[i - 1], commitShares[i - 1], p, q, g, h,
                        publicShares, k);
            }
        } catch (ShareException e) {
            // The loop index is appended to the message directly, with no separator.
            throw new SplitException("Error creating share " + i + e.getMessage());
        }
        // Return the shares back to the main program, where they can be used for
        // recovery at a later time.
        return returnShareArray;
    }

    public static final int RECOVER_SECRET = 0;
    public static final int RECOVER_COMMIT = 1;

    /**
     * With mode RECOVER_SECRET the s values are interpolated, and with RECOVER_COMMIT the t
     * values. Shares are checked against shares[0], so a bad shares[0] taints the whole recovery.
     */
    public static BigInteger recover(Share shares[], BigInteger recoverAtX, int mode)
            throws ShareException, ShareUtilException, RecoverException {
        if (shares[0] == null)
            throw new RecoverException("Share 0 is null");
        // Build a smaller array from shares which will only be of length k.
        // This is so recovery works for more than k shares, in order
        // for the inclusion of bad shares to be tolerated.
        BigInteger[] secretShares = new BigInteger[shares[0].getK()];
        BigInteger[] shareNum = new BigInteger[secretShares.length];
        int j = 0, numBadShares = 0;
        // Construct y-values and x-values. Check each share against share # 0
        // and skip the ones that fail.
        int i;
        // Collection stops once k shares have been accepted, so shares after that are never
        // verified.
        for (i = 0; i < shares.length && j < secretShares.length; i++) {
            if (i == 0) {
                // Always accept share # 0
            } else {
                if (shares[i] == null) {
                    numBadShares++;
                    continue;
                }
                if (shares[0].verifyShare(shares[i]) == false) {
                    // Bad share! Do not use in reconstruction!
                    numBadShares++;
                    continue;
                }
            }
            switch (mode) {
            case RECOVER_SECRET:
                secretShares[j] = shares[i].getSecretShare();
                break;
            case RECOVER_COMMIT:
                secretShares[j] = shares[i].getSecretCommitment();
                break;
            default:
                throw new RecoverException("Invalid mode");
            }
            shareNum[j] = new BigInteger(Integer.toString(shares[i].getShareNumber()));
            j++;
        }
        // If there wasn't enough valid shares to reconstruct the secret, throw
        // an exception.
        if (shares.length - numBadShares < secretShares.length) {
            throw new RecoverException("Insufficient number of valid shares to reconstruct secret");
        }
        BigInteger prodTermCum, sumTermCum = BigInteger.ZERO;
        for (i = 0; i < secretShares.length; i++) {
            // Lagrange interpolation mod q
            prodTermCum = BigInteger.ONE;
            for (j = 0; j < secretShares.length; j++) {
                if (i != j) {
                    BigInteger prodXjSubXi = shareNum[j].subtract(shareNum[i]);
                    prodXjSubXi = prodXjSubXi.add(shares[0].getQ());
                    prodXjSubXi = prodXjSubXi.mod(shares[0].getQ());
                    // modInverse throws ArithmeticException when two shares have equal share
                    // numbers, because the difference is then 0 mod q.
                    BigInteger prodXjSubXiInverse = prodXjSubXi.modInverse(shares[0].getQ());

                    // Without recoverAtX the polynomial is evaluated at 0;
                    // otherwise at recoverAtX.
                    BigInteger prodXjSubX;
                    if (recoverAtX == null) {
                        // At x = 0 the Lagrange numerator is x_j - 0, which is x_j.
                        prodXjSubX = shareNum[j].add(BigInteger.ZERO);
                    } else {
                        prodXjSubX = shareNum[j].subtract(recoverAtX);
                        prodXjSubX = prodXjSubX.mod(shares[0].getQ());
                    }

                    // Each factor is (x_j - x) / (x_j - x_i) mod q, and these multiply into the
                    // Lagrange basis value for share i.
                    BigInteger prodTerm = prodXjSubX.multiply(prodXjSubXiInverse);
                    prodTerm = prodTerm.mod(shares[0].getQ());
                    prodTermCum = prodTermCum.multiply(prodTerm);
                    prodTermCum = prodTermCum.mod(shares[0].getQ());
                }
            }
            BigInteger sumTerm = secretShares[i].multiply(prodTermCum);
            sumTerm = sumTerm.mod(shares[0].getQ());
            sumTermCum = sumTermCum.add(sumTerm);
            // Adding q before the mod keeps the running sum non-negative.
            sumTermCum = sumTermCum.add(shares[0].getQ());
            sumTermCum = sumTermCum.mod(shares[0].getQ());
        }
        return sumTermCum;
    }

    /**
     * generateValues function
     * generates the four values required to perform a split of a secret.
     * This method picks a probable prime q of (numBits+2) bits and looks for
     * a prime p = 1 + q*m with m being 1, 4 or 8. If none is prime, a new q
     * is picked. After that, g and h are found by looping, generating random
     * values of numBits bits until g^q and h^q are congruent to 1 in mod p.
     *
     * Return values:
     * returnArray[0] = p value
     * returnArray[1] = q value
     * returnArray[2] = g value
     * returnArray[3] = h value
     */
    public static BigInteger[] generateValues(SecureRandom sr, int numBits) {
        BigInteger[] returnArray = new BigInteger[4];
        BigInteger[] multArray = new BigInteger[3];
        multArray[0] = BigInteger.ONE;
        multArray[1] = new BigInteger(Integer.toString(2 * 2));
        // The candidate p values are q+1, 4q+1 and 8q+1. q+1 is even for an odd q, so in practice
        // only 4q+1 and 8q+1 can be prime.
        multArray[2] = new BigInteger(Integer.toString(2 * 2 * 2));
        // Set once a prime p has been found.
        boolean pFound = false;
        // This loop repeats, drawing a new q, until one of the three p candidates passes the
        // primality test.
        do {
            // get a random value for q
            returnArray[1] = new BigInteger(numBits + 2, 10000, sr);
            // Make sure the bitLength is >= numBits + 1
            if (returnArray[1].bitLength() >= numBits + 1) {
                int i = 0;
                BigInteger qMult = BigInteger.ZERO;
                while (i < 3) {
                    qMult = returnArray[1].multiply(multArray[i]);
                    returnArray[0] = BigInteger.ONE.add(qMult);
                    if (returnArray[0].isProbablePrime(10)) {
                        pFound = true;
                        break;
                    }
                    i++;
                }
            }
        } while (!pFound);
        // get the g
        do {
            // This loop rejects values whose g^q mod p is not 1, and values shorter than numBits
            // bits. It can run many times, because only elements of the order-q subgroup pass.
            returnArray[2] = new BigInteger(numBits, sr);
        } while (!BigInteger.ONE.equals(returnArray[2].modPow(returnArray[1], returnArray[0]))
                || returnArray[2].bitLength() < numBits);
        // get the h
        do {
            returnArray[3] = new BigInteger(numBits, sr);
        } while (!BigInteger.ONE.equals(returnArray[3].modPow(returnArray[1], returnArray[0]))
                || returnArray[3].bitLength() < numBits);
        return returnArray;
    }

    /**
     * calculatePublicVersion function
     * Calculates the commitment associated with a given secret share (or with
     * the secret itself). The calculation for a secret shares commitment
     * (publicShare) is ((g^secretShare) * (h^secretCommitment)) mod p,
     * according to Pederson's Non-interactive and Information-Theoretic Secure
     * Verifiable Secret Sharing.
     * Parameters:
     * secretShare/secretCommitment - either a Share's s or t
     * p, g, h - part of VSS factors
     * Return value: the publicShare associated with the secretShare value.
     * This is used to verify a share.
     */
    public static BigInteger calculatePublicVersion(BigInteger secretShare, BigInteger secretCommitment, BigInteger p,
            BigInteger g, BigInteger h) throws ShareUtilException {
        if (secretShare == null)
            throw new ShareUtilException("secretShare is null");
        if (secretCommitment == null)
            throw new ShareUtilException("secretCommitment is null");
        if (p == null)
            throw new ShareUtilException("p is null");
        if (g == null)
            throw new ShareUtilException("g is null");
        if (h == null)
            throw new ShareUtilException("h is null");
        // modPow throws ArithmeticException for a negative exponent unless the base is invertible
        // mod p.
        BigInteger gRaisedToS = g.modPow(secretShare, p);
        BigInteger hRaisedToT = h.modPow(secretCommitment, p);
        BigInteger calculatedPublicShare = gRaisedToS.multiply(hRaisedToT);
        return calculatedPublicShare.mod(p);
    }

    public static BigInteger evaluatePoly(BigInteger poly[], BigInteger q, int x)
            throws ArithmeticException, ShareUtilException {
        if (poly == null)
            throw new ShareUtilException("Polynomial not initialized");
        // Evaluate the polynomial at x, mod q.
        BigInteger result = BigInteger.ZERO; // Start from 0!
        for (int i = 0; i < poly.length; i++) {
            // x^i is computed in full before reduction, so large x and high degree produce large
            // intermediates.
            BigInteger xToExponent = BigInteger.valueOf(x).pow(i);
            // A null coefficient throws NullPointerException here.
            BigInteger term = poly[i].multiply(xToExponent); // poly[i]x^i
            term = term.mod(q);
            result = result.add(term);
            // The result is reduced after every term. For example, poly {3, 2} with q = 5 and x =
            // 4 gives 3 + 8 = 11, which is 1 mod 5.
            result = result.mod(q);
        }
        return result;
    }
}
