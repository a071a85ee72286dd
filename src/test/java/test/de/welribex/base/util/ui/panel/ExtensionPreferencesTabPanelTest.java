/*
 * Builds an action pack jar holding one test action class and adds it through the Extensions tab
 * of the preferences window by picking it in a file dialog. It then checks that saving stages the
 * pack, the next start loads it, and after removal a later start neither loads nor keeps it. The
 * program runs in this JVM through ProgramFixture. Each next start runs in a separate JVM, and the
 * action class names it prints are compared. File dialogs are switched to AWT's own so the fixture
 * can operate them.
 */
package test.de.welribex.base.util.ui.panel;

import de.welribex.base.util.ui.panel.ExtensionPreferencesTabPanel;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.ui.frame.PreferencesFrame;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ProgramFixture.find;
import static test.de.welribex.ttd.ProgramFixture.onEdt;
import static test.de.welribex.ttd.ProgramFixture.waitFor;

/** An extra action pack added in Preferences > Extensions is loaded at the next start and removed again. */
public class ExtensionPreferencesTabPanelTest {
	static {
		// file dialogs drawn by AWT, which a test can use, instead of GTK's
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	/**
	 * Holds the download folder with the pack file, and is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The extra pack's one action: it returns a fixed text. */
	@ActionMetadata(configurator = "", properties = "")
	public static class FixedTextAction implements Action<Void, Void, String> {
		/**
		 * Returns the fixed text and ignores the context, parameters and both inputs; the test
		 * checks only whether this class is among the loaded ones.
		 */
		public ActionResult<String> run(ActionContext context, Map<String, Object> parameters, Void input1, Void input2) {
			return new ActionResult<>("fixed");
		}
	}

	/**
	 * Set once the test has started the program, and read by the helpers below.
	 */
	private static TaskTillDawnApplication application;

	/** Opens the preferences on their Extensions tab and returns that tab's panel. */
	private static ExtensionPreferencesTabPanel openExtensionsTab() throws Exception {
		// Waits until no preferences window is registered, so the window found next is the newly
		// opened one and not a window left from before.
		waitFor("no preferences window", () -> application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class) == null);
		onEdt(() -> { application.handlePreferences(); return null; });
		PreferencesFrame preferences = waitFor("the preferences window",
				() -> application.getUIManager().getLastRegisteredApplicationWindow(PreferencesFrame.class));
		String tab = application.getLocalizedString("window.AbstractPreferencesFrame.button.preferencesExtension");
		// The tab is chosen by clicking, on the event thread, the button whose text is the
		// localized tab name. The panel is then awaited until it shows.
		onEdt(() -> { find(preferences, JButton.class, b -> tab.equals(b.getText())).doClick(); return null; });
		return waitFor("the Extensions tab", () -> find(preferences, ExtensionPreferencesTabPanel.class, p -> p.isShowing()));
	}

	private static JButton buttonWithTip(ExtensionPreferencesTabPanel tab, String key) {
		String tip = application.getLocalizedString(key);
		// The add and remove buttons are matched by their localized tool tip.
		return find(tab, JButton.class, b -> tip.equals(b.getToolTipText()));
	}

	/** The packs the tab lists; call it on the EDT. */
	private static List<Object> listed(ExtensionPreferencesTabPanel tab) {
		// Takes the first JList under the tab and casts its model to DefaultListModel, so its
		// entries can be copied into a list for comparison.
		return Arrays.asList(((DefaultListModel<?>) find(tab, JList.class, l -> true).getModel()).toArray());
	}

	@Test
	public void testActionPackAddedIsLoadedAtTheNextStartAndRemovedAgain() throws Exception {
		String action = FixedTextAction.class.getName();
		// The pack is written alone into a fresh folder, because pickAllFilesIn selects every file
		// of that folder.
		File pack = new File(folder.newFolder("download"), "FixedText.ttdap");
		// The entry path is the class name with dots as slashes, for example
		// test/de/welribex/base/util/ui/panel/ExtensionPreferencesTabPanelTest$FixedTextAction.class.
		// Its bytes are copied from the test class path.
		String entry = action.replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(pack));
				InputStream classFile = FixedTextAction.class.getResourceAsStream("/" + entry)) {
			jar.putNextEntry(new JarEntry(entry));
			classFile.transferTo(jar);
		}

		ProgramFixture.startAsNewUser();
		application = TaskTillDawnApplication.getInstance();
		// on the class path alone, the action is not loaded: only the packs' own classes are
		assertFalse(application.getActionPackPluginManager().listActionClasses().contains(FixedTextAction.class));
		// This is where the pack is expected to end up: the plugin directory, under the same file
		// name.
		File installed = new File(application.getPluginDirectory(), pack.getName());
		String save = application.getLocalizedString("common.button.save");

		ExtensionPreferencesTabPanel tab = openExtensionsTab();
		JButton add = onEdt(() -> buttonWithTip(tab, "panel.ExtensionPreferencesTabPanel.button.addExtension"));
		// The click is queued rather than made on this thread, as the add button opens a modal
		// file dialog that this thread must then operate.
		EventQueue.invokeLater(add::doClick);
		ProgramFixture.pickAllFilesIn(pack.getParentFile());
		waitFor("the pack in the list", () -> listed(tab).equals(Arrays.asList(pack.getName())));
		ProgramFixture.click(save);
		// Saving only stages the pack in an install folder inside the plugin directory; it is not
		// yet in place.
		assertTrue(new File(installed.getParentFile(), "install/" + pack.getName()).isFile());

		// The next start, in a new JVM, moves the staged pack into place and loads its class, as
		// the printed names and the file checks below show.
		String loaded = ProgramFixture.nextStart(Collections.emptyMap()).get("actionClasses");
		assertTrue(loaded, loaded.contains(action));
		assertTrue(installed.isFile());
		assertFalse(new File(installed.getParentFile(), "install/" + pack.getName()).exists());

		// the user removes it again, in the preferences opened anew
		ExtensionPreferencesTabPanel again = openExtensionsTab();
		assertEquals(Arrays.asList(pack.getName()), onEdt(() -> listed(again)));
		onEdt(() -> {
			find(again, JList.class, l -> true).setSelectedIndex(0);
			buttonWithTip(again, "panel.ExtensionPreferencesTabPanel.button.removeExtension").doClick();
			return null;
		});
		ProgramFixture.click(save);
		// Removal is deferred as well: saving records the file name under the preference key
		// removeExtension.ttdap.0.
		assertEquals(pack.getName(), application.getPreferences().get("removeExtension.ttdap.0", null));

		loaded = ProgramFixture.nextStart(Collections.emptyMap()).get("actionClasses");
		// After that start, the list begins with the default pack's actions and lacks the test
		// action, and the pack file is gone.
		assertTrue(loaded, loaded.startsWith("[de.welribex.ttd.plugin.defaultActions."));
		assertFalse(loaded, loaded.contains(action));
		assertFalse(installed.exists());
	}
}
