/*
 * Loads the bundled action pack through ActionPackFixture into a temporary folder and checks what
 * the resulting ActionPackPluginManager registers. It checks the counts of action, configurator
 * and converter classes, and that each action class has a configurator, a localized title and an
 * icon resource. It also checks that mapping a configurator back to its action agrees with looking
 * the action up by name.
 */
package test.de.welribex.ttd.manager;

import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.ttd.ActionPackFixture;

public class JarActionPackPluginManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testBundledPackRegistersItsActionsConfiguratorsAndConverters() throws Exception {
		ActionPackPluginManager manager = ActionPackFixture.loadActionPack(folder.getRoot());

		// The same count is expected for actions and configurators, which fits the per-action
		// configurator check in the loop below.
		assertEquals(73, manager.listActionClasses().size());
		assertEquals(73, manager.listConfiguratorClasses().size());
		assertEquals(6, manager.listTypeConverters().size());

		for (Class<Action<?, ?, ?>> actionClass : manager.listActionClasses()) {
			assertNotNull(actionClass.getName(), manager.getConfiguratorClassForActionClass(actionClass));
			String title = manager.getLocalizedStringForActionClass(actionClass, "title", null);
			// A null title, or one beginning with #, fails the check, and the message names the
			// class and the title found.
			assertTrue(actionClass.getName() + ": " + title, title != null && !title.startsWith("#"));
			// The icon path from ActionMetadata is resolved as a resource relative to the action
			// class itself.
			assertNotNull(actionClass.getName(), actionClass.getResource(actionClass.getAnnotation(ActionMetadata.class).icon()));
		}
		assertEquals(manager.getActionClassForName(ActionPackFixture.ACTIONS + "FilterFilesAction"),
				manager.getActionClassForConfiguratorClass(manager.getConfiguratorClassForName(
						"de.welribex.ttd.plugin.defaultActions.ui.configurator.FilterFilesActionConfigurator")));
	}
}
