/*
 * Collects host and JVM facts as text for diagnostics: CPU model and count, memory figures,
 * directories, hostnames and system properties. systemEnvironment assembles most of them into one
 * report, one fact per line.
 */
package com.dorsatec.utils;

import java.io.File;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

public class Environment {

	public static int cpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String systemEnvironment() {		
		String host = Utils.canonicalHostname();
		String host2 = Utils.hostname();
		String str = "CPU: " + cpuInfo() + "\n";
		str += "Total Memory: " + FileUtils.formatBytes(Runtime.getRuntime().totalMemory()) + "\n";
		str += "Max Memory: " + FileUtils.formatBytes(Runtime.getRuntime().maxMemory()) + "\n";
		str += "Free Memory: " + FileUtils.formatBytes(Runtime.getRuntime().freeMemory()) + "\n";
		str += "Temp Dir: " + System.getProperty("java.io.tmpdir") + "\n";
		str += "Work Dir: " + workingDir() + "\n";
		// Both hostname lookups are printed only when they differ, giving for example "a.b or a".
		str += "Hostname: " + (host.equals(host2) ? host : host + " or " + host2) + "\n";
		return str;
	}
	
	public static String workingDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * Returns the model name followed by " X " and the processor count. Any exception or other OS
	 * gives "Unknown CPU X n".
	 */
	public static String cpuInfo() {
		try {
		
			if(Utils.isLinux()) {
				String cpuInfo = FileUtils.readFileToString(new File("/proc/cpuinfo"));
				// Newlines become a _N_ marker, so the end of the first entry can still be found
				// after whitespace runs collapse to single spaces.
				cpuInfo = cpuInfo.replaceAll("\n", "_N_ ").replaceAll("\t", " ").replaceAll("\\s{2,}", " ");			
				int index = cpuInfo.indexOf("model name");
				if (index < 0) return "Unknown CPU X " + cpuCount();
				// index + 12 skips the 10-character key and the " :" after it. From "model name :
				// Xeon_N_ " this keeps the text up to the marker.
				return cpuInfo.substring(index + 12, cpuInfo.indexOf("_N_",index)) + " X " + cpuCount();
			} else if(Utils.isWindows()) {
				
				String[] cmd = {"reg", "query", "HKLM\\Hardware\\Description\\System\\CentralProcessor\\0\\", "/v", "ProcessorNameString"};
				String output =	ExecutorUtils.execute(cmd, 1000);
				String s = output.replaceAll("\n", "");
				// In reg query output REG_SZ precedes the value. index + 6 skips that word, and
				// the padding after it is collapsed and trimmed.
				int index = s.indexOf("REG_SZ");
				return s.substring(index + 6).replaceAll("\\s{2,}", " ").trim() + " X " + cpuCount();
			}
		} catch(Exception e) {
			//fall through
		}
		return "Unknown CPU X " + cpuCount();
	}

	/**
	 * One key=value line per system property, in the unspecified order of the Properties key
	 * enumeration.
	 */
	public static String systemProperties() {
		StringWriter str = new StringWriter();
		Properties props = System.getProperties();
		Enumeration e = props.keys();		
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String val = (String)props.get(key);
			str.write(key + "=" + val + "\n");
		}
		return str.toString();
	}
}
