/*
 * Drives the running program's task list window and checks each change in the in-memory repository
 * and in the files the program stores. The program is started once for the whole class, so the
 * window, the repository and the storage folder are shared by all tests, and each test works with
 * its own task names and ids. Swing is touched only through onEdt. waitFor polls a condition until
 * it holds or yields a value, which covers list updates and file writes that finish after the
 * triggering call. Actions that open a modal dialog are queued with invokeLater, so the test
 * thread stays free to fill in or click the dialog.
 */
package test.de.welribex.ttd.ui.frame;

import de.welribex.base.ui.list.JExtendedList;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.storage.JSONTaskStorageProvider;
import de.welribex.ttd.ui.frame.TaskListFrame;
import de.welribex.ttd.ui.model.TaskContainer;
import de.welribex.ttd.ui.model.TaskListModel;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.UIManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Test;

import test.de.welribex.ttd.ActionPackFixture;
import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ProgramFixture.actionsOf;
import static test.de.welribex.ttd.ProgramFixture.click;
import static test.de.welribex.ttd.ProgramFixture.find;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

/**
 * The task list window of the program started from WinStarter: what it does to a stored task and
 * to task groups, checked in the program's repository and in the files it keeps.
 */
public class TaskListFrameTest {
	/**
	 * Static because the program is started once in startProgram and then reused by every test.
	 */
	private static TaskTillDawnApplication application;
	private static TaskListFrame taskListFrame;

	@BeforeClass
	public static void startProgram() throws Exception {
		taskListFrame = ProgramFixture.startAsNewUser();
		application = TaskTillDawnApplication.getInstance();
	}

	/** A task with a jump to a label and that label, stored as the task editor stores one. */
	private static Task storeTask(String name) {
		TaskRepository repository = application.getTaskRepository();
		Action jump = new Action.ActionBuilder().withType(ActionPackFixture.ACTIONS + "JumpToLabelAction")
				.withConfiguration(new ImmutableHashMap<String, Object>(Collections.singletonMap("label", "End"))).build();
		Action label = new Action.ActionBuilder().withType(ActionPackFixture.ACTIONS + "LabelAction").withLabel("End")
				.withConfiguration(new ImmutableHashMap<String, Object>()).build();
		// The task and its manual schedule each draw an id from the repository's nextId, so they
		// cannot clash with stored tasks. TaskBuilder copies the fixture task and only sets its
		// name.
		Task task = new Task.TaskBuilder(ActionPackFixture.task(repository.nextId(),
				new ManualSchedule.ManualScheduleBuilder().withId(repository.nextId()).build(), jump, label)).withName(name).build();
		// Metadata marks the task enabled with zero counts, so the disable and enable steps start
		// from a known stored flag.
		repository.addTask(task, new TaskMetadata.TaskMetadataBuilder().withTaskId(task.getId()).withTaskEnabled(true)
				.withSuccessfulExecutionCount(BigInteger.ZERO).withTotalExecutionCount(BigInteger.ZERO).build());
		return task;
	}

	private static void selectTask(String taskId) throws Exception {
		// The task list is told apart from the group list by its TaskListModel.
		JList<?> tasks = onEdt(() -> find(taskListFrame, JList.class, l -> l.getModel() instanceof TaskListModel));
		// The list may not show a newly stored task yet, so indexOf is polled. Its -1 becomes null
		// so that waitFor keeps waiting.
		int index = waitFor("the task in the task list", () -> {
			int i = ((TaskListModel) tasks.getModel()).indexOf(taskId);
			return i == -1 ? null : i;
		});
		onEdt(() -> { tasks.setSelectedIndex(index); return null; });
	}

	private static Task stored(String name) {
		// Returns the first task with exactly that name, or null so waitFor can poll until it
		// appears.
		for (Task task : application.getTaskRepository().listTasks()) {
			if (task.getName().equals(name)) {
				return task;
			}
		}
		return null;
	}

	/** The stored enabled flag of the task; none while its file is being written. */
	private static Boolean enabledOnDisk(String taskId) {
		// A new storage provider reads the Tasks folder afresh on each call, so the flag reflects
		// what was written, not the repository in memory.
		for (TaskMetadata metadata : new JSONTaskStorageProvider(new File(ProgramFixture.storage(), "Tasks").getPath()).loadTaskMetadatas()) {
			if (metadata.getTaskId().equals(taskId)) {
				return metadata.isTaskEnabled();
			}
		}
		return null;
	}

