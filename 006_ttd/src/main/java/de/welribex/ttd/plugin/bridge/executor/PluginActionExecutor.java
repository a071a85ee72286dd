/*
 * Runs one scheduled action by handing it to a plugin-provided action class and translating
 * between the scheduler's types and the plugin API. The context comes from the factory, the action
 * class is resolved by its type name, up to two inputs are read from inputData and optionally
 * converted, and the class's run method is invoked by reflection. Plugin results and exceptions
 * are then mapped to scheduler results and scheduler exceptions. The output value is written back
 * into the same inputData map, so later actions reading that name see it.
 */
package de.welribex.ttd.plugin.bridge.executor;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.action.UnknownAction;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginActionExecutor implements ActionExecutor {
	
	private LocalizationProvider localizationProvider;
	
	private ActionPackPluginManager actionPackPluginManager;
	
	private PluginActionContextFactory actionContextFactory;
	
	public PluginActionExecutor(LocalizationProvider localizationProvider, ActionPackPluginManager actionPackManager, PluginActionContextFactory actionContextFactory) {
		this.localizationProvider = localizationProvider;
		this.actionPackPluginManager = actionPackManager;
		this.actionContextFactory = actionContextFactory;
	}

	@Override
	public ActionResult executeAction(Task task, Action action, Map<String, Object> inputData, Map<String, Object> parameters, StatusUpdater statusUpdater) throws Exception {
		
		// The context is built before the class lookup, so the factory is called even when the
		// type turns out to be unknown.
		ActionContext context = actionContextFactory.newContext(task, action, inputData, parameters, statusUpdater);
		
		Class actionClass;
		
		try {
			actionClass = actionPackPluginManager.getActionClassForName(action.getType());
		} catch (UnknownActionException uae) {
			// fall back to a placeholder action that fails on execution
			actionClass = UnknownAction.class;
		}
		
		// Requires an accessible no-argument constructor; a class that is not a plugin Action
		// fails here with a ClassCastException.
		de.welribex.ttd.plugin.action.Action actionInstance = (de.welribex.ttd.plugin.action.Action) actionClass.newInstance();
		
		Object input1Value = null, input2Value = null;
		
		// The value is looked up by the input's name. Conversion runs only when that value is
		// non-null and a converter name is set; a converter name the manager does not resolve
		// leaves the raw value unchanged.
		if (action.getInput1() != null) {
			input1Value = inputData.get(action.getInput1().getName());
			if (input1Value != null && action.getInput1().getConverter() != null) {
				TypeConverter converter = actionPackPluginManager.getTypeConverterForName(action.getInput1().getConverter());
				if (converter != null) {
					input1Value = converter.convert(input1Value, action.getInput1().getConfiguration());
				}
			}
		}
		
		if (action.getInput2() != null) {
			input2Value = inputData.get(action.getInput2().getName());
			if (input2Value != null && action.getInput2().getConverter() != null) {
				TypeConverter converter = actionPackPluginManager.getTypeConverterForName(action.getInput2().getConverter());
				if (converter != null) {
					input2Value = converter.convert(input2Value, action.getInput2().getConfiguration());
				}
			}
		}
		
		// The label is fetched before invocation because every error message thrown below is
		// prefixed with it.
		String actionLabel = actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title", "Untitled action");
		
		de.welribex.ttd.plugin.action.Action.ActionResult<?> actionResult = null;
		
		try {
			
			Map<String, Object> configurationMap = null;

			// A missing configuration becomes an empty map, so run never receives a null
			// configuration.
			if (action.getConfiguration() != null) {
				configurationMap = action.getConfiguration().asMap();
			} else {
				configurationMap = new HashMap<String, Object>();
			}
			
			// Lookup uses the exact parameter types (ActionContext, Map, Object, Object); anything
			// run throws arrives wrapped in InvocationTargetException.
			Method runMethod = actionClass.getMethod("run", ActionContext.class, Map.class, Object.class, Object.class);
			actionResult = (de.welribex.ttd.plugin.action.Action.ActionResult<?>) runMethod.invoke(actionInstance, context, configurationMap, input1Value, input2Value);
			
		} catch (InvocationTargetException e) {
			// Causes are checked in this order. An interrupt is rethrown as a new
			// InterruptedException without the cause, so the caller sees cancellation rather than
			// an action failure.
			if (e.getCause() instanceof InterruptedException) {
				throw new InterruptedException();
			}
			if (e.getCause() instanceof ActionExecutionException) {
				throw new de.welribex.ttd.scheduler.executor.exception.ActionExecutionException(actionLabel + ": " + e.getCause().getLocalizedMessage());
			}
			if (e.getCause() instanceof NullPointerException) {
				throw new de.welribex.ttd.scheduler.executor.exception.ActionExecutionException(actionLabel + ": " + localizationProvider.getLocalizedString("executor.PluginActionExecutor.error.nullPointerException"));
			}
			if (e.getCause() instanceof OutOfMemoryError) {
				throw new de.welribex.ttd.scheduler.executor.exception.ActionExecutionException(actionLabel + ": " + localizationProvider.getLocalizedString("executor.PluginActionExecutor.error.heapSpace"));
			}
			// Any other cause is appended through its toString, e.g. "Copy file:
			// java.io.IOException: ...".
			throw new de.welribex.ttd.scheduler.executor.exception.ActionExecutionException(actionLabel + ": " + e.getCause());
		}
		
		// A null result removes the output name, so a value stored there by an earlier run cannot
		// linger.
		if (action.getOutput() != null) {
			if (actionResult != null) {
				inputData.put(action.getOutput().getName(), actionResult.getReturnValue());
			} else {
				inputData.remove(action.getOutput().getName());
			}
		}
		
		
		// A null result becomes an empty scheduler result. A jump with a fixed target maps to the
		// matching scheduler target; a jump without one jumps to its label.
		if (actionResult == null) {
			return new de.welribex.ttd.scheduler.executor.ActionExecutor.ActionResult();
		} else if (actionResult instanceof de.welribex.ttd.plugin.action.Action.JumpResult) {
			de.welribex.ttd.plugin.action.Action.JumpResult plugJumpResult = (de.welribex.ttd.plugin.action.Action.JumpResult)actionResult;
			if (plugJumpResult.getTarget() != null) {
				switch (plugJumpResult.getTarget()) {
				case WORKFLOW_END:
					return new de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult(plugJumpResult.getReturnValue(), ActionExecutor.JumpResult.Target.WORKFLOW_END);
				case WORKFLOW_START:
					return new de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult(plugJumpResult.getReturnValue(), ActionExecutor.JumpResult.Target.WORKFLOW_START);
				// Reached by any target value other than the two workflow targets handled above.
				default:
					throw new de.welribex.ttd.scheduler.executor.exception.ActionExecutionException(actionLabel + ": Action returned unknown target.");
				}
			} else {
				return new de.welribex.ttd.scheduler.executor.ActionExecutor.JumpResult(plugJumpResult.getReturnValue(), plugJumpResult.getTargetLabel());
			}
		} else {
			return new de.welribex.ttd.scheduler.executor.ActionExecutor.ActionResult(actionResult.getReturnValue());
		}

	}
	
}
