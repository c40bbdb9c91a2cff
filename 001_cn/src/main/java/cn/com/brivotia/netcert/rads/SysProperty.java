package cn.com.brivotia.netcert.rads;

/**
 * Configuration that DataSender reads when it is built and again on every send.
 */
public class SysProperty{

	private String CAIP;
	private int CAPort;
	
	/**
	 * When this is non-null, DataSender sets it as the JVM-wide javax.net.ssl.trustStore and opens
	 * SSL sockets. When it is null, plain sockets are used.
	 */
	private String raTruststoreName; //trust file name for RA
	private String raKeystoreName; //RA KeyStore file name
	private char[] storePassword; //RA store password
	private char[] keyPassword; //RA key password
	
	/**
	 * DataSender accepts only 0 (soft, JKS key) and 1 (hard, PKCS11 device). Any other value makes
	 * it send unsigned requests.
	 */
	private int mode=0; //represent the mode of soft and hard
	
	private String hardLibrary; //represent the hard library name
	private String hardToken; //represent the hard device name
	private String hardKeyHandler; //represent the hard device key pair handler
	private String hardKeyPassword; //The password for RA to operate in PKCS11 device

	/**
	 * Read as a chain, and its first certificate becomes the signing certificate. If the file is
	 * missing, requests go without a certificate.
	 */
	private String certChainFile;
	private String language = "EN";  //the default language is english

	/**
	 * Get the IP address of the CA signing server.
	 * 
	 * @return The IP address of the CA signing server
	 */
	public String getCAIP()
	{
		return CAIP;
	}

	/**
	 * Set the IP address of the CA signing server.
	 * 
	 * @param CAIP The IP address of the CA signing server
	 */
	public void setCAIP(String CAIP)
	{
		this.CAIP = CAIP;
	}

	/**
	 * Set the certificate signing service port
	 * 
	 * @param CAPort The certificate signing service port
	 */
	public void setCAPort(int CAPort)
	{
		this.CAPort = CAPort;
	}

	/**
	 * Get the certificate signing service port
	 * 
	 * @return The certificate signing service port
	 */
	public int getCAPort()
	{
		return CAPort;
	}

	/**
	 * Set the password protecting the private key
	 * used in the RA request signature.
	 * 
	 * @param keyPassword The password pretected the private key used in request signature operation
	 */
	public void setKeyPassword(char[] keyPassword)
	{
		// The caller's array itself is stored, so clearing it later changes what DataSender uses.
		this.keyPassword = keyPassword;
	}

	/**
	 * Get the password protected the private key used in RA request
	 * signature operation.
	 * 
	 * @return The password protected the private key used in 
	 *         request signature operation
	 */
	public char[] getKeyPassword()
	{
		return keyPassword;
	}
	


	public String getRaKeystoreName() {
		return raKeystoreName;
	}

	/**
	 * Set the RA request signature JKS file.
	 * 
	 * @param raKeystoreName The RA request signature JKS file
	 */
	public void setRaKeystoreName(String raKeystoreName) {
		this.raKeystoreName = raKeystoreName;
	}

	/**
	 * set the password for the keystor
	 * @param storePassword
	 */
	public void setStorePassword(char[] storePassword){
		this.storePassword=storePassword;
	}
	
	public char[] getStorePassword(){
		return storePassword;
	}
	
	public String getRaTruststoreName() {
		return raTruststoreName;
	}

	/**
	 * Set the RA truststore jks file name
	 * @param raTruststoreName
	 */	
	public void setRaTruststoreName(String raTruststoreName) {
		this.raTruststoreName = raTruststoreName;
	}
	
	public String getHardKeyHandler() 
	{
		return hardKeyHandler;
	}

	/**
	 * For hard mode extension
	 * Set the key pair in pkcs11 device name for RA request signature
	 * @param hardKeyHandler The key pair name
	 */
	public void setHardKeyHandler(String hardKeyHandler) 
	{
		this.hardKeyHandler = hardKeyHandler;
	}

	/**
	 * Set the password for RA operate the key in pkcs11 device.
	 * 
	 * @param hardKeyPassword The RA password for operate key in pkcs11 device 
	 */
	public void setHardKeyPassword(String hardKeyPassword) {
		this.hardKeyPassword = hardKeyPassword;
	}

	/**
	 * get the password for RA operate the key in pkcs11 device.
	 * @return the password for RA operate the key in pkcs11 device.
	 */
	public String getHardKeyPassword() {
		return hardKeyPassword;
	}

	public String getHardLibrary(){
			return hardLibrary;
	}

	/**
	 * Set the pkcs11 library file name used in pkcs11 device.
	 * 
	 * @param hardLibrary The file name of the pkcs11 library 
	 */
	public void setHardLibrary(String hardLibrary)
	{
		this.hardLibrary = hardLibrary;

	}

	/**
	 * Set the working slot of the pkcs11 device.
	 * 
	 * @param hardToken The working slot of the pkcs11 device
	 */
	public void setHardToken(String hardToken)
	{
		this.hardToken=hardToken;
	}
	
	public String getHardToken()
	{
		return hardToken;
	}

	/**
	 * int type
	 * 0 represent soft mode
	 * 1 represent hard mode
	 * @return
	 */
	public int getMode(){
		return mode;
	}

	public void setMode(int mode){
		this.mode=mode;
	}

	/**
	 * get the certificate chain file name
	 * @return
	 */
	public String getCertChainFile() {
		return certChainFile;
	}

	/**
	 * set certificate chain file name
	 * @param certChainFile
	 */
	public void setCertChainFile(String certChainFile) {
		this.certChainFile = certChainFile;
	}
	/**
	 * get the langue used to get the error msg
	 * @return the CN or EN
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * set the langue property
	 * @param language should be both upper or lower cases
	 */
	public void setLanguage(String language) {
		// Only "CN" in any case is kept, stored upper-cased. Null or anything else becomes "EN",
		// so "cn" gives "CN" and "fr" gives "EN".
		if (language == null)
			this.language = "EN";
		else if (!language.toUpperCase().equals("CN"))
			this.language = "EN";
		else
			this.language = language.toUpperCase();
	}
}
