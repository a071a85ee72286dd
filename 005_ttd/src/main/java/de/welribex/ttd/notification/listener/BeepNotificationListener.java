/*
 * Sounds the default toolkit beep for WARN and ERROR notifications and stays silent for INFO. It
 * is always available and, through the inherited defaults, disabled until enabled.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.ttd.notification.NotificationManager;

import java.awt.Toolkit;

public class BeepNotificationListener extends AbstractNotificationListener
{
	@Override
	public void notifyOf(final String name, final String title, final String description, final NotificationManager.NotificationType type)
	{
		if (type != NotificationManager.NotificationType.INFO)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return "BeepNotificationListener";
	}
}
