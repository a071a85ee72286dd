/*
 * Control interface for a task scheduler. It pauses and resumes scheduling, runs or triggers tasks
 * with optional parameter and context maps, cancels running executions, and reports what a task is
 * currently doing. It also holds a grace period and registers two kinds of listener: one for
 * per-task events and one for scheduler-wide pause and resume.
 */
package de.welribex.ttd.scheduler;

import de.welribex.ttd.scheduler.listener.TaskEventListener;
import de.welribex.ttd.scheduler.listener.TaskSchedulerEventListener;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.trigger.Trigger;

import java.util.Map;

/**
 * Extending Runnable means an implementation can be handed straight to a Thread or executor as its
 * main loop.
 */
public interface TaskScheduler extends Runnable {

  public static final int SCHEDULE_FLAG_RUNNING = 1;

  public void setPaused(boolean paused);

  public boolean isPaused();

  public boolean executeTask(String taskId);

  public boolean executeTask(String taskId, Map<String, Object> context);

  /**
   * Triggering by trigger class without a task id, or with one, each with or without a context
   * map, gives four overloads that differ only in how much the caller supplies.
   */
  public boolean trigger(Class<? extends Trigger> triggerClass,
      Map<String, Object> parameters);

  public boolean trigger(Class<? extends Trigger> triggerClass,
      Map<String, Object> parameters, Map<String, Object> context);

  public boolean trigger(String taskId, Class<? extends Trigger> triggerClass,
      Map<String, Object> parameters);

  public boolean trigger(String taskId, Class<? extends Trigger> triggerClass,
      Map<String, Object> parameters, Map<String, Object> context);

  /**
   * Status queries are keyed by task id, except isRecalculating, which takes a schedule id.
   */
  public boolean cancelTaskExecution(String taskId);

  public boolean isExecuting(String taskId);

  public boolean isRecalculating(String scheduleId);

  public AbstractSchedule getCurrentSchedule(String taskId);

  public Action getCurrentAction(String taskId);

  public String getCurrentStatusText(String taskId);

  public void setGracePeriod(int gracePeriod);

  public int getGracePeriod();

  public void addTaskEventListener(TaskEventListener listener);

  public void addTaskSchedulerListener(TaskSchedulerEventListener listener);

  public void removeTaskEventListener(TaskEventListener listener);

  public void removeTaskSchedulerListener(TaskSchedulerEventListener listener);

}
