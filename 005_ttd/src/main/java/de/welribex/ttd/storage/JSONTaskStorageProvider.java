/*
 * Persists tasks, task metadata and schedule metadata as Gson JSON files in one directory. Each
 * object gets its own file, named by its id plus an extension for its kind. The store methods
 * write one object per file and overwrite earlier content. The load methods scan the directory for
 * one extension, and the id in the file name replaces any id read from the JSON body. nextId hands
 * out random UUIDs that match no file of any kind and no recently issued id. Every method except
 * the constructor creates the directory first, so calls need no set-up order.
 */
package de.welribex.ttd.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.welribex.ttd.gson.ScheduleDeserializer;
import de.welribex.ttd.gson.UTCDateAdapter;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONTaskStorageProvider implements TaskRepository.TaskStorageProvider {

    private final Logger logger = Logger.getLogger(JSONTaskStorageProvider.class.getName());

    private static final String TASK_FILE_EXTENSION = ".task";
    private static final String TASK_METADATA_FILE_EXTENSION = ".tmdata";
    private static final String SCHEDULE_METADATA_FILE_EXTENSION = ".smdata";


    private String storageDirectory;
    /**
     * Ids already issued by nextId on this instance, oldest first, created on first use. An id
     * handed out but not yet written to disk is still found here, so it is not issued again.
     */
    private List<String> lastUUIDs;

    public JSONTaskStorageProvider(String storageDirectory) {
        this.storageDirectory = storageDirectory;
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the duplicate check with the same
     * id. The loop draws new UUIDs until one is absent from the recent list and from all three
     * file kinds.
     */
    @Override
    public synchronized String nextId() {
        if (lastUUIDs == null) {
            lastUUIDs = new ArrayList<>();
        }

        String randomUuid = UUID.randomUUID().toString();

        new File(storageDirectory).mkdirs();
        while (lastUUIDs.contains(randomUuid)
                || new File(storageDirectory+File.separator+randomUuid+TASK_METADATA_FILE_EXTENSION).exists()
                || new File(storageDirectory+File.separator+randomUuid+TASK_FILE_EXTENSION).exists()
                || new File(storageDirectory+File.separator+randomUuid+SCHEDULE_METADATA_FILE_EXTENSION).exists()) {

            randomUuid = UUID.randomUUID().toString();
        }

        lastUUIDs.add(randomUuid);
        // Keeps the list at no more than 500 entries by dropping the oldest. For example, adding
        // the 501st id pushes out the first one issued.
        if (lastUUIDs.size() > 500) {
            lastUUIDs.remove(0);
        }

        return randomUuid;
    }

    /**
     * Returns one Task per readable .task file, after dropping tasks that lack schedules or
     * actions. A file that fails to parse is printed and skipped, and the remaining files are
     * still read.
     */
    @Override
    public List<Task> loadTasks() {
        File directory = new File(storageDirectory);
        directory.mkdirs();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new UTCDateAdapter());
        // The ScheduleDeserializer is registered for the abstract schedule type, so schedule
        // entries can be built even though that type is abstract.
        gsonBuilder.registerTypeAdapter(AbstractSchedule.class, new ScheduleDeserializer());
        Gson gson = gsonBuilder.create();

        List<Task> taskList = new ArrayList<Task>();
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(TASK_FILE_EXTENSION)) {
                // The id is the file name minus its final extension, so "abc.task" gives "abc".
                // lastIndexOf strips only the last occurrence of the extension.
                String taskId = file.getName().substring(0, file.getName().lastIndexOf(TASK_FILE_EXTENSION));
                try {
                    try (FileReader reader = new FileReader(file)) {
                        // An empty file makes fromJson return null. The reflection step below then
                        // throws, and the catch skips that file.
                        Task task = gson.fromJson(reader, Task.class);

                        // The id field is looked up on the runtime class and written by
                        // reflection, which overrides whatever value Gson read. If that class
                        // declares no field named "id", the lookup throws and the task is skipped.
                        Field taskIdField = task.getClass().getDeclaredField("id");
                        taskIdField.setAccessible(true);
                        taskIdField.set(task, taskId);

                        taskList.add(task);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A second pass, run after every file has been read, removes tasks with null schedules or
        // actions through the iterator.
        Iterator<Task> taskIterator = taskList.iterator();
        while (taskIterator.hasNext()) {
            Task task = taskIterator.next();
            if (task.getSchedules() == null) {
                logger.log(Level.WARNING, "Schedules are missing in task with id: "+task.getId()+"! Skipping task...");
                taskIterator.remove();
                // continue is needed because calling remove twice for the same element would throw
                // IllegalStateException.
                continue;
            }

            if (task.getActions() == null) {
                logger.log(Level.WARNING, "Actions are missing in task of task with id: "+task.getId()+"! Skipping task...");
                taskIterator.remove();
            }
        }

        return taskList;
    }


    @Override
    public List<ScheduleMetadata> loadScheduleMetadatas() {
        File directory = new File(storageDirectory);
        directory.mkdirs();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new UTCDateAdapter());
        Gson gson = gsonBuilder.create();

        List<ScheduleMetadata> metadataList = new ArrayList<ScheduleMetadata>();
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(SCHEDULE_METADATA_FILE_EXTENSION)) {
                String scheduleId = file.getName().substring(0, file.getName().lastIndexOf(SCHEDULE_METADATA_FILE_EXTENSION));
                try {
                    try (FileReader reader = new FileReader(file)) {
                        ScheduleMetadata metadata = gson.fromJson(reader, ScheduleMetadata.class);
                        metadataList.add(new ScheduleMetadata.ScheduleMetadataBuilder(metadata).withScheduleId(scheduleId).build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return metadataList;
    }

    @Override
    public List<TaskMetadata> loadTaskMetadatas() {
        File directory = new File(storageDirectory);
        directory.mkdirs();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new UTCDateAdapter());
        Gson gson = gsonBuilder.create();

        List<TaskMetadata> metadataList = new ArrayList<TaskMetadata>();
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(TASK_METADATA_FILE_EXTENSION)) {
                String taskId = file.getName().substring(0, file.getName().lastIndexOf(TASK_METADATA_FILE_EXTENSION));
                try {
                    try (FileReader reader = new FileReader(file)) {
                        TaskMetadata metadata = gson.fromJson(reader, TaskMetadata.class);
                        metadataList.add(new TaskMetadata.TaskMetadataBuilder(metadata).withTaskId(taskId).build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return metadataList;
    }


    @Override
    public void storeTask(Task task) {
        logger.log(Level.FINEST, "Storing task: "+task.getId());

        new File(storageDirectory).mkdirs();

        File taskFile = new File(storageDirectory+File.separator+task.getId()+TASK_FILE_EXTENSION);
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UTCDateAdapter()).create();
        try {
            try (FileWriter writer = new FileWriter(taskFile)) {
                writer.write(gson.toJson(task));
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to store task with id: "+task.getId()+" with task named: "+task.getName(), e);
        }
    }

    @Override
    public void storeTaskMetadata(TaskMetadata metadata) {
        logger.log(Level.FINEST, "Storing taskMetadata: "+metadata.getTaskId());

        new File(storageDirectory).mkdirs();

        File taskMetadataFile = new File(storageDirectory+File.separator+metadata.getTaskId()+TASK_METADATA_FILE_EXTENSION);
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UTCDateAdapter()).create();
        try {
            try (FileWriter writer = new FileWriter(taskMetadataFile)) {
                writer.write(gson.toJson(metadata));
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to store taskMetadata of task with id: "+metadata.getTaskId()+"!", e);
        }
    }

    @Override
    public void storeScheduleMetadata(ScheduleMetadata metadata) {
        logger.log(Level.FINEST, "Storing scheduleMetadata: "+metadata.getScheduleId());

        new File(storageDirectory).mkdirs();

        File scheduleMetadataFile = new File(storageDirectory+File.separator+metadata.getScheduleId()+SCHEDULE_METADATA_FILE_EXTENSION);
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UTCDateAdapter()).create();
        try {
            try (FileWriter writer = new FileWriter(scheduleMetadataFile)) {
                writer.write(gson.toJson(metadata));
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to store scheduleMetadata of schedule with id: "+metadata.getScheduleId()+"!", e);
        }
    }


    @Override
    public void deleteTask(Task task) {
        new File(storageDirectory).mkdirs();

        File taskFile = new File(storageDirectory+File.separator+task.getId()+TASK_FILE_EXTENSION);
        File taskMetadataFile = new File(storageDirectory+File.separator+task.getId()+TASK_METADATA_FILE_EXTENSION);
        if (taskFile.exists()) {
            taskFile.delete();
        }

        if (taskMetadataFile.exists()) {
            taskMetadataFile.delete();
        }

        for (AbstractSchedule schedule : task.getSchedules()) {
            deleteScheduleMetadata(schedule.getId());
        }
    }

    @Override
    public void deleteScheduleMetadata(String scheduleId) {
        new File(storageDirectory).mkdirs();

        File scheduleMetadataFile = new File(storageDirectory+File.separator+scheduleId+SCHEDULE_METADATA_FILE_EXTENSION);
        if (scheduleMetadataFile.exists()) {
            scheduleMetadataFile.delete();
        }
    }

}
