package test.de.welribex.ttd;

import de.welribex.ttd.WinStarter;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.ui.frame.TaskListFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Starts the program from WinStarter, with APPDATA pointing at target/appdata (set by the pom), goes
 * through the setup assistant as a user and stops the program again.
 */
public class WinStarterTest {
	private static final long TIMEOUT = 60000;

	private static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	private static AbstractButton findButton(Component component, String text) {
		if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()) && component.isShowing()) {
			return (AbstractButton) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				AbstractButton button = findButton(child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Clicks the showing button with the given text as soon as there is one. */
	private static void click(String text) throws Exception {
		AbstractButton button = waitFor("a button \"" + text + "\"", () -> {
			for (Window window : Window.getWindows()) {
				AbstractButton found = window.isShowing() ? findButton(window, text) : null;
				if (found != null && found.isEnabled()) {
					return found;
				}
			}
			return null;
		});
		// later, as the button may open a modal dialog; then wait until the click was handled
		EventQueue.invokeLater(button::doClick);
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	public void testFirstStartShowsTheSetupAssistantThenTheTaskListWithTheDefaultActions() throws Exception {
		File storage = new File(System.getenv("APPDATA"), "Task Till Dawn");
		Preferences preferences = Preferences.userRoot().node("de/welribex/TaskTillDawn");
		preferences.removeNode();
		if (storage.exists()) {
			try (Stream<Path> paths = Files.walk(storage.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}

		WinStarter.main(new String[0]);
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();

		click(application.getLocalizedString("common.button.next") + " >");
		// the licence step asks to agree before it goes on
		click(application.getLocalizedString("common.button.next") + " >");
		click(application.getLocalizedString("dialog.LicenceDialog.button.agree"));
		click(application.getLocalizedString("common.button.no"));
		click(application.getLocalizedString("common.button.next") + " >");
		click(application.getLocalizedString("common.button.no"));
		click(application.getLocalizedString("common.button.done"));

		TaskListFrame taskListFrame = waitFor("the task list window",
				() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		waitFor("the task list window to show", taskListFrame::isShowing);

		assertEquals(73, application.getActionPackPluginManager().listActionClasses().size());
		assertTrue(new File(storage, "Tasks").isDirectory());
		assertTrue(new File(storage, "Action Packs").isDirectory());
		Preferences started = application.getPreferences();
		assertNotEquals(0, started.getLong("licenceAcceptedDate", 0));
		assertEquals(false, started.getBoolean("checkForUpdatesOnStartup", true));

		EventQueue.invokeAndWait(application::handleQuit);
		assertTrue(!taskListFrame.isDisplayable() || !application.getUIManager().isRegisteredApplicationWindow(taskListFrame));
	}
}
