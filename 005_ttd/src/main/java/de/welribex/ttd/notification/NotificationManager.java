/*
 * Dispatches notifications to registered listeners on one background daemon thread, which the
 * constructor starts. fireNotification picks the enabled listeners and queues one task per
 * listener. The worker runs those tasks in queue order, so a caller of fireNotification never
 * waits on notifyOf.
 */
package de.welribex.ttd.notification;

import de.welribex.ttd.notification.listener.AbstractNotificationListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationManager
{
	private static final Logger logger = Logger.getLogger(NotificationManager.class.getName());

	/**
	 * Guarded by its own monitor; every method below synchronizes on it before touching the list.
	 */
	private List<AbstractNotificationListener> listeners = new ArrayList<AbstractNotificationListener>();

	/**
	 * FIFO task queue shared with the worker; producers and the worker lock on it, and it also
	 * serves as the wait/notify monitor.
	 */
	private LinkedList<Runnable> queue = new LinkedList<Runnable>();

	public enum NotificationType
	{
		INFO, WARN, ERROR
	}

	public NotificationManager()
	{
		NotificationWorker worker = new NotificationWorker();
		worker.setDaemon(true);
		worker.setName("NotificationWorker");
		worker.start();
	}

	public void addListener(final AbstractNotificationListener listener)
	{
		synchronized (listeners)
		{
			// A listener that is already present, judged by equals, is not added again, so it gets
			// at most one task per notification.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public AbstractNotificationListener[] getListeners()
	{
		synchronized (listeners)
		{
			return listeners.toArray(new AbstractNotificationListener[0]);
		}
	}

	public void removeListener(final AbstractNotificationListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void removeAllListeners()
	{
		synchronized (listeners)
		{
			listeners.clear();
		}
	}

	public void fireNotification(final String notificationName, final String notificationTitle, final String notificationDescription,
			final NotificationType notificationType)
	{
		synchronized (listeners)
		{
			for (final AbstractNotificationListener listener : listeners)
			{
				boolean enabled = false;

				// Unavailable listeners are skipped; a non-editable listener follows its default
				// instead of its stored enabled flag.
				if (listener.isAvailable())
				{
					if (listener.isEditable())
					{
						enabled = listener.isEnabled();
					}
					else
					{
						enabled = listener.isDefaultEnabled();
					}
				}

				if (enabled)
				{
					synchronized (queue)
					{
						queue.addLast(new Runnable()
						{

							@Override
							public void run()
							{
								listener.notifyOf(notificationName, notificationTitle, notificationDescription, notificationType);
							}

						});

						// Wakes the worker if it is waiting on an empty queue.
						queue.notify();
					}
				}
			}
		}
	}

	private class NotificationWorker extends Thread
	{
		@Override
		public void run()
		{
			while (true)
			{
				Runnable task = null;

				synchronized (queue)
				{
					while (queue.isEmpty())
					{
						try
						{
							queue.wait();
						}
						catch (InterruptedException e)
						{
							logger.log(Level.INFO, "An error occured while processing notification queue!", e);
						}
					}

					task = queue.removeFirst();
				}

				try
				{
					// Runs outside the queue lock so new notifications can still be queued
					// meanwhile; a RuntimeException is logged and the loop goes on.
					task.run();
				}
				catch (RuntimeException e)
				{
					logger.log(Level.INFO, "A runtime exception occured during notification.", e);
				}
			}
		}
	}
}
