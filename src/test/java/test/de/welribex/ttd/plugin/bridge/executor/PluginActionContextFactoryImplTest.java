/*
 * Builds an action context whose only variable is name, set to Alice, and checks how the context's
 * toolbox replaces variable references in text.
 */
package test.de.welribex.ttd.plugin.bridge.executor;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.bridge.executor.PluginActionContextFactoryImpl;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class PluginActionContextFactoryImplTest {
	@Test
	public void testReplaceTextVariablesInsertsSetVariablesAndDropsUnsetOnes() {
		PluginActionContextFactoryImpl factory = new PluginActionContextFactoryImpl(new TaskTillDawnApplicationContext(TaskTillDawnApplication.getInstance()));
		ActionContext context = factory.newContext(new Task.TaskBuilder().withId("task").build(), new Action.ActionBuilder().build(),
				Collections.singletonMap("name", "Alice"), Collections.emptyMap(), statusText -> { });

		// Each reference sits between U+001E marks, with the name before U+001F and a label after
		// it; unset is not in the map, so its whole reference drops out, giving "Hello " + "Alice"
		// + ", " + "Goodbye".
		String text = "Hello \u001ename\u001fYour name\u001e, \u001eunset\u001fNot set\u001eGoodbye";

		assertEquals("Hello Alice, Goodbye", context.getActionToolbox().replaceTextVariables(text));
	}
}
