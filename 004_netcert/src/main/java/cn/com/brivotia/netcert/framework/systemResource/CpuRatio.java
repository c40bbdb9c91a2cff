/*
 * Samples this JVM's process CPU time on each run and publishes the average usage since the
 * previous run as a percentage string, averaged over all available processors. The first run only
 * records a baseline and sets r to "-1", and each later run measures against the stored baseline
 * and then moves it forward. run therefore has to be called repeatedly, and r is volatile so a
 * reader on another thread sees the latest value.
 */
package cn.com.brivotia.netcert.framework.systemResource;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class CpuRatio implements Runnable {

    public volatile String r;

    public final int procNum;

    private long lastChkTime = 0;

    private long currChkTime;

    private long lastCpuTime = 0;

    private long currCpuTime;

    private OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public CpuRatio() {
        procNum = os.getAvailableProcessors();
    }

    @Override
    public void run() {
        if (lastChkTime == 0) {
            lastChkTime = System.currentTimeMillis();
            lastCpuTime = os.getProcessCpuTime();

            r = "-1";
        } else {
            currChkTime = System.currentTimeMillis();
            currCpuTime = os.getProcessCpuTime();

            long cpuParentCurrentValue = (currCpuTime - lastCpuTime);
            long cpuParentSampleTime = (currChkTime - lastChkTime);
            // getProcessCpuTime is in nanoseconds, so dividing by 1,000,000 gives CPU milliseconds
            // over elapsed wall milliseconds; e.g. 2000 ms of CPU over 1000 ms on 4 processors
            // gives 2000/1000/4*100 = 50.00.
            float cpuRate = ((float) cpuParentCurrentValue / 1000000f) / (float) cpuParentSampleTime / procNum * 100f;
            r = String.format("%.2f", cpuRate);

            lastCpuTime = currCpuTime;
            lastChkTime = currChkTime;
        }
    }
}
