/*
 * Puts each notification's description into the tooltip of the application's first system tray
 * icon, replacing the previous tooltip text. It is available wherever the system tray is
 * supported, except on macOS when the "menuItemEnabled" preference is false.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.ttd.manager.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayTooltipNotificationListener extends AbstractNotificationListener {

    @Override
    public String getName() {
        return "SystemTrayTooltipNotificationListener";
    }

    @Override
    public boolean isAvailable() {
        // The preference defaults to true when unset, so macOS qualifies unless the user turned
        // the menu item off; other platforms need only tray support.
        return SystemTray.isSupported()
                && (Starter.getApplication().getPreferences().getBoolean("menuItemEnabled", true) && Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS
                    || Starter.getApplication().getPlatform() != AbstractApplication.Platform.MACOS);
    }

    @Override
    public void notifyOf(String appName, String notificationTitle, final String notificationDescription, NotificationManager.NotificationType notificationType) {
        // The title, app name and type are ignored, and the update runs later on the AWT event
        // thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
                if (trayIcons != null && trayIcons.length > 0) {
                    trayIcons[0].setToolTip(notificationDescription);
                }
            }
        });
    }
}
