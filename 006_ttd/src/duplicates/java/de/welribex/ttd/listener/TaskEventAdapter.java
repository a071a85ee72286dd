/*
 * Gives an empty body to every TaskEventListener callback. A listener can extend it and override
 * only the events it needs, and all the others are quietly ignored.
 */
package de.welribex.ttd.listener;

import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Date;

public class TaskEventAdapter implements TaskEventListener {

	@Override
	public void executionStarted(String taskId, String groupId) {

	}

	@Override
	public void executionCanceled(String taskId, String groupId, String reason) {

	}

	@Override
	public void executionEnded(String taskId, String groupId) {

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
	
	@Override
	public void scheduleMissed(String taskId, String scheduleId, Date missedDate) {
		
	}
	
	@Override
	public void scheduleRecalculationStopped(String taskId, String scheduleId) {

	}

}
