/*
 * Sounds the platform's default system beep for notifications, ignoring the title and text, and
 * reports itself as always available.
 */
package de.welribex.ttd.notification;

import de.welribex.ttd.manager.NotificationManager;

import java.awt.Toolkit;

public class BeepNotificationListener extends AbstractNotificationListener {

    @Override
    public void notifyOf(String appName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType) {
        // Only INFO is silent, so WARN and ERROR both beep, and so does a null type.
        if (notificationType != NotificationManager.NotificationType.INFO)
            Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getName() {
        return "BeepNotificationListener";
    }
}
