/*
 * Reads a password from the console through a native method and applies input rules. A null or
 * blank input is returned as is. Input that parses as a Java int skips the character check. Any
 * other input containing one of seven reserved characters prints a message and yields "".
 * getInitPassWord also requires 8 to 32 characters and a matching second entry;
 * getInitPassWordWithoutLength requires only the second entry; getInputPassword applies no rules.
 */
package cn.com.brivotia.netcert.util;

public class PassWordGetter
{
    private static final String[] EXCLUSIVESTR;


    static {
        // Loads the native library in the static initializer; if it cannot be found, the class
        // fails to initialise and no method here can be called.
        System.loadLibrary("passwordgetter");
        EXCLUSIVESTR = new String[] {"*","?",",","#","&","<",">"};
    }

    
    public static String getConsolePassWord()
    {
        String result = getConsolePassWordNative();
        if((result == null) || (result.trim().equals(""))){
            return result;
        }
        try {
            // Used only as a test: input that fits an int, such as "1234", returns directly. Digit
            // strings too large for an int, such as "99999999999", fall into the character check
            // instead, which they pass.
            Integer.valueOf(result).intValue();
            return result;
        }catch(Exception e) {
            for(int i=0;i<EXCLUSIVESTR.length;i++){
                if(result.indexOf(EXCLUSIVESTR[i]) >= 0){
                    System.out.println("The password can not contain : * & , < > # ? ");
                    return "";
                }
            }
            return result;
        }
    }

    
    public static String getInitPassWord()
    {
        String result = getConsolePassWordNative();
        if((result == null) || (result.trim().equals(""))){
            return result;
        }
        // The length is measured before trimming, so leading or trailing spaces count. For
        // example, "abc" prints the length message and yields "".
        if((result.length() >= 8) && (result.length() <= 32)) {
            try {
                Integer.valueOf(result).intValue();
                return reEnter(result);
            }catch(Exception e) {
                for(int i=0;i<EXCLUSIVESTR.length;i++){
                    if(result.indexOf(EXCLUSIVESTR[i]) >= 0){
                        System.out.println("The password can not contain : * & , < > # ? ");
                        return "";
                    }
                }
                return reEnter(result);
            }
        }else {
            System.out.println("The password's length must be between 8 and 32");
            return "";
        }
    }
    
    /**
     * Asks once more and returns the first entry only if the second, after trimming, equals it.
     * The first entry is not trimmed, so "password " followed by "password " does not match and
     * yields "".
     */
    private static String reEnter(String result){
        System.out.println("Re-Enter Password :");
        String re_result = getConsolePassWordNative();
        if((re_result != null) && re_result.trim().equals(result)) {
            return result;
        }else {
            System.out.println("Passwords do not match ");
            return "";
        }
        
    }
    
    public static String getInitPassWordWithoutLength()
    {
        String result = getConsolePassWordNative();
        if((result == null) || (result.trim().equals(""))){
            return result;
        }
        try {
            Integer.valueOf(result).intValue();
            return reEnter(result);
        }catch(Exception e) {
            for(int i=0;i<EXCLUSIVESTR.length;i++){
                if(result.indexOf(EXCLUSIVESTR[i]) >= 0){
                    System.out.println("The password can not contain : * & , < > # ? ");
                    return "";
                }
            }
            return reEnter(result);
        }
    }
        
    public static String getInputPassword(){
        String result = getConsolePassWordNative();
        return result;
    }
    
    private static native String getConsolePassWordNative();
    
	/**
	 * Prints the result of one getConsolePassWord call, which allows the native input and its
	 * checks to be run by hand.
	 */
	public static void main(String[] args) {
		System.out.println(getConsolePassWord());
	}
}
