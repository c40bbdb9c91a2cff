package cn.com.brivotia.netcert.listener;

/**
 * Base class for server listener.
 * 
 */
public abstract class ServerListener implements Runnable {
	
    /**
     * Status of the server. Set to true when the server is asked to shut down.
     */
    private volatile boolean tobeShutDown = false;

    /**
     * Return whether the server has been asked to shut down; run loops of subclasses poll this.
     * 
     * @return true if shutDown was called, otherwise false.
     */
    protected boolean isTobeShutDown() {
        return tobeShutDown;
    }
    
    /**
     * Status of the server. Indicate whether the server is started.
     */
    protected boolean started = false;

    /**
     * the timeout value.
     */
    public static int timeout = 5 * 60 * 1000;

    /**
     * Ask the current server to shut down.
     */
    public void shutDown() {
        // Only raises the flag; the run loop of a subclass has to poll it, so the server stops at
        // its next check rather than at once.
        tobeShutDown = true;
    }
    
    /**
     * Returns null here; subclasses that listen on a named channel override this to report it.
     */
    public String getChannel() {
		return null;
	}
    
    /**
     * Return whether the listener is started.
     * 
     * @return true if started before, otherwise false.
     */
    public boolean isStarted() {
    	return started;
    }
}
