/*
 * Sends one user-management request to a remote server over TLS and reduces the reply to a return
 * code. Execute loads a JKS trust store to build trust managers, then opens and handshakes an
 * SSLSocket. It writes a hand-built HTTP/1.1 GET whose query carries the operation type and the
 * GB2312 URL-encoded user fields, then reads key=value lines until an end marker. Only the value
 * of the status line decides the result: 0 for status "0", 2 for any other status, and 1 when any
 * step throws.
 */
package AlleRex.UserManage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class UserManage
{
	/**
	 * Returns 0, 1 or 2 as described. The finally block closes the socket whether or not the
	 * exchange succeeded; closing an already closed socket again has no effect.
	 */
	public int Execute(String strUserManageHttpOrHttpsIp, int iUserManageHttpOrHttpsSvrPort, 
	String strTrustStoreFile, int iUserManageType, String strUserId, String strUserName, 
	String strCompanyName, String strBankAccount, String strEmail)
	{
		int iRet = 2;	//fail
		SSLSocket socket = null;
		String strTrustStorePassword = "TRUSTSTORE_PASSWORD";
		// Holds the value of the status line and of each line after it, in arrival order. With
		// only five slots, a reply with more than five such lines throws and ends in result 1.
		String[] strUserManageRetInfoArray = new String[5];
		String [] strUserManageRetSummaryInfo = new String[1];
		
		try {
			String alg = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);

			FileInputStream fis = new FileInputStream(strTrustStoreFile);

			KeyStore ks = KeyStore.getInstance("jks");
			ks.load(fis, strTrustStorePassword.toCharArray());
			fis.close();

			tmFact.init(ks);

			TrustManager[] tms = tmFact.getTrustManagers();

			SSLContext context = SSLContext.getInstance("SSL");
			// The trust store only supplies trust managers and no key managers are passed, so the
			// client presents no certificate of its own.
			context.init(null, tms, null);

			SSLSocketFactory sslFac = context.getSocketFactory();
			socket =
				(SSLSocket) sslFac.createSocket(strUserManageHttpOrHttpsIp, iUserManageHttpOrHttpsSvrPort);
			socket.startHandshake();

			Writer out =
				new OutputStreamWriter(socket.getOutputStream(), "GB2312");
		
			//write the header
			out.write("GET /operate.sap?td=" + iUserManageType + "&license=LICENSE_PLACEHOLDER&userid=" + encodeParam(strUserId)
					+ "&username=" + encodeParam(strUserName) + "&company=" + encodeParam(strCompanyName) + "&account=" + encodeParam(strBankAccount) + "&email=" + encodeParam(strEmail) + " HTTP/1.1\r\n" + "Accept: */*" + "\r\n");
        
			out.write("Host: " + strUserManageHttpOrHttpsIp + ":" + iUserManageHttpOrHttpsSvrPort + "\r\n");

			// The empty line ends the request headers, and flush pushes the buffered GB2312 text
			// onto the socket before the reply is read.
			out.write("\r\n");
			out.flush();
            				
			// read the response
			BufferedReader in =
				new BufferedReader(
					new InputStreamReader(socket.getInputStream(),"ISO-8859-1"));
			boolean done = false;
			boolean bStatusExist = false;
			int iCnt = 0;
			while (!done) {
				String line = in.readLine();
				if (line == null)
					done = true;
				else {
					if(line.trim().equals("--end--"))
						break;
					String[] strTemp = line.split("=");
					// Lines before the status line are ignored. Example: "status=0" then "msg=ok"
					// gives the summary status=0,msg=ok and the values 0 and ok. Splitting on =
					// keeps only the text up to any second =.
					if(strTemp[0].equals("status"))
					{
						strUserManageRetSummaryInfo[0] = "status=";
						strUserManageRetSummaryInfo[0] += strTemp[1];
						strUserManageRetInfoArray[iCnt++] = strTemp[1];
						bStatusExist = true;
					}
					else if (bStatusExist)
					{
						strUserManageRetSummaryInfo[0] += ",";
						strUserManageRetSummaryInfo[0] += strTemp[0];
						strUserManageRetSummaryInfo[0] += "=";
						strUserManageRetSummaryInfo[0] += strTemp[1];
						strUserManageRetInfoArray[iCnt++] = strTemp[1];
					}
				}
			}
			socket.close();

			// If no status line arrived, slot 0 is null and this comparison throws, which the
			// catch reports as 1.
			if(strUserManageRetInfoArray[0].equals("0"))
			{
				iRet = 0;	//success
			}
			else
			{
				iRet = 2;
			}
		}
		catch (Exception ex)
		{
			System.out.println("Exception at " + ex.toString());
			iRet = 1;
		}
		finally
		{
			if (socket != null)
			{
				try { socket.close(); } catch (Exception e) { }
			}
		}		
        
		return iRet;
	}

	/**
	 * String.valueOf turns a null field into the text null before encoding, so a null argument is
	 * sent as that word rather than failing.
	 */
	private static String encodeParam(String strValue) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(String.valueOf(strValue), "GB2312");
	}
	
}
