/*
 * Drives the task editor through its Swing components: fields, buttons, lists and tables are found
 * by type and text, changed on the event dispatch thread, and the results are awaited in the
 * stored files or the window registry. The program is started once for the class, so all tests
 * share one application, task list and storage folder. Texts are looked up through the program's
 * localized strings, so the lookups match what the window shows. The main test saves a new task,
 * reads its file back, reopens it from the task list, renames it and saves again.
 */
package test.de.welribex.ttd.ui.frame;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.schedule.IntervalSchedule;
import de.welribex.ttd.storage.JSONTaskStorageProvider;
import de.welribex.ttd.ui.frame.TaskConfigurationFrame;
import de.welribex.ttd.ui.frame.TaskListFrame;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.model.TaskContainer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Test;

import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ProgramFixture.actionsOf;
import static test.de.welribex.ttd.ProgramFixture.click;
import static test.de.welribex.ttd.ProgramFixture.find;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

/**
 * The task editor of the program started from WinStarter, used as a user uses it.
 */
public class TaskConfigurationFrameTest {
	/**
	 * Static because startProgram sets both once before all tests of the class.
	 */
	private static TaskTillDawnApplication application;
	private static TaskListFrame taskListFrame;

	@BeforeClass
	public static void startProgram() throws Exception {
		taskListFrame = ProgramFixture.startAsNewUser();
		application = TaskTillDawnApplication.getInstance();
	}

	/**
	 * Resolves a resource key in the program's current language, the text the user sees on a
	 * component.
	 */
	private static String text(String key) {
		return application.getLocalizedString(key);
	}

