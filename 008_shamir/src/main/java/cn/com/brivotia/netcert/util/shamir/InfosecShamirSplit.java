/*
 * Splits a BigInteger secret into n Share objects through ShareUtil.split, turns each into a byte
 * array, and later rebuilds the secret from such byte arrays through ShareUtil.recover.
 * Deserialization goes through a stream that accepts only the classes that make up a serialized
 * Share. Split errors are printed and then rethrown. Serialization, deserialization and recovery
 * errors are printed only, so a byte slot or the recovered secret can come back null. The static
 * numBits is passed to both generateValues and split, and main runs a five-share, threshold-three
 * round trip.
 */
package cn.com.brivotia.netcert.util.shamir;

import cn.com.brivotia.netcert.util.shamir.secretshare.Share;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Splits a BigInteger secret into n serialized shares so that any k of them rebuild it; split
 * failures are printed and raised, other failures are printed only, so callers must check results for null.
 */
public class InfosecShamirSplit {

	// set the number of bits to use
	public static int numBits = 112;

	/**
	 * returnbytes[n][] contains the serialized form of the shares; see the
	 * main method below for how to split and recover a secret
	 */
	public static byte[][] InfosecShare(BigInteger secret, int n, int k) throws cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException, cn.com.brivotia.netcert.util.shamir.secretshare.SplitException {
		// Both catch blocks below rethrow, so the serialization loop only runs after split has
		// returned.
		cn.com.brivotia.netcert.util.shamir.secretshare.Share returnshares[] = null;
		byte returnbytes[][] = new byte[n][];
		int i = 0;

		// A fresh SecureRandom is made on each call. Only the first four entries of the generated
		// values are used, passed to split in order.
		SecureRandom sr = new SecureRandom();
		BigInteger[] global_values = cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtil.generateValues(sr, numBits);
		BigInteger[] eArray = new BigInteger[k];

		try {
			// If split fails the error is printed and then passed on to the caller.
			returnshares = cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtil.split(secret, n, k, numBits, global_values[0], global_values[1], global_values[2], global_values[3], eArray);
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.SplitException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
			throw e;
		}


		// Indexes returnshares up to n, so it relies on split returning at least n shares. If one
		// share fails to serialize, only the trace is printed, its slot stays null, and the later
		// shares are still processed.
		for(i=0; i<n; i++){
			try{
				returnbytes[i] = returnshares[i].getSerialized();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return returnbytes;
	}

	/**
	 * InputBytes[k][] contains the serialized form of the shares
	 */
	public static BigInteger InfosecRecover(byte[][] InputBytes) throws cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException, cn.com.brivotia.netcert.util.shamir.secretshare.SplitException {
		BigInteger recoveredSecret = null;
		// The array is sized to the input, not to k. The catch below surrounds the whole loop, so
		// the first share that fails to read leaves itself and every later slot null, and recover
		// is still called.
		cn.com.brivotia.netcert.util.shamir.secretshare.Share shares[] = new cn.com.brivotia.netcert.util.shamir.secretshare.Share[InputBytes.length];
		int i = 0;

		try {
			for(i=0; i<InputBytes.length;i++){
				ByteArrayInputStream bStream = new ByteArrayInputStream(InputBytes[i]);
				ObjectInputStream ObjStream = openShareStream(bStream);
				cn.com.brivotia.netcert.util.shamir.secretshare.Share sss = (Share) ObjStream.readObject();
				shares[i] = sss;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Recover is given the deserialized shares with a null commitment array and a zero.
			// Each of the three exception types is printed and swallowed, leaving recoveredSecret
			// null.
			recoveredSecret = cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtil.recover(shares, null, 0);
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.RecoverException e) {
			System.out.println("Error recovering shares - "+e.getMessage());
			e.printStackTrace();
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException e) {
			System.out.println("Error recovering shares - "+e.getMessage());
			e.printStackTrace();
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.ShareException e) {
			System.out.println("Invalid commitment value array length");
			e.printStackTrace();
		}

		return recoveredSecret;
	}

	/**
	 * opens a stream that only reads the classes making up a serialized Share
	 */
	private static ObjectInputStream openShareStream(InputStream in) throws IOException {
		// resolveClass is checked for every class descriptor in the stream, so an unlisted class
		// is refused with InvalidClassException before it is loaded. Number appears because
		// BigInteger's serialized form includes its superclass. The BigInteger array holds the
		// public share versions, and byte[] is the magnitude field inside each serialized
		// BigInteger.
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(Share.class.getName())
						&& !name.equals("java.math.BigInteger")
						&& !name.equals("java.lang.Number")
						&& !name.equals("[Ljava.math.BigInteger;")
						&& !name.equals("[B")) {
					throw new InvalidClassException(name, "unexpected class in share data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Demonstrates the round trip: the secret 1234 is split into 5 shares, any 3 of which are
	 * needed, and it is recovered from the first 3.
	 */
	public static void main(String[] argv)
	{
		// setup
		int n = 5;
		int k = 3;
		int i = 0;

		BigInteger secret = null;
		BigInteger recoveredSecret = null;

		secret = new BigInteger("1234");

		System.out.println("testSecret is ["+secret+"]");
		byte returnbytes[][] = new byte[n][];
		Share returnshares[] = null;

		try {
			returnbytes = InfosecShare(secret, n, k);
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.SplitException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
		}

		System.out.println("returnbytes[0]:["+returnbytes[0].length+"]");
		System.out.println("returnbytes[1]:["+returnbytes[1].length+"]");
		System.out.println("returnbytes[2]:["+returnbytes[2].length+"]");
		System.out.println("returnbytes[3]:["+returnbytes[3].length+"]");
		System.out.println("returnbytes[4]:["+returnbytes[4].length+"]");

		// should get access to all shares, but we'll use only a subset
		Share recovershares[] = new Share[n];
		
		byte inbytes[][] = new byte[k][];

		recoveredSecret = null;

		// Copies only shares 0 to 2, exactly k of the n produced, to show that a subset is enough
		// to recover.
		for(i=0;i<k;i++){
			inbytes[i] = returnbytes[i];
		}
		try {
			recoveredSecret = InfosecRecover(inbytes);
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.SplitException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
		} catch (cn.com.brivotia.netcert.util.shamir.secretshare.ShareUtilException e) {
			System.out.println("Error splitting the shares - "+e.getMessage());
			e.printStackTrace();
		}

		System.out.println("recoveredSecret is ["+recoveredSecret+"]");
		// Only a match is reported; a mismatch prints nothing further.
		if (recoveredSecret.equals(secret))
		{
			System.out.println("Secret is correctly recovered ");
		}
	}
}
