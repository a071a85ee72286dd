package de.welribex.ttd.ui.comboBox;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.listener.TaskGroupEventListener;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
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
 * JComboBox Wrapper used to display a tasklist.
 * The list gets automatically updated and always holds all tasks the {@link TaskGroupManager} holds.
 */
public class TaskSelectionComboBox extends JPanel implements TaskGroupEventListener, TaskRepositoryEventListener {

	/**
	 * Unlike the label and group boxes, this box has no placeholder entry. An empty model means no
	 * selection.
	 */
	private JComboBox<TaskWrapper> comboBox;
	private DefaultComboBoxModel<TaskWrapper> comboBoxModel;
	private TaskGroupManager taskGroupManager;
	private TaskRepository repository;
	private JLabel noTaskAvailableLabel;
	/**
	 * When false, every task with at least one schedule is listed.
	 */
	private boolean onlyExecutableTasks = false;
	/**
	 * Tasks here are matched by id. Null means nothing is ignored.
	 */
	private Collection<Task> ignoredTasks;

	/**
	 * Create a new task selection JComboBox.
	 *
	 * @param localizationProvider A LocalizationProvider providing the current localization.
	 * @param taskGroupManager     The {@link TaskGroupManager} holding all tasks.
	 * @param repository           The {@link TaskRepository} used to resolve the ids of the tasks to the actual tasks.
	 */
	public TaskSelectionComboBox(LocalizationProvider localizationProvider, TaskGroupManager taskGroupManager, TaskRepository repository) {
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());

		this.taskGroupManager = taskGroupManager;
		this.repository = repository;
		comboBox = new JComboBox<>();
		comboBoxModel = new DefaultComboBoxModel<>();
		comboBox.setModel(comboBoxModel);

