/*
 * Checks the menu configuration in two ways. One test reads the Windows menu file through
 * MenuConfiguration and inspects the resulting model. The other unmarshals the Windows and macOS
 * files directly with JAXB and walks every entry recursively. It requires a localized label for
 * each menu and entry, and a matching public handler method for each leaf.
 */
package test.de.welribex.base.configuration.menuConfig;

import de.welribex.base.configuration.menuConfig.MenuConfiguration;
import de.welribex.base.configuration.menuConfig.jaxb.model.Entry;
import de.welribex.base.configuration.menuConfig.jaxb.model.EntryType;
import de.welribex.base.configuration.menuConfig.jaxb.model.Menu;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuBar;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Test;

import test.de.welribex.base.TestApplication;

public class MenuConfigurationTest {
	/**
	 * Starts the shared test application, or reuses it, once before the tests of this class.
	 */
	@BeforeClass
	public static void startApplication() {
		TestApplication.start();
	}

	@Test
	public void testWindowsMenuFileIsReadIntoTheModel() {
		MenuConfiguration configuration = new MenuConfiguration();
		MenuBar menuBar = configuration.getMenuBarConfiguration();

		assertEquals("de.welribex.base.ui.frame.AbstractApplicationWindow", menuBar.getMainClass());
		List<String> menuIds = new ArrayList<>();
		for (Menu menu : menuBar.getMenu()) {
			menuIds.add(menu.getId());
		}
		// Menus keep the order of the file; index 0 has the APPLICATION type, while index 1, a
		// plain menu, has no type.
		assertEquals(Arrays.asList("menu.application", "menu.file", "menu.edit", "menu.task", "menu.view", "menu.window", "menu.help"), menuIds);
		assertEquals(MenuType.APPLICATION, menuBar.getMenu().get(0).getType());
		assertNull(menuBar.getMenu().get(1).getType());
		assertEquals("menu.window.minimizeWindow", configuration.getEntriesForMenuType(MenuType.WINDOW).get(0).getId());

		List<Entry> fileEntries = configuration.getEntriesForMenuWithID("menu.file");
		assertEquals(EntryType.SEPARATOR, fileEntries.get(2).getType());
		assertNull(fileEntries.get(0).getType());

		Entry pause = configuration.getEntryByID("menu.file.pauseTaskManager");
		assertEquals(EntryType.CHECKBOX, pause.getType());
		assertEquals(Boolean.TRUE, pause.isEnabled());

		Entry export = configuration.getEntryByID("menu.file.export");
		Entry exportSelected = configuration.getEntryByID("menu.file.export.archiveSelected");
		assertEquals(EntryType.SUBMENU, export.getType());
		// getEntryByID also finds entries nested in submenus, and returns the very object the
		// submenu holds.
		assertSame(exportSelected, export.getEntry().get(0));
		assertEquals("de.welribex.ttd.ui.frame.TaskListFrame", exportSelected.getHandlerClass());
		assertEquals("exportSelectedTasks", exportSelected.getHandlerMethod());
		assertEquals("VK_E", exportSelected.getAccelerator());
		// An absent enabled attribute stays null, which a Boolean keeps apart from false. A leaf
		// entry yields an empty list rather than null.
		assertNull(exportSelected.isEnabled());
		assertTrue(exportSelected.getEntry().isEmpty());
	}

	@Test
	public void testEveryEntryOfTheWindowsAndMacMenusHasALabelAndReachesAHandlerMethod() throws Exception {
		ResourceBundle baseStrings = ResourceBundle.getBundle("resources.localized.BaseLocalizedStrings");
		ResourceBundle programStrings = ResourceBundle.getBundle("resources.localized.LocalizedStrings");
		for (String platform : Arrays.asList("WINDOWS", "MACOS")) {
			// The files are unmarshalled directly, so both platforms are checked whatever platform
			// the test application uses.
			MenuBar menuBar = JAXBContext.newInstance(MenuBar.class).createUnmarshaller().unmarshal(
					new StreamSource(getClass().getResourceAsStream("/resources/config/MenuConfig_" + platform + ".xml")), MenuBar.class).getValue();
			assertEquals(7, menuBar.getMenu().size());
			for (Menu menu : menuBar.getMenu()) {
				assertTrue(menu.getLabel(), baseStrings.containsKey(menu.getLabel()) || programStrings.containsKey(menu.getLabel()));
				checkEntries(platform, menu.getEntry(), baseStrings, programStrings);
			}
		}
	}

	private void checkEntries(String platform, List<Entry> entries, ResourceBundle baseStrings, ResourceBundle programStrings) throws Exception {
		for (Entry entry : entries) {
			// Separators have neither label nor handler, so they are skipped.
			if (entry.getType() == EntryType.SEPARATOR) {
				continue;
			}
			// The assertion message names platform and entry, e.g. "MACOS menu.file.export".
			String where = platform + " " + entry.getId();
			assertTrue(where, baseStrings.containsKey(entry.getLabel()) || programStrings.containsKey(entry.getLabel()));
			// A submenu must hold entries; it needs no handler of its own, and only its children
			// are checked, by recursion.
			if (entry.getType() == EntryType.SUBMENU) {
				assertTrue(where, !entry.getEntry().isEmpty());
				checkEntries(platform, entry.getEntry(), baseStrings, programStrings);
				continue;
			}
			// DefaultMenuItemActionListener calls the method on the window of the handler class, or else on the application
			String handlerClass = entry.getHandlerClass() != null ? entry.getHandlerClass() : "de.welribex.ttd.application.TaskTillDawnApplication";
			// Class.forName throws for an unknown handler class, which ends the test as an error
			// rather than as a failed assertion.
			assertTrue(where, hasHandlerMethod(Class.forName(handlerClass), entry.getHandlerMethod()));
		}
	}

	private static boolean hasHandlerMethod(Class<?> handlerClass, String name) {
		for (Method method : handlerClass.getMethods()) {
			// A public method, inherited ones included, matches if it has the entry's name and
			// zero to two parameters that are all String. So handle(), handle(String) and
			// handle(String, String) pass, while handle(int) and handle(String, String, String) do
			// not.
			if (method.getName().equals(name) && method.getParameterCount() < 3
					&& Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
				return true;
			}
		}
		return false;
	}
}
