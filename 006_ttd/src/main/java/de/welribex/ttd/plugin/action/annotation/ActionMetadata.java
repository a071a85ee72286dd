/*
 * Annotation describing a plugin action. It names the configurator and properties, and optionally
 * gives an icon, version, supported platforms, credits, categories, applications and a strictInput
 * flag. StandardCategory lists the category strings.
 */
package de.welribex.ttd.plugin.action.annotation;

import de.welribex.ttd.plugin.system.Platform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets these values be read by reflection while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionMetadata {

    String configurator();

    String properties();

    String icon() default "";

    float version() default 0.f;

    /**
     * Without a value, the action is marked for Platform.ANY.
     */
    Platform[] platforms() default {Platform.ANY};

    String copyright() default "";

    String website() default "";

    /**
     * The default is a one-element array, not an empty one, so code reading it sees length 1.
     */
    String[] categories() default {""};

    String[] applications() default {""};

    boolean strictInput() default false;

    class StandardCategory {

        public static final String CONDITIONS = "conditions";
        public static final String FLOW_CONTROL = "flowControl";
        public static final String SYSTEM = "system";
        public static final String APPLICATIONS = "applications";
        public static final String FILES_AND_FOLDERS = "filesAndFolders";
        public static final String NETWORK = "network";
        public static final String DATE_AND_TIME = "dateAndTime";
        public static final String BACKUP = "backup";
        public static final String TASKS = "tasks";
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
        public static final String IMAGES = "images";
        public static final String TEXT = "text";
        public static final String MESSAGING = "messaging";
        public static final String INTERACTIONS = "interactions";
        public static final String VARIABLES = "variables";
        public static final String TRIGGERS = "triggers";
    }
}
