/*
 * Sends notifications to the macOS Notification Center through a native method whose library the
 * constructor loads. The listener counts as available only when the platform is macOS, the parsed
 * OS version is above 10.7, and the library load succeeds. It is enabled by default on macOS and
 * cannot be toggled by the user.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.util.system.SystemUtil;
import de.welribex.ttd.manager.NotificationManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationCenterNotificationListener extends AbstractNotificationListener {

    /**
     * Set only after the native library loads, so sendNotification is never expected to be called
     * while this is false.
     */
    private boolean available = false;

    private static final Logger logger = Logger.getLogger(NotificationCenterNotificationListener.class.getName());

    public NotificationCenterNotificationListener() {
        if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
            // This string is only logged; the version check below uses the numbers from
            // SystemUtil.getMajorMinor.
            String version = System.getProperty("os.version");
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "Checking OS-version: " + version);
            int[] majorMinor = SystemUtil.getMajorMinor();
            // A null result leaves the listener unavailable without attempting the library load.
            if (majorMinor != null) {
                int majorVersion = majorMinor[0];
                int minorVersion = majorMinor[1];
                // For example, 10.8 and 11.0 pass, while 10.7 and 9.x do not.
                if (majorVersion > 10 || (majorVersion == 10 && minorVersion > 7)) {
                    try {
                        System.loadLibrary("NotificationCenterNotification");
                        available = true;
                    } catch (Exception | UnsatisfiedLinkError ex) {
                        logger.log(Level.WARNING, "Failed to load Notification Center library!", ex);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "NotificationCenterNotificationListener";
    }

    @Override
    public void notifyOf(String appName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        // The application's own name replaces appName, the type is dropped, and the timeout is
        // passed as 0.
        sendNotification(Starter.getApplication().getApplicationName(), notificationTitle, notificationDescription, 0);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isDefaultEnabled() {
        // This depends on the platform alone, not on whether the library loaded.
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS;
    }

    private native void sendNotification(String applicationName, String notificationTitle, String notificationDescription, long timeOutInSeconds);

}
