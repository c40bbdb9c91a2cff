/*
 * Command-line tool that creates a PKCS#10 request for a key held in an HSM or a soft key file and
 * writes it to EXPORT_PATH/KEY_INDEX.csr. It registers InfosecProvider and gets the IHSM from
 * HSM.getInst, then calls init. It generates the request with Pkcs10.genCSR and calls release
 * before writing the file.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

public class ExportCSR {
	
	public static void main(String[] args) throws Exception{
		
		// With fewer than seven arguments it prints usage and returns; the HSM names listed are
		// those hsm.xml enables for this OS.
		if(args.length < 7){
			String hsm = "";
			for (String h : HSM.getSupportedHSM()) {
				hsm += h + " | ";
			}
			
			
			System.out.println("Option: <SUBJECT> <HSM_NAME> <KEY_INDEX> <KEY_LENGTH> <SIGNATURE_ALG> <PASSWORD> <EXPORT_PATH> <SM2ID>");
			System.out.println("  - SUBJECT: the subject name in CSR");
			System.out.println("  - HSM_NAME: " + hsm + "SOFT");
			System.out.println("  - KEY_INDEX: the index of key in HSM, or a file name if use SOFT implementation");
			System.out.println("  - KEY_LENGTH: key length. 1024 or 2048 for RSA, 256 for SM2"); 
			System.out.println("  - SIGNATURE_ALG: SHA1withRSA | SHA256withRSA | SM3withSM2");
			System.out.println("  - PASSWORD: the password of the private key");
			System.out.println("  - EXPORT_PATH: the file path where CSR located");
			System.out.println("  - SM2ID: Optional, use SM3withSM2 WITHOUT id if absent");
			
			return;
		}
		
		 
		
		Security.addProvider(new InfosecProvider());
		
		String strSubj = args[0];
		String hsmName = args[1];
		String keyIndex = args[2];
		String keyLength = args[3];
		String signatureAlg = args[4];
		String pwd = args[5];
		String exportPath = args[6];
		String sm2Id = null;
		
		// The SM2 id is taken only with exactly eight arguments; with more it stays null.
		if(args.length == 8){
			sm2Id = args[7];
		}
		
		
		int length = Integer.parseInt(keyLength);
		if (!exportPath.endsWith(File.separator))
			exportPath += File.separator;
		
		// Built before the soft branch rewrites keyIndex, so the file name uses the bare index,
		// not the joined path.
		String csrPath = exportPath + keyIndex + ".csr";
		
		
		if (hsmName.equalsIgnoreCase("soft")) {
			hsmName = ""; // use soft implementation
			
			keyIndex = exportPath + keyIndex;
		}
		
		IHSM hsm = HSM.getInst(hsmName);
		hsm.init();
		
		X509Name DN = new X509Name(strSubj);
		String csr = Pkcs10.genCSR(DN, keyIndex, length, signatureAlg, pwd.toCharArray(), hsm, sm2Id);
		hsm.release();
		
		FileOutputStream fos = new FileOutputStream(csrPath);
		fos.write(csr.getBytes());
		fos.close();
		
	}
}
