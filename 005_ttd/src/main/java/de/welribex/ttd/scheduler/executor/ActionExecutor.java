/*
 * Contract for running one action of a task with parameters and a jump context, with progress text
 * reported through a StatusUpdater callback. An execution returns either a plain ActionResult
 * holding a return value or a JumpResult, whose return value is the jump context and which names
 * either a labelled target or a fixed workflow start or end.
 */
package de.welribex.ttd.scheduler.executor;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Map;

public interface ActionExecutor {

  /**
   * Passed into executeAction so the executor can publish progress text while the action runs.
   */
  public static interface StatusUpdater {

    public void updateStatusText(String statusText);

  }

  public static class ActionResult {

    private Object returnValue;

    public ActionResult() {
      this(null);
    }

    public ActionResult(Object returnValue) {
      this.returnValue = returnValue;
    }

    public Object getReturnValue() {
      return returnValue;
    }

  }

  public static class JumpResult extends ActionResult {

    public static enum Target {
      WORKFLOW_START,
      WORKFLOW_END
    }

    private Target target;
    private String targetLabel;

    /**
     * Each constructor sets only one of targetLabel and target, and the other stays null, so
     * callers must check which one is present.
     */
    public JumpResult(Object jumpContext, String targetLabel) {
      super(jumpContext);
      this.targetLabel = targetLabel;
    }

    public JumpResult(Object jumpContext, Target target) {
      super(jumpContext);
      this.target = target;
    }

    public Target getTarget() {
      return target;
    }

    public String getTargetLabel() {
      return targetLabel;
    }

  }

  public ActionResult executeAction(Task task, Action action,
      Map<String, Object> parameters, Map<String, Object> jumpContext,
      StatusUpdater statusUpdater) throws Exception;

}
