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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

/**
 * The program started from WinStarter as a new user starts it (APPDATA and the preferences root
 * are set by the pom), and what the tests need to use its windows as a user does.
 */
public class ProgramFixture {
	private static final long TIMEOUT = 60000;

	public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			T result = onEdt(condition);
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	public static <T> T onEdt(Callable<T> callable) throws Exception {
		List<T> result = new ArrayList<>();
		List<Exception> error = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.add(callable.call());
			} catch (Exception e) {
				error.add(e);
			}
		});
		if (!error.isEmpty()) {
			throw error.get(0);
		}
		return result.get(0);
	}

	/** Returns every component of the given type under the given one that meets the condition. */
	public static <T> List<T> findAll(Component component, Class<T> type, Predicate<T> condition) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component) && condition.test(type.cast(component))) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(findAll(child, type, condition));
			}
		}
		return found;
	}

	public static <T> T find(Component component, Class<T> type, Predicate<T> condition) {
		List<T> found = findAll(component, type, condition);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Clicks the showing, enabled button with the given text as soon as there is one. */
	public static void click(String text) throws Exception {
		AbstractButton button = waitFor("a button \"" + text + "\"", () -> {
			for (Window window : Window.getWindows()) {
				AbstractButton found = window.isShowing() ? find(window, AbstractButton.class,
						b -> text.equals(b.getText()) && b.isShowing() && b.isEnabled()) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		// later, as the button may open a modal dialog; then wait until the click was handled
		EventQueue.invokeLater(button::doClick);
		EventQueue.invokeAndWait(() -> { });
	}

	public static File storage() {
		return new File(System.getenv("APPDATA"), "Task Till Dawn");
	}

	/** Removes the program's data and preferences, starts it and goes through the setup assistant. */
	public static TaskListFrame startAsNewUser() throws Exception {
		Preferences.userRoot().node("de/welribex/TaskTillDawn").removeNode();
		if (storage().exists()) {
			try (Stream<Path> paths = Files.walk(storage().toPath())) {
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
		return taskListFrame;
	}
}
