package cn.com.brivotia.netcert.rads;

/**
 * One subject alternative name of a request: type is rfc822name, dnsname, uri or ip.
 */
public class SubjectAlternativeName {
	private String type;
	private String value;

	/**
	 * Neither argument is checked; type and value are kept exactly as given.
	 */
	public SubjectAlternativeName(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