		noTaskAvailableLabel = new JLabel(localizationProvider.getLocalizedString("comboBox.TaskSelectionComboBox.label.noTasksAvailable"));
		refreshTasksComboBoxRunnable.run();
	}

	/**
	 * Set if only executable tasks should be added to the list.
	 * If this is set to <code>true</code> only tasks that are scheduled with a {@link TaskTrigger} will be added to the list.
	 *
	 * @param onlyExecutableTasks <code>true</code> if only tasks that are scheduled with a {@link TaskTrigger} should be added.
	 */
	public void setOnlyExecutableTasks(boolean onlyExecutableTasks) {
		this.onlyExecutableTasks = onlyExecutableTasks;
		// Refreshes immediately on the calling thread, not through the event queue.
		refreshTasksComboBoxRunnable.run();
	}

	/**
	 * Set a list of tasks that should be ignored when adding them to the list.
	 *
	 * @param ignoredTasks A collection of {@link Task}s that should be ignored.
	 */
	public void setIgnoredTasks(Collection<Task> ignoredTasks) {
		this.ignoredTasks = ignoredTasks;
		refreshTasksComboBoxRunnable.run();
	}

	/**
	 * Get the selected task.
	 * If none is selected <code>null</code> will be returned.
	 *
	 * @return The selected task.
	 */
	public Task getSelectedTask() {
		// The selected item is null when the model is empty or the index is -1.
		return comboBox.getSelectedItem() == null ? null : ((TaskWrapper) comboBox.getSelectedItem()).getTask();
	}

	/**
	 * Get the id if the selected task.
	 * If none is selected <code>null</code> will be returned.
	 *
	 * @return The id if the selected task.
	 */
	public String getSelectedTaskId() {
		Task task = getSelectedTask();
		if (task != null) {
			return task.getId();
		}
		return null;
	}

	/**
	 * Set the currently selected task.
	 *
	 * @param task The task.
	 */
	public void setSelectedTask(Task task) {
		// task must not be null, because its id is read directly.
		setSelectedTaskId(task.getId());
	}

	/**
	 * Set the currently selected task by its id.
	 *
	 * @param taskId The id of the task.
	 */
	public void setSelectedTaskId(String taskId) {
		// Linear search by id. An id that is unknown or null clears the selection with index -1.
		for (int i = 0; i < comboBoxModel.getSize(); i++) {
			if (comboBoxModel.getElementAt(i).getTaskId().equals(taskId)) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		comboBox.setSelectedIndex(-1);
	}

	@Override
	public void setEnabled(boolean enabled) {
		comboBox.setEnabled(enabled);
		noTaskAvailableLabel.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return comboBox.isEnabled();
	}

	/**
	 * Task additions and removals come through the repository callbacks taskAdded(Task) and
	 * taskRemoved(Task). Of the group events, only taskMoved refreshes.
	 */
	@Override
	public void taskRemoved(String groupName, String taskId, int index) {
	}

	@Override
	public void taskMoved(String groupName, String taskId, int previousIndex, int index) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}

	@Override
	public void taskAdded(String groupName, String taskId, int index) {
	}

	@Override
	public void groupRemoved(String groupName, int previousIndex) {
	}

	@Override
	public void groupMoved(String groupName, int previousIndex, int index) {
	}

	@Override
	public void groupAdded(String groupName, int index) {
	}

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
			// Names longer than 50 characters are cut. For example, a 60-character name shows its
			// first 50 characters plus "...", 53 in total.
			return task.getName().length() > 50 ? task.getName().substring(0, 50) + "..." : task.getName();
		}
	}

	private Runnable refreshTasksComboBoxRunnable = new Runnable() {
		@Override
		public void run() {
			// Wrappers are recreated on each refresh, so the old selection is matched by task id,
			// not by identity.
			TaskWrapper previouslySelectedValue = (TaskWrapper) comboBoxModel.getSelectedItem();
			comboBoxModel.removeAllElements();
			boolean found = false;
			// "All tasks" is the internal name of the default group, which is used as the full
			// task list. A null result is treated as empty.
			List<String> taskIdList = taskGroupManager.listTasksOfGroup("All tasks");
			if (taskIdList != null) {
				for (String taskId : taskIdList) {
					boolean ignore = false;
					if (ignoredTasks != null) {
						for (Task ignoredTask : ignoredTasks) {
							if (ignoredTask.getId().equals(taskId)) ignore = true;
						}
					}
					if (ignore) continue;
					// Ids the repository cannot resolve are skipped.
					Task task = repository.getTask(taskId);
					if (task != null) {
						// A task is added at most once, on its first qualifying schedule. A task
						// without schedules is never listed, even when onlyExecutableTasks is
						// false.
						for (AbstractSchedule schedule : task.getSchedules()) {
							if (!onlyExecutableTasks || schedule instanceof TaskTrigger) {
								TaskWrapper taskWrapper = new TaskWrapper(task);
								comboBoxModel.addElement(taskWrapper);
								if (previouslySelectedValue != null && task.getId().equals(previouslySelectedValue.getTaskId())) {
									comboBoxModel.setSelectedItem(taskWrapper);
									found = true;
								}
								break;
							}
						}
					}
				}
			}
			removeAll();
			if (comboBoxModel.getSize() == 0) {
				add(noTaskAvailableLabel, BorderLayout.WEST);
			} else {
				add(comboBox, BorderLayout.WEST);
			}
			// If the previous task is no longer listed, the first task is selected. An empty model
			// keeps no selection.
			if (!found && comboBoxModel.getSize() > 0) {
				comboBox.setSelectedIndex(0);
			}
		}

	};

	@Override
	public void taskUpdated(Task task) {
		// Repository events refresh on the event dispatch thread.
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}

	@Override
	public void taskMetadataUpdated(Task task, TaskMetadata metadata) {
		EventQueue.invokeLater(refreshTasksComboBoxRunnable);
	}

	@Override
	public void scheduleMetadataUpdated(Task task, ScheduleMetadata metadata) {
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
}