	/** The groups and their task ids as groups.configuration holds them; none while it is being written. */
	private static Map<String, List<String>> groupsOnDisk() {
		try (Reader reader = Files.newBufferedReader(new File(ProgramFixture.storage(), "groups.configuration").toPath(), StandardCharsets.UTF_8)) {
			Map<String, List<String>> groups = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, List<String>>>() { }.getType());
			// Gson gives null for an empty file; like a read or parse error while the program is
			// writing, this becomes an empty map that fails the callers' conditions, so waitFor
			// tries again.
			return groups != null ? groups : Collections.emptyMap();
		} catch (IOException | JsonParseException e) {
			return Collections.emptyMap();
		}
	}

	/** Types the value into the input dialog that the program shows and presses its OK. */
	private static void answerInputDialog(String value) throws Exception {
		JTextField field = waitFor("an input dialog", () -> {
			for (Window window : Window.getWindows()) {
				// Takes the first text field in any dialog that is showing.
				JTextField found = window instanceof JDialog && window.isShowing() ? find(window, JTextField.class, f -> true) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		onEdt(() -> { field.setText(value); return null; });
		// The OK label comes from the look and feel's OptionPane text, because the input dialog
		// uses it.
		click(UIManager.getString("OptionPane.okButtonText"));
	}

	@Test
	public void testStoredTaskIsDisabledEnabledDuplicatedAndRemoved() throws Exception {
		Task task = storeTask("Tidy up");
		String id = task.getId();
		// Selects "All tasks", the first entry of the group list, so the task list shows every
		// stored task.
		onEdt(() -> { find(taskListFrame, JList.class, l -> l.getModel().getSize() > 0 && "All tasks".equals(l.getModel().getElementAt(0)))
				.setSelectedIndex(0); return null; });
		selectTask(id);

		onEdt(() -> { taskListFrame.disableSelectedTasks(); return null; });
		waitFor("the task to be disabled", () -> Boolean.FALSE.equals(enabledOnDisk(id)));
		onEdt(() -> { taskListFrame.enableSelectedTasks(); return null; });
		waitFor("the task to be enabled", () -> Boolean.TRUE.equals(enabledOnDisk(id)));

		// an editor opens for the copy, which is stored when it is saved
		onEdt(() -> { taskListFrame.duplicateSelectedTasks(); return null; });
		click(application.getLocalizedString("window.TaskConfigurationFrame.button.saveAndClose"));
		// The copy is named after the original followed by the localized copy title, and it shows
		// up only after the editor saves it.
		Task copy = waitFor("the stored copy", () -> stored("Tidy up " + application.getLocalizedString("window.TaskListFrame.task.copyTitle")));
		assertEquals(actionsOf(task), actionsOf(copy));

		// in "All tasks" the program asks before it removes
		selectTask(id);
		// showTaskRemovalConfirmationDialog is queued rather than run through onEdt, because its
		// dialog would block until the button is clicked.
		EventQueue.invokeLater(taskListFrame::showTaskRemovalConfirmationDialog);
		click(application.getLocalizedString("common.button.ok"));
		waitFor("the task to be removed", () -> application.getTaskRepository().getTask(id) == null);
		for (Task onDisk : new JSONTaskStorageProvider(new File(ProgramFixture.storage(), "Tasks").getPath()).loadTasks()) {
			assertFalse(onDisk.getId().equals(id));
		}
		// Removing the original must leave the copy made from it in place.
		assertNotNull(application.getTaskRepository().getTask(copy.getId()));
	}

	@Test
	public void testRemovedTaskLeavesTheSelectionOfTheTaskList() throws Exception {
		// the model and the list as the window joins them
		TaskListModel model = new TaskListModel();
		JExtendedList<TaskContainer> list = onEdt(() -> {
			JExtendedList<TaskContainer> tasks = new JExtendedList<TaskContainer>(model);
			for (String id : Arrays.asList("first", "last")) {
				model.addTask(ActionPackFixture.task(id, new ManualSchedule.ManualScheduleBuilder().withId(id + "-manual").build()),
						null, null, null, null, null, Collections.emptySet());
			}
			tasks.setSelectedIndex(1);
			return tasks;
		});

		onEdt(() -> model.removeTask("last"));

		// Removing the selected task must clear the selection instead of leaving it on a row that
		// no longer exists.
		assertTrue(onEdt(list::isSelectionEmpty));
	}

	@Test
	public void testGroupIsAddedRenamedGivenATaskAndRemovedAndGroupsConfigurationFollows() throws Exception {
		String id = storeTask("Weekly report").getId();

		// addGroup is queued for the same reason as the removal dialog: its input dialog waits for
		// an answer.
		EventQueue.invokeLater(taskListFrame::addGroup);
		answerInputDialog("Reports");
		waitFor("the new group on disk", () -> groupsOnDisk().keySet().equals(Set.of("All tasks", "Reports")));

		// The group list is found by its two entries, and the new group at index 1 is selected for
		// the rename.
		onEdt(() -> { find(taskListFrame, JList.class, l -> l.getModel().getSize() == 2 && "Reports".equals(l.getModel().getElementAt(1)))
				.setSelectedIndex(1); return null; });
		EventQueue.invokeLater(taskListFrame::editSelectedGroup);
		answerInputDialog("Weekly reports");
		waitFor("the renamed group on disk", () -> groupsOnDisk().keySet().equals(Set.of("All tasks", "Weekly reports")));

		// as the window does when the task is dropped on the group
		application.getTaskGroupManager().addTask("Weekly reports", id);
		waitFor("the task in the group on disk", () -> Arrays.asList(id).equals(groupsOnDisk().get("Weekly reports")));

		// "Weekly reports" is still the selected group, so that is the group removed.
		EventQueue.invokeLater(taskListFrame::removeSelectedGroup);
		// the task stays in "All tasks"
		waitFor("the group removed on disk", () -> {
			Map<String, List<String>> groups = groupsOnDisk();
			return groups.keySet().equals(Set.of("All tasks")) && groups.get("All tasks").contains(id);
		});
	}
}
