/*
 * Writes each notification as one line to standard output, prefixed with the application name and
 * a severity word; it is available only on macOS.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;
import de.welribex.ttd.notification.NotificationManager;

public class SystemLoggerNotificationListener extends AbstractNotificationListener
{
	@Override
	public String getName()
	{
		return "SystemLoggerNotificationListener";
	}

	@Override
	public boolean isAvailable()
	{
		return Starter.getApplication().getPlatform() == Platform.MACOS;
	}

	@Override
	public void notifyOf(String name, String title, String description, NotificationManager.NotificationType type)
	{
		// INFO keeps this default; for example, a WARN with title X and description Y prints the
		// application name followed by "Warning: X: Y".
		String prefix = "Info";
		if (type.equals(NotificationManager.NotificationType.WARN))
		{
			prefix = "Warning";
		}
		else if (type.equals(NotificationManager.NotificationType.ERROR))
		{
			prefix = "Error";
		}
		System.out.println(Starter.getApplication().getApplicationName() + " " + prefix + ": " + title + ": " + description);
	}
}
