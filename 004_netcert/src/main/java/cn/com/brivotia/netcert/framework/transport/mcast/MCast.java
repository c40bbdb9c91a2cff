/*
 * Sends and receives small sync messages over UDP multicast. A static block reads the group
 * address, port, TTL and optional interface name from lib/mcast.conf once per class load. send
 * opens a short-lived socket for each message, while run starts a background receiver thread, if
 * none was started before, that joins the group and hands each datagram to an ISyncProcessor.
 */
package cn.com.brivotia.netcert.framework.transport.mcast;

import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Properties;

/**
 * utility class to send and receive sync data by multicast.
 */
public class MCast {
    
    private static FileLogger log = FileLogger.getLogger(MCast.class);
    
    /**
     * 10240 bytes is both the send limit and the receive buffer size, so anything send accepts
     * fits one receive.
     */
    private static final int MAX_LEN = 1024 * 10;
    
    private static InetAddress ip;
    private static int port;
    private static String eth;
    private static int ttl;
    private static Thread th;
    
    static {
        /**
         * load configurations.
         */
        File f = new File("lib/mcast.conf");
        try {
            Properties p = new Properties();
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                p.load(fis);
                fis.close();
            }
            
            eth = p.getProperty("ethName");
            ip = InetAddress.getByName(p.getProperty("ip", "225.0.0.1"));
            port = Integer.parseInt(p.getProperty("port", "4000"));
            ttl = Integer.parseInt(p.getProperty("TTL", "1"));
            
        } catch (Exception e) {
            // On a failure only the group and port are reset here, while ttl and eth keep whatever
            // was assigned before the failure.
            try {
                ip = InetAddress.getByName("225.0.0.1");
            } catch (Exception e1) {
                log.errlog("bind multicast ip fail", e1);
            }
            port = 4000;
        }
    }
    
    /**
     * send new sync data by multicast
     */
    public static void send(byte[] data) throws Exception {
        if (data.length > MAX_LEN) {
            throw new Exception("sync data length MUST less then " + MAX_LEN);
        }
        MulticastSocket socket = new MulticastSocket();
        socket.joinGroup(ip);
        socket.setTimeToLive(ttl);
        // Per the MulticastSocket API, true asks to disable loopback of this socket's own packets,
        // a hint the platform may ignore.
        socket.setLoopbackMode(true);
        if (eth != null && eth.length() > 0) {
            socket.setNetworkInterface(NetworkInterface.getByName(eth));
        }
        socket.send(new DatagramPacket(data, data.length, ip, port));
        socket.leaveGroup(ip);
        socket.close();
    }
    
    /**
     * the caller use to receive the multicast sync data
     */
    public static void run(final ISyncProcessor callback) {
        // Daemon by default, so the receiver does not keep the JVM alive.
        run(callback, true);
    }
    
    /**
     * the caller use to receive the multicast sync data
     */
    public static void run(final ISyncProcessor callback, boolean daemon) {
        // Once th is set, later calls are ignored even when they pass a different callback.
        if (th == null) {
            /**
             * init a receiver & receive sync infos.
             */
            th = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        MulticastSocket socket = new MulticastSocket(port);
                        socket.joinGroup(ip);
                        
                        byte[] buf = new byte[MAX_LEN];
                        while (true) {
                            DatagramPacket dp = new DatagramPacket(buf, buf.length);
                            socket.receive(dp);
                            // buf is reused for every packet, so the payload is copied to an array
                            // of exactly the received length before the callback sees it.
                            byte[] data = new byte[dp.getLength()];
                            System.arraycopy(dp.getData(), 0, data, 0, data.length);
                            try {
                                callback.process(data);
                            } catch (Exception e) {
                                // A callback failure is logged and the loop goes on; a socket
                                // failure ends the thread, and th stays set.
                                log.errlog("process multicast msg fail", e);
                            }
                        }
                    } catch (Exception e) {
                        log.errlog("receive multicast msg fail", e);
                    }
                }
            });
    
            th.setDaemon(daemon);
            th.start();
        }
    }
    
}
