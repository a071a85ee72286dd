/*
 * Keeps tasks, their task metadata and their schedule metadata in three in-memory maps, keyed by
 * task id and schedule id. Changes are written through to a TaskStorageProvider and announced
 * through the inherited fire methods. The constructor loads everything once from the provider, and
 * afterwards reads are served from the maps. Every method that touches the maps locks the tasks
 * map, so that lock guards all three; because Java monitors are reentrant, the methods can call
 * each other while holding it. Schedule metadata is accepted only for a schedule id that belongs
 * to some cached task, so a task must be in the map before its schedule metadata is added.
 */
package de.welribex.ttd.repository;

import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CachedTaskRepository extends AbstractTaskRepository {

    /* Logger */
    private final Logger logger = Logger.getLogger(CachedTaskRepository.class.getName());

    /* Task cache */
    private Map<String, Task> tasks;

    /* TaskMetadata cache */
    private Map<String, TaskMetadata> taskMetadatas;

    /* ScheduleMetadata cache */
    private Map<String, ScheduleMetadata> scheduleMetadatas;

    /* TaskStorageProvider */
    private TaskStorageProvider taskStorageProvider;

    /**
     * Constructor, loads all tasks and metadata from the given storage provider.
     */
    public CachedTaskRepository(final TaskStorageProvider taskStorageProvider) {
        // Loading pairs each task with the first loaded task metadata whose task id matches, and
        // each of its schedules with the first schedule metadata that has that schedule id. Both
        // scans are linear, so loading costs tasks times metadata entries. Entries go in with
        // persist set to false, so nothing is written back to storage, not even generated
        // defaults. The events fired along the way are snapshotted while the listener list is
        // still empty, so no listener receives them.
        super();
        this.taskStorageProvider = taskStorageProvider;
        this.tasks = new HashMap<>();
        this.taskMetadatas = new HashMap<>();
        this.scheduleMetadatas = new HashMap<>();

        // Load data
        final List<Task> loadedTasks = taskStorageProvider.loadTasks();
        final List<TaskMetadata> loadedTaskMetadatas = taskStorageProvider.loadTaskMetadatas();
        final List<ScheduleMetadata> loadedScheduleMetadatas = taskStorageProvider.loadScheduleMetadatas();

        // Add tasks to cache
        for (Task task : loadedTasks) {
            // Find taskMetadata
            TaskMetadata taskMetadata = null;
            for (TaskMetadata tm : loadedTaskMetadatas) {
                if (task.getId().equals(tm.getTaskId())) {
                    taskMetadata = tm;
                    break;
                }
            }
            // Find scheduleMetadata
            final List<ScheduleMetadata> taskScheduleMetadatas = new ArrayList<>();
            // Matches follow the order of the task's schedules. A schedule with no stored metadata
            // is left out here and gets a default inside addTask.
            for (AbstractSchedule schedule : task.getSchedules()) {
                for (ScheduleMetadata sm : loadedScheduleMetadatas) {
                    if (schedule.getId().equals(sm.getScheduleId())) {
                        taskScheduleMetadatas.add(sm);
                        break;
                    }
                }
            }
            // Add to cache ...
            if (taskMetadata != null) {
                addTask(task, taskMetadata, taskScheduleMetadatas, false);
            } else {
                // With no stored task metadata, the task gets a default one: disabled, with zero
                // execution counts.
                addTask(task, taskScheduleMetadatas, false);
            }
        }
    }

    @Override
    public boolean addTask(Task task) {
        // Passing an empty list gives every schedule of the task default metadata, and the default
        // task metadata is built by the three-argument private overload.
        return addTask(task, new ArrayList<ScheduleMetadata>());
    }

    @Override
    public boolean addTask(Task task, TaskMetadata taskMetadata) {
        return addTask(task, taskMetadata, new ArrayList<ScheduleMetadata>());
    }

    @Override
    public boolean addTask(Task task, List<ScheduleMetadata> scheduleMetadatas) {
        return addTask(task, scheduleMetadatas, true);
    }

    /**
     * Builds the default metadata (disabled, successful and total execution counts zero) for the
     * task's own id, so the later id comparison matches whenever the task has an id.
     */
    private boolean addTask(Task task, List<ScheduleMetadata> scheduleMetadatas, boolean persist) {
        final TaskMetadata taskMetadata = new TaskMetadata.TaskMetadataBuilder()
                .withTaskId(task.getId())
                .withTaskEnabled(false)
                .withSuccessfulExecutionCount(BigInteger.ZERO)
                .withTotalExecutionCount(BigInteger.ZERO)
                .build();
        return addTask(task, taskMetadata, scheduleMetadatas, persist);
    }

    @Override
    public boolean addTask(Task task, TaskMetadata taskMetadata, List<ScheduleMetadata> scheduleMetadatas) {
        return addTask(task, taskMetadata, scheduleMetadatas, true);
    }

    /**
     * Returns false when the task has no id, when the metadata names another task id, or when a
     * task with that id is already cached; in each case nothing is cached, stored or fired. A null
     * taskMetadata throws NullPointerException at the id comparison. Only the constructor passes
     * persist as false.
     */
    private boolean addTask(Task task, TaskMetadata taskMetadata, List<ScheduleMetadata> scheduleMetadatas, boolean persist) {
        // Check id
        if (task.getId() == null) {
            logger.log(Level.WARNING, "Skipped creation of task with name: " + task.getName() + " because it had no id!");
            return false;
        }
        // Check taskMetadata
        if (!task.getId().equals(taskMetadata.getTaskId())) {
            logger.log(Level.WARNING, "Skipped creation of task with id: " + task.getId()
                    + " because " + "provided taskMetadata contained the wrong task id: " + taskMetadata.getTaskId());
            return false;
        }
        // Check if task already exists
        synchronized (tasks) {
            // The task goes into the map first because addScheduleMetadata finds the owning
            // schedule by scanning cached tasks. Without this step, every supplied schedule
            // metadata for this task would be rejected.
            if (!tasks.containsKey(task.getId())) {
                // Add task to cache
                tasks.put(task.getId(), task);
                // Persist task
                if (persist) {
                    taskStorageProvider.storeTask(task);
                }
                // Add taskMetadata to cache
                this.taskMetadatas.put(task.getId(), taskMetadata);
                // Persist taskMetadata
                if (persist) {
                    taskStorageProvider.storeTaskMetadata(taskMetadata);
                }
                // Add scheduleMetadata to cache
                final List<ScheduleMetadata> addedScheduleMetadatas = new ArrayList<>();
                // Supplied metadata whose schedule id matches no schedule of any cached task is
                // dropped, with no store and no event. A match against another cached task's
                // schedule is still accepted.
                for (ScheduleMetadata scheduleMetadata : scheduleMetadatas) {
                    if (addScheduleMetadata(scheduleMetadata)) {
                        addedScheduleMetadatas.add(scheduleMetadata);
                        // Persist scheduleMetadata
                        if (persist) {
                            taskStorageProvider.storeScheduleMetadata(scheduleMetadata);
                        }
                    }
                }
                // Create default scheduleMetadata for all other schedules
                for (AbstractSchedule schedule : task.getSchedules()) {
                    // The check runs against the whole cache, so metadata already cached by the
                    // loop above is not replaced by a default.
                    if (!this.scheduleMetadatas.containsKey(schedule.getId())) {
                        ScheduleMetadata scheduleMetadata = new ScheduleMetadata.ScheduleMetadataBuilder()
                                .withScheduleId(schedule.getId())
                                .build();
                        // The return value is not needed, because the task is already cached and
                        // its own schedule id finds an owner.
                        addScheduleMetadata(scheduleMetadata);
                        addedScheduleMetadatas.add(scheduleMetadata);
                        // Persist scheduleMetadata
                        if (persist) {
                            taskStorageProvider.storeScheduleMetadata(scheduleMetadata);
                        }
                    }
                }

                // Notify listeners
                fireTaskAdded(task);
                // Listeners receive these in queue order on the event thread, so taskAdded always
                // comes before the metadata events for the same task.
                fireTaskMetadataUpdated(task, taskMetadata);
                for (ScheduleMetadata addedScheduleMetadata : addedScheduleMetadatas) {
                    fireScheduleMetadataUpdated(task, addedScheduleMetadata);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Scans every cached task's schedules for the metadata's schedule id and leaves both loops at
     * the first match through the label. The metadata is put in the cache only if an owner is
     * found, replacing any earlier entry for that id. Returns whether it was cached; it never
     * stores or fires anything itself.
     */
    private boolean addScheduleMetadata(ScheduleMetadata scheduleMetadata) {
        synchronized (tasks) {
            // Find the task belonging to the scheduleMetadata
            Task task = null;
            labelA:
            for (Task t : tasks.values()) {
                for (AbstractSchedule schedule : t.getSchedules()) {
                    if (schedule.getId().equals(scheduleMetadata.getScheduleId())) {
                        task = t;
                        break labelA;
                    }
                }
            }
            // Add scheduleMetadata to cache.
            if (task != null) {
                scheduleMetadatas.put(scheduleMetadata.getScheduleId(), scheduleMetadata);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean removeTask(String id) {
        // Removes the task, its task metadata and the schedule metadata of each of its schedules
        // from the cache. It then calls deleteTask on the provider once and fires only
        // taskRemoved. An unknown id returns false with no effect.
        synchronized (tasks) {
            if (tasks.containsKey(id)) {
                final Task task = getTask(id);
                // Remove task
                tasks.remove(id);
                // Remove taskMetadata
                taskMetadatas.remove(id);
                // Remove scheduleMetadata
                for (AbstractSchedule schedule : task.getSchedules()) {
                    scheduleMetadatas.remove(schedule.getId());
                }
                // Delete task
                taskStorageProvider.deleteTask(task);
                // FireEvents
                fireTaskRemoved(task);
                return true;
            }
            return false;
        }
    }

    @Override
    public String nextId() {
        // Ids come straight from the provider and are not checked against the cache.
        return this.taskStorageProvider.nextId();
    }

    @Override
    public Task getTask(String id) {
        synchronized (tasks) {
            return tasks.get(id);
        }
    }

    @Override
    public List<Task> listTasks() {
        List<Task> tasks;
        // The copy is made under the lock so callers can iterate it while other threads change the
        // cache. The Task objects themselves are shared, not copied.
        synchronized (this.tasks) {
            tasks = new ArrayList<>();
            tasks.addAll(this.tasks.values());
        }
        return tasks;
    }

    @Override
    public TaskMetadata getTaskMetadata(String taskId) {
        synchronized (tasks) {
            return taskMetadatas.get(taskId);
        }
    }

    @Override
    public List<ScheduleMetadata> listScheduleMetadata(String taskId) {
        // Results follow the order of the task's schedules and skip schedules that have no cached
        // metadata. An unknown task id yields an empty list, never null.
        synchronized (tasks) {
            List<ScheduleMetadata> scheduleMetadatas = new ArrayList<>();
            // Collect our scheduleMetadata
            Task task = getTask(taskId);
            if (task != null) {
                for (AbstractSchedule schedule : task.getSchedules()) {
                    ScheduleMetadata scheduleMetadata;
                    if ((scheduleMetadata = this.scheduleMetadatas.get(schedule.getId())) != null) {
                        scheduleMetadatas.add(scheduleMetadata);
                    }
                }
            }
            return scheduleMetadatas;
        }
    }

    @Override
    public ScheduleMetadata getScheduleMetadata(String scheduleId) {
        synchronized (tasks) {
            return scheduleMetadatas.get(scheduleId);
        }
    }

    @Override
    public void updateTask(String id, TaskUpdater updater) {
        // The updater runs while the lock is held, so other threads calling the repository wait
        // for it. An unknown id skips the updater. If the returned task has a different id,
        // nothing changes except a logged warning.
        synchronized (tasks) {
            // Get existing task
            Task task = getTask(id);
            if (task != null) {
                // Let updater modify task
                Task updatedTask = updater.updateTask(task);
                // Check if taskId matches
                if (id.equals(updatedTask.getId())) {
                    // Update metadata
                    logger.log(Level.FINE, "Updating task with id: " + id + " ...");
                    // Collect all scheduleMetadatas for the originalTask
                    List<ScheduleMetadata> scheduleMetadatas = listScheduleMetadata(id);
                    for (ScheduleMetadata s : scheduleMetadatas) {
                        logger.log(Level.FINE, "Temporarily removing schedule metadata for schedule: " + s.getScheduleId());
                        this.scheduleMetadatas.remove(s.getScheduleId());
                    }
                    // Save updated task
                    tasks.put(id, updatedTask);
                    taskStorageProvider.storeTask(updatedTask);
                    // Update all scheduleMetadata references
                    List<ScheduleMetadata> newScheduleMetadatas = new ArrayList<>();
                    for (AbstractSchedule schedule : updatedTask.getSchedules()) {
                        boolean found = false;
                        // Matched entries are removed from the list, so after the loop it holds
                        // only the orphans deleted below.
                        Iterator<ScheduleMetadata> it = scheduleMetadatas.iterator();
                        while (it.hasNext()) {
                            ScheduleMetadata s = it.next();
                            if (schedule.getId().equals(s.getScheduleId())) {
                                // Update reference
                                this.scheduleMetadatas.put(schedule.getId(), s);
                                // Remove from list
                                it.remove();
                                // Mark found
                                found = true;
                                logger.log(Level.FINE, "Restored schedule metadata for schedule: " + s.getScheduleId());
                                break;
                            }
                        }
                        if (!found) {
                            // Create new schedule metadata
                            ScheduleMetadata scheduleMetadata = new ScheduleMetadata.ScheduleMetadataBuilder()
                                    .withScheduleId(schedule.getId())
                                    .build();
                            // Succeeds because the updated task is already cached under this id.
                            addScheduleMetadata(scheduleMetadata);
                            newScheduleMetadatas.add(scheduleMetadata);
                            taskStorageProvider.storeScheduleMetadata(scheduleMetadata);
                            logger.log(Level.FINE, "Added new schedule metadata for schedule: " + scheduleMetadata.getScheduleId());
                        }
                    }
                    // Delete orphan scheduleMetadatas
                    for (ScheduleMetadata s : scheduleMetadatas) {
                        taskStorageProvider.deleteScheduleMetadata(s.getScheduleId());
                        logger.log(Level.FINE, "Deleted obsolete schedule metadata for schedule: " + s.getScheduleId());
                    }

                    // Notify listeners
                    fireTaskUpdated(updatedTask);
                    for (ScheduleMetadata scheduleMetadata : newScheduleMetadatas) {
                        fireScheduleMetadataUpdated(updatedTask, scheduleMetadata);
                    }
                } else {
                    logger.log(Level.WARNING, "Updated task with original taskId " + id
                            + " had a different taskId after update: " + updatedTask.getId() +  "!");
                }
            }
        }
    }

    @Override
    public void updateTaskMetadata(String id, TaskMetadataUpdater updater) {
        // An unknown id skips the updater. Otherwise the returned metadata is cached and stored
        // under the id passed in, and the event is fired with the cached task.
        synchronized (tasks) {
            // Get existing taskMetadata
            TaskMetadata taskMetadata = getTaskMetadata(id);
            if (taskMetadata != null) {
                // Let updater modify taskMetadata
                TaskMetadata updatedTaskMetadata = updater.updateTaskMetadata(taskMetadata);
                // Update metadata
                taskMetadatas.put(id, updatedTaskMetadata);
                // Save updated taskMetadata
                taskStorageProvider.storeTaskMetadata(updatedTaskMetadata);
                // Notify listeners
                fireTaskMetadataUpdated(getTask(id), updatedTaskMetadata);
            }
        }
    }

    @Override
    public void updateScheduleMetadata(String scheduleId, ScheduleMetadataUpdater updater) {
        synchronized (tasks) {
            // Find task that schedule belongs to
            Task task = null;
            // Linear scan of every task's schedules to find the owner, which the event needs.
            for (Task t : tasks.values()) {
                for (AbstractSchedule schedule : t.getSchedules()) {
                    if (schedule.getId().equals(scheduleId)) {
                        task = t;
                        break;
                    }
                }
            }
            // Each failure path only logs a warning; nothing is cached, stored or fired.
            if (task != null) {
                // Get existing scheduleMetadata
                ScheduleMetadata scheduleMetadata = getScheduleMetadata(scheduleId);
                if (scheduleMetadata != null) {
                    // Let updater modify metadata
                    ScheduleMetadata updatedScheduleMetadata = updater.updateScheduleMetadata(scheduleMetadata);
                    // The updater must keep the schedule id; otherwise the result would be cached
                    // under a key that does not match its own id.
                    if (scheduleId.equals(updatedScheduleMetadata.getScheduleId())) {
                        // Update schedule metadata
                        scheduleMetadatas.put(scheduleId, updatedScheduleMetadata);
                        taskStorageProvider.storeScheduleMetadata(updatedScheduleMetadata);
                        // Notify listeners
                        fireScheduleMetadataUpdated(task, updatedScheduleMetadata);
                    } else {
                        // updatedMetadata has illegal scheduleId
                        logger.log(Level.WARNING, "Updated scheduleMetadata with original scheduleId " + scheduleId + ""
                                + " had a different scheduleId after update: " + updatedScheduleMetadata.getScheduleId() + "!");
                    }
                } else {
                    // scheduleMetadata does not exist
                    logger.log(Level.WARNING, "Failed to update schedule with scheduleId " + scheduleId + ""
                            + " because it does not exist!");
                }
            } else {
                // Schedule does not belong to a task
                logger.log(Level.WARNING, "Failed to update schedule with scheduleId " + scheduleId + ""
                        + " because it does not belong to any task!");
            }
        }
    }
}
