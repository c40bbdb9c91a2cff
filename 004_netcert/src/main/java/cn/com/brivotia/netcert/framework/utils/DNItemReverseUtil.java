/*
 * Reorders the items of an X.500 distinguished name string between its two directions after
 * normalising it. format rewrites and validates each item and parses the result into an X509Name.
 * isBigEnding then compares the positions of the first and last recognised items in the
 * CN-OU-O-L-ST-C table to tell which way the name runs. The public methods ask X509Name.toString
 * to reverse that order or keep it.
 */
package cn.com.brivotia.netcert.framework.utils;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.asn1.x509.X509NameTokenizer;

import java.util.Vector;

public class DNItemReverseUtil {
	/**
	 * Reference order used by findPosition; an item's index here is its rank, from CN (0) to C
	 * (5).
	 */
	private static DERObjectIdentifier dNorder[] = {
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("cn"),
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("ou"),
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("o"),
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("l"),
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("st"),
			(DERObjectIdentifier) X509Name.DefaultLookUp.get("c") };
	/**
	 * The ASN.1 PrintableString character set, used to check both characters of a country code.
	 */
	private static String validPrintableString = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ '()+,-./:=?";

	/**
	 * 维度转换，将大尾DN转换为小尾顺序的DN
	 * 
	 * @param original
	 *            原始的DN
	 * @return 如果原来的DN已经是小尾顺序，不作转换，直接返回
	 */
	public static String smallEnding(String original) throws Exception {
		if (original == null) return null;
		if (original.trim().length() == 0) return "";
		
		boolean reversed = false;
		X509Name name = format(original);
		// For example CN=a,O=b,C=CN is judged big-ending and comes back with C first and CN last;
		// an input already in that order is kept as it is.
		if (isBigEnding(name)) reversed = true;
		
		return name.toString(reversed, X509Name.DefaultSymbols);
	}

	/**
	 * 维度转换，将小尾DN转换为大尾顺序的DN
	 * 
	 * @param original
	 *            原始的DN
	 * @return 如果原来的DN已经是大尾顺序，不作转换，直接返回
	 */
	public static String bigEnding(String original) throws Exception {
		if (original == null) return null;
		if (original.trim().length() == 0) return "";
		
		boolean reversed = false;
		X509Name name = format(original);
		if (!isBigEnding(name)) reversed = true;
		
		return name.toString(reversed, X509Name.DefaultSymbols);
	}
	
	private static X509Name format(String original) throws Exception {
		X509NameTokenizer dnTokenizer = new X509NameTokenizer(original);
		StringBuffer formated = new StringBuffer();
	
		String item = null;
		int i = 0;
		while (dnTokenizer.hasMoreTokens()) {
			item = dnTokenizer.nextToken();
			// A token with no '=' gives -1 here, and the substring call below then throws.
			i = item.indexOf('=');
			String key = item.substring(0, i).trim();
			
			// The title and s aliases are renamed to t and st. A c value must be exactly two
			// PrintableString characters, or the whole DN is rejected.
			if (key.equalsIgnoreCase("title"))
				key = "t";
			else if (key.equalsIgnoreCase("s"))
				key = "st";
			else if (key.equalsIgnoreCase("c")) {
				String vc = item.substring(i + 1).trim();
				if (vc.length() != 2)
					throw new Exception("invalid DN: " + original);
				
				if ((validPrintableString.indexOf(vc.charAt(0), 0) == -1) ||
					(validPrintableString.indexOf(vc.charAt(1), 0) == -1))
					throw new Exception("invalid DN: " + original);
			}
			
			String value = item.substring(i + 1).trim();
			if (value.length() == 0)
				throw new Exception("invalid DN: " + original);
			
			// Each value is wrapped in double quotes before the joined string is parsed back into
			// an X509Name.
			formated.append(key).append("=").append("\"").append(value).append("\",");
		}

		// Drops the trailing comma left by the loop.
		String tmp = formated.substring(0, formated.length() - 1);
		return new X509Name(tmp);
	}

	private static boolean isBigEnding(X509Name name) {
		Vector oids = name.getOIDs();
		int firstItem = 0, lastItem = 0;

		for (int i = 0; i < oids.size(); i++) {
			firstItem = findPosition((DERObjectIdentifier) oids.get(i));
			if (firstItem != -1) break;
		}
		
		for (int i = oids.size() - 1; i >= 0; i--) {
			lastItem = findPosition((DERObjectIdentifier) oids.get(i));
			if (lastItem != -1) break;
		}
		
		// Worked case: OU=x,C=CN gives 1 <= 5, so true. A name with no recognised items leaves
		// both at -1, and one with a single recognised item gives equal positions, so both count
		// as big-ending.
		return firstItem <= lastItem;
	}

	private static int findPosition(DERObjectIdentifier oid) {
		int pos = -1;

		for (int i = 0; i < dNorder.length; i++)
			if (oid.equals(dNorder[i])) {
				pos = i;
				break;
			}

		return pos;
	}
}
