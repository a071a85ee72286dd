/*
 * Reports a notification by setting the tooltip of the first system tray icon to its description;
 * the name, title and type are ignored.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;
import de.welribex.ttd.notification.NotificationManager;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

public class SystemTrayTooltipNotificationListener extends AbstractNotificationListener
{
	private boolean available = false;

	public SystemTrayTooltipNotificationListener()
	{
		// Requires tray support. On macOS it also requires the preference menuItemEnabled, which
		// defaults to true; on other platforms tray support is enough.
		available = SystemTray.isSupported()
				&& ((Starter.getApplication().getPreferences().getBoolean("menuItemEnabled", true) && Starter.getApplication().getPlatform() == Platform.MACOS) || Starter
						.getApplication().getPlatform() != Platform.MACOS);
	}

	@Override
	public String getName()
	{
		return "SystemTrayTooltipNotificationListener";
	}

	@Override
	public boolean isAvailable()
	{
		return available;
	}

	@Override
	public void notifyOf(final String name, final String title, final String description, final NotificationManager.NotificationType type)
	{
		// Runs on the AWT event thread and does nothing when no tray icon exists.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();

				if (trayIcons != null && trayIcons.length > 0)
					trayIcons[0].setToolTip(description);
			}
		});
	}
}
