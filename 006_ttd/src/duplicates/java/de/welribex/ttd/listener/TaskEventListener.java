/*
 * Callbacks for one task's run: an execution in a group starting, being canceled with a reason or
 * ending, and each action starting, updating its status text and stopping. It also covers schedule
 * recalculation and missed schedules.
 */
package de.welribex.ttd.listener;

import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Date;
import java.util.EventListener;

public interface TaskEventListener extends EventListener {

	void executionStarted(String taskId, String groupId);
	void executionCanceled(String taskId, String groupId, String reason);
	void executionEnded(String taskId, String groupId);
	void actionStarted(String taskId, Action action);
	void statusTextUpdated(String taskId, Action action, String statusText);
	void actionStopped(String taskId, Action action);
	void scheduleRecalculationStarted(String taskId, String scheduleId);
	/**
	 * DefaultTaskLogger stamps its log line with missedDate instead of the current time.
	 */
	void scheduleMissed(String taskId, String scheduleId, Date missedDate);
	void scheduleRecalculationStopped(String taskId, String scheduleId);
	
}
