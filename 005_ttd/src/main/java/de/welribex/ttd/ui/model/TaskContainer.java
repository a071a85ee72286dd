/*
 * Holds one task for display together with its metadata, the metadata of its schedules, the
 * schedule and action currently in effect, a status text and the schedules to recalculate. Getters
 * are public, but setters are package-private, so only classes in this model package can change a
 * container after it is built.
 */
package de.welribex.ttd.ui.model;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskContainer {

	private Task task;

	private TaskMetadata taskMetadata;
	private List<ScheduleMetadata> scheduleMetadatas;

	private AbstractSchedule currentSchedule;
	private Action currentAction;
	private String currentStatusText;

	private Set<AbstractSchedule> recalculateSchedules;

	/**
	 * The schedule metadata list is stored as given, but the recalculation schedules are copied
	 * into a new set. Later changes to the caller's collection are therefore not seen, and
	 * duplicates collapse. A null collection makes the copy throw.
	 */
	public TaskContainer(Task task, TaskMetadata m, List<ScheduleMetadata> scheduleMetadatas, AbstractSchedule schedule, Action action, String statusText, Collection<AbstractSchedule> recalculateSchedules) {
		this.task = task;
		this.taskMetadata = m;
		this.scheduleMetadatas = scheduleMetadatas;

		this.currentSchedule = schedule;
		this.currentAction = action;
		this.currentStatusText = statusText;

		this.recalculateSchedules = new HashSet<AbstractSchedule>(recalculateSchedules);
	}

	public Task getTask() {
		return task;
	}

	void setTask(Task task) {
		this.task = task;
	}

	public TaskMetadata getTaskMetadata() {
		return taskMetadata;
	}

	void setTaskMetadata(TaskMetadata taskMetadata) {
		this.taskMetadata = taskMetadata;
	}

	public List<ScheduleMetadata> getScheduleMetadatas() {
		return scheduleMetadatas;
	}

	void setScheduleMetadatas(List<ScheduleMetadata> scheduleMetadatas) {
		this.scheduleMetadatas = scheduleMetadatas;
	}

	public AbstractSchedule getCurrentSchedule() {
		return currentSchedule;
	}

	void setCurrentSchedule(AbstractSchedule schedule) {
		this.currentSchedule = schedule;
	}

	public Action getCurrentAction() {
		return currentAction;
	}

	void setCurrentAction(Action action) {
		this.currentAction = action;
	}

	public String getCurrentStatusText() {
		return currentStatusText;
	}

	void setCurrentStatusText(String statusText) {
		this.currentStatusText = statusText;
	}

	/**
	 * Returns the stored set itself, so changes made through it alter this container.
	 */
	public Set<AbstractSchedule> getRecalculateSchedules() {
		return recalculateSchedules;
	}

	void setRecalculateSchedules(Collection<AbstractSchedule> recalculateSchedules) {
		this.recalculateSchedules = new HashSet<AbstractSchedule>(recalculateSchedules);
	}
}
