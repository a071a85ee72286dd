package test.de.welribex.ttd;

import de.welribex.ttd.WinStarter;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.ui.frame.TaskListFrame;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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

	/**
	 * Polls the condition on the EDT every 100 ms for up to 60 seconds. It is met once it returns
	 * anything other than null or Boolean.FALSE, so a condition may return a component or a
	 * boolean. An exception thrown by the condition ends the wait at once.
	 */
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

	/**
	 * Runs the callable on the EDT and waits for it. This must not be called from the EDT, where
	 * invokeAndWait throws.
	 */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		List<T> result = new ArrayList<>();
		List<Exception> error = new ArrayList<>();
		// The lists carry the result and the exception out of the lambda. An Error such as a
		// failed assertion is not caught here, so invokeAndWait reports it as an
		// InvocationTargetException.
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
		// The result itself may be null.
		return result.get(0);
	}

	/** Returns every component of the given type under the given one that meets the condition. */
	public static <T> List<T> findAll(Component component, Class<T> type, Predicate<T> condition) {
		// Depth first, a container before its children, so find returns the first match in
		// component order.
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
				// Only showing windows count. A disabled button does not count either, so a click
				// waits until its button becomes enabled.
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

	/**
	 * Picks every file of the folder in the AWT file dialog that is showing, as a user does, and
	 * confirms. Tests that use it set sun.awt.disableGtkFileDialogs, so that the dialog is AWT's.
	 */
	public static void pickAllFilesIn(File directory) throws Exception {
		FileDialog dialog = (FileDialog) waitFor("the file dialog",
				() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof FileDialog && w.isShowing()).findFirst().orElse(null));
		// The dialog fills its lists after the directory changes, so the file list is waited for.
		EventQueue.invokeAndWait(() -> dialog.setDirectory(directory.getPath()));
		// The file list is taken to be the multiple-mode list with as many items as the folder
		// holds. list() returns null if the folder does not exist.
		int count = directory.list().length;
		java.awt.List files = waitFor("the files in the dialog",
				() -> find(dialog, java.awt.List.class, l -> l.isMultipleMode() && l.getItemCount() == count));
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < count; i++) {
				files.select(i);
			}
			// The AWT dialog's button label is not localized. An AWT Button has no doClick, so the
			// action event is dispatched to it.
			Button ok = find(dialog, Button.class, b -> b.getLabel().equals("OK"));
			ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
		});
	}

	/** Each action of the task as its type's simple name and its label, or else its configuration. */
	public static List<String> actionsOf(Task task) {
		List<String> actions = new ArrayList<>();
		for (Action action : task.getActions().get("Start")) {
			// For example, CopyFilesAction without a label and with configuration
			// {targetFolder=copies} gives "CopyFilesAction {targetFolder=copies}". The TreeMap
			// sorts the keys, so the text is stable.
			actions.add(action.getType().substring(action.getType().lastIndexOf('.') + 1) + " " + (action.getLabel() != null
					? action.getLabel() : action.getConfiguration() == null ? "{}" : new TreeMap<>(action.getConfiguration().asMap())));
		}
		return actions;
	}

	public static File storage() {
		return new File(System.getenv("APPDATA"), "Task Till Dawn");
	}

	/** Removes the program's data and preferences, then starts it through the setup assistant. */
	public static TaskListFrame startAsNewUser() throws Exception {
		Preferences.userRoot().node("de/welribex/TaskTillDawn").removeNode();
		if (storage().exists()) {
			try (Stream<Path> paths = Files.walk(storage().toPath())) {
				// Reverse order deletes the files before their folders.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}

		return startThroughTheSetupAssistant();
	}

	/** Starts the program from WinStarter, agrees to the licence and answers No to the other steps. */
	public static TaskListFrame startThroughTheSetupAssistant() throws Exception {
		WinStarter.main(new String[0]);
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		// The Next button's text carries " >" after the localized word.
		String next = application.getLocalizedString("common.button.next") + " >";
		String done = application.getLocalizedString("common.button.done");

		click(next);
		// the licence step asks to agree before it goes on
		click(next);
		click(application.getLocalizedString("dialog.LicenceDialog.button.agree"));
		// Each step is answered No. The loop then clicks Done if a showing window has it, or else
		// Next.
		boolean last;
		do {
			click(application.getLocalizedString("common.button.no"));
			last = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && find(window, AbstractButton.class, b -> done.equals(b.getText())) != null) {
						return true;
					}
				}
				return false;
			});
			click(last ? done : next);
		} while (!last);

		TaskListFrame taskListFrame = waitFor("the task list window",
				() -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		// The window can be registered before it shows.
		waitFor("the task list window to show", taskListFrame::isShowing);
		return taskListFrame;
	}

	/**
	 * Starts the program again in a JVM of its own, as the user's next start, with the given system
	 * properties; returns what {@link #main} printed of it.
	 */
	public static Map<String, String> nextStart(Map<String, String> properties, String... what) throws Exception {
		// Flushing lets the new JVM read the preferences this one changed.
		TaskTillDawnApplication.getInstance().flushPreferences();
		// The new JVM gets the same class path and preferences root, so it sees this user's
		// settings.
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-Djdk.gtk.version=3"));
		// ProcessBuilder passes each argument as it is, without a shell, so values need no
		// quoting.
		properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
		command.add(ProgramFixture.class.getName());
		command.addAll(Arrays.asList(what));
		// Errors show in the test's output. Standard output is read until the process ends.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Map<String, String> printed = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// Only lines of the form "=key=value" are kept, and the key ends at the second
				// '='. For example, "=menu.file=Fichier" maps menu.file to Fichier. A key must not
				// contain '='.
				if (line.startsWith("=")) {
					printed.put(line.substring(1, line.indexOf('=', 1)), line.substring(line.indexOf('=', 1) + 1));
				}
			}
		}
		process.waitFor();
		return printed;
	}

	/**
	 * The next start: starts the program from WinStarter, waits for the task list and prints, for
	 * each argument, the program's text of that key, or the title of the default action of that
	 * name, and the names of the loaded action classes; then ends.
	 */
	public static void main(String[] args) throws Exception {
		WinStarter.main(new String[0]);
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		waitFor("the task list window", () -> application.getUIManager().getLastRegisteredApplicationWindow(TaskListFrame.class));
		ActionPackPluginManager actions = application.getActionPackPluginManager();
		// UTF-8 on the raw descriptor matches the reader in nextStart, whatever the default
		// charset is.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		for (String key : args) {
			// Keys ending in "Action" name a default action, and its title is printed.
			out.println("=" + key + "=" + (key.endsWith("Action")
					? actions.getLocalizedStringForActionClass(actions.getActionClassForName(ActionPackFixture.ACTIONS + key), "title", null)
					: application.getLocalizedString(key)));
		}
		List<String> names = new ArrayList<>();
		actions.listActionClasses().forEach(actionClass -> names.add(actionClass.getName()));
		out.println("=actionClasses=" + names);
		// The program's windows would keep the JVM running.
		System.exit(0);
	}
}
