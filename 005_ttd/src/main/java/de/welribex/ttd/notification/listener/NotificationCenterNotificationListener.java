/*
 * Forwards notifications to a native library through sendNotification, passing the application
 * name in place of the notification name and a timeout of 0. The constructor loads the library
 * only on macOS newer than 10.7, and the listener is marked available only when loading succeeds.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;
import de.welribex.ttd.notification.NotificationManager;
import de.welribex.util.SystemUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationCenterNotificationListener extends AbstractNotificationListener
{
	private static final Logger logger = Logger.getLogger(NotificationCenterNotificationListener.class.getName());

	private boolean available = false;

	private native void sendNotification(String notificationName, String notificationTitle, String notificationDescription, long timeout);

	public NotificationCenterNotificationListener()
	{
		if (Starter.getApplication().getPlatform() == Platform.MACOS)
		{
			String versionS = System.getProperty("os.version");
			if (logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "Checking OS-version: " + versionS);
			}

			int[] majorMinor = SystemUtil.getMajorMinor();
			int major = majorMinor[0];
			int minor = majorMinor[1];

			// For example, 10.8 and 11.0 pass, while 10.7 does not.
			if (major > 10 || (major == 10 && minor > 7))
			{
				try
				{
					System.loadLibrary("NotificationCenterNotification");
					available = true;
				}
				catch (Exception | UnsatisfiedLinkError ex)
				{
					// A missing or unloadable library is logged and leaves the listener
					// unavailable instead of failing construction.
					logger.log(Level.WARNING, "Failed to load Notification Center library!", ex);
				}
			}
		}
	}

	@Override
	public String getName()
	{
		return "NotificationCenterNotificationListener";
	}

	@Override
	public void notifyOf(String notificationName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType)
	{
		sendNotification(Starter.getApplication().getApplicationName(), notificationTitle, notificationDescription, 0);
	}

	@Override
	public boolean isAvailable()
	{
		return available;
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}

	@Override
	public boolean isDefaultEnabled()
	{
		// Enabled by default on macOS even when the library did not load; fireNotification still
		// skips it while it is unavailable.
		return Starter.getApplication().getPlatform() == Platform.MACOS;
	}
}
