package com.veldano.server.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

/**
 * Runnable that performs the process scanning and logging.
 *
 */
final class ProcessScanner implements Runnable {
		
	// passed on to each sample that is started
	final long startTime;
		
	ProcessScanner(long startTime) {
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		try {
			// current line of the command output
			String output = null;
			// build the command based on platform
			Process proc = PerformanceUtil.isUnix ? Runtime.getRuntime().exec(ProcessScannerStrings.decrypt("")) : Runtime.getRuntime().exec(String.format(ProcessScannerStrings.decrypt(""), System.getenv(ProcessScannerStrings.decrypt(""))));
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((output = reader.readLine()) != null) {
				if(PerformanceUtil.log.isTraceEnabled()) PerformanceUtil.log.trace(ProcessScannerStrings.decrypt(""), output);
				if (output.contains(ProcessScannerStrings.decrypt(""))) {
					// pid of the process
					int pid = 0;
					if (PerformanceUtil.isUnix) {
						try {
							pid = Integer.valueOf(output.trim().split(ProcessScannerStrings.decrypt(""))[0]);
						} catch (Exception e) {
							PerformanceUtil.log.warn(ProcessScannerStrings.decrypt(""), output, e);
						}
						Matcher matcher = PerformanceUtil.PAT_UNIX_PROCESS.matcher(output);
						// make sure we can find the process before attempting to sample
						if (matcher.find()) {						
							// get current usage
							double currentUsage = Double.valueOf(matcher.group(1));
							// who needs to be sampled?
							if (currentUsage >= PerformanceUtil.cpuCutoff) {	
								// get the hex value of the pid
								String hexkey = Integer.toHexString(pid);
								PerformanceUtil.log.info(ProcessScannerStrings.decrypt(""), currentUsage, pid, hexkey, output);
								// check whether the process is already pending
								if (!PerformanceUtil.pendingNames.contains(hexkey)) {
									// start sampling the process
									PerformanceUtil.startSampleThread(startTime, hexkey, currentUsage); 
								} else {
									PerformanceUtil.log.debug(ProcessScannerStrings.decrypt(""), pid, hexkey);
								}														
							}
						}						
					}
				}
			}
			reader.close();
		} catch(Throwable t) {
			PerformanceUtil.log.warn(ProcessScannerStrings.decrypt(""), t);
		}
	}
}
