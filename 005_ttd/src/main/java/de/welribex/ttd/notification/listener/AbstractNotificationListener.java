package de.welribex.ttd.notification.listener;

import de.welribex.ttd.notification.NotificationManager;

/**
 * Base class for notification sinks. Subclasses decide availability and may hook into start and
 * shutdown.
 */
public abstract class AbstractNotificationListener
{
	private boolean enabled = false;

	public AbstractNotificationListener()
	{
		// This runs before subclass field initialisers, so overrides of isDefaultEnabled must not
		// depend on subclass fields.
		setEnabled(isDefaultEnabled());
	}

	/**
	 * Called whenever a notification is dispatched.
	 *
	 * @param notificationName
	 *            name of the notification
	 * @param notificationTitle
	 *            title of the notification
	 * @param notificationDescription
	 *            description of the notification
	 * @param notificationType
	 *            type of the notification
	 */
	public abstract void notifyOf(final String notificationName, final String notificationTitle, final String notificationDescription,
			final NotificationManager.NotificationType notificationType);

	public abstract boolean isAvailable();

	public abstract String getName();

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(final boolean enabled)
	{
		// Start and shutdown run only on a real state change. Setting the same value again does
		// nothing.
		if (enabled && !this.enabled)
			start();
		else if (!enabled && this.enabled)
			shutdown();

		this.enabled = enabled;
	}

	public boolean isDefaultEnabled()
	{
		return false;
	}

	public boolean isEditable()
	{
		return true;
	}

	public void start()
	{

	}

	public void shutdown()
	{

	}
}
