/*
 * Shows notifications as balloon messages on the application's first system tray icon. Display is
 * scheduled on the AWT event thread. It is offered only outside macOS when the OS version parses
 * to a number below 10, and it is disabled by default but user-editable.
 * WindowsActionCenterNotificationListener reuses this delivery for version 10 and above.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.ttd.manager.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayNotificationListener extends AbstractNotificationListener {

    @Override
    public String getName() {
        return "SystemTrayNotificationListener";
    }

    @Override
    public boolean isAvailable() {
        // For example, "6.1" gives true and "10.0" gives false. A version such as "5.15.0-generic"
        // fails to parse and falls through to false.
        if (SystemTray.isSupported() && Starter.getApplication().getPlatform() != AbstractApplication.Platform.MACOS && System.getProperty("os.version") != null) {
            try {
                return Float.parseFloat(System.getProperty("os.version")) < 10;
            } catch(NumberFormatException nfex) {
                // NOP
            }
        }

        return false;
    }

    @Override
    public void notifyOf(final String appName, final String notificationTitle, final String notificationDescription, final NotificationManager.NotificationType notificationType) {
        // Tray icon calls are made on the AWT event dispatch thread, so this method returns before
        // the message is shown.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // ERROR maps to ERROR, WARN maps to WARNING, and any other type shows as INFO.
                TrayIcon.MessageType messageType = TrayIcon.MessageType.INFO;
                if (notificationType.equals(NotificationManager.NotificationType.ERROR))
                    messageType = TrayIcon.MessageType.ERROR;
                else if (notificationType.equals(NotificationManager.NotificationType.WARN))
                    messageType = TrayIcon.MessageType.WARNING;

                TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
                // With no tray icon installed, the notification is silently dropped; otherwise
                // only the first icon is used.
                if (trayIcons != null && trayIcons.length > 0) {
                    trayIcons[0].displayMessage(notificationTitle, notificationDescription, messageType);
                }
            }
        });

    }

    @Override
    public boolean isDefaultEnabled() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
