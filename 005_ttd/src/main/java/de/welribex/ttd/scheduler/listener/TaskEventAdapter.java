/*
 * Empty implementation of every TaskEventListener method, so a subclass overrides only the events
 * it cares about. No method body stores, forwards or checks anything, so registering a bare
 * adapter has no effect.
 */
package de.welribex.ttd.scheduler.listener;

import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.Date;

public class TaskEventAdapter implements TaskEventListener {

  @Override
  public void executionStarted(String taskId, String scheduleId) {
  }

  @Override
  public void executionCanceled(String taskId, String scheduleId,
      ScheduleMetadata.ResultType resultType, ScheduleMetadata.ResultReason resultReason, String resultDetails) {
  }

  @Override
  public void executionEnded(String taskId, String scheduleId) {
  }

  @Override
  public void actionStarted(String taskId, Action action) {
  }

  @Override
  public void statusTextUpdated(String taskId, Action action, String statusText) {
  }

  @Override
  public void actionStopped(String taskId, Action action) {
  }

  @Override
  public void scheduleRecalculationStarted(String taskId, String scheduleId) {
  }

  /**
   * The recalculated fire time is discarded here, so a subclass must override this method to
   * record when a missed schedule will fire next.
   */
  @Override
  public void scheduleMissed(String taskId, String scheduleId, Date recalculatedFireTime) {
  }

  @Override
  public void scheduleRecalculationStopped(String taskId, String scheduleId) {
  }

}
