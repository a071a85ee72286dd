package de.welribex.ttd.plugin.defaultActions.constant;

/**
 * Constants to encapsulate default datetime settings.
 *
 */
public class DatetimeConstants {

    /**
     * The (human-readable) timestamp format which is used by the default Actions.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HHmmss";

}
