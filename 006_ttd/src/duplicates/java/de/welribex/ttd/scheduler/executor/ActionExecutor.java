package de.welribex.ttd.scheduler.executor;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Map;

/**
 * Runs one action of a task; the returned result can be a JumpResult to redirect the workflow
 * instead of continuing in order.
 */
public interface ActionExecutor {
	/**
	 * Executes an action.
	 * @param task The Task that the action is a part of
	 * @param action The Action that should be executed
	 * @param parameters The evaluated parameters of the action
	 * @param statusupdater The interface the executor can
	 * use to communicate status updates to the view.
	 * @return An ActionResult,
	 * also containing a result value that will be placed in the variable 
	 * described by the output of the Action and its conversion
	 * provided by the Task to the actions further down the line.
	 */
	public ActionResult executeAction(Task task, Action action, Map<String, Object> parameters, StatusUpdater statusupdater) throws Exception;
	
	public static class ActionResult {
		private Object returnvalue;
		
		/**
		 * No return value; the output variable receives null.
		 */
		public ActionResult() {
			this(null);
		}
		
		public ActionResult(Object returnvalue) {
			this.returnvalue = returnvalue;
		}
		
		public Object getReturnValue() {
			return this.returnvalue;
		}
	}
	
	/**
	 * Exactly one of target or targetLabel is set, depending on the constructor, and the other
	 * stays null, so callers must check which one is present.
	 */
	public static class JumpResult extends ActionResult {
		public static enum Target {
			WORKFLOW_START,
			WORKFLOW_END;
		}
		
		private Target target;
		private String targetLabel;
		
		public JumpResult(Object returnvalue, String targetLabel) {
			super(returnvalue);
			this.targetLabel = targetLabel;
		}
		
		public JumpResult(Object returnvalue, Target target) {
			super(returnvalue);
			this.target = target;
		}
		
		public Target getTarget() {
			return this.target;
		}
		
		public String getTargetLabel() {
			return this.targetLabel;
		}
	}
	
	/**
	 * Lets an executor report progress text while the action is still running.
	 */
	public static interface StatusUpdater {
		public void updateStatusText(String statustext);
	}
}
