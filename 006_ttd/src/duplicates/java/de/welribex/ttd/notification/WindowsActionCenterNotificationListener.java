/*
 * Delivers notifications through the inherited system tray balloon for OS versions of 10 and
 * above, outside macOS. It is enabled by default and cannot be toggled by the user.
 */
package de.welribex.ttd.notification;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;

import java.awt.SystemTray;

public class WindowsActionCenterNotificationListener extends SystemTrayNotificationListener {
    
    @Override
    public String getName() {
        return "WindowsActionCenterNotificationListener";
    }

    @Override
    public boolean isAvailable() {
        // This check mirrors the parent with the comparison flipped: "10.0" gives true and "6.3"
        // gives false, so for any parsable version only one of the two listeners is available.
        if (SystemTray.isSupported() && Starter.getApplication().getPlatform() != AbstractApplication.Platform.MACOS && System.getProperty("os.version") != null) {
            try {
                return Float.parseFloat(System.getProperty("os.version")) >= 10;
            } catch(NumberFormatException nfex) {
                // NOP
            }
        }

        return false;
    }

    @Override
    public boolean isDefaultEnabled() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
