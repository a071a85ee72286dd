package de.welribex.ttd.manager;

import de.welribex.ttd.notification.AbstractNotificationListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager to assign notifications to listeners.
 */
public class NotificationManager {

	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(NotificationManager.class.getName());
	
	/**
	 * Listeners.
	 */
	private List<AbstractNotificationListener> listeners;
	
	/**
	 * Notification queue.
	 */
	private LinkedList<Runnable> queue;
	
	/**
	 * Default constructor.
	 */
	public NotificationManager() {
		listeners = new ArrayList<>();
		queue = new LinkedList<>();
		
		// A single daemon worker runs queued notifications in order, off the firing thread, and
		// does not keep the JVM alive.
		NotificationWorker worker = new NotificationWorker();
		
		worker.setDaemon(true);
		worker.setName("NotificationWorker");
		worker.start();
	}
	
	/**
	 * Add a listener.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(AbstractNotificationListener listener) {
		synchronized (listeners) {
			// Stops a listener from being registered twice, which would deliver each notification
			// twice.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * @return the list of current listeners
	 */
	public AbstractNotificationListener[] getListeners() {
		synchronized (listeners) {
			// Returns a copy, so callers can iterate without holding the lock.
			return listeners.toArray(new AbstractNotificationListener[0]);
		}
	}
	
	/**
	 * Remove a listener.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeListener(AbstractNotificationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Remove all listeners.
	 */
	public void removeAllListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	/**
	 * Fire a notification.
	 * 
	 * @param notificationName the notification name
	 * @param notificationTitle the notification title
	 * @param notificationDescription the notification description
	 * @param notificationType the notification type
	 */
	public void fireNotification(final String notificationName, final String notificationTitle, final String notificationDescription, final NotificationType notificationType) {
		// Locks listeners, then queue; the worker only locks queue, so this order cannot deadlock.
		// Whether a listener is enabled is decided now, not when its task runs.
		synchronized (listeners) {
			for (final AbstractNotificationListener listener : listeners) {
				boolean enabled = false;
				
				if (listener.isAvailable()) {
					if (listener.isEditable()) {
						enabled = listener.isEnabled();
					} else {
						enabled = listener.isDefaultEnabled();
					}
				}
				
				if (enabled) {
					synchronized(queue) {
						queue.addLast(new Runnable() {
							
							public void run() {
								listener.notifyOf(notificationName, notificationTitle, notificationDescription, notificationType);
							}
						});
						
						queue.notify();
					}
				}
			}
		}
	}
	
	/**
	 * Notification types.
	 */
	public static enum NotificationType {
		
		/**
		 * Infos.
		 */
		INFO,
		
		/**
		 * Warnings.
		 */
		WARN,
		
		/**
		 * Errors.
		 */
		ERROR;
	}
	
	/**
	 * Worker thread for {@link NotificationManager#fireNotification(String, String, String, NotificationType)}.
	 */
	private class NotificationWorker extends Thread {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			Runnable runnable;
			
			while (true) {
				synchronized(queue) {
					// The loop guards against spurious wakeups.
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							// An interrupt is only logged, so it cannot stop the worker.
							logger.log(Level.INFO, "An error occured while processing notification queue!", e);
						}
					}
					
					// Taken under the lock but run outside it, so a slow listener does not block
					// firing.
					runnable = queue.removeFirst();
				}
				
				// A runtime exception from one listener does not end the worker.
				try {
					runnable.run();
				} catch (RuntimeException e) {
					logger.log(Level.INFO, "A runtime exception occured during notification.", e);
				}
			}
		}
	}
}
