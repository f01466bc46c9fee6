/*
 * Samples host CPU use and free or cached memory by running an OS-specific command and parsing its
 * text output into an instance: vmstat on Linux, iostat -C and vm_stat on macOS, wmic on Windows.
 * read() picks the parser from the OS checks. Any exception is logged at debug level and the
 * shared empty NULL instance is returned, as it is on any other OS. An instance without a CPU
 * reading renders as an empty string in toString and getCpuString. getHeap reports JVM heap use
 * separately.
 */
package com.dorsatec.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vmstat {

	private static final Logger log = LoggerFactory.getLogger(Vmstat.class);
	/**
	 * Defaults to 10000 from the vmstat.wait.period property and is passed to
	 * ExecutorUtils.execute both doubled and as is.
	 */
	private static final int WAIT_PERIOD = Utils.prop(10000, "vmstat.wait.period");
	public static final Vmstat NULL = new Vmstat();
	private Integer cpu;
	private Long freeMem;
	/**
	 * Starts at 0 rather than null, so getAvailableMem can add it for macOS and Windows samples,
	 * which never set it.
	 */
	private Long cachedMem = 0L;

	public static Vmstat read(){
		try {
			if (Utils.isLinux()){
				return readLinux();
			}else if (Utils.isMac()){
				return readMacosx();
			}else if (Utils.isWindows()){
				return readWindows();
			}
		} catch (Exception e) {
			log.debug("failed to read vmstat", e);
		}
		return NULL;
	}

	@Override
	public String toString() {
		if (cpu == null){
			return "";
		}
		return "CPU: " + cpu + "%" +
				" Free Mem: " + FileUtils.formatBytes(freeMem) +
				(cachedMem == null ? "" : " Cached/Buffered: " + FileUtils.formatBytes(cachedMem));
	}

	public Integer getCpu() {
		return cpu;
	}

	public Long getFreeMem() {
		return freeMem;
	}

	public Long getCachedMem() {
		return cachedMem;
	}

	/**
	 * Unboxes freeMem, so an instance without a memory reading throws NullPointerException here;
	 * getAvailableMemoryString checks for that first.
	 */
	public Long getAvailableMem() {
		return freeMem + cachedMem;
	}

	public String getCpuString(){
		if (cpu == null){
			return "";
		}
		return cpu + "%";
	}

	public String getAvailableMemoryString(){
		if (freeMem == null){
			return "";
		}
		return FileUtils.formatBytes(getAvailableMem());
	}

	/**
	 Sample output

	 procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----
	 r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st
	 0  0   7748 1095016 202404 1958812    0    0    10     3  212  227  2  1 96  1  0

	 	 CPU = 100 - id
	 	 Mem - In KB -- 32gb = 32x1024x1024x1024 = 34359738368 = 33554432
	 	 Free = free * 1024
	 	 Cache = (buff + cache) * 1024
	 */
	private static Vmstat readLinux(){
		Vmstat instance = new Vmstat();
		String vmstat = ExecutorUtils.execute(new String[]{"vmstat"}, WAIT_PERIOD*2, WAIT_PERIOD);
		if (Utils.isEmpty(vmstat)){
			return instance;
		}
		// Index 2 is the first data row under the two header lines. Splitting on non-word runs
		// gives r, b, swpd, free, buff, cache and so on, so index 3 is free, 4 buff, 5 cache and
		// 14 id.
		String[] items = vmstat.split("\n")[2].trim().split("\\W+");
		// With the sample row, id 96 gives a cpu of 4.
		instance.cpu = 100 - Integer.valueOf(items[14]);
		instance.freeMem = Long.valueOf(items[3]) * 1024;
		// With the sample row, (202404 + 1958812) KB × 1024 gives 2213085184 bytes; free 1095016
		// KB gives 1121296384.
		instance.cachedMem = (Long.valueOf(items[4]) + Integer.valueOf(items[5])) * 1024;
		return instance;
	}

	/**
	 Sample output

	 disk0           cpu    load average
	 KB/t tps  MB/s     us sy id   1m
	 94.89  39  3.62  30 21 49 4.50

	 Total CPU = 100 - id
	 Vmstat     Mem in pages (typically 4k each)
	 Mem in pages x 4096 = bytes
	 */
	private static Vmstat readMacosx(){
		Vmstat instance = new Vmstat();
		String iostat = ExecutorUtils.execute(new String[]{"iostat", "-C"}, WAIT_PERIOD*2, WAIT_PERIOD);
		if (Utils.isEmpty(iostat)){
			return instance;
		}

		// Counts the whitespace-separated header tokens before the one equal to "cpu".
		int col = 0;
		for (String header : iostat.split("\n")[0].split("\\s+")) {
			if ("cpu".equalsIgnoreCase(header.trim())){
				break;
			}
			col++;
		}

		// Reads the token at index col*3-1 of the trimmed third line and subtracts it from 100,
		// truncating any fraction.
		instance.cpu = 100 - Double.valueOf(iostat.split("\n")[2].trim().split("\\s+")[ col * 3 - 1 ]).intValue();

		// If this second command fails, read() returns NULL and the CPU reading above is lost too.
		String vmstat = ExecutorUtils.execute(new String[]{"vm_stat"}, 5000, 5);
		instance.freeMem = Double.valueOf(vmstat.split("\n")[1].split("\\s+")[2]).longValue() * 4096;
		instance.freeMem += Double.valueOf(vmstat.split("\n")[3].split("\\s+")[2]).longValue() * 4096;
		return instance;
	}

	private static Vmstat readWindows(){
		Vmstat instance = new Vmstat();
		String mem = ExecutorUtils.execute(new String[]{"wmic", "os", "get", "freephysicalmemory"}, WAIT_PERIOD*2, WAIT_PERIOD);
		if (!Utils.isEmpty(mem)){
			for (String line : mem.split("\n")) {
				// Only numeric lines are used, and the last one wins; the value is multiplied by
				// 1024 to get bytes.
				if (!Utils.isEmpty(line) && Utils.isLong(line.trim())) {
					instance.freeMem = Long.valueOf(line.trim()) * 1024;
				}
			}
		}

		String cpu = ExecutorUtils.execute(new String[]{"wmic", "cpu", "get", "loadpercentage"}, WAIT_PERIOD*2, WAIT_PERIOD);
		if (!Utils.isEmpty(cpu)){
			String[] cpus = cpu.split("\n");
			int count = 0;
			instance.cpu = 0;
			// Starts at 1 to skip the header line, then averages every non-empty line with integer
			// division; e.g. 30 and 51 give 40.
			for (int i=1; i<cpus.length; i++){
				if (!Utils.isEmpty(cpus[i])) {
					instance.cpu += Integer.valueOf(cpus[i].trim());
					count++;
				}
			}

			if (count > 0){
				instance.cpu /= count;
			}
		}

		return instance;
	}

	/**
	 * Returns used heap (total minus free) as a truncated percentage of max, in whole MB; e.g. max
	 * 1024, total 512 and free 128 give 37.
	 */
	public static int getHeap(){
		long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
		long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		long used = total - free;
		double percent =  (double) used / max;
		return (int) (percent * 100);
	}
}
