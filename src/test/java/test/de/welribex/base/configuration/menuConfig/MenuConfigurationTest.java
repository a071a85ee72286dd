package test.de.welribex.base.configuration.menuConfig;

import de.welribex.base.configuration.menuConfig.MenuConfiguration;
import de.welribex.base.configuration.menuConfig.jaxb.model.Entry;
import de.welribex.base.configuration.menuConfig.jaxb.model.EntryType;
import de.welribex.base.configuration.menuConfig.jaxb.model.Menu;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuBar;
import de.welribex.base.configuration.menuConfig.jaxb.model.MenuType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Test;

import test.de.welribex.base.TestApplication;

public class MenuConfigurationTest {
	@BeforeClass
	public static void startApplication() {
		TestApplication.start();
	}

	@Test
	public void testWindowsMenuFileIsReadIntoTheModel() {
		MenuConfiguration configuration = new MenuConfiguration();
		MenuBar menuBar = configuration.getMenuBarConfiguration();

		assertEquals("de.welribex.ttd.ui.frame.TaskListFrame", menuBar.getMainClass());
		List<String> menuIds = new ArrayList<>();
		for (Menu menu : menuBar.getMenu()) {
			menuIds.add(menu.getId());
		}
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
		assertSame(exportSelected, export.getEntry().get(0));
		assertEquals("de.welribex.ttd.ui.frame.TaskListFrame", exportSelected.getHandlerClass());
		assertEquals("exportSelectedTasks", exportSelected.getHandlerMethod());
		assertEquals("VK_E", exportSelected.getAccelerator());
		assertNull(exportSelected.isEnabled());
		assertTrue(exportSelected.getEntry().isEmpty());
	}
}
