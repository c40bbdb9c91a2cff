/*
 * Handles one received request on a pool thread, from parsing to reply. The raw bytes are parsed
 * by the listener's protocol, tagged with remote IP, port and protocol, and dispatched through the
 * ProcessorManager, whose result must be a Response. When the listener has chSign, the response's
 * sign source is signed with the listener's key settings. The response is then encoded and sent,
 * and the transporter is closed.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.IProtocol;
import cn.com.brivotia.netcert.framework.protocol.Protocol;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.netcert.framework.transport.ReceiveRslt;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.util.Base64;

import java.security.cert.Certificate;

class WorkingThread implements Runnable {
	private static final FileLogger logger = FileLogger
			.getLogger(WorkingThread.class);

	private Listener svr;
	private ReceiveRslt rslt;

	WorkingThread(Listener svr, ReceiveRslt rslt) {
		this.svr = svr;
		this.rslt = rslt;
	}

	public void run() {
		try {
			// Debug logging sits in its own try so that a logging failure cannot stop the request.
			try {
				if (logger.isDebug()) {
					logger.debugLog("receive req: "
							+ Base64.encode(rslt.getRawData()));
				}
			} catch (Exception e) {
			}
			IProtocol protocol = Protocol.getInst(svr.getProtocolName());
			Request request = protocol.parseRequest(rslt.getRawData());
			request.setRemoteIp(rslt.getRemoteIp());
			request.setFromPort(svr.getTransPort());
			request.setProtocol(protocol);
			// A result that is not a Response throws ClassCastException, which the last catch
			// turns into error 503.
			Response response = (Response) svr.getPm().dispatch(request);
			response.setProtocol(Protocol.getInst(svr.getProtocolName()));
			if (svr.getChSign() != null) {
				String keyIdx = svr.getChSign().getKeyIdx();
				char[] pwd = svr.getChSign().getPwd();
				String signAlgName = svr.getChSign().getSignAlgName();
				Certificate signCert = svr.getChSign().getSignCert();
				int signKeySize = svr.getSignKeySize();
				byte[] sourceByte = response.getSignSource();
				byte[] signature = svr.getHsm().sign(keyIdx, signKeySize, pwd,
						sourceByte, signAlgName,
						SM2Id.getSignId(svr.getChannelName()));
				response.setSignAlg(signAlgName);
				response.setSignature(signature);
				response.setSignCert(signCert);
			}
			byte[] sourceByte = response.getEncoded();
	     	try{if (logger.isDebug()) {
		     	logger.debugLog("send resp: "+Base64.encode(sourceByte));}
	       }
	     	catch(Exception e){}
			rslt.getTransporter().send(sourceByte);
			rslt.getTransporter().close();
		} catch (ProtocolException ex) {
			logger.errlog("data protocol parse ERROR:" + ex.getMessage(), ex);
			rslt.getTransporter().error("501");
		} catch (CryptoException ex) {
			logger.errlog("sign response ERROR:" + ex.getMessage(), ex);
			rslt.getTransporter().error("502");
		} catch (TransportException ex) {
			logger.errlog("send response ERROR:" + ex.getMessage(), ex);
		} catch (Throwable ex) { // 处理业务错误
			logger.errlog(ex.getMessage(), ex);
			rslt.getTransporter().error("503");
		}
	}
}
