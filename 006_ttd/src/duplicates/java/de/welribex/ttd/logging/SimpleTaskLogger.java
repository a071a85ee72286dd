/*
 * Appends timestamped lines to one log file per task under a storage directory, naming each file
 * after the task id. All file access and date formatting happen under a single mutex, which
 * subclasses share through the protected field. Looking up a file creates the directory if needed,
 * starts a new file with a "Logfile created." line, and rolls the file over once it passes about
 * 20 MB.
 */
package de.welribex.ttd.logging;

import de.welribex.ttd.scheduler.task.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleTaskLogger implements TaskLogger {
	
	private DateFormat format;
	private String storagePath;
	
	protected Object mutex = new Object();
	
	public SimpleTaskLogger(String storagePath) {
		// SimpleDateFormat is not thread-safe; here it is only used while mutex is held.
		this.format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		this.storagePath = storagePath;
	}
	
	@Override
	public void log(Task task, String logline) {
		log(new Date(), task, logline);
	}
	
	@Override
	public void log(Date date, Task task, String logline) {
		synchronized (mutex) {
			File logFile = getLogFileFor(task);
			
			// Opened in append mode on each call and closed at once, so no handle stays open
			// between lines.
			try (FileWriter fw = new FileWriter(logFile, true); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)){
				out.println(format.format(date) + ": " + logline);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public File getLogFileFor(Task task) {
		File logFile;
		
		synchronized (mutex) {
			new File(storagePath).mkdirs();
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(storagePath);
			sb.append(File.separator);
			sb.append(task.getId());
			sb.append(".log");
			
			logFile = new File(sb.toString());
			
			if (logFile.exists()) {
				if (logFile.length() > 20000000L /* ~20MB */) {
					Date date = new Date();
					// The old file keeps its name plus "_" and the current time in whole seconds
					// since the epoch. If the rename fails, createNewFile finds the file still
					// there, nothing is logged, and the rollover is tried again on the next call.
					boolean rolledOver = logFile.renameTo(new File(logFile.getPath() + "_" + (int) (date.getTime() / 1000)));
					try {
						logFile.createNewFile();
						if (rolledOver) {
							// log() calls back into this method while the lock is already held,
							// which the reentrant monitor allows. The new file is empty, so no
							// second rollover happens and the "created" line is skipped.
							log(task, "Logfile rolled over");
						}
					} catch (IOException e) {}
				}
			}
			
			// Also runs just after a rollover if createNewFile failed, so every file that exists
			// starts with a creation line.
			if (!logFile.exists()) {
				try (FileWriter fw = new FileWriter(sb.toString(), true); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {
					out.println(format.format(new Date()) + ": " + "Logfile created.");
				} catch (IOException e) {}
			}
		}
		
		return logFile;
	}
	
}
