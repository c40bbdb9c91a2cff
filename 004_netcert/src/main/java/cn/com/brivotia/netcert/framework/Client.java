/*
 * Sends requests over one configured channel and parses the replies, signing each request first
 * unless the channel is anonymous. The constructor fixes the Sender, the local IP and, for a
 * signed channel, the HSM and key settings. sendRequest then resolves the protocol, signs,
 * encodes, sends and parses the reply with that same protocol.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.IProtocol;
import cn.com.brivotia.netcert.framework.protocol.Protocol;
import cn.com.brivotia.netcert.framework.transport.Sender;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;
import cn.com.brivotia.util.Base64;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class Client {
    FileLogger log = FileLogger.getLogger(Client.class);

    private String channelName;
    private String protocolName;
    private String localIp;

    private IHSM hsm;
    private Sender sender;

    private String keyIdx;
    private String signAlgName;
    private char[] pwd;
    private Certificate signCert;

    /**
     * 当前签名证书签名密钥（公钥）长度
     */
    private int keySize;

    /**
     * 是否匿名通道
     */
    private boolean isAnonymous;

    /**
     * @param chSign   签名信息
     * @param chSecure 加密信息
     * @param pName    协议包名
     * @param chlconf  通道配置
     */
    public Client(String channelName,
                  ChannelSign chSign,
                  ChannelSecure chSecure,
                  String pName, ChannelConf chlconf) throws Exception {
        this.channelName = channelName;
        protocolName = pName;
        localIp = chlconf.getLocalIp();
        sender = new Sender(chlconf, chSecure);

        // A null chSign makes the channel anonymous: sendRequest skips signing, and hsm, keyIdx
        // and keySize stay unset.
        if (chSign != null) //非匿名
        {
            hsm = HSM.getInst(chSign.getHsm());
            keyIdx = chSign.getKeyIdx();
            pwd = chSign.getPwd();
            signAlgName = chSign.getSignAlgName();
            signCert = chSign.getSignCert();

            PublicKey pubKey = signCert.getPublicKey();
            // EC keys count as 256 bits. Any other key is cast to RSAPublicKey, so a 2048-bit RSA
            // certificate gives 2048, and a key of another type throws ClassCastException here.
            if (pubKey.getAlgorithm().equalsIgnoreCase("EC")) {
                keySize = 256; //只支持256-ECC
            } else {
                keySize = ((RSAPublicKey) pubKey).getModulus().bitLength();
            }

            isAnonymous = false;
        } else { //匿名
            isAnonymous = true;
        }
    }

    /**
     * @param request ReqData_Tag内的参数名值对，ReqSign_Tag由接口直接处理
     */
    public Response sendRequest(Request request) throws Exception {
        byte[] sourceByte = null;
        byte[] signature = null;
        // The protocol is set on the request first because getSignSource and getEncoded both hand
        // the request to it.
        IProtocol protocol = Protocol.getInst(protocolName);
        request.setProtocol(protocol);

        //bind client ip
        if (localIp != null && localIp.length() > 0)
            request.setHeader("X_CLIENT_IP", localIp);

        if (!isAnonymous) //非匿名通道
        {
            //ID header set                       
            String tmpId = ((X509Certificate) signCert).getSerialNumber().toString(16);
            // The certificate serial goes out in lowercase hex (serial 255 gives ff) and is set
            // before the sign source is taken.
            request.setHeader("ID", tmpId);

            sourceByte = request.getSignSource();
            // The signing id passed to the HSM is derived from the channel name by SM2Id.
            signature = hsm.sign(keyIdx, keySize, pwd, sourceByte,
                    signAlgName, SM2Id.getSignId(channelName));
            request.setSignAlg(signAlgName);
            request.setSignature(signature);
            request.setSignCert(signCert);
        }

        // Encoding comes after the signature, algorithm and certificate are attached, so the
        // protocol sees them when building the bytes.
        sourceByte = request.getEncoded();
        if (log.isDebug()) {
            log.debugLog("send req: " + Base64.encode(sourceByte));
        }
        byte[] result = sender.send(sourceByte);
        if (log.isDebug()) {
            log.debugLog("receive resp: " + Base64.encode(result));
        }
        Response response = protocol.parseResponse(result);
        // The response keeps the protocol so that its own getEncoded or getSignSource calls work
        // later.
        response.setProtocol(protocol);
        return response;
    }

    public String getChannelName() {
        return channelName;
    }
}
