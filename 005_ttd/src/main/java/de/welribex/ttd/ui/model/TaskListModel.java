/*
 * Keeps an ordered list of task containers as a Swing list model, so a list view can show tasks
 * and be told of each change. Additions append through insertTaskAt, while updates and removals
 * find their entry by task id with a linear search, then fire the matching list event.
 */
package de.welribex.ttd.ui.model;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

public class TaskListModel extends AbstractListModel<TaskContainer> {

	protected List<TaskContainer> taskContainers = new ArrayList<TaskContainer>();

	public TaskListModel() {
		super();
	}

	/**
	 * An empty list fires no event, since the removed interval 0 to oldSize - 1 would be empty.
	 */
	public void clear() {
		int oldSize = taskContainers.size();

		if (oldSize > 0) {
			taskContainers.clear();
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
	}

	/**
	 * Returns null rather than throwing for an index at or past the end.
	 */
	public TaskContainer getElementAt(int index) {
		if (index < taskContainers.size()) {
			return taskContainers.get(index);
		}

		return null;
	}

	public int getSize() {
		return taskContainers.size();
	}

	public void addTask(Task task, TaskMetadata m, List<ScheduleMetadata> scheduleMetadatas, AbstractSchedule schedule, Action action, String statusText, Collection<AbstractSchedule> recalculateSchedules) {
		insertTaskAt(task, m, scheduleMetadatas, schedule, action, statusText, recalculateSchedules, taskContainers.size());
	}

	/**
	 * Does nothing when no entry has the task's id; otherwise a new container replaces the old one
	 * at the same position.
	 */
	public void updateTask(Task task, TaskMetadata m, List<ScheduleMetadata> scheduleMetadatas, AbstractSchedule schedule, Action action, String statusText, Collection<AbstractSchedule> recalculateSchedules) {
		int ix = indexOf(task.getId());
		if (ix != -1) {
			taskContainers.set(ix, new TaskContainer(task, m, scheduleMetadatas, schedule, action, statusText, recalculateSchedules));
			fireContentsChanged(this, ix, ix);
		}
	}

	/**
	 * Returns true only when an entry with this id was found and removed.
	 */
	public boolean removeTask(String taskId) {
		int ix = indexOf(taskId);
		if (ix != -1) {
			if (taskContainers.remove(ix) != null) {
				fireIntervalRemoved(this, ix, ix);
				return true;
			}
		}
		return false;
	}

	/**
	 * The first match wins if ids repeat; returns -1 when none matches.
	 */
	public int indexOf(String taskId) {
		int size = taskContainers.size();
		for (int i = 0; i < size; ++i) {
			TaskContainer container = taskContainers.get(i);
			if (container.getTask().getId().equals(taskId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index may equal the size, which appends, and larger indices are ignored: with 3 entries,
	 * index 3 appends and index 4 does nothing.
	 */
	public void insertTaskAt(Task task, TaskMetadata taskMetadata, List<ScheduleMetadata> scheduleMetadatas, AbstractSchedule schedule, Action action, String statusText, Collection<AbstractSchedule> recalculateSchedules, int index) {
		if (index < getSize() + 1) {
			taskContainers.add(index, new TaskContainer(task, taskMetadata, scheduleMetadatas, schedule, action, statusText, recalculateSchedules));
			fireContentsChanged(this, index, index);
		}
	}
}
