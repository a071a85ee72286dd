/*
 * Defines the shared on/off lifecycle for notification listeners, which subclasses extend with a
 * name, an availability check and a delivery method. The constructor applies each subclass's
 * default state through setEnabled, and setEnabled calls start or shutdown only when the flag
 * actually changes.
 */
package de.welribex.ttd.notification;

import de.welribex.ttd.manager.NotificationManager;

public abstract class AbstractNotificationListener {

    public abstract String getName();

    public abstract boolean isAvailable();

    public abstract void notifyOf(String appName, String notificationTitle, String notificationDescription, NotificationManager.NotificationType notificationType);

    public AbstractNotificationListener(){
        // isDefaultEnabled, and start when the default is true, run here, before any subclass
        // field initializer or constructor body.
        setEnabled(isDefaultEnabled());
    }

    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Repeating the current value does nothing: false→true calls start, true→false calls shutdown,
     * and the flag is stored after the hook returns.
     */
    public void setEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            start();
        } else if (!enabled && this.enabled) {
            shutdown();
        }

        this.enabled = enabled;
    }

    public void start() {

    }

    public void shutdown() {

    }

    public boolean isDefaultEnabled() {
        return false;
    }

    public boolean isEditable() {
        return true;
    }
}
