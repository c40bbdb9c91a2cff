/*
 * Exposes a native library to Java through one class whose methods are all native except main. The
 * library is loaded once when the class initializes, before main runs or any instance exists. The
 * native methods fall into four groups: general helpers, sm_skf_ calls, rsa_csp_ calls and
 * sm_csp_cfca_ calls. main is a short run that calls Initial, prints GetVersion and then prints
 * each provider from rsa_csp_listProvider.
 */
package com.brivotia.skfcspenrolljni;

/**
 * Under standard JNI linking, each native method binds to a library symbol built from the package,
 * the class and the method name. Renaming any of them, or moving the class, stops the call from
 * resolving unless the library registers its methods another way.
 */
public class EnrollSkfCspJNIEnvelop {
	static {
		System.loadLibrary("skfcspenrolljni");
	}

	public static void main(String[] args) { 
		
		EnrollSkfCspJNIEnvelop enrollsm = new EnrollSkfCspJNIEnvelop();
		String s = null;
		// The int returned by Initial is discarded, so main goes on to GetVersion whatever the
		// result.
		enrollsm.Initial();
		s = enrollsm.GetVersion();
		System.out.println("版本号：" + s );
		
		//rsa提供者list
		String[] versions = enrollsm.rsa_csp_listProvider();	
		// Reading versions.length dereferences the returned array, so a null return throws
		// NullPointerException. An empty array prints nothing.
		for(int i = 0; i< versions.length;i++)
		{
			System.out.println("rsa提供者数组：" + versions[i]);
		}
	}

	/// <summary>
    /// 初始化
    /// </summary>
	public native int Initial();
	
	public native void UnInitial();
	
	public native void isShowErrorWindow(boolean isShow);

	public native String GetVersion();

	public native String GetEnrollError();

	public native String GetRSACertStore();

	public native void SetRSACertStore(String store);

	public native String GetSMCFCACertStore();

	public native void SetSMCFCACertStore(String store);

	/**
	 * Returns an int for the same origin string that GetDistinctNameKeyValuePair takes together
	 * with an index.
	 */
	public native int GetDistinctNameKeyValuePairNumber(String origin);

	/**
	 * Returns a String array for one index within origin, rather than a single string.
	 */
	public native  String[] GetDistinctNameKeyValuePair(String origin,int index);

	/**
	 * Takes two certificate strings and returns an int. The meaning of its values is decided on
	 * the native side.
	 */
	public native int CompareCertTime(String cert1,String cert2);
	
	public native void SetCodePage(String codePage);
	
	public native  String[] GetX509CertInfo(String cert);

	public native  String GetX509FromP7Cert(String p7cert);

	/**
	 * Pairs with sm_skf_getCountOfCert's int-indexed getter below. The same count and index
	 * pattern appears in the rsa_csp_ and sm_csp_cfca_ groups.
	 */
	public native  int sm_skf_getCountOfCert();

	public native String[] sm_skf_getCertInfo(int index);

	public native void sm_skf_delContainer(String providerName,String deviceName,String applicationName,String pin,boolean onlyDel);

	public native String[] sm_skf_listProvider();

	public native String[] sm_skf_listDevice(String providerName);

	//返回值: 厂商，   类型，     苏州，       边界，    sdf；
	public native String[] sm_skf_getDeviceInfo(String providerName,String deviceName);

	public native void sm_skf_useDevice(String providerName,String deviceName,boolean bOnly);

	public native String[] sm_skf_listApplication(String providerName,String deviceName);

	public native void sm_skf_setDevice(String providerName,String deviceName,String applicationName);

	public native boolean sm_skf_VerifyPin(String pin);

	public native boolean sm_skf_VerifyPinOfCtrl();

	public native String[] sm_skf_listContainer();

	public native void sm_skf_createContainer(String containerName);

	public native void sm_skf_deleteContainer(String containerName);

	public native void sm_skf_writeData(String data);

	public native String sm_skf_readData();

	public native String sm_skf_genContainer();

	/**
	 * Returns an array, where sm_skf_genP10 returns one string and also takes a subject.
	 */
	public native String[] sm_skf_genContainerP10(String containerName, String pin, boolean isP7);

	public native String sm_skf_genP10(String subject, String containerName, String password, boolean isP7);

	public native void sm_skf_importSignX509Cert(String containerName,String x509Cert);

	/**
	 * The only sm_skf_ call here that takes both a signing certificate and an encryption
	 * certificate, along with base64 input and an explicit length.
	 */
	public native String sm_skf_getEnveloped(String symCryptoBase64,int encLen,String sigCert,String encCert);

	public native void sm_skf_importEncX509Cert(String containerName,String x509Cert, String pin);

	public native String sm_skf_exportSignX509Cert(String containerName);

	public native  String sm_skf_exportEncX509Cert(String containerName);

