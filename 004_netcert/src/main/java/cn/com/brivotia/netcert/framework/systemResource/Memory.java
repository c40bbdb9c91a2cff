/*
 * Reports the JVM heap's used and committed sizes in whole megabytes, read fresh from the shared
 * MemoryMXBean on each call.
 */
package cn.com.brivotia.netcert.framework.systemResource;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class Memory {

    private static MemoryMXBean mm = ManagementFactory.getMemoryMXBean();

    public static int memUsed() {
        // Integer division truncates, e.g. 1,572,864 bytes yields 1.
        return (int) (mm.getHeapMemoryUsage().getUsed() / 1024 / 1024);
    }

    public static int memCommited() {
        return (int) (mm.getHeapMemoryUsage().getCommitted() / 1024 / 1024);
    }
}
