/*
 * Adapts a scheduler task to the plugin Task interface: id, name and description come straight
 * from the wrapped task, while the enabled flag lives in task metadata that the repository keeps
 * under the task's id.
 */
package de.welribex.ttd.plugin.bridge.task;

import de.welribex.ttd.plugin.task.Task;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;

/**
 * Wraps a {@link de.welribex.ttd.scheduler.task.Task} into a {@link Task}.
 */
public class PluginTaskWrapper implements Task {
	private de.welribex.ttd.scheduler.task.Task task;
	private TaskRepository taskRepository;

	public PluginTaskWrapper(de.welribex.ttd.scheduler.task.Task task, TaskRepository taskRepository) {
		this.task = task;
		this.taskRepository = taskRepository;
	}

	@Override
	public String getId() {
		return task.getId();
	}

	@Override
	public String getName() {
		return task.getName();
	}

	@Override
	public String getDescription() {
		return task.getDescription();
	}

	@Override
	public boolean isEnabled() {
		TaskMetadata taskMetadata = taskRepository.getTaskMetadata(task.getId());
		if (taskMetadata != null) {
			return taskMetadata.isTaskEnabled();
		}
		// A task with no stored metadata for its id counts as disabled.
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The updater copies the repository's current metadata and changes only the enabled flag,
		// so all other metadata fields are kept.
		taskRepository.updateTaskMetadata(task.getId(), new TaskRepository.TaskMetadataUpdater() {
			@Override
			public TaskMetadata updateTaskMetadata(TaskMetadata metadata) {
				return new TaskMetadata.TaskMetadataBuilder(metadata)
						.withTaskEnabled(enabled)
						.build();
			}
		});
	}
}
