/*
 * Command-line tool that generates a PKCS#10 certificate request for a key held in a named HSM or,
 * with SOFT, in a file, and writes it to a .csr file. With fewer than seven arguments it prints
 * usage and stops. Otherwise it registers InfosecProvider, derives the output and key locations
 * from the arguments, and runs Pkcs10.genCSR between hsm.init() and hsm.release() before writing
 * the text.
 */
package cn.com.brivotia.netcert;

import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

public class ExportCSR {

	public static void main(String[] args) throws Exception {
		
		if(args.length < 7) {
			String sp = "";
			for(String s : HSM.getSupportedHSM()) {
				sp += s + " | ";
			}
			
			System.out.println("Option: <SUBJECT> <HSM_NAME> <KEY_INDEX> <KEY_LENGTH> <SIGNATURE_ALG> <PASSWORD> <EXPORT_PATH> <SM2ID>");
			System.out.println("  - SUBJECT: the subject name in CSR");
			System.out.println("  - HSM_NAME: " + sp + "SOFT");
			System.out.println("  - KEY_INDEX: the index of key in HSM, or a file name if use SOFT implementation");
			System.out.println("  - KEY_LENGTH: key length. 1024 or 2048 for RSA, 256 for SM2");
			System.out.println("  - SIGNATURE_ALG: SHA1withRSA | SHA256withRSA | SM3withSM2");
			System.out.println("  - PASSWORD: the password of the private key");
			System.out.println("  - EXPORT_PATH: the file path where CSR located");
			System.out.println("  - SM2ID: Optional, use SM3withSM2 WITHOUT id if absent");
			return;
		}
		
		Security.addProvider(new InfosecProvider());
		
		String subject = args[0];
		String hsmName = args[1];
		String keyIdx = args[2];
		String keyLenText = args[3];
		String signAlg = args[4];
		
		String pwd = args[5];
		
		String path = args[6];
		
		String sm2Id = null;
		// Only exactly eight arguments set the SM2 id; with nine or more it stays null.
		if(args.length == 8) {
			sm2Id = args[7];
		}
		
		int keyLen = Integer.parseInt(keyLenText);
		
		// Ensures a trailing separator, so directory "out" and key "k1" give "out/k1.csr" on Unix
		// rather than "outk1.csr".
		if(!path.endsWith(File.separator)) {
			path += File.separator;
		}
		
		String csrfile = path + keyIdx + ".csr";
		
		// SOFT maps to an empty HSM name and turns the key index into a file inside the export
		// directory. For example "/tmp/" and "k1" give key "/tmp/k1", while the CSR stays
		// "/tmp/k1.csr" because csrfile was built first.
		if(hsmName.equalsIgnoreCase("soft")) {
			hsmName = "";
			keyIdx = path + keyIdx;
		}
		
		IHSM hsm = HSM.getInst(hsmName);
		hsm.init();
		
		String csrText = Pkcs10.genCSR(new X509Name(subject), keyIdx, keyLen, signAlg, pwd.toCharArray(), hsm, sm2Id);
		
		hsm.release();
		
		FileOutputStream os = new FileOutputStream(csrfile);
		os.write(csrText.getBytes());
		os.close();
	}

}
