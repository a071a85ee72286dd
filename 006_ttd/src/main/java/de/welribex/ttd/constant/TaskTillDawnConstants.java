package de.welribex.ttd.constant;

import java.awt.Color;

/**
 * These constants contain various application-specific values.
 */
public final class TaskTillDawnConstants {
	
	public static final int	CURRENT_LICENCE_VERSION	= 1;
	public static final int	CURRENT_SETUP_VERSION	= 2;
	
	public static final int FEEDBACK_ARTICLE_ID		= 85;
	
	/**
	 * The (prefix of the) used key in the application preferences object to
	 * store the last used directory.
	 */
	public static final String APPLICATION_LAST_DIRECTORY_PREFIX = "application_last_directory.";
	
	
	/**
	 * The (prefix of the) used key in the configurator preferences object to
	 * store the last used directory.
	 */
	public static final String CONFIGURATOR_LAST_DIRECTORY_PREFIX = "configurator_last_directory.";
	
	/**
	 * Prefix of the keys used in the application preferences to store
	 * preferences for a specific notification listener.
	 */
	public static final String APPLICATION_PREFERENCES_NOTIFICATION_LISTENER_PREFIX = "listener.";
	
	/**
	 * Prefix of the keys used to store view options of task groups.
	 */
	public static final String VIEW_OPTIONS_PREFIX = "group_viewOptions.";
	
	/**
	 * The default task group containing all tasks.
	 */
	public static final String DEFAULT_TASK_GROUP = "All tasks";
	
	public static final String DEFAULT_ACTION_WORKFLOW = "Start";
	
	/**
	 * Both extensions include the leading dot, so they are appended to a base name as is; for
	 * example "backup" plus TASK_ARCHIVE_FILE_EXTENSION gives "backup.ttdta".
	 */
	public static final String ACTION_PACK_FILE_EXTENSION = ".ttdap";
	
	public static final String TASK_ARCHIVE_FILE_EXTENSION = ".ttdta";
	
	/**
	 * Archive format number, kept apart from the extension, which carries no version.
	 */
	public static final int TASK_ARCHIVE_VERSION = 1;
	
	// ============
	// = Visuals: =
	// ============
	
	public static final Color	BRIGHT_AND_SHINY		= new Color(245, 245, 245);
	
	/**
	 * Five steps lighter per channel than BRIGHT_AND_SHINY: 250 against 245 on red, green and
	 * blue.
	 */
	public static final Color	BRIGHTER_AND_SHINY		= new Color(250, 250, 250);
	
	public static final Color	SIDEBAR_COLOR_MAC			= new Color(209, 220, 236);
	
	public static final Color	VARIABLE_COLOR			= new Color(205, 225, 249);
	
	// =====================
	// = Variable handling =
	// =====================
	
	/**
	 * Character that indicates the start of a variable within a text:
	 * (record separator)
	 */
	public static final String START_OF_VARIABLE = (char)30 + "";
	
	/**
	 * Character that separates parts of information within a variable:
	 * (unit separator)
	 */
	public static final String VARIABLE_INFORMATION_SEPARATOR = (char)31 + "";
	
	/**
	 * Character that indicates the end of a variable within a text:
	 * (record separator)
	 */
	public static final String END_OF_VARIABLE = (char)30 + "";
	
}
