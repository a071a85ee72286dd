/*
 * Receives notice that scheduling as a whole was paused or resumed.
 */
package de.welribex.ttd.scheduler.listener;

import java.util.EventListener;

public interface TaskSchedulerEventListener extends EventListener {

  public void schedulingPaused();

  public void schedulingResumed();

}
