/*
 * Fully qualified class names, held as plain strings, for the two converters, the label
 * configurator and the actions of the de.welribex.ttd.plugin.defaultActions package.
 */
package de.welribex.ttd.constant;

/**
 * Static constants that are used in the action plugin system.
 */
public final class PluginConstants {
	/**
	 * Both converters live in the converter subpackage, the configurator in ui.configurator, and
	 * every action in the action subpackage. These names are strings, so the compiler does not
	 * check them.
	 */
	public static final String LIST_TYPE_CONVERTER_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.converter.SingleObjectToListConverter";
	public static final String GENERIC_LIST_TO_OBJECT_LIST_CONVERTER_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.converter.GenericListToObjectListConverter";
	
	public static final String LABEL_ACTION_CONFIGURATOR_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator";
	
	/**
	 * If one of these classes is renamed or moved, its string here must be changed by hand to
	 * match exactly.
	 */
	public static final String SPECIFY_FILES_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.SpecifyFilesAction";
	public static final String OPEN_FILES_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.OpenFilesAction";
	
	public static final String CHECK_FOR_RUNNING_TASKS_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.CheckForRunningTasksAction";
	public static final String PAUSE_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.PauseAction";
	public static final String EXECUTE_TASKS_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.ExecuteTasksAction";
	public static final String SPECIFY_TASK_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.SpecifyTaskAction";

	/**
	 * The constant names differ from the class names, FinishAction and StopAction. Only the string
	 * value identifies the class.
	 */
	public static final String FINISH_EXECUTION_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.FinishAction";
	public static final String STOP_EXECUTION_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.StopAction";

	public static final String LABEL_ACTION_CLASSNAME = "de.welribex.ttd.plugin.defaultActions.action.LabelAction";
}
