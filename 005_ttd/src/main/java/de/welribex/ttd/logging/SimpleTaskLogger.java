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

/**
 * A logger, which creates logfiles and logs to them.
 * 
 */
public class SimpleTaskLogger implements TaskLogger {

  private DateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  private String storagePath;

  /**
   * Protected so subclasses can hold the same lock while deleting files; it also guards
   * timestampFormat, which is only used inside it.
   */
  protected Object mutex = new Object();

  public SimpleTaskLogger(String storagePath) {
    this.storagePath = storagePath;
  }

  @Override
  public void log(Task task, String message) {
    log(new Date(), task, message);
  }

  /**
   * Log a message to the logfile of a given task.
   * @param timestamp The timestamp to be used as logging time for the message
   */
  private void log(Date timestamp, Task task, String message) {
    synchronized (mutex) {
      File logfile = getLogFileFor(task);

      try (FileWriter fw = new FileWriter(logfile, true);
              BufferedWriter bw = new BufferedWriter(fw);
              PrintWriter pw = new PrintWriter(bw);) {
        pw.println(timestampFormat.format(timestamp) + ": " + message);
      } catch (IOException e) {
        // failed to log, that's bad
        e.printStackTrace();
      }
    }
  }

  @Override
  public File getLogFileFor(Task task) {
    File file;
    synchronized (mutex) {
      new File(storagePath).mkdirs();

      StringBuffer filenameBuffer = new StringBuffer().append(storagePath).append(File.separator).append(task.getId()).append(".log");
      file = new File(filenameBuffer.toString());

      // every log partfiles has this maximum filesize
      long defaultLogfileMaxSize = 20000000; // 20 MB

      if (file.exists() && file.length() > defaultLogfileMaxSize) {
        // logfile is too big, roll it over.
        Date now = new Date();
        // The part file gets the epoch time in seconds as suffix, e.g. "abc.log_1700000000". If
        // the rename fails, the old file stays and keeps growing.
        boolean rolledOver = file.renameTo(new File(file.getPath() + "_" + ((int) (now.getTime() / 1000))));
        try {
          file.createNewFile();
          if (rolledOver) {
            // The nested log call reenters the lock and finds an empty file, so it neither rolls
            // over again nor writes the created header.
            log(task, "Logfile rolled over");
          }
        } catch (IOException e) {
          // ignored
        }
      }

      // Each new file starts with a header line, so this getter also writes to disk.
      if (!file.exists()) {
        try (FileWriter fw = new FileWriter(filenameBuffer.toString(), true);
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter pw = new PrintWriter(bw);) {
          pw.println(timestampFormat.format(new Date()) + ": " + "Logfile created.");
        } catch (IOException e1) {
          // failed to create file, that's ok, the log file will be created when the next message is logged
        }
      }
    }

    return file;
  }

}
