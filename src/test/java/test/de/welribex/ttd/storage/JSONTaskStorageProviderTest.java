/*
 * Round-trips tasks through JSONTaskStorageProvider in a fresh temporary folder. One test stores a
 * task carrying a manual, a time and an interval schedule plus an action with typed variables and
 * a configuration, loads it back and compares the two both as Gson JSON and through a few typed
 * getters. The other writes a task file by hand whose schedule names an unknown type and expects
 * that schedule to load as UnknownSchedule, keeping its id and creation date.
 */
package test.de.welribex.ttd.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.gson.UTCDateAdapter;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.scheduler.task.schedule.UnknownSchedule;
import de.welribex.ttd.storage.JSONTaskStorageProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONTaskStorageProviderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both tasks go through the same Gson setup with the UTC date adapter, so equal JSON means
	 * every serialized field matched.
	 */
	private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UTCDateAdapter()).create();

	@Test
	public void testTaskWithSchedulesAndActionIsReadBackEqual() throws Exception {
		// Non-zero millisecond parts (123 and 456) make the Date equality on validFrom below fail
		// if storage loses milliseconds.
		Date created = new Date(1709280000123L);
		Date changed = new Date(1709290000456L);
		ManualSchedule manual = new ManualSchedule.ManualScheduleBuilder().withId("s1").withCreationDate(created).withChangeDate(changed).build();
		TimeSchedule time = new TimeSchedule.TimeScheduleBuilder().withId("s2").withCreated(created).withChanged(changed)
				.withSpecifiedTime(new Date(1709283600000L)).withWeekdays(21).withValidUntil(new Date(1719283600000L)).withSkipIfMissed(true).build();
		IntervalSchedule interval = new IntervalSchedule.IntervalScheduleBuilder().withId("s3").withCreationDate(created).withChangeDate(changed)
				.withIntervalInSeconds(900).withIntervalStart(new Date(1709280000000L)).withIntervalEnd(new Date(1709308800000L))
				.withDayOfMonth(32).withValidFrom(created).build();
		Action action = new Action.ActionBuilder().withType("de.welribex.ttd.plugin.defaultActions.action.CopyFilesAction").withId("a1")
				.withInput1(new Action.ConvertibleVariable("files", "java.util.List<java.io.File>"))
				.withOutput(new Action.ActionVariable("copied", "java.util.List<java.io.File>"))
				.withConfiguration(new ImmutableHashMap<String, Object>(Collections.singletonMap("targetFolder", "/tmp/target")))
				.build();
		// The schedules are stored as manual, time, interval; the asserts below read them back by
		// index, so loading must keep that order.
		Task task = new Task.TaskBuilder().withId("task-1").withName("Backup").withDescription("Copies the files")
				.withCreated(created).withChanged(changed).withMaximumExecutionCount(BigInteger.TEN)
				.withSchedules(new ImmutableArrayList<AbstractSchedule>(Arrays.asList(manual, time, interval)))
				.withActions(new ImmutableHashMap<>(Collections.singletonMap("Start", new ImmutableArrayList<>(Collections.singletonList(action)))))
				.build();

		// JUnit creates the temporary folder before each test and deletes it afterwards, so
		// loadTasks sees only the file written here.
		JSONTaskStorageProvider storageProvider = new JSONTaskStorageProvider(folder.getRoot().getPath());
		storageProvider.storeTask(task);
		List<Task> loaded = storageProvider.loadTasks();

		assertEquals(1, loaded.size());
		Task reloaded = loaded.get(0);
		assertEquals("task-1", reloaded.getId());
		// The JSON comparison covers the fields that the typed asserts below do not check one by
		// one.
		assertEquals(gson.toJson(task), gson.toJson(reloaded));
		// Each schedule must come back as its own subclass, not only as equal JSON, for the casts
		// that follow to work.
		assertTrue(reloaded.getSchedules().get(0) instanceof ManualSchedule);
		assertEquals(time.getSpecifiedTime(), ((TimeSchedule) reloaded.getSchedules().get(1)).getSpecifiedTime());
		assertEquals(interval.getValidFrom(), ((IntervalSchedule) reloaded.getSchedules().get(2)).getValidFrom());
		assertEquals("/tmp/target", reloaded.getActions().get("Start").get(0).getConfiguration().get("targetFolder"));
	}

	@Test
	public void testScheduleOfAnUnknownTypeIsReadAsUnknownSchedule() throws Exception {
		File taskFile = folder.newFile("task-2.task");
		// The hand-written file has no task id and an empty "Start" action list; only the
		// schedule's fields are checked.
		Files.write(taskFile.toPath(), ("{\"name\":\"Old\",\"schedules\":[{\"id\":\"s9\",\"type\":\"de.welribex.ttd.FutureSchedule\","
				+ "\"created\":\"2024-03-01T08:00:00Z\"}],\"actions\":{\"Start\":[]}}").getBytes(StandardCharsets.UTF_8));

		// The folder holds only the file written above, so the first loaded task is that one.
		Task reloaded = new JSONTaskStorageProvider(folder.getRoot().getPath()).loadTasks().get(0);

		AbstractSchedule schedule = reloaded.getSchedules().get(0);
		assertTrue(schedule instanceof UnknownSchedule);
		assertEquals("s9", schedule.getId());
		// The "Z" suffix marks UTC: 08:00 on 1 March 2024 UTC is 1709280000 seconds after the
		// epoch, so this equality holds in any local time zone.
		assertEquals(new Date(1709280000000L), schedule.getCreated());
	}
}