	public native  String sm_skf_signData(String containerName, String pin, String data, boolean isMessage);

	public native  boolean sm_skf_verifySignData(String container, String subject, String signData, String data,
			boolean isMessage);

	public native  String sm_skf_encryptData(String data, String xp7Cert);

	public native  String sm_skf_decryptData(String containerName, String envelopData);

	public native  String sm_skf_signDataOfBytesBase64(String containerName, String pin, String data, boolean isMessage);

	public native int rsa_csp_getCountOfCert();

	public native String[] rsa_csp_getCertInfo(int index);

	public native void rsa_csp_delContainer(String providerName, String containerName);

	public native String[] rsa_csp_listProvider();

	public native void rsa_csp_setProvider(String providerName);

	public native void rsa_csp_createContainer(String containerName);

	public native void rsa_csp_deleteContainer(String containerName);

	public native String rsa_csp_genContainer();

	/**
	 * Takes no container name, unlike rsa_csp_genP10 below, which receives one as its first
	 * argument. It returns an array rather than a string.
	 */
	public native String[] rsa_csp_genContainerP10(boolean audited, int keyLength, String subject, String pin,
                                                  String extParam1, String extParam2,
                                                  boolean showOid, boolean signP7);

	public native String rsa_csp_genP10(String containerName, boolean audited, int keyLength, String pin, String subject,
                                        String extParam1, String extParam2,
                                        boolean showOid, boolean signP7);
	
	public native String rsa_csp_genEncKeyPair();
	
	public native void rsa_csp_delEncKeyPair();
	
	public native void rsa_csp_importX509CertToStore(String certStore,boolean selfEnv);
	
	public native void rsa_csp_delX509CertInStore(String certStore, String containerName);

	public native  void rsa_csp_importSignX509Cert(String containerName,String x509Cert);

	/**
	 * The P7 variant below takes the same trailing pin, showOid and bAutoGenKeyPair arguments, but
	 * with P7 strings instead of X509 ones.
	 */
	public native  void rsa_csp_importEncX509Cert(String containerName,String sigCert, String encCert, String pin,
			boolean showOid, boolean bAutoGenKeyPair);

	public native  void rsa_csp_importSignP7Cert(String containerName,String p7Cert);

	public native  void rsa_csp_importEncP7Cert(String containerName,String SigP7Cert, String EncP7Cert, String pin, boolean showOid,
			boolean bAutoGenKeyPair);
	public native  String rsa_csp_exportSignX509Cert(String containerName);

	public native  String rsa_csp_exportEncX509Cert(String containerName);

	public native  String rsa_csp_exportPfxCert(String containerName, String oldPssword, String newPassword, boolean SelPfx);

	public native  String rsa_csp_exportContainerPfxCert(String containerName, boolean ExportSig, String defaultFileName,
			boolean SelPfx);

	public native  String rsa_csp_signData(String containerName, String pin, String inData);

	public native  boolean rsa_csp_verifySignData(String data, String signature, String signCert, String originalData);

	public native  String rsa_csp_encryptData(String data, String xp7Cert);

	public native  String rsa_csp_decryptData(String containerName, String envelopData);

	/**
	 * The argument order is containerName, then data, then pin, which differs from
	 * rsa_csp_signData, where pin comes before the data. Swapping them compiles without error
	 * because all three are Strings.
	 */
	public native  String rsa_csp_signDataOfBytesBase64(String containerName, String Base64, String pin);
	
	
	public native int sm_csp_cfca_getCountOfCert();

	public native String[] sm_csp_cfca_getCertInfo(int index);

	public native void sm_csp_cfca_delContainer(String providerName, String containerName);

	public native String[] sm_csp_cfca_listProvider();

	public native void sm_csp_cfca_setProvider(String providerName);

	public native void sm_csp_cfca_createContainer(String containerName);

	public native void sm_csp_cfca_deleteContainer(String containerName);

//return szSignedReq
	public native String sm_csp_cfca_genContainer();

	//P10 is basedon EncPubKey
//return szSignedReq,szEncReq
	public native String[] sm_csp_cfca_genContainerP10Encpubkey(String pin);

	/**
	 * Adds a subject to the pin-only sm_csp_cfca_genContainerP10Encpubkey and returns an array in
	 * the same way.
	 */
	public native String[] sm_csp_cfca_genP10Encpubkey(String pin, String subject);

	public native void sm_csp_cfca_importSignX509Cert(String pin, String Cert);

	public native  void sm_csp_cfca_importEncX509Cert(String pin, String Cert, String EncGroup);

	public native  String sm_csp_cfca_signData(String pin, String inData);

	/**
	 * Takes inData before pin, the reverse of sm_csp_cfca_signData above. Both are Strings, so the
	 * compiler will not catch a swap.
	 */
	public native String sm_csp_cfca_signDataOfBytesBase64(String inData, String pin);

}
