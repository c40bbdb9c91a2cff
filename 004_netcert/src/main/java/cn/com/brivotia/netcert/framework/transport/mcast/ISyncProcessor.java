package cn.com.brivotia.netcert.framework.transport.mcast;

/**
 * sync data process interface.
 */
public interface ISyncProcessor {
    
    /**
     * receive the new sync data
     */
    public void process(byte[] data);
}
