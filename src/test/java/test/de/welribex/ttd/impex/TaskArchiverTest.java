/*
 * Exports two tasks through the program's save dialog into a task archive, then imports that
 * archive back. The copies must have new ids, the localized imported-copy suffix on the name, the
 * same actions, a disabled state and membership of the Last import group. A second test imports a
 * plain text file and expects the import failed dialog and no new task. The program is started
 * once for the class as a new user, and both tests share its task repository.
 */
package test.de.welribex.ttd.impex;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ActionPackFixture.action;
import static test.de.welribex.ttd.ActionPackFixture.task;
import static test.de.welribex.ttd.ProgramFixture.find;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

/** Tasks exported to a task archive through the save dialog and imported back, as a user does. */
public class TaskArchiverTest {
	static {
		// file dialogs drawn by AWT, which a test can use, instead of GTK's
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	/**
	 * Holds each test's archive or non-archive file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set once in startProgram and shared by both tests, so task counts are compared with a count
	 * taken inside each test.
	 */
	private static TaskTillDawnApplication application;
	private static TaskRepository repository;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.startAsNewUser();
		application = TaskTillDawnApplication.getInstance();
		repository = application.getTaskRepository();
	}

	/**
	 * Describes each Start action by type, id, configuration, and input and output names, so an
	 * exported task and its imported copy can be compared.
	 */
	private static List<String> actionsOf(Task task) {
		List<String> actions = new ArrayList<>();
		for (Action action : task.getActions().get("Start")) {
			actions.add(action.getType() + " " + action.getId() + " " + action.getConfiguration().asMap()
					+ " " + (action.getInput1() == null ? null : action.getInput1().getName())
					+ " " + (action.getOutput() == null ? null : action.getOutput().getName()));
		}
		return actions;
	}

	private static ManualSchedule manual(String id) {
		return new ManualSchedule.ManualScheduleBuilder().withId(id).build();
	}

	@Test
	public void testExportedTasksAreImportedBackDisabledIntoTheLastImportGroup() throws Exception {
		// The first task passes the file list from SpecifyFilesAction to CopyFilesAction through
		// the variable files, so the archive must keep inputs and outputs as well as
		// configurations.
		List<Task> tasks = Arrays.asList(
				task("first", manual("first-manual"),
						action("SpecifyFilesAction", Collections.singletonMap("files", Arrays.asList("a.txt", "b.txt")), null, "files"),
						action("CopyFilesAction", Collections.singletonMap("targetFolder", "copies"), "files", null)),
				task("second", manual("second-manual"),
						action("WriteTextToFileAction", Map.of("file", "log.txt", "text", "done"), null, null)));
		for (Task task : tasks) {
			// Each task is stored enabled, so a disabled copy after the import comes from the
			// import itself.
			repository.addTask(task, new TaskMetadata.TaskMetadataBuilder().withTaskId(task.getId()).withTaskEnabled(true).build());
		}

		// The call is queued, as the export opens a modal save dialog that this thread must then
		// operate.
		EventQueue.invokeLater(() -> application.handleExportTaskArchive(tasks));
		FileDialog save = (FileDialog) waitFor("the save dialog", () -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof FileDialog && w.isShowing()).findFirst().orElse(null));
		// the user saves over the archive of an earlier export, which the dialog proposes by its name
		File archive = folder.newFile(application.getLocalizedString("application.multiTaskFilename", new Object[]{2}) + ".ttdta");
		// Pointing the dialog at the temporary folder makes it list that folder's files; the list
		// is awaited until it holds only the archive.
		onEdt(() -> { save.setDirectory(folder.getRoot().getPath()); return null; });
		java.awt.List files = waitFor("the archive in the dialog", () -> find(save, java.awt.List.class,
				l -> Arrays.asList(l.getItems()).equals(Collections.singletonList(archive.getName()))));
		onEdt(() -> {
			assertNotNull(find(save, TextField.class, f -> f.getText().equals(archive.getName())));
			files.select(0);
			Button saveButton = find(save, Button.class, b -> b.getLabel().equals("Save"));
			// Sending ACTION_PERFORMED to the Save button acts as a user's click, with the archive
			// also selected in the list.
			saveButton.dispatchEvent(new ActionEvent(saveButton, ActionEvent.ACTION_PERFORMED, saveButton.getActionCommand()));
			return null;
		});
		// The archive was created empty, so a positive length shows that the export has written
		// it.
		waitFor("the archive", () -> archive.length() > 0);
		// Counted before the import, as the repository also holds tasks from other tests.
		int before = repository.listTasks().size();

		EventQueue.invokeLater(() -> application.handleImportTaskArchives(Collections.singletonList(archive)));
		// Confirms with OK the dialog that the import shows.
		ProgramFixture.click("OK");

		// the group is stored as "Last import" and shown as application.importTaskGroup
		List<String> imported = waitFor("the imported tasks", () -> application.getTaskGroupManager().listTasksOfGroup("Last import"));
		assertEquals(2, imported.size());
		assertEquals(before + 2, repository.listTasks().size());
		// Imported tasks are compared in order with the exported ones, the first with the first
		// and the second with the second.
		for (int i = 0; i < 2; i++) {
			Task task = repository.getTask(imported.get(i));
			assertFalse(tasks.get(i).getId().equals(task.getId()));
			assertEquals(tasks.get(i).getName() + " " + application.getLocalizedString("application.importedCopy"), task.getName());
			assertEquals(actionsOf(tasks.get(i)), actionsOf(task));
			assertFalse(repository.getTaskMetadata(task.getId()).isTaskEnabled());
		}
	}

	@Test
	public void testFileThatIsNoArchiveShowsImportFailedAndAddsNoTask() throws Exception {
		// The file has the archive extension but holds plain text, so only its content can make
		// the import fail.
		File notAnArchive = Files.writeString(folder.newFile("x.ttdta").toPath(), "This is no task archive.").toFile();
		int before = repository.listTasks().size();

		EventQueue.invokeLater(() -> application.handleImportTaskArchives(Collections.singletonList(notAnArchive)));
		// Waits for a showing dialog whose title is the localized import failed title, which the
		// OK click then closes.
		waitFor("the import failed dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
				&& w instanceof Dialog && application.getLocalizedString("dialog.ImportFailedDialog.title").equals(((Dialog) w).getTitle())));
		ProgramFixture.click("OK");

		// The failed import leaves the number of tasks unchanged.
		assertEquals(before, repository.listTasks().size());
	}
}