	private static TaskConfigurationFrame openNewTask() throws Exception {
		// The open editors are copied before the new one is requested; the wait then accepts only
		// a showing frame missing from this copy, so an editor left open by an earlier test is
		// never taken for the new one.
		List<TaskConfigurationFrame> before = onEdt(() -> new ArrayList<>(
				application.getUIManager().getRegisteredApplicationWindows(TaskConfigurationFrame.class)));
		onEdt(() -> { application.handleNewTask(); return null; });
		return waitFor("a new editor", () -> {
			TaskConfigurationFrame frame = application.getUIManager().getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);
			return frame != null && !before.contains(frame) && frame.isShowing() ? frame : null;
		});
	}

	private static void clickIn(Component root, String text) throws Exception {
		// The first button whose text matches exactly is clicked with doClick, which fires its
		// action as a user's click would.
		onEdt(() -> { find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick(); return null; });
	}

	/** Double-clicks the action in the action library, as a user adds it to the task. */
	private static ActionConfigurator addAction(TaskConfigurationFrame frame, String configuratorName) throws Exception {
		return onEdt(() -> {
			@SuppressWarnings("unchecked")
			JList<Class<?>> library = find(frame, JList.class, l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof Class);
			ListModel<Class<?>> model = library.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				if (model.getElementAt(i).getSimpleName().equals(configuratorName)) {
					library.setSelectedIndex(i);
				}
			}
			// A MOUSE_CLICKED event with a click count of 2 at (5, 5) is dispatched straight to
			// the list as a double-click on the selected entry.
			library.dispatchEvent(new MouseEvent(library, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			JTable table = find(frame, JTable.class, t -> true);
			// The added action is expected in the table's last row, whose first column holds its
			// ActionConfiguratorContainer.
			return ((ActionConfiguratorContainer) table.getValueAt(table.getRowCount() - 1, 0)).getActionConfigurator();
		});
	}

	private static Task readTaskFromStorage(String name) {
		// A new provider reads the Tasks folder straight from disk, apart from the program's
		// repository; null until a task of that name is written, so waitFor keeps polling.
		for (Task task : new JSONTaskStorageProvider(new File(ProgramFixture.storage(), "Tasks").getPath()).loadTasks()) {
			if (task.getName().equals(name)) {
				return task;
			}
		}
		return null;
	}

	@Test
	public void testTaskWithLabelAndJumpAndAScheduleIsSavedThenEditedAndSavedAgain() throws Exception {
		TaskConfigurationFrame frame = openNewTask();
		onEdt(() -> {
			// The name field is found by its starting text, the localized title a new task gets.
			find(frame, JTextField.class, f -> f.getText().startsWith(text("window.TaskConfigurationFrame.label.untitledTask"))).setText("Loop");
			return null;
		});
		clickIn(frame, text("window.TaskConfigurationFrame.tab.actions"));
		ActionConfigurator label = addAction(frame, "LabelActionConfigurator");
		// The first text field in the label's configurator holds the label's name.
		onEdt(() -> { find(label.getContentPane(), JTextField.class, f -> true).setText("Again"); return null; });
		ActionConfigurator jump = addAction(frame, "JumpToLabelActionConfigurator");
		// The jump's combo box is not editable in this flow, so "Again" can only be selected
		// because the label was added before the jump; JComboBox ignores an item it does not list.
		onEdt(() -> { find(jump.getContentPane(), JComboBox.class, c -> true).setSelectedItem("Again"); return null; });
		clickIn(frame, text("window.TaskConfigurationFrame.tab.schedule"));
		onEdt(() -> {
			JRadioButton interval = find(frame, JRadioButton.class, b -> b.getText().equals(text("window.TaskConfigurationFrame.button.intervalExecution")));
			interval.doClick();
			// The interval value field is the first text field in the panel of the interval radio
			// button.
			find(interval.getParent(), JTextField.class, f -> true).setText("90");
			return null;
		});
		click(text("window.TaskConfigurationFrame.button.saveAndClose"));

		Task saved = waitFor("the saved task", () -> readTaskFromStorage("Loop"));
		assertEquals(Arrays.asList("LabelAction Again", "JumpToLabelAction {label=Again}"), actionsOf(saved));
		// every task can be run by hand, besides its interval of 90 minutes (the unit offered first)
		assertEquals(2, saved.getSchedules().size());
		// 90 in the first offered unit, minutes, is stored as 5400 seconds.
		assertEquals(90 * 60, ((IntervalSchedule) saved.getSchedules().get(1)).getIntervalInSeconds());

		// edit it again from the task list: the editor opens with its label and jump
		JList<?> tasks = waitFor("the task in the task list", () -> find(taskListFrame, JList.class,
				l -> l.getModel().getSize() == 1 && l.getModel().getElementAt(0) instanceof TaskContainer));
		// The editor is read in the same event dispatch call that opens it, so editSelectedTasks
		// must register it before returning.
		TaskConfigurationFrame editor = onEdt(() -> {
			tasks.setSelectedIndex(0);
			taskListFrame.editSelectedTasks();
			return application.getUIManager().getLastRegisteredApplicationWindow(TaskConfigurationFrame.class);
		});
		// The editor holds the saved task itself, identified by the same id.
		assertEquals(saved.getId(), editor.getTask().getId());
		// Two rows: the label and the jump.
		assertEquals(2, (int) onEdt(() -> find(editor, JTable.class, t -> true).getRowCount()));
		clickIn(editor, text("window.TaskConfigurationFrame.tab.metadata"));
		onEdt(() -> {
			// On the metadata tab the name field now shows "Loop", which identifies it.
			find(editor, JTextField.class, f -> f.getText().equals("Loop")).setText("Loop edited");
			return null;
		});
		click(text("window.TaskConfigurationFrame.button.saveAndClose"));
		Task edited = waitFor("the edited task", () -> readTaskFromStorage("Loop edited"));
		assertEquals(actionsOf(saved), actionsOf(edited));
		// Only the edited task's id remains in the repository, so saving an existing task replaced
		// it rather than adding a second one.
		assertEquals(Collections.singletonList(edited.getId()), onEdt(() -> {
			List<String> ids = new ArrayList<>();
			for (Task task : application.getTaskRepository().listTasks()) {
				ids.add(task.getId());
			}
			return ids;
		}));
	}

	@Test
	public void testEditorHasTheMenuBarWithPrintOnTheActionsTab() throws Exception {
		TaskConfigurationFrame frame = openNewTask();
		// The print item is looked up in the second menu of the editor's menu bar.
		JMenuItem print = onEdt(() -> find(frame.getJMenuBar().getMenu(1).getPopupMenu(), JMenuItem.class,
				i -> i.getText().equals(text("menu.file.print"))));
		assertNotNull(print);
		assertFalse(print.isEnabled());
		clickIn(frame, text("window.TaskConfigurationFrame.tab.actions"));
		assertTrue(onEdt(print::isEnabled));
		// The unsaved editor is disposed so it does not stay open for later tests.
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	public void testActionLibraryShowsTheTriggersCategoryByItsLabel() throws Exception {
		TaskConfigurationFrame frame = openNewTask();
		clickIn(frame, text("window.TaskConfigurationFrame.tab.actions"));
		List<Object> categories = onEdt(() -> {
			// The category list is the one whose first element is the localized label of the
			// library category.
			JList<?> list = find(frame, JList.class, l -> l.getModel().getSize() > 0
					&& text("panel.ActionConfigurationPanel.categories.library").equals(l.getModel().getElementAt(0)));
			List<Object> elements = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				elements.add(list.getModel().getElementAt(i));
			}
			return elements;
		});
		assertTrue(categories.toString(), categories.contains(text("panel.ActionConfigurationPanel.categories.triggers")));
		// The triggers category is shown by its localized label, never by the raw name.
		assertFalse(categories.contains("triggers"));
		onEdt(() -> { frame.dispose(); return null; });
	}
}
