/*
 * Sends requests to the CA server, optionally signed. The constructor reads SysProperty once and
 * sets up signing material: a private key from a JKS file in soft mode, or a device key name in
 * hard mode, plus a signing certificate from the chain file. Any setup failure is logged and
 * leaves the instance sending unsigned requests. The constructor also sets the JVM-wide trust
 * store property that the default SSL socket factory later reads. sendAndReceive opens a fresh
 * socket on each call and closes it after one exchange.
 */
package cn.com.brivotia.netcert.rads.infosecca;

import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.communication.Communicator;
import cn.com.brivotia.netcert.communication.ProtocolCommunicator;
import cn.com.brivotia.netcert.crypto.CryptoHandler;
import cn.com.brivotia.netcert.crypto.CryptoUtil;
import cn.com.brivotia.netcert.exceptions.NetCertProtocolException;
import cn.com.brivotia.netcert.rads.CertManager;
import cn.com.brivotia.netcert.rads.ErrNumRes;
import cn.com.brivotia.netcert.rads.SysProperty;
import cn.com.brivotia.netcert.rads.exception.RAException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DataSender{
	/**
	 * Declared as Object because soft mode stores a PrivateKey while hard mode stores the key
	 * handler String.
	 */
	private Object signPriKey=null;
	private X509Certificate signCert=null;
	private SysProperty p=null;

	public String getLanaguage(){
		return p.getLanguage();
	}

	/**
	 * Static, so it is shared by every instance in the JVM. It is set to 1 only after init
	 * returns, so a failed init is attempted again on the next construction.
	 */
	private static int hardlibraryinited=0; //make sure that the pkcs11 library is not be initial for several times.
	
	private DataSender(SysProperty p){
		this.p=p;
		java.security.KeyStore ks=null;
		try{
			if(p.getRaTruststoreName()!=null){
				// This is process-wide and must run before the first SSL socket is created by the
				// default factory.
				System.setProperty("javax.net.ssl.trustStore",p.getRaTruststoreName());
				CertManager.println("RA trust store="+p.getRaTruststoreName());
			}else{
				CertManager.println("RA trust store=null,not ssl connection");
			}
	
			//private key,do soft mode
			if(p.getMode()==0){ //soft
				CertManager.println("RA in soft mode");
				
				File f=new File(p.getRaKeystoreName());
				if(f.exists()){
				FileInputStream fis = new FileInputStream(f);
				ks = KeyStore.getInstance("JKS");
				ks.load(fis, p.getStorePassword());
				
				//get the private key
				Enumeration en = ks.aliases();
				String n = null;
				String pKeyName = null;
				// Keeps the last key entry alias in enumeration order. With no key entry at all,
				// the constructor returns early, which also skips loading the chain.
				while (en.hasMoreElements()) {
					n = (String)en.nextElement();
					if (ks.isKeyEntry(n)){
						pKeyName = n;
					}
				}
				if (pKeyName == null) {
					signPriKey=null;
					signCert=null;
					return;
				}
				// The key password is separate from the store password used to open the file.
				signPriKey = (PrivateKey)ks.getKey(pKeyName,p.getKeyPassword());
				}else{
					CertManager.println("RA JKS file not found! request without signature would be sent.");
				}
			}else if(p.getMode()==1){ //hard
				CertManager.println("RA in hard mode");
				if(hardlibraryinited==0){
					CryptoHandler crypt=CryptoHandler.getInstance(p.getMode());  //hard
					CertManager.println("get hard crypt hander...");
	
					//initialize the hard device
					crypt.init(p.getHardLibrary(),p.getHardToken(),p.getHardKeyPassword());
					CertManager.println("hard crypt hander init...");
					hardlibraryinited=1;
				}
					// In hard mode the key is never loaded; the handler name identifies it to the
					// device.
					signPriKey=p.getHardKeyHandler();
					CertManager.println("p.getHardKeyHandler()="+p.getHardKeyHandler());
				}else{
					CertManager.println("RA in unkown mode");
					// The outer catch below handles this RAException too, so an unknown mode ends
					// in an unsigned instance rather than a failed construction.
					throw new RAException(ErrNumRes.INVALID_CRYPTO_MODE,
										  InfosecResourceBundle.getString(p.getLanguage(),ErrNumRes.INVALID_CRYPTO_MODE));
				}

				// A separate try block, so chain errors leave signPriKey set. signCert stays null,
				// though, so requests still go out unsigned.
				try{
					//get the signing certificate
					CertManager.println("-----------------11111---------------");
					File f=new File(p.getCertChainFile());
					if(f.exists()){
					FileInputStream fisP7 = new FileInputStream(f);
					// available() serves as the file length and is followed by a single read call.
					int p7len = fisP7.available();
					byte[] bsP7 = new byte[p7len];
					fisP7.read(bsP7);
					fisP7.close();
					Certificate[] chain = CryptoUtil.getCertChain(bsP7);
					// The first chain element is taken as the signer certificate.
					signCert=(X509Certificate)chain[0];
					}else{
						CertManager.println("RA Certificate Chain file not found! request without X509Certificate would be sent.");
					}
				}catch(Exception e){
					CertManager.println(e);	
				}
			}catch(Exception e){
				CertManager.println("--------------------------------");
				CertManager.println("request signature failed.request without signature would be sent.");
				CertManager.println(e);	
				// Both fields are cleared so sendAndReceive falls back to an unsigned
				// communicator.
				signPriKey=null;
				signCert=null;
			}

	}
	
	/**
	 * get a instance of DataSender
	 * @param p the property should be obtained from the SysProperty
	 * @return a instance of the DataSender
	 */
	static public DataSender getInstance(SysProperty p){
		return new DataSender(p);
	}

	/**
	 * send the request to the CA server
	 * @param req the CA request
	 * @return teh CA response
	 * @throws UnknownHostException,IOException,NetCertProtocolException
	 */
	public Response sendAndReceive(Request req)throws UnknownHostException,IOException,NetCertProtocolException{
		Response res = null;
		Communicator comm=null;


		String ip=p.getCAIP();
		int port=p.getCAPort();
		String trustRaStoreName=p.getRaTruststoreName();
		p.getRaKeystoreName();
		p.getStorePassword();
		p.getKeyPassword();

		Socket socket=null;
		// SSL is chosen by the same truststore-name test the constructor used to set the system
		// property.
		if(trustRaStoreName!=null){  //use ssl connection
			SSLSocketFactory sf=(SSLSocketFactory)SSLSocketFactory.getDefault();
			SSLSocket ssls=(SSLSocket)sf.createSocket(ip,port);
			ssls.setUseClientMode(true);
			socket=ssls;
		}else{		//not ssl
			socket=new Socket(ip,port);
		}

		// Signing requires both the key and the certificate; having only one of them sends
		// unsigned.
		if(signPriKey!=null&&signCert!=null)	//signed request
			comm=new ProtocolCommunicator(socket,signPriKey,signCert);
		else
			comm=new ProtocolCommunicator(socket);

		res=comm.sendAndReceive(req);
		// Each call opens and closes its own connection.
		socket.close();
		return res;
	}
}
