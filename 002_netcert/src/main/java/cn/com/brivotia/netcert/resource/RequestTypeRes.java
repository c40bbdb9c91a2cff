/*
 * Holds upper-case string constants that name request types. They cover certificate requests and
 * lookups, end-entity actions, administrator actions, shutdown and debug for the OCSP and TSA
 * servers, and further certificate and user operations. Each constant's string is exactly its own
 * name, and no two share a value, so each string stands for one request type. As compile-time
 * constants, their values are copied into callers when those callers are compiled.
 */
package cn.com.brivotia.netcert.resource;

/**
 * Because each value matches its name, a string received at run time can be checked against a
 * constant with equals. Using == would compare object identity and fail for a string built from
 * input.
 */
public class RequestTypeRes {

	public static final String REQUESTCERT = "REQUESTCERT";
	public static final String ADMINDOWNCERT = "ADMINDOWNCERT";
	public static final String UPDATECERT = "UPDATECERT";
	public static final String LOCKCERT = "LOCKCERT";
	public static final String UNLOCKCERT = "UNLOCKCERT";
	public static final String REVOKECERT = "REVOKECERT";
	public static final String GET2CODE = "GET2CODE";
	public static final String SEARCHCERT = "SEARCHCERT";
	public static final String MULTISEARCHCERT= "MULTISEARCHCERT";
	public static final String GETCERTADDITIONALINFO = "GETCERTADDITIONALINFO";
	public static final String UPDATECERTADDITIONALINFO = "UPDATECERTADDITIONALINFO";

	/**
	 * The EE-prefixed types are separate values from their unprefixed counterparts, so
	 * EEUPDATECERT never equals UPDATECERT.
	 */
	public static final String EEUPDATECERT = "EEUPDATECERT";
	public static final String EEREVOKECERT = "EEREVOKECERT";
	public static final String EEDOWNCERT = "EEDOWNCERT";
	public static final String EEMSENROLLDOWNCERT = "EEMSENROLLDOWNCERT";
	public static final String EERESTOREKH = "EERESTOREKH";
	
	// Administrator Role

	public static final String LOGINCA = "LOGINCA";
	public static final String REFRESHLOGINDATA = "REFRESHLOGINDATA";
	public static final String ADDTEMPLATE = "ADDTEMPLATE";
	public static final String UPDATETEMPLATE = "UPDATETEMPLATE";
	public static final String LOCKTEMPLATE = "LOCKTEMPLATE";
	public static final String DELTEMPLATE = "DELTEMPLATE";
	public static final String LISTTEMPLATES = "LISTTEMPLATES";
	public static final String SETPERMISSION = "SETPERMISSION";
	public static final String GETALLADMIN = "GETALLADMIN";
	public static final String GETPERMISSION = "GETPERMISSION";
	public static final String VIEWCALOG = "VIEWCALOG";
	public static final String ARCHIVECALOG = "ARCHIVECALOG";
	public static final String COUNTCERT = "COUNTCERT";
	public static final String ARCHIVECERT = "ARCHIVECERT";
	public static final String SHUTDOWNCA = "SHUTDOWNCA";
	public static final String DEBUGCA = "DEBUGCA";
	public static final String GENKEY = "GENKEY";
	public static final String RESTOREKH = "RESTOREKH";
	public static final String REVOKEKEY = "REVOKEKEY";

	/**
	 * LOGINKMC through DEBUGKMC parallel part of the CA group above, such as LOGINCA, VIEWCALOG,
	 * ARCHIVECALOG, SHUTDOWNCA and DEBUGCA, but each has its own distinct string.
	 */
	public static final String LOGINKMC = "LOGINKMC";
	public static final String GENKEK = "GENKEK";
	public static final String VERIFYKEK = "VERIFYKEK";
	public static final String RESTOREKEK = "RESTOREKEK";
	public static final String SEARCHUK = "SEARCHUK";
	public static final String RESTOREUK = "RESTOREUK";
	public static final String VIEWKMCLOG = "VIEWKMCLOG";
	public static final String ARCHIVEKMCLOG = "ARCHIVEKMCLOG";
	public static final String SHUTDOWNKMC = "SHUTDOWNKMC";
	public static final String DEBUGKMC = "DEBUGKMC";
	
	//OCSPServer
	public final static String SHUTDOWNOCSP = "SHUTDOWNOCSP"; 
	public final static String DEBUGOCSP = "DEBUGOCSP";
	//TSA Server
	public final static String SHUTDOWNTSA = "SHUTDOWNTSA";
	public final static String DEBUGTSA = "DEBUGTSA";

	/**
	 * TERMINATECA is a different value from SHUTDOWNCA, and the two never compare equal.
	 */
	public final static String TERMINATECA = "TERMINATECA";

	public final static String REQUESTPA = "REQUESTPA";

    public final static String REVOKEPA = "REVOKEPA";
    
	public final static String APPLYUSER="APPLYUSER";
	
	public final static String APPLYKEY="APPLYKEY";
	
	public final static String GETCERTENTITY="GETCERTENTITY";
	
	public final static String GETUSERCERTTYPE="GETUSERCERTTYPE";
	
	public final static String SEARCHUSERCERT="SEARCHUSERCERT";

	public final static String UPDATEBACERT="UPDATEBACERT";

	public final static String UPDATEBOCERT="UPDATEBOCERT";
	
	public final static String UPDATEAOCERT="UPDATEAOCERT";
}
