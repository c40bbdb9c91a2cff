/*
 * Bundles one request's raw bytes with the transport it arrived on, so the reply can go back over
 * the same connection. The remote IP is read once at construction rather than on each call.
 */
package cn.com.brivotia.netcert.framework.transport;

public class ReceiveRslt {

    private ITransport tr;

    private String remoteIp;

    private byte[] b;

    public ReceiveRslt(ITransport tr, byte[] b) {
        this.tr = tr;
        this.b = b;
        this.remoteIp = tr.getRemoteIp();
    }

    public ITransport getTransporter() {
        return tr;
    }

    public byte[] getRawData() {
        return b;
    }

    public String getRemoteIp() {
        return remoteIp;
    }
}
