/*
 * Loads the default action pack, bundled as a test resource, into a JarActionPackPluginManager
 * once per JVM. It builds a DefaultTaskScheduler whose PluginActionExecutor runs that pack's
 * actions on a CachedTaskRepository over a JSONTaskStorageProvider in the given folder. Static
 * helpers build default-pack actions and single-schedule tasks from them. runAndWait starts an
 * execution and blocks until the scheduler reports that the task ended. The constructor sets the
 * platform to Windows before the pack is loaded.
 */
package test.de.welribex.ttd;

import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.JarActionPackPluginManager;
import de.welribex.ttd.plugin.bridge.executor.PluginActionContextFactoryImpl;
import de.welribex.ttd.plugin.bridge.executor.PluginActionExecutor;
import de.welribex.ttd.repository.CachedTaskRepository;
import de.welribex.ttd.scheduler.DefaultTaskScheduler;
import de.welribex.ttd.scheduler.listener.TaskEventAdapter;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The default action pack loaded the way the program loads it, and a task scheduler that runs its
 * actions through the program's PluginActionExecutor on a repository in the given folder.
 */
public class ActionPackFixture {

	public static final String PACK_RESOURCE = "/resources/actionPacks/de.welribex.ttd.plugin.DefaultActions.ttdap";
	/**
	 * This is the prefix of the default pack's action classes, to which action() appends a simple
	 * name. For example, CopyFilesAction becomes
	 * de.welribex.ttd.plugin.defaultActions.action.CopyFilesAction.
	 */
	public static final String ACTIONS = "de.welribex.ttd.plugin.defaultActions.action.";
	public static final String CONVERTERS = "de.welribex.ttd.plugin.defaultActions.converter.";

	/**
	 * Shared by every fixture in the JVM: the first loadActionPack call loads it, and later calls
	 * hand it out, as does the context below.
	 */
	private static ActionPackPluginManager actionPackPluginManager;

	public final CachedTaskRepository repository;
	public final DefaultTaskScheduler scheduler;

	public ActionPackFixture(File folder) throws IOException {
		// as WinStarter does
		TaskTillDawnApplication.getInstance().setPlatform(Platform.WINDOWS);
		repository = new CachedTaskRepository(new de.welribex.ttd.storage.JSONTaskStorageProvider(folder.getPath()));
		// The anonymous context returns the fixture's manager, so the action contexts built from
		// it see the pack loaded here.
		TaskTillDawnApplicationContext context = new TaskTillDawnApplicationContext(TaskTillDawnApplication.getInstance()) {
			@Override
			public ActionPackPluginManager getActionPackPluginManager() {
				return ActionPackFixture.actionPackPluginManager;
			}
		};
		scheduler = new DefaultTaskScheduler(repository,
				new PluginActionExecutor(TaskTillDawnApplication.getInstance(), loadActionPack(folder), new PluginActionContextFactoryImpl(context)));
	}

	/** Copies the bundled pack to a file and loads it, as TaskTillDawnApplication does. */
	public static synchronized ActionPackPluginManager loadActionPack(File folder) throws IOException {
		if (actionPackPluginManager == null) {
			// The pack goes into a temporary file in the first caller's folder. Later calls with
			// other folders reuse that first manager and file.
			File packFile = File.createTempFile("CachedDefaultActionPack", ".tmp", folder);
			try (InputStream pack = ActionPackFixture.class.getResourceAsStream(PACK_RESOURCE)) {
				Files.copy(pack, packFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Created for Windows, matching the platform the constructor sets.
			actionPackPluginManager = new JarActionPackPluginManager(Platform.WINDOWS);
			actionPackPluginManager.loadActionPack(packFile);
		}
		return actionPackPluginManager;
	}

	/**
	 * Each action gets its simple name as its id. A null input or output leaves that variable
	 * unset; otherwise it is typed as java.lang.Object.
	 */
	public static Action action(String simpleName, Map<String, ?> configuration, String input, String output) {
		Action.ActionBuilder builder = new Action.ActionBuilder().withType(ACTIONS + simpleName).withId(simpleName)
				.withConfiguration(new ImmutableHashMap<String, Object>(configuration));
		if (input != null) {
			builder.withInput1(new Action.ConvertibleVariable(input, "java.lang.Object"));
		}
		if (output != null) {
			builder.withOutput(new Action.ActionVariable(output, "java.lang.Object"));
		}
		return builder.build();
	}

	public static Task task(String id, AbstractSchedule schedule, Action... actions) {
		// Builds a task with the one schedule and all given actions, in order, under the key
		// Start.
		return new Task.TaskBuilder().withId(id).withName("Task " + id)
				.withSchedules(new ImmutableArrayList<AbstractSchedule>(Collections.singletonList(schedule)))
				.withActions(new ImmutableHashMap<>(Collections.singletonMap("Start", new ImmutableArrayList<>(Arrays.asList(actions)))))
				.build();
	}

	/** Runs the given start of an execution and waits until the execution ended. */
	public void runAndWait(String taskId, Runnable start) throws InterruptedException {
		// The listener is added before start runs, so an execution that ends at once is not
		// missed. Ends of other tasks are ignored.
		CountDownLatch ended = new CountDownLatch(1);
		TaskEventAdapter listener = new TaskEventAdapter() {
			@Override
			public void executionEnded(String endedTaskId, String scheduleId) {
				if (taskId.equals(endedTaskId)) {
					ended.countDown();
				}
			}
		};
		scheduler.addTaskEventListener(listener);
		start.run();
		if (!ended.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("Task " + taskId + " did not end");
		}
		scheduler.removeTaskEventListener(listener);
	}
}
