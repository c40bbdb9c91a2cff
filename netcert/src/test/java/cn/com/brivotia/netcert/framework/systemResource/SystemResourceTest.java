/*
 * Checks two things: CpuRatio reports "-1" after its first run and a percentage after a second run
 * taken after 300 ms of busy work, and Memory reports used and committed heap in megabytes, no
 * larger than the JVM's maximum.
 */
package cn.com.brivotia.netcert.framework.systemResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemResourceTest {
	@Test
	public void cpuRatioNeedsTwoSamplesAndMemoryIsInMegabytes() throws Exception {
		CpuRatio cpu = new CpuRatio();
		assertEquals(Runtime.getRuntime().availableProcessors(), cpu.procNum);
		cpu.run();
		assertEquals("-1", cpu.r);
		// Spins for 300 ms; x goes into the assertion message, so the loop's work has an
		// observable result.
		long end = System.currentTimeMillis() + 300;
		long x = 0;
		while (System.currentTimeMillis() < end)
			x += System.nanoTime() % 7;
		cpu.run();
		float r = Float.parseFloat(cpu.r);
		// this thread was busy the whole time: at least a share of one core of procNum
		assertTrue(cpu.r + " x" + x, r > 100f / cpu.procNum / 3 && r <= 100.5f);

		int used = Memory.memUsed(), committed = Memory.memCommited();
		// Same unit as Memory's values: bytes divided by 1024 twice.
		long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		assertTrue(used + " of " + committed + " of " + max, used > 0 && used <= committed && committed <= max);
	}
}
