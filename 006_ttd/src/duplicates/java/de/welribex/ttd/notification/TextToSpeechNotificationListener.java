/*
 * Keeps at most one speech process running, destroying the previous one before starting the next,
 * and speaks only the notification's description. It uses the say command on macOS and a
 * System.Speech script run through PowerShell on Windows. Whether PowerShell exists is probed once
 * in the constructor.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.ttd.manager.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A notification listener which uses text-to-speech for notifications.
 */
public class TextToSpeechNotificationListener extends AbstractNotificationListener {

    /**
     * Assigned only on Windows and left null elsewhere; isAvailable and notifyOf read it only on
     * the Windows path.
     */
    private Boolean powerShellAvailable;
    /**
     * The most recent speech process. It is kept so that a new notification can cut off the one
     * still speaking.
     */
    private Process process;

    @Override
    public String getName() {
        return "TextToSpeechNotificationListener";
    }


    public TextToSpeechNotificationListener() {
        // check for PowerShell:
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) {
            try {
                // The probe succeeds if PowerShell can be launched at all; its exit code is never
                // read.
                ProcessBuilder pb = new ProcessBuilder("PowerShell", "-Command", "[Environment]::Exit(1);");
                pb.start();
                powerShellAvailable = true;
            } catch (Exception ex) {
                powerShellAvailable = false;
            }
        }
    }


    @Override
    public boolean isAvailable() {
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            return true;
        } else if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) {
            return powerShellAvailable;
        }

        return false;
    }

    @Override
    public void notifyOf(String appName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        // Destroying any running process first means a new message interrupts the old one instead
        // of overlapping it. On platforms other than macOS and Windows, this is the only effect.
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            try {
                // Passing an argument array runs env directly without a shell, so the description
                // reaches say as one argument in UTF-8.
                process = Runtime.getRuntime().exec(new String[]{"env", "LANG=UTF-8", "say", notificationDescription});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS && powerShellAvailable) {
            // PowerShell also treats typographic single quotes as string delimiters
            String cleanNotificationDescription = notificationDescription
                    .replace('"', ' ')
                    .replace('\'', ' ')
                    .replace('\u2018', ' ')
                    .replace('\u2019', ' ')
                    .replace('\u201A', ' ')
                    .replace('\u201B', ' ')
                    .replace('\r', ' ')
                    .replace('\n', ' ');

            List<String> cmd = new ArrayList<String>();
            cmd.add("PowerShell");
            cmd.add("-NonInteractive");
            cmd.add("-NoProfile");
            cmd.add("-Command");
            // After cleaning, the description sits inside a single-quoted PowerShell literal, so,
            // for example, It's "done" becomes It s  done  and cannot end the string early.
            cmd.add("Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('" + cleanNotificationDescription + "'); [Environment]::Exit(1);");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            try {
                // On failure, process still refers to the old, already destroyed process.
                process = pb.start();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
