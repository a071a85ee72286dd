/*
 * Handles listener bookkeeping and asynchronous event delivery for task repositories. Listeners
 * are added and removed under a lock on the listener list. Each package-private fire method takes
 * a snapshot of the current listeners under the same lock, then hands one job to a single
 * background thread that calls every listener in the snapshot. Events therefore reach listeners
 * off the caller's thread, in the order the fire methods were called.
 */
package de.welribex.ttd.repository;

import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

public abstract class AbstractTaskRepository implements TaskRepository {

    /**
     * Guarded by synchronizing on itself; registration, removal and the snapshots in the fire
     * methods all take this lock.
     */
    private EventListenerList listeners;
    /**
     * With one worker thread, jobs run one at a time in submission order, so listeners see events
     * in the order the fire calls were made.
     */
    private ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TaskRepositoryEventExecutor");
            // As a daemon, the worker does not keep the JVM alive, so events still queued at
            // shutdown may never be delivered.
            thread.setDaemon(true);
            return thread;
        }
    });

    public AbstractTaskRepository() {
        listeners = new EventListenerList();
    }

    @Override
    public void addTaskRepositoryEventListener(TaskRepositoryEventListener listener) {
        synchronized (listeners) {
            listeners.add(TaskRepositoryEventListener.class, listener);
        }
    }

    @Override
    public void removeTaskRepositoryEventListener(TaskRepositoryEventListener listener) {
        synchronized (listeners) {
            listeners.remove(TaskRepositoryEventListener.class, listener);
        }
    }

    /**
     * Package-private, so only classes in this package can announce repository events.
     */
    void fireTaskAdded(final Task task) {

        TaskRepositoryEventListener[] taskRepositoryEventListeners;
        // getListeners returns a fresh array, so listeners added or removed after this point do
        // not change who receives this event.
        synchronized (listeners) {
            taskRepositoryEventListeners = listeners.getListeners(TaskRepositoryEventListener.class);
        }

        // The caller returns without waiting. Listeners run later on the worker thread, so they
        // cannot assume they are on the firing thread or the Swing event thread.
        eventExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
                    listener.taskAdded(task);
                }
            }
        });
    }

    void fireTaskUpdated(final Task task) {

        TaskRepositoryEventListener[] taskRepositoryEventListeners;
        synchronized (listeners) {
            taskRepositoryEventListeners = listeners.getListeners(TaskRepositoryEventListener.class);
        }

        eventExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
                    listener.taskUpdated(task);
                }
            }
        });
    }

    void fireTaskRemoved(final Task task) {

        TaskRepositoryEventListener[] taskRepositoryEventListeners;
        synchronized (listeners) {
            taskRepositoryEventListeners = listeners.getListeners(TaskRepositoryEventListener.class);
        }

        eventExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
                    listener.taskRemoved(task);
                }
            }
        });
    }

    /**
     * Uses the same snapshot-then-submit pattern, carrying the task together with its changed task
     * metadata.
     */
    void fireTaskMetadataUpdated(final Task task, final TaskMetadata taskMetadata) {

        TaskRepositoryEventListener[] taskRepositoryEventListeners;
        synchronized (listeners) {
            taskRepositoryEventListeners = listeners.getListeners(TaskRepositoryEventListener.class);
        }

        eventExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
                    listener.taskMetadataUpdated(task, taskMetadata);
                }
            }
        });
    }

    void fireScheduleMetadataUpdated(final Task task, final ScheduleMetadata scheduleMetadata) {

        TaskRepositoryEventListener[] taskRepositoryEventListeners;
        synchronized (listeners) {
            taskRepositoryEventListeners = listeners.getListeners(TaskRepositoryEventListener.class);
        }

        eventExecutor.submit(new Runnable() {

            @Override
            public void run() {
                for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
                    listener.scheduleMetadataUpdated(task, scheduleMetadata);
                }
            }
        });
    }
}
