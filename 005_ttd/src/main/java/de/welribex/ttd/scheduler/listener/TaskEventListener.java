/*
 * Callbacks for one task's lifecycle: execution start, cancel and end per task and schedule;
 * action start, status text and stop; and schedule recalculation start, miss and stop.
 */
package de.welribex.ttd.scheduler.listener;

import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.Date;
import java.util.EventListener;

public interface TaskEventListener extends EventListener {

  public void executionStarted(String taskId, String scheduleId);

  /**
   * A cancellation carries its result type, reason and free-text details, using the enums nested
   * in ScheduleMetadata.
   */
  public void executionCanceled(String taskId, String scheduleId,
      ScheduleMetadata.ResultType resultType, ScheduleMetadata.ResultReason resultReason, String resultDetails);

  public void executionEnded(String taskId, String scheduleId);

  public void actionStarted(String taskId, Action action);

  public void statusTextUpdated(String taskId, Action action, String statusText);

  public void actionStopped(String taskId, Action action);

  public void scheduleRecalculationStarted(String taskId, String scheduleId);

  /**
   * Reports the fire time recalculated after a schedule was missed.
   */
  public void scheduleMissed(String taskId, String scheduleId, Date recalculatedFireTime);

  public void scheduleRecalculationStopped(String taskId, String scheduleId);

}
