package de.welribex.ttd.repository;

import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.List;

/**
 * Store for tasks together with one task metadata per task and one schedule metadata per schedule.
 * Metadata refers to its owner by task id or schedule id.
 */
public interface TaskRepository {

    /**
     * Adds a task. On successful creation will generate and update scheduleMetadata
     * for all unspecified schedules.
     */
    public boolean addTask(Task task);

    /**
     * Adds a task. If successful, will generate and update scheduleMetadata
     * for all unspecified schedules.
     */
    public boolean addTask(Task task, TaskMetadata taskMetadata);

    /**
     * Adds a task. If successful, will generate and update scheduleMetadata
     * for all unspecified schedules.
     */
    public boolean addTask(Task task, List<ScheduleMetadata> scheduleMetadata);

    /**
     * Adds a task. If successful, will generate and update scheduleMetadata
     * for all unspecified schedules.
     */
    public boolean addTask(Task task, TaskMetadata taskMetadata, List<ScheduleMetadata> scheduleMetadata);

    /**
     * Removes a task by its id.
     * @return true if the task existed and was removed
     */
    public boolean removeTask(String id);

    /**
     * Returns the next unused id.
     */
    public String nextId();

    /**
     * Get a task by id.
     */
    public Task getTask(String id);

    /**
     * List all tasks.
     */
    public List<Task> listTasks();

    /**
     * Get TaskMetadata by taskId.
     */
    public TaskMetadata getTaskMetadata(String taskId);

    /**
     * List all scheduleMetadata for a taskId.
     */
    public List<ScheduleMetadata> listScheduleMetadata(String taskId);

    /**
     * Get ScheduleMetadata by scheduleId
     */
    public ScheduleMetadata getScheduleMetadata(String scheduleId);

    /**
     * Add a TaskRepositoryListener to receive events from this repository.
     */
    public void addTaskRepositoryEventListener(TaskRepositoryEventListener listener);

    /**
     * Remove a TaskRepositoryListener.
     */
    public void removeTaskRepositoryEventListener(TaskRepositoryEventListener listener);

    /**
     * Update task with id.
     * @param id id of task to update
     */
    public void updateTask(String id, TaskUpdater taskUpdater);

    /**
     * Update taskMetadata belonging to taskId.
     */
    public void updateTaskMetadata(String taskId, TaskMetadataUpdater updater);

    /**
     * Update scheduleMetadata belonging to scheduleId.
     */
    public void updateScheduleMetadata(String scheduleId, ScheduleMetadataUpdater updater);

    /**
     * Persistence layer for saving tasks and metadata.
     */
    public interface TaskStorageProvider {

        /**
         * The cached repository calls each load method once, in its constructor, and matches the
         * results by task id and schedule id.
         */
        public List<Task> loadTasks();

        public List<ScheduleMetadata> loadScheduleMetadatas();

        public List<TaskMetadata> loadTaskMetadatas();

        public void storeTask(Task task);

        public void storeTaskMetadata(TaskMetadata taskmetadata);

        public void storeScheduleMetadata(ScheduleMetadata scheduleMetadata);

        public void deleteTask(Task task);

        /**
         * Takes the schedule id, not the metadata object.
         */
        public void deleteScheduleMetadata(String scheduleMetadataId);

        /**
         * The repository's nextId delegates here, so id uniqueness depends on the provider.
         */
        public String nextId();
    }

    /**
     * Update task via method
     */
    public interface TaskUpdater {
        /**
         * In the cached repository, the returned task must keep the same id, or the update is
         * discarded. Schedules missing from the returned task lose their metadata.
         */
        public Task updateTask(Task task);
    }

    /**
     * Update taskMetadata via method
     */
    public interface TaskMetadataUpdater {
        /**
         * In the cached repository, this runs under the repository lock, and its result replaces
         * the cached metadata.
         */
        public TaskMetadata updateTaskMetadata(TaskMetadata metadata);
    }

    /**
     * Update scheduleMetadata via method
     */
    public interface ScheduleMetadataUpdater {
        /**
         * The returned metadata must keep the same schedule id, or the cached repository discards
         * it.
         */
        public ScheduleMetadata updateScheduleMetadata(ScheduleMetadata metadata);
    }
}
