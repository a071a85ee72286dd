/*
 * Keys for the application's Preferences store. Most keys are paired with a _DEFAULT value of the
 * matching type, passed as the fallback to get or getBoolean, as the starters do for LANGUAGE and
 * HIDE_DOCK_ICON.
 */
package de.welribex.ttd.constant;

/**
 * Static constants used to access the application's preferences.
 */
public final class PrefConstants {
	
	/**
	 * The three licence and setup keys have no default constant, so each caller supplies its own
	 * fallback.
	 */
	public static final String	LICENCE_ACCEPTED_DATE				= "licenceAcceptedDate";
	
	public static final String	ACCEPTED_LICENCE_VERSION			= "acceptedLicenceVersion";
	
	/**
	 * The stored key is setupAssistantLastRun. Changing any key string here would orphan the
	 * values already saved under the old key.
	 */
	public static final String	SETUP_ASSISTANT_LAST_VERSION		= "setupAssistantLastRun";

	/**
	 * MacStarter reads this before startup; when it is true, the dock icon is hidden.
	 */
	public static final String	HIDE_DOCK_ICON						= "hideDockIcon";
	public static final boolean	HIDE_DOCK_ICON_DEFAULT				= false;
	
	public static final String	LANGUAGE							= "language";
	/**
	 * A null default means no language override, so both starters skip Locale.setDefault.
	 */
	public static final String	LANGUAGE_DEFAULT					= null;

	public static final String	SHOW_TASKLIST_ON_STARTUP			= "showTasklistOnStartup";
	public static final boolean	SHOW_TASKLIST_ON_STARTUP_DEFAULT	= true;

	/**
	 * The stored key is menuItemEnabled, not the constant name, and it must stay that way for
	 * existing preferences to be found.
	 */
	public static final String	SHOW_MENU_ITEM						= "menuItemEnabled";
	public static final boolean	SHOW_MENU_ITEM_DEFAULT				= true;
	
	public static final String	USE_BW_MENU_ITEM					= "useBlackAndWhiteMenuItemEnabled";
	public static final boolean	USE_BW_MENU_ITEM_DEFAULT			= false;
	
	public static final String	SHOW_TASKS_IN_MENU					= "showTasksInMenu";
	public static final boolean	SHOW_TASKS_IN_MENU_DEFAULT			= true;

	public static final String	HIDE_DISABLED_TASKS_IN_MENU			= "hideDisabledTasksInMenu";
	public static final boolean	HIDE_DISABLED_TASKS_IN_MENU_DEFAULT	= true;

	public static final String	CHECK_FOR_UPDATES_ON_STARTUP		= "checkForUpdatesOnStartup";
	public static final boolean	CHECK_FOR_UPDATES_ON_STARTUP_DEFAULT	= false;

	public static final String	PAUSE_TASK_MANAGER					= "pauseTaskManager";
	public static final boolean	PAUSE_TASK_MANAGER_DEFAULT			= false;
	
	/**
	 * The divider defaults are int values, 170, 400 and 150, so they are read with getInt.
	 */
	public static final String TASKLIST_DIVIDER_LOCATION = "taskListDividerLocation";
	public static final int TASKLIST_DIVIDER_LOCATION_DEFAULT = 170;
	
	public static final String WORKFLOW_DIVIDER_LOCATION = "workflowDividerLocation";
	public static final int WORKFLOW_DIVIDER_LOCATION_DEFAULT = 400;
	
	public static final String CONFIGURATORLIST_DIVIDER_LOCATION = "configuratorListDividerLocation";
	public static final int CONFIGURATORLIST_DIVIDER_LOCATION_DEFAULT = 150;
	
	/**
	 * Has no default constant, so callers decide the fallback when the flag has never been
	 * written.
	 */
	public static final String LEGACY_TASKS_MIGRATED = "legacyTasksMigrated";

}
