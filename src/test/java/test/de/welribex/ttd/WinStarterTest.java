package test.de.welribex.ttd;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.ui.frame.TaskListFrame;

import java.awt.EventQueue;
import java.io.File;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Starts the program from WinStarter, with APPDATA pointing at target/appdata (set by the pom), goes
 * through the setup assistant as a user and stops the program again.
 */
public class WinStarterTest {
	@Test
	public void testFirstStartShowsTheSetupAssistantThenTheTaskListWithTheDefaultActions() throws Exception {
		TaskListFrame taskListFrame = ProgramFixture.startAsNewUser();
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		File storage = ProgramFixture.storage();

		// This is the number of action classes the default pack provides. It changes whenever the
		// pack does.
		assertEquals(73, application.getActionPackPluginManager().listActionClasses().size());
		assertTrue(new File(storage, "Tasks").isDirectory());
		assertTrue(new File(storage, "Action Packs").isDirectory());
		Preferences started = application.getPreferences();
		assertNotEquals(0, started.getLong("licenceAcceptedDate", 0));
		// The setup assistant was answered No. The default of true makes a missing key fail too.
		assertEquals(false, started.getBoolean("checkForUpdatesOnStartup", true));

		EventQueue.invokeAndWait(application::handleQuit);
		// After quitting, the window is either no longer displayable or no longer registered.
		assertTrue(!taskListFrame.isDisplayable() || !application.getUIManager().isRegisteredApplicationWindow(taskListFrame));
	}
}
