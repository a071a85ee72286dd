/*
 * Shows notifications as balloon messages on the first system tray icon. ERROR and WARN map to the
 * matching tray message types, and INFO maps to the tray's INFO type. The constructor decides
 * availability once, from tray support, the platform and the parsed os.version.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;
import de.welribex.ttd.notification.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayNotificationListener extends AbstractNotificationListener
{
	private boolean available = false;

	public SystemTrayNotificationListener()
	{
		if (SystemTray.isSupported() && Starter.getApplication().getPlatform() != Platform.MACOS && System.getProperty("os.version") != null)
		{
			try
			{
				// The whole property must parse as a float: 6.1 makes the listener available, 10.0
				// leaves it unavailable, and 6.1.7601 throws and also leaves it unavailable.
				float versionF = Float.parseFloat(System.getProperty("os.version"));

				if (versionF < 10)
					available = true;
			}
			catch (NumberFormatException e)
			{

			}
		}
	}

	@Override
	public String getName()
	{
		return "SystemTrayNotificationListener";
	}

	@Override
	public boolean isAvailable()
	{
		return available;
	}

	@Override
	public void notifyOf(final String name, final String title, final String description, final NotificationManager.NotificationType notificationType)
	{
		// Tray calls run on the AWT event thread, not on the notification worker.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				TrayIcon.MessageType type = TrayIcon.MessageType.INFO;

				if (notificationType.equals(NotificationManager.NotificationType.ERROR))
					type = TrayIcon.MessageType.ERROR;
				else if (notificationType.equals(NotificationManager.NotificationType.WARN))
					type = TrayIcon.MessageType.WARNING;

				final TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();

				// When there is no tray icon, the message is dropped.
				if (trayIcons != null && trayIcons.length > 0)
					trayIcons[0].displayMessage(title, description, type);
			}
		});
	}

	@Override
	public boolean isDefaultEnabled()
	{
		return false;
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}
}
