/*
 * Builds one connection client to the CA from a SysProperty and sends requests through it. The
 * constructor checks settings in a fixed order and throws RAException with the first failing code
 * and its message, so an instance exists only when every required setting passed. It leaves state
 * for sendRequest: the client, an optional semaphore capping concurrent sends, and an optional CA
 * certificate that each response's signer must match. When the settings supply a debug writer,
 * both methods log through debug().
 */
package cn.com.brivotia.netcert.rads61.sender;

import cn.com.brivotia.netcert.framework.Client;
import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;
import cn.com.brivotia.netcert.rads61.SysProperty;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;

import java.io.FileInputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SenderCreator {
	private Client client;
	/**
	 * When non-null, each response must be signed by a certificate equal to this one; null turns
	 * response checks off.
	 */
	private Certificate caRespCert = null;
	/**
	 * Created only when a positive connection limit is set and the channel name does not end in
	 * "_pool"; otherwise sendRequest does not throttle.
	 */
	private Semaphore semaphore = null;
	private Writer debuger = null;
    public SenderCreator(SysProperty sysProperty,boolean anonymous)throws RAException {
    	debuger = sysProperty.getDebugWriter();
    	
    	if(debuger != null){
    		StringBuffer sb  = new StringBuffer();
    		sb.append("init params ==>\r\n");
			sb.append("isAnonymous:").append(anonymous).append("\r\n");
			Class sp = sysProperty.getClass();
			Field[] fields = sp.getDeclaredFields();
			for(Field field:fields){
				String name = field.getName();
				sb.append(name).append(":");
				// 口令类属性不写入调试日志
				String lowerName = name.toLowerCase();
				// Checked before the getter is called, so a field whose name contains "pwd" or
				// "password" in any case is never read for the log.
				if(lowerName.contains("pwd") || lowerName.contains("password")){
					sb.append("******").append("\r\n");
					continue;
				}
				try{
					// The getter name is built by upper-casing the field's first letter, so field
					// "transIP" is read through getTransIP(); a field without such a public
					// no-argument getter logs the exception message and the dump goes on.
					Method method = sp.getMethod("get" + name.substring(0,1).toUpperCase() + name.substring(1, name.length()));
					Object result = method.invoke(sysProperty);
					sb.append(result);
				}catch (Exception e) {
					sb.append("<Exception:").append(e.getMessage()).append(">");
				}
				sb.append("\r\n");
			}
			debug(sb.toString());
    	}
    	
    	caRespCert = sysProperty.getCaResponseCert();
    	String protocolName = sysProperty.getProtocolName();
    	
    	// Checks run in this order: protocol, IP, port, signing settings unless anonymous,
    	// encryption name and, for SSL, the trust store; the first one missing aborts
    	// construction.
    	if(null == protocolName || "".equals(protocolName)){
    		throw new RAException(RAErrorNumRes.SYSPROPERTY_PROTOCOL_NAME_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_PROTOCOL_NAME_NULL));
    	}
    	String ip = sysProperty.getTransIP();
		if(null==ip||"".equals(ip)){
			throw new RAException(RAErrorNumRes.SYSPROPERTY_CA_IP_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CA_IP_NULL));
		}
		int port = sysProperty.getTransPort();
		// Only 0 is rejected; a negative port passes this check.
		if(port==0){
			throw new RAException(RAErrorNumRes.SYSPROPERTY_CA_PORT_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CA_PORT_NULL));
		}
		int connectTimeout = sysProperty.getConnectTimeout();
		// Negative timeouts are clamped, so -5 reaches ChannelConf as 0.
		connectTimeout = connectTimeout < 0 ? 0 : connectTimeout;
		int readTimeout = sysProperty.getTransTimeout();
		readTimeout = readTimeout < 0 ? 0 :readTimeout;
		ChannelConf conf = new ChannelConf(ip, port,0,connectTimeout,readTimeout);
		
		conf.setLocalIp(sysProperty.getLocalIP());
		ChannelSign cs = null;
		
		// Anonymous mode skips the HSM and all signing settings and leaves cs null, so the client
		// is built without a channel signer.
		if(!anonymous){
			String hsmName = sysProperty.getHsmName();
			if(null==hsmName){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_HSM_NAME_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_HSM_NAME_NULL));
			}
			try{
				// The HSM is initialized before the key settings are checked; any failure is
				// wrapped in RAException without an RA error code.
				HSM.getInst(hsmName).init();
			}catch(Exception e){
				throw new RAException(e);
			}
			
			String keyId = sysProperty.getKeyIdx();
			if(null==keyId||"".equals(keyId)){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_KEYID_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_KEYID_NULL));
			}
			String pwd = sysProperty.getPwd();
			if(null==pwd||"".equals(pwd)){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_KEYID_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_KEYID_NULL));
			}
			String signAlgName = sysProperty.getSignAlgName();
			if(null==signAlgName||"".equals(signAlgName)){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_SIGNALGNAME_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_SIGNALGNAME_NULL));
			}
			Certificate signCert = sysProperty.getSignCert();
			if(null==signCert){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_CERTIFICATE_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSIGN_CERTIFICATE_NULL));
			}

			cs = new ChannelSign(hsmName, keyId, pwd.toCharArray(), signAlgName, signCert);
		}
		
		String chanelEncryptName = sysProperty.getChanelEncryptName();
		if(null == chanelEncryptName || "".equals(chanelEncryptName)){
			throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_ENCRYPTNAME_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_ENCRYPTNAME_NULL));
		}
		
		// Lower-casing makes the "_pool" and "ssl" tests case-insensitive: "SSL_POOL" becomes
		// "ssl_pool", which both puts the connection limit into the channel config and takes the
		// trust-store branch below.
		chanelEncryptName = chanelEncryptName.toLowerCase();
		
		if(sysProperty.getMaxConnection() > 0){
			
			// Pooled channels get the limit through ChannelConf; any other channel gets a
			// semaphore with that many permits, so a limit of 5 on "ssl" lets five sends run at
			// once.
			if(chanelEncryptName.endsWith("_pool"))
				conf.setMaxConnection(sysProperty.getMaxConnection());
			else
				semaphore = new Semaphore(sysProperty.getMaxConnection());
		}
		
		ChannelSecure cse = new ChannelSecure(chanelEncryptName.toLowerCase());
		if(sysProperty.getChanelEncryptName().toLowerCase().startsWith("ssl")){
			String trustPath = sysProperty.getSSL_TrustStore();
			if(null==trustPath||"".equals(trustPath)){
				throw new RAException(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_NULL,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_NULL));
			}
			cse.setConf("SSL_TrustStore", trustPath);
			FileInputStream trustFis = null;
			try{
				// The trust-store path must name one X.509 certificate file; its public-key
				// algorithm sets ALG to "RSA" for RSA keys and to "SM2" for any other algorithm.
				CertificateFactory certFact = CertificateFactory.getInstance("X.509","INFOSEC");
				trustFis = new FileInputStream(trustPath);
				Certificate trustCert = certFact.generateCertificate(trustFis);
				if("RSA".equalsIgnoreCase(trustCert.getPublicKey().getAlgorithm())){
					cse.setConf("ALG", "RSA");
				}
				else {
					cse.setConf("ALG", "SM2");
				}
			}catch(Exception e){
				throw new RAException(e,RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_PARSE_ERROR,RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_PARSE_ERROR));
			}
		}

		try{
			client= new Client("CA", cs, cse, protocolName, conf);
		}catch (Exception e) {
			throw new RAException(e,RAErrorNumRes.CLIENT_CREATE_ERROR,RAErrorNumRes.getProperty(RAErrorNumRes.CLIENT_CREATE_ERROR));
		}
	}
	
	/**
	 * Sends one request and returns its response after optional throttling and signer checks; send
	 * failures are logged and rethrown unchanged, so callers see the client's own exception.
	 */
	public Response sendRequest(Request req)throws Exception{
		if(debuger != null)debug("ready to send request ==> " + req.getHeader("TYPE"));
		Response res;
		if(semaphore == null){
			try{
				res=client.sendRequest(req);
			}catch(Exception e){
				if(debuger != null)debug("request error: " + e.getMessage());
				throw e;
			}
		}
		else{
			
			// Waits up to 500 ms for a permit; if none frees up, the request is never sent and
			// CLIENT_BUSY is thrown.
			if (!semaphore.tryAcquire(500, TimeUnit.MILLISECONDS )) {
				if(debuger != null){
					debug("Fail: no more resource");
				}
				throw new RAException(RAErrorNumRes.CLIENT_BUSY, RAErrorNumRes.getProperty(RAErrorNumRes.CLIENT_BUSY));
			}
			
			try{
				res=client.sendRequest(req);
			}catch (Exception e) {
				if(debuger != null)debug("request error: " + e.getMessage());
				throw e;
			}finally{
				// Runs in finally so a failed send still returns its permit; this point is reached
				// only after tryAcquire succeeded.
				semaphore.release();
			}
		}
		if(debuger != null)debug("<== get response");
		
		// Runs after the permit is released. The signer certificate must equal caRespCert before
		// the signature over getSignSource() is checked with the response's algorithm and the SM2
		// id for "CA", so a response signed by any other certificate is rejected before its
		// signature is even tested.
		if(caRespCert != null){
			byte[] source = res.getSignSource();
			byte[] data = res.getSignature();
			String sigalg = res.getSignAlg();
			Certificate cert = res.getSignCert();
			IHSM hsm = HSM.getInst("");
			if(!caRespCert.equals(cert)){
				throw new RAException(RAErrorNumRes.VERIFY_CA_RESPONSE_CERT_ERROR, "verify Response's cert fail");
			}
			if(!hsm.verify(source, data, cert.getPublicKey(), sigalg, SM2Id.getVerifyId("CA"))){
				throw new RAException(RAErrorNumRes.VERIFY_CA_RESPONSE_SIGN_ERROR, "verify Response's signature fail");
			}
		}
		if(debuger != null)debug("end request");
		return res;
	}
	
	/**
	 * Writes a header with time and thread id, then the message, and flushes at once; write errors
	 * are printed and swallowed so logging never fails a request.
	 */
	private void debug(String s){
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss,SSS");
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(sdf.format(new Date()));
		sb.append(" Thread-").append(Thread.currentThread().getId()).append("]\r\n");
		
		try{
			debuger.write(sb.toString() + s + "\r\n");
			debuger.flush();
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
