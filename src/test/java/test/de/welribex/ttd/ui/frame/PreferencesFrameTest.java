/*
 * Starts the program as a new user, chooses German in the preferences window and closes it, then
 * checks the stored language preference and the texts shown at a later start. Swing calls run on
 * the event dispatch thread through onEdt, and waitFor polls until the preferences window is
 * registered.
 */
package test.de.welribex.ttd.ui.frame;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.ui.frame.PreferencesFrame;

import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Map;

import javax.swing.JComboBox;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ProgramFixture.find;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

public class PreferencesFrameTest {
	@Test
	public void testLanguageChosenInThePreferencesIsStoredAndShownAtTheNextStart() throws Exception {
		ProgramFixture.startAsNewUser();
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();
		onEdt(() -> { application.handlePreferences(); return null; });
		PreferencesFrame preferences = waitFor("the preferences window",
				() -> application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class));

		onEdt(() -> {
			// The language list is found as the combo box with five entries; closing through a
			// WINDOW_CLOSING event, as the window's close button sends it, is what stores the
			// choice.
			find(preferences, JComboBox.class, c -> c.getItemCount() == 5).setSelectedItem("Deutsch");
			preferences.dispatchEvent(new WindowEvent(preferences, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// This is read right after the close event without waiting, so the preference must be
		// stored while that event is handled.
		assertEquals("de", application.getPreferences().get("language", null));

		// the program's menus and the action pack's titles are German
		Map<String, String> shown = ProgramFixture.nextStart(Collections.emptyMap(), "menu.file", "JumpToLabelAction");
		// Both a key of the program's own resources and an action pack title are checked, so both
		// must follow the stored language.
		assertEquals("Datei", shown.get("menu.file"));
		assertEquals("Zur Sprungmarke springen", shown.get("JumpToLabelAction"));
	}
}
