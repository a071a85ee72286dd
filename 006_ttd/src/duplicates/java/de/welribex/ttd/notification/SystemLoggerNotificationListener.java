/*
 * Writes each notification as a single line to standard output, with its type given as Info,
 * Warning or Error. It reports itself as available only on macOS.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.ttd.manager.NotificationManager;

public class SystemLoggerNotificationListener extends AbstractNotificationListener {

    @Override
    public String getName() {
        return "SystemLoggerNotificationListener";
    }

    @Override
    public boolean isAvailable() {
        return Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS;
    }

    @Override
    public void notifyOf(String appName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        String notificationTypeName = "Info";
        // Any type other than WARN or ERROR keeps the Info label, and a null type throws
        // NullPointerException here.
        if (notificationType.equals(NotificationManager.NotificationType.WARN))
            notificationTypeName = "Warning";
        else if (notificationType.equals(NotificationManager.NotificationType.ERROR))
            notificationTypeName = "Error";

        // For example, app "Foo", WARN, title "Build" and text "failed" print as "Foo Warning:
        // Build: failed".
        System.out.println(Starter.getApplication().getApplicationName() + " " + notificationTypeName + ": " + notificationTitle + ": " + notificationDescription);
    }

}
