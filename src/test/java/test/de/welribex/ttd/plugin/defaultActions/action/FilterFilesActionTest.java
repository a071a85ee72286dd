/*
 * Runs FilterFilesAction directly, outside the scheduler, on four entries in a temporary folder:
 * report.txt, photo.jpg, .hidden.txt and the folder sub. Each test passes a relation, an
 * ignoreErrors flag and a list of condition maps through filter, which builds the action's
 * configuration. The returned list is then compared with the expected entries, which keep their
 * input order.
 */
package test.de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.bridge.executor.PluginActionContextFactoryImpl;
import de.welribex.ttd.plugin.defaultActions.action.FilterFilesAction;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterFilesActionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new test instance for each test, so the action, context and files are fresh
	 * every time.
	 */
	private final FilterFilesAction action = new FilterFilesAction();
	private ActionContext context;
	private File report;
	private File photo;
	private File hidden;
	private File subfolder;

	@Before
	public void createFiles() throws Exception {
		// The context defines the variable extension as .txt, which the first filename condition
		// refers to.
		context = new PluginActionContextFactoryImpl(new TaskTillDawnApplicationContext(TaskTillDawnApplication.getInstance()))
				.newContext(new Task.TaskBuilder().withId("task").build(), new Action.ActionBuilder().build(),
						Collections.singletonMap("extension", ".txt"), Collections.emptyMap(), statusText -> { });
		report = write("report.txt", "quarterly numbers");
		// A new char array is filled with U+0000, which UTF-8 encodes as one byte each, so this
		// file holds 2000 bytes, against 17 for report.txt and 6 for .hidden.txt.
		photo = write("photo.jpg", new String(new char[2000]));
		// The leading dot makes this the only entry the visibility test expects as invisible.
		hidden = write(".hidden.txt", "secret");
		subfolder = folder.newFolder("sub");
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Pairs the arguments as key, value, key, value; an odd count makes index i + 1 run past the
	 * array and throw.
	 */
	private static Map<String, String> condition(String... keysAndValues) {
		Map<String, String> condition = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			condition.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return condition;
	}

	@SafeVarargs
	private final List<File> filter(String relation, boolean ignoreErrors, Map<String, String>... conditions) throws Exception {
		Map<String, Object> configuration = new HashMap<>();
		configuration.put("relation", relation);
		configuration.put("ignoreErrors", String.valueOf(ignoreErrors));
		configuration.put("conditions", new ArrayList<>(Arrays.asList(conditions)));
		return action.run(context, configuration, Arrays.asList(report, photo, hidden, subfolder)).getReturnValue();
	}

	@SafeVarargs
	private final List<File> filter(Map<String, String>... conditions) throws Exception {
		return filter("all", false, conditions);
	}

	@Test
	public void testTextConditionsOnNamePathAndContent() throws Exception {
		// The text is a variable reference that the context resolves to .txt, so both .txt files
		// match.
		assertEquals(Arrays.asList(report, hidden), filter(condition("condition", "filename", "operator", "ends_with", "text", "\u001eextension\u001fExtension\u001e")));
		assertEquals(Arrays.asList(photo, subfolder), filter(condition("condition", "filename", "operator", "ends_not_with", "text", ".txt")));
		assertEquals(Arrays.asList(report), filter(condition("condition", "filename", "operator", "equals", "text", "report.txt")));
		assertEquals(Arrays.asList(photo), filter(condition("condition", "filename", "operator", "starts_with", "text", "ph")));
		// Every entry lies under the temporary root, so all four match.
		assertEquals(Arrays.asList(report, photo, hidden, subfolder), filter(condition("condition", "path", "operator", "starts_with", "text", folder.getRoot().getAbsolutePath())));
		assertEquals(Arrays.asList(report), filter(condition("condition", "content", "operator", "contains", "text", "numbers")));
		assertEquals(Arrays.asList(photo, hidden, subfolder), filter(condition("condition", "content", "operator", "contains_not", "text", "numbers")));
	}

	@Test
	public void testTypeVisibilityWritabilityAndExistence() throws Exception {
		assertEquals(Arrays.asList(subfolder), filter(condition("condition", "type", "operator", "equals", "type", "folder")));
		assertEquals(Arrays.asList(report, photo, hidden), filter(condition("condition", "type", "operator", "not_equal", "type", "folder")));
		assertEquals(Arrays.asList(hidden), filter(condition("condition", "visibility", "operator", "invisible")));
		assertEquals(Arrays.asList(report, photo, hidden, subfolder), filter(condition("condition", "writability", "operator", "writable")));
		// The deleted File stays in the input list, so exists_not matches it alone.
		assertTrue(report.delete());
		assertEquals(Arrays.asList(report), filter(condition("condition", "file", "operator", "exists_not")));
	}

	@Test
	public void testSizeInDecimalAndBinaryUnits() throws Exception {
		// Under relation all this condition drops the folder, so the size checks see only the
		// three files.
		Map<String, String> typeFile = condition("condition", "type", "operator", "equals", "type", "file");
		// At 2000 bytes, photo.jpg is the only file above 1 kb, while 17 and 6 bytes stay under 1
		// kib; a 1 tib bound admits all three.
		assertEquals(Arrays.asList(photo), filter(typeFile, condition("condition", "size", "operator", "larger_than", "text", "1", "unit", "kb")));
		assertEquals(Arrays.asList(report, hidden), filter(typeFile, condition("condition", "size", "operator", "less_than", "text", "1", "unit", "kib")));
		assertEquals(Arrays.asList(photo), filter(typeFile, condition("condition", "size", "operator", "equals", "text", "2000", "unit", "byte")));
		assertEquals(Arrays.asList(report, photo, hidden), filter(typeFile, condition("condition", "size", "operator", "less_than_or_equal", "text", "1", "unit", "tib")));
	}

	@Test
	public void testChangeDateConditions() throws Exception {
		Date now = new Date();
		// Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172800000, with 2L keeping the
		// product in long arithmetic.
		Date twoDaysAgo = new Date(now.getTime() - 2L * 24 * 60 * 60 * 1000);
		Files.setLastModifiedTime(photo.toPath(), FileTime.fromMillis(twoDaysAgo.getTime()));
		Files.setLastModifiedTime(report.toPath(), FileTime.fromMillis(now.getTime()));
		Files.setLastModifiedTime(hidden.toPath(), FileTime.fromMillis(now.getTime()));
		Files.setLastModifiedTime(subfolder.toPath(), FileTime.fromMillis(now.getTime()));
		String photoDay = new SimpleDateFormat("dd.MM.yyyy").format(twoDaysAgo);

		// photo.jpg, changed two days ago, is the only entry outside the last day; the others,
		// changed now, lie within 36 hours and within today.
		assertEquals(Arrays.asList(photo), filter(condition("condition", "change_date", "operator", "not_during_last", "text", "1", "unit", "days")));
		assertEquals(Arrays.asList(report, hidden, subfolder), filter(condition("condition", "change_date", "operator", "during_last", "text", "36", "unit", "hours")));
		assertEquals(Arrays.asList(photo), filter(condition("condition", "change_date", "operator", "on", "text", photoDay)));
		// Today's date as the bound: only the entry changed two days earlier lies before it.
		assertEquals(Arrays.asList(photo), filter(condition("condition", "change_date", "operator", "before_date", "text", new SimpleDateFormat("dd.MM.yyyy").format(now))));
		assertEquals(Arrays.asList(report, hidden, subfolder), filter(condition("condition", "change_date", "operator", "after_date", "text", photoDay)));
		assertEquals(Arrays.asList(report, hidden, subfolder), filter(condition("condition", "change_date", "operator", "today")));

		// photo.jpg is moved to 06:15 on that same day, between the bounds 06:14 and 06:16, and
		// relation all needs both time conditions to hold.
		Date morning = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(photoDay + " 06:15");
		Files.setLastModifiedTime(photo.toPath(), FileTime.fromMillis(morning.getTime()));
		assertEquals(Arrays.asList(photo), filter(condition("condition", "change_date", "operator", "before_time", "text", "06:16"),
				condition("condition", "change_date", "operator", "after_time", "text", "06:14")));
	}

	@Test
	public void testRelationsAllSomeAndNone() throws Exception {
		// text matches report.txt and .hidden.txt and hiddenOnly only .hidden.txt, so all keeps
		// their overlap, some their union and none the other two entries.
		Map<String, String> text = condition("condition", "filename", "operator", "contains", "text", ".txt");
		Map<String, String> hiddenOnly = condition("condition", "visibility", "operator", "invisible");

		assertEquals(Arrays.asList(hidden), filter("all", false, text, hiddenOnly));
		assertEquals(Arrays.asList(report, hidden), filter("some", false, text, hiddenOnly));
		assertEquals(Arrays.asList(photo, subfolder), filter("none", false, text, hiddenOnly));
	}

	@Test
	public void testUnreadableFilesFailOrAreSkippedAndInvalidConfigurationsFail() throws Exception {
		// Once report.txt is deleted its size cannot be read: with ignoreErrors it is left out,
		// without it the action fails naming its path.
		assertTrue(report.delete());
		Map<String, String> size = condition("condition", "size", "operator", "larger_than", "text", "0", "unit", "byte");

		assertEquals(Arrays.asList(photo, hidden, subfolder), filter("all", true, size));
		assertFailure("Failed to read the file \"" + report.getPath() + "\"", size);
		// many is not a number, so the configuration is rejected; an unknown condition name gets
		// its own message.
		assertFailure("The configuration of this action is invalid", condition("condition", "size", "operator", "equals", "text", "many", "unit", "byte"));
		assertFailure("The filter condition \"color\" is not supported", condition("condition", "color", "operator", "equals"));
	}

	@SafeVarargs
	private final void assertFailure(String messageStart, Map<String, String>... conditions) throws Exception {
		try {
			filter(conditions);
			fail("The action did not fail");
		} catch (ActionExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(messageStart));
		}
	}
}
