/*
 * Preference key strings and one default value for automatic feedback, startup counting and
 * pending extension removals.
 */
package de.welribex.base.constant;

public final class PrefConstants {

    private PrefConstants() {

    }

    public static final String AUTOFEEDBACK_DISABLED = "feedbackSent";

    /**
     * Value used when the flag is absent: automatic feedback is not disabled.
     */
    public static final boolean AUTOFEEDBACK_DISABLED_DEFAULT = false;

    public static final String APPLICATION_STARTUP_COUNT = "applicationStartupCount";

    public static final String APPLICATION_LAST_EXTENSION_DIRECTORY = "lastExtensionDirectory";

    public static final String EXTENSIONS_TO_REMOVE_COUNT_PREFIX = "removeExtensionCount";

    public static final String EXTENSION_TO_REMOVE_PREFIX = "removeExtension";

}
