package de.welribex.ttd.util;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

/**
 * Helper class to manage the NSProcessInfo Objective-C class from the JVM.
 */
public class ProcessInfoUtils {

    /**
     * Begins an activity with the given options and reason.
     */
    public static Proxy beginActivityWithOptions(ActivityOption option, String reason) {
        // The returned proxy is the activity token; pass it to endActivity to end that activity.
        return Client.getInstance()
            .sendProxy("NSProcessInfo", "processInfo")
            .sendProxy("beginActivityWithOptions:reason:", option.getValue(), reason);
    }

    /**
     * Ends the given activity; does nothing for null.
     */
    public static void endActivity(Proxy proxy) {
        // The null check lets callers pass the result of beginActivityWithOptions without checking
        // it.
        if (proxy != null) {
            Client.getInstance()
                .sendProxy("NSProcessInfo", "processInfo")
                .send("endActivity:", proxy);
        }
    }

    /**
     * Bit values of the NSProcessInfo activity options.
     */
    public enum ActivityOption {
        /**
         * Keep this order, since later constants build their values from the ones declared above
         * them.
         */
        NSActivityIdleSystemSleepDisabled(1048576),
        NSActivityUserInitiated(0x00FFFFFF | NSActivityIdleSystemSleepDisabled.getValue()),
        /**
         * User-initiated bits with the idle-sleep bit (1048576, which is 1 << 20) cleared.
         */
        NSActivityUserInitiatedAllowingIdleSystemSleep(NSActivityUserInitiated.getValue() & ~NSActivityIdleSystemSleepDisabled.getValue());

        long value;

        ActivityOption(long value) {
            this.value = value;
        }

        long getValue() {
            return value;
        }
    }
}
