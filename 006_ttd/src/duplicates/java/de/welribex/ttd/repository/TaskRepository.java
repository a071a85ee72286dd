/*
 * Declares a store of tasks together with their task metadata and per-task schedule metadata. It
 * supports adding, removing, looking up and listing by id, change listeners, and updates through
 * callback objects. The nested TaskStorageProvider describes a persistence back end that loads and
 * stores each kind of record and hands out new ids.
 */
package de.welribex.ttd.repository;

import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.List;

public interface TaskRepository {

    interface TaskStorageProvider {

        List<Task> loadTasks();

        List<ScheduleMetadata> loadScheduleMetadatas();

        List<TaskMetadata> loadTaskMetadatas();

        void storeTask(Task task);

        void storeTaskMetadata(TaskMetadata taskMetadata);

        void storeScheduleMetadata(ScheduleMetadata scheduleMetadata);

        void deleteTask(Task task);

        void deleteScheduleMetadata(String id);

        String nextId();
    }

    /**
     * Callback for updateTask: it receives a Task and returns a Task, so a caller expresses the
     * change as a function.
     */
    interface TaskUpdater {

        Task updateTask(Task task);
    }

    interface ScheduleMetadataUpdater {

        ScheduleMetadata updateScheduleMetadata(ScheduleMetadata scheduleMetadata);
    }

    interface TaskMetadataUpdater {

        TaskMetadata updateTaskMetadata(TaskMetadata taskMetadata);
    }

    /**
     * The overloads differ only in which metadata accompanies the task; the boolean result reports
     * the outcome.
     */
    boolean addTask(Task task);

    boolean addTask(Task task, TaskMetadata taskMetadata);

    boolean addTask(Task task, List<ScheduleMetadata> scheduleMetadatas);

    boolean addTask(Task task, TaskMetadata taskMetadata, List<ScheduleMetadata> scheduleMetadatas);

    boolean removeTask(String taskId);

    String nextId();

    Task getTask(String taskId);

    List<Task> listTasks();

    TaskMetadata getTaskMetadata(String taskId);

    /**
     * Schedule metadata comes as a list per task, while getTaskMetadata returns a single object
     * per task id.
     */
    List<ScheduleMetadata> listScheduleMetadata(String taskId);

    ScheduleMetadata getScheduleMetadata(String id);

    void addTaskRepositoryEventListener(TaskRepositoryEventListener listener);

    void removeTaskRepositoryEventListener(TaskRepositoryEventListener listener);

    void updateTask(String taskId, TaskUpdater taskUpdater);

    void updateTaskMetadata(String taskId, TaskMetadataUpdater taskMetadataUpdater);

    void updateScheduleMetadata(String scheduleId, ScheduleMetadataUpdater scheduleMetadataUpdater);
}
