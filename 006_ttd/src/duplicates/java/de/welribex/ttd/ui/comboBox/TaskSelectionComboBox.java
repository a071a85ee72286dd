package de.welribex.ttd.ui.comboBox;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.listener.TaskGroupEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.manager.TaskGroupManager;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists tasks in a combo box, in the order of the "All tasks" group, resolving each id through
 * TaskRepository. Two filters apply: tasks in the ignore collection, and, optionally, tasks
 * without a TaskTrigger schedule. Each rebuild discards the old entries, recreates TaskWrapper
 * items, and restores the previous selection by task id or falls back to the first item. The
 * setters rebuild immediately, while repository events and taskMoved queue the rebuild on the
 * event dispatch thread.
 */
public class TaskSelectionComboBox extends JPanel implements TaskGroupEventListener, TaskRepositoryEventListener {
	
	private JComboBox<TaskWrapper> comboBox;
	private DefaultComboBoxModel<TaskWrapper> comboBoxModel;
	private JLabel noTaskAvailableLabel;
	
	private TaskGroupManager taskGroupManager;
	private TaskRepository repository;
	
	private boolean onlyExecutableTasks = false;
	private Collection<Task> ignoredTasks;
	
	private Runnable refreshTasksComboBoxRunnable = new Runnable() {
		
		@Override
		public void run() {
			// preserve the selected item
			TaskWrapper selectedItem = (TaskWrapper) comboBoxModel.getSelectedItem();
			comboBoxModel.removeAllElements();
			
			boolean selectedItemRestored = false;
			
			// iterate through all tasks of the "All tasks" group
			List<String> taskIds = taskGroupManager.listTasksOfGroup("All tasks");
			if(taskIds != null) {
				taskLoop:
				for(String taskId : taskIds) {
					// skip tasks that should be ignored
					if(ignoredTasks != null) {
						for(Task ignoredTask : ignoredTasks) {
							// Ignored tasks are matched by id, so a different Task object with the
							// same id is still excluded.
							if(ignoredTask.getId().equals(taskId)) {
								continue taskLoop;
							}
						}
					}
					
					Task task = repository.getTask(taskId);
					if(task != null) {
						// The loop only decides whether the task is added, and the break limits it
						// to one entry. Without the filter, the first schedule adds it. With the
						// filter, the first TaskTrigger adds it. For example, schedules [plain,
						// trigger] skip the plain one and add at the trigger. A task with no
						// schedules is never listed.
						for(AbstractSchedule schedule : task.getSchedules()) {
							if(onlyExecutableTasks && !(schedule instanceof TaskTrigger)) {
								continue;
							}
							// add the task to the combobox
							TaskWrapper taskWrapper = new TaskWrapper(task);
							comboBoxModel.addElement(taskWrapper);
							// Matched by id because a new wrapper is created on every rebuild, so
							// the old wrapper object is never in the model.
							if(selectedItem != null && task.getId().equals(selectedItem.getTaskId())) {
								comboBoxModel.setSelectedItem(taskWrapper);
								selectedItemRestored = true;
							}
							break;
						}
					}
				}
			}
			
			removeAll();
			if(comboBoxModel.getSize() == 0) {
				add(noTaskAvailableLabel, BorderLayout.WEST);
			} else {
				add(comboBox, BorderLayout.WEST);
			}
			
			// automatically select the first item if the previous selection could not be restored
			if(!selectedItemRestored && comboBoxModel.getSize() > 0) {
				comboBox.setSelectedIndex(0);
			}
		}
		
	};
	
	public TaskSelectionComboBox(LocalizationProvider localizationProvider, TaskGroupManager taskGroupManager, TaskRepository repository) {
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());
		
		this.taskGroupManager = taskGroupManager;
		this.repository = repository;
		
		this.comboBox = new JComboBox<>();
		this.comboBoxModel = new DefaultComboBoxModel<>();
		this.comboBox.setModel(comboBoxModel);
		this.noTaskAvailableLabel = new JLabel(localizationProvider.getLocalizedString("comboBox.TaskSelectionComboBox.label.noTasksAvailable"));
		
		// load all tasks from repository
		refreshTasksComboBoxRunnable.run();
	}
	
	public void setOnlyExecutableTasks(boolean onlyExecutableTasks) {
		this.onlyExecutableTasks = onlyExecutableTasks;
		// Runs inline on the calling thread, unlike the event handlers.
		refreshTasksComboBoxRunnable.run();
	}
	
	public void setIgnoredTasks(Collection<Task> ignoredTasks) {
		this.ignoredTasks = ignoredTasks;
		refreshTasksComboBoxRunnable.run();
	}
	
	public Task getSelectedTask() {
		if(comboBox.getSelectedItem() != null) {
			return ((TaskWrapper) comboBox.getSelectedItem()).getTask();
		} else {
			return null;
		}
	}
	
	public String getSelectedTaskId() {
		Task selectedTask = getSelectedTask();
		if(selectedTask != null) {
			return selectedTask.getId();
		} else {
			return null;
		}
	}
	
	public void setSelectedTask(Task task) {
		// A null task throws NullPointerException.
		setSelectedTaskId(task.getId());
	}
	
	/**
	 * Linear search by id. An id that is absent clears the selection with index -1.
	 */
	public void setSelectedTaskId(String taskId) {
		for(int i = 0; i < comboBoxModel.getSize(); i++) {
			if(comboBoxModel.getElementAt(i).getTaskId().equals(taskId)) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		comboBox.setSelectedIndex(-1);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		comboBox.setEnabled(enabled);
		// The label is also switched, so the no-tasks placeholder looks disabled too.
		noTaskAvailableLabel.setEnabled(enabled);
	}
	
	@Override
	public boolean isEnabled() {
		return comboBox.isEnabled();
	}
	
	@Override
	public void taskRemoved(String groupName, String taskId, int oldGroupIndex) {
		
	}
	
	@Override
	public void taskMoved(String groupName, String taskId, int oldTaskIndex, int newTaskIndex) {
		// Order follows the "All tasks" group, so a move changes the displayed order.
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	@Override
	public void taskAdded(String groupName, String taskId, int newGroupIndex) {
		
	}
	
	@Override
	public void groupRemoved(String groupName, int oldGroupIndex) {
		
	}
	
	@Override
	public void groupMoved(String groupName, int oldGroupIndex, int newGroupIndex) {
		
	}
	
	@Override
	public void groupAdded(String groupName, int newGroupIndex) {
		
	}
	
	@Override
	public void taskUpdated(Task newTask) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	@Override
	public void taskMetadataUpdated(Task task, TaskMetadata newMetadata) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	@Override
	public void scheduleMetadataUpdated(Task task, ScheduleMetadata newScheduleMetadata) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	@Override
	public void taskAdded(Task task) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	@Override
	public void taskRemoved(Task task) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}
	
	/**
	 * Wraps a Task so the combo box shows its name through toString and can compare entries by id.
	 */
	private static class TaskWrapper {
		
		private Task task;
		
		public TaskWrapper(Task task) {
			this.task = task;
		}
		
		public String getTaskId() {
			return task.getId();
		}
		
		public Task getTask() {
			return task;
		}
		
		@Override
		public String toString() {
			// Long names are cut: a 60-character name shows its first 50 characters plus "...", 53
			// in all. A name of exactly 50 characters is shown unchanged.
			if(task.getName().length() > 50) {
				return task.getName().substring(0, 50) + "...";
			} else {
				return task.getName();
			}
		}
		
	}
	
}
