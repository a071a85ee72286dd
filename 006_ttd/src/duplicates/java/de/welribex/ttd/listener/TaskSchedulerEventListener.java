/*
 * Callbacks for scheduling as a whole being paused or resumed.
 */
package de.welribex.ttd.listener;

import java.util.EventListener;

public interface TaskSchedulerEventListener extends EventListener {

	void schedulingPaused();
	void schedulingResumed();
	
}
