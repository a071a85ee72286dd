/*
 * Checks the import of tasks kept in the legacy indexed properties format, the way a user runs it.
 * The test writes such a file as XML into the program's storage folder, opens the preferences
 * window, clicks the Import tab, the import-tasks button and the confirmation, and closes the
 * window. It then reads the task repository and compares each imported task's id, description,
 * schedules in order and actions, as rendered by actionsOf, with what the legacy keys describe.
 */
package test.de.welribex.ttd.migrate;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.scheduler.task.schedule.TimeSchedule;
import de.welribex.ttd.ui.frame.PreferencesFrame;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.UIManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ProgramFixture.actionsOf;
import static test.de.welribex.ttd.ProgramFixture.click;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

/** The tasks of Task Till Dawn 1.x, imported from the Import tab of the preferences as a user does. */
public class MigrationUtilTest {
	/**
	 * Each legacy task is a group of keys sharing one bracketed index; the weekday value 21 of
	 * entry 0 reappears below as 1 + 4 + 16.
	 */
	private static final String LEGACY_TASKS = "taskName[0]=Backup\ntaskDescription[0]=Nightly\ntaskId[0]=a1\ntaskFile[0]=/opt/tools/backup.sh\n"
			+ "taskInterval[0]=SPECIFIED_TIME_INTERVAL\ntaskIntervalInSeconds[0]=3600\ntaskExecutionTime[0]=01/15/2010 08:30:00\n"
			+ "taskExecutionTimeFrame[0]=WEEKDAYS\ntaskTimeFrameWeekdays[0]=21\ntaskExecuteOnStartup[0]=true\n"
			+ "taskExecutionOptions[0]=WAIT_FOR_TASK_TO_FINISH,OPEN_ANOTHER_INSTANCE\n"
			// an entry of an unknown schedule kind is skipped, the entries after it are still imported
			+ "taskName[1]=Broken\ntaskFile[1]=/opt/tools/broken.sh\ntaskInterval[1]=HOURLY\ntaskIntervalInSeconds[1]=60\n"
			+ "taskName[2]=Sync\ntaskDescription[2]=Mirror\ntaskId[2]=b2\ntaskFile[2]=/opt/tools/sync.sh\ntaskInterval[2]=INTERVAL_IN_SECONDS\n"
			+ "taskIntervalInSeconds[2]=900\ntaskDelayedExecution[2]=true\ntaskExecutionDelay[2]=30\n"
			+ "taskErrorHandler[2]=true\ntaskErrorTaskId[2]=a1\n";

	@Test
	public void testLegacyTasksAreImportedWithTheirSchedulesAndActions() throws Exception {
		ProgramFixture.startAsNewUser();
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		// the 1.x tasks.properties where the program looks for it on Windows, as 1.x stored it
		Properties legacy = new Properties();
		// Properties.load parses the key=value lines, and storeToXML then writes the same keys in
		// XML form rather than as these text lines.
		legacy.load(new StringReader(LEGACY_TASKS));
		try (OutputStream out = new FileOutputStream(new File(ProgramFixture.storage(), "tasks.properties"))) {
			legacy.storeToXML(out, null);
		}

		// onEdt takes a callable, hence the return null.
		onEdt(() -> { application.handlePreferences(); return null; });
		PreferencesFrame preferences = waitFor("the preferences window",
				() -> application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class));
		// Buttons are found by their localized labels, so these keys must match the texts the
		// window shows.
		click(application.getLocalizedString("window.AbstractPreferencesFrame.button.preferencesImport"));
		click(application.getLocalizedString("window.PreferencesFrame.button.importTasks"));
		// The OK label comes from the Swing look and feel, the same source a JOptionPane uses for
		// its button.
		click(UIManager.getString("OptionPane.okButtonText"));
		// WINDOW_CLOSING closes the window as a user would; the migration flag is checked only
		// after that.
		onEdt(() -> { preferences.dispatchEvent(new WindowEvent(preferences, WindowEvent.WINDOW_CLOSING)); return null; });
		assertTrue(application.getPreferences().getBoolean("legacyTasksMigrated", false));

		Map<String, Task> tasks = new HashMap<>();
		// Tasks are keyed by name, so two tasks with one name would collapse into a single entry;
		// the TreeMap sorts the names so the compared list has a fixed order, without Broken.
		application.getTaskRepository().listTasks().forEach(task -> tasks.put(task.getName(), task));
		assertEquals(Arrays.asList("Backup", "Sync"), new ArrayList<>(new TreeMap<>(tasks).keySet()));

		Task backup = tasks.get("Backup");
		assertEquals("a1 Nightly", backup.getId() + " " + backup.getDescription());
		// ManualSchedule and TaskTrigger come with both imported tasks; taskExecuteOnStartup adds
		// ApplicationStartedTrigger and SPECIFIED_TIME_INTERVAL adds the TimeSchedule.
		assertEquals(Arrays.asList("ManualSchedule", "TimeSchedule", "ApplicationStartedTrigger", "TaskTrigger"), typesOf(backup.getSchedules()));
		TimeSchedule time = (TimeSchedule) backup.getSchedules().get(1);
		assertEquals(1 + 4 + 16, time.getWeekdays());
		// The expected time is parsed with the legacy MM/dd/yyyy HH:mm:ss pattern in the default
		// time zone.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("01/15/2010 08:30:00"), time.getSpecifiedTime());
		// WAIT_FOR_TASK_TO_FINISH and OPEN_ANOTHER_INSTANCE appear as waitForApplicationsToFinish
		// and openNewInstances.
		assertEquals(Arrays.asList("SpecifyFilesAction {files=[/opt/tools/backup.sh]}",
				"OpenFilesAction {openFilesSequentially=true, openNewInstances=true, waitForApplicationsToFinish=true}"), actionsOf(backup));

		Task sync = tasks.get("Sync");
		assertEquals("b2 Mirror", sync.getId() + " " + sync.getDescription());
		assertEquals(Arrays.asList("ManualSchedule", "IntervalSchedule", "TaskTrigger"), typesOf(sync.getSchedules()));
		IntervalSchedule interval = (IntervalSchedule) sync.getSchedules().get(1);
		assertEquals(900, interval.getIntervalInSeconds());
		// Sync gives no taskTimeFrameWeekdays, yet 127 is expected here.
		assertEquals(127, interval.getWeekdays());
		String errorLabel = application.getLocalizedString("migration.label.labelErrorOccured");
		// taskDelayedExecution puts a PauseAction of 30 first; the error handler adds a jump to
		// the localized label, a FinishAction before that label, and after it the run of task a1
		// and a StopAction.
		assertEquals(Arrays.asList("PauseAction {delay=30}", "SpecifyFilesAction {files=[/opt/tools/sync.sh]}",
				"OpenFilesAction {onErrorJumpToLabel=" + errorLabel + ", openFilesSequentially=true}", "FinishAction {}",
				"LabelAction " + errorLabel, "SpecifyTaskAction {task=a1}", "ExecuteTasksAction {}",
				"StopAction {message=" + application.getLocalizedString("migration.label.failedToOpenFileOrFolder") + "}"), actionsOf(sync));
	}

	/**
	 * Returns the simple class names in list order, so assertions check the order of the schedules
	 * as well as their kinds.
	 */
	private static List<String> typesOf(List<AbstractSchedule> schedules) {
		List<String> types = new ArrayList<>();
		schedules.forEach(schedule -> types.add(schedule.getClass().getSimpleName()));
		return types;
	}

}
