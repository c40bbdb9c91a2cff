/*
 * Accepts requests on one channel and runs each on a worker thread. The constructor builds a
 * Receiver bound to this listener, computes the signing key size when chSign is given, creates the
 * worker and reader pools, and starts its own thread last. run takes received items from the
 * bounded queue exposed by getRequestQuene and submits a WorkingThread for each. Shutdown takes
 * two calls: readyToStop halts receiving, then stop shuts the worker pool and interrupts the loop.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ReceiveRslt;
import cn.com.brivotia.netcert.framework.transport.Receiver;
import cn.com.brivotia.netcert.framework.transport.ReceiverFactory;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Listener implements Runnable {
    private static final FileLogger logger = FileLogger.getLogger(Listener.class);
    /**
     * Holds at most 100 received items, and fair mode serves blocked threads in arrival order.
     */
    private ArrayBlockingQueue<ReceiveRslt> requestQuene = new ArrayBlockingQueue<>(
            100, true);
    private String channelName;
    private String protocolName;
    private IHSM hsm;
    private ChannelSign chSign;
    private int signKeySize;
    private int transPort;
    private ProcessorManager pm;
    private ExecutorService workingThreadPool = null;
    private Thread self;

    private Receiver rec;

    public Listener(String channelName, String pName, ChannelSign chSign,
                    ChannelSecure chSecure, ChannelConf chlconf, ProcessorManager pm)
            throws Exception {
        this.channelName = channelName;
        protocolName = pName;
        rec = ReceiverFactory.init(this, chSecure, chlconf);
        transPort = chlconf.getTransPort();

        this.chSign = chSign;
        if (this.chSign != null) {
            hsm = HSM.getInst(chSign.getHsm());

            PublicKey pubKey = this.chSign.getSignCert().getPublicKey();
            // Uses the same rule as Client: EC counts as 256 bits, otherwise the RSA modulus bit
            // length, e.g. 2048. Without chSign, hsm stays null and signKeySize stays 0.
            if (pubKey.getAlgorithm().equalsIgnoreCase("EC"))
                signKeySize = 256; //只支持256-ECC
            else
                signKeySize = ((RSAPublicKey) pubKey).getModulus().bitLength();
        }
        this.pm = pm;
        workingThreadPool = Executors.newCachedThreadPool();
        // Assigns ReceiverFactory's static readerPool, which every Listener shares, so readyToStop
        // shuts down whichever pool was assigned last.
        ReceiverFactory.readerPool = Executors.newCachedThreadPool();
        self = new Thread(this);
        self.start();
    }

    /**
     * 通知Reader停止接收请求，但仍处理已接收和正在处理的请求
     */
    public void readyToStop() {
        rec.stop();
        ReceiverFactory.readerPool.shutdown();
    }

    /**
     * 通知线程停止阻塞在对着requestQuene.take()上并结束线程
     */
    public void stop() {
        workingThreadPool.shutdown();
        self.interrupt();
    }


    public void run() {
        while (true) {
            try {
                // take blocks until an item arrives, and the interrupt from stop ends the loop
                // through the InterruptedException branch.
                ReceiveRslt rslt = requestQuene.take();
                WorkingThread wt = new WorkingThread(this, rslt);
                workingThreadPool.submit(wt);
            } catch (InterruptedException ex) {
                return;
            } catch (Throwable ex) {
                logger.errlog("socket error::Receiver.requestQuene.take", ex);
            }
        }
    }

    public String getProtocolName() {
        return protocolName;
    }

    public IHSM getHsm() {
        return hsm;
    }

    public int getTransPort() {
        return transPort;
    }

    public ProcessorManager getPm() {
        return pm;
    }

    public ChannelSign getChSign() {
        return chSign;
    }

    public ArrayBlockingQueue<ReceiveRslt> getRequestQuene() {
        return requestQuene;
    }

    public int getSignKeySize() {
        return signKeySize;
    }

    public String getChannelName() {
        return channelName;
    }
}
