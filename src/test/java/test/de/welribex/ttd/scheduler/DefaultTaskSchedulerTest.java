/*
 * Runs real tasks of the bundled action pack end to end through the scheduler and checks what they
 * leave behind: files on disk, the schedule's result metadata and the task's execution counts.
 * Each test builds a task from fixture actions, whose last two arguments name the variable an
 * action reads and the variable it writes, so one action's output flows into the next. The test
 * stores the task in the fixture's repository, starts it inside runAndWait and then inspects the
 * results. A fresh fixture per test keeps repositories apart, and the variable helper builds the
 * text reference that lets a text configuration pull in a variable through a converter option.
 */
package test.de.welribex.ttd.scheduler;

import de.welribex.ttd.plugin.bridge.task.PluginTaskWrapper;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.ManualSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.ttd.ActionPackFixture;
import test.de.welribex.ttd.ProgramFixture;

import static test.de.welribex.ttd.ActionPackFixture.CONVERTERS;
import static test.de.welribex.ttd.ActionPackFixture.action;
import static test.de.welribex.ttd.ActionPackFixture.task;

public class DefaultTaskSchedulerTest {
	static {
		// file dialogs drawn by AWT, which a test can use, instead of GTK's
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActionPackFixture fixture;

	@Before
	public void createScheduler() throws Exception {
		// A new fixture over its own Tasks folder for every test, so tasks and metadata of one
		// test never reach another.
		fixture = new ActionPackFixture(folder.newFolder("Tasks"));
	}

	/**
	 * A schedule with only an id; the tests start the task directly instead of waiting for this
	 * schedule to fire.
	 */
	private static ManualSchedule manual(String id) {
		return new ManualSchedule.ManualScheduleBuilder().withId(id).build();
	}

	/**
	 * Builds the inline variable reference that text fields expand. Control characters wrap the
	 * whole reference and separate its four fields: the variable name, the name once more, the
	 * full converter type and the converter option. For example, variable("copied",
	 * "FileConverter", "comma_separated_names") makes the text turn the copied files into their
	 * names.
	 */
	private static String variable(String name, String converter, String configuration) {
		return "\u001e" + name + "\u001f" + name + "\u001f" + CONVERTERS + converter + "\u001f" + configuration + "\u001e";
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void testActionsPassVariablesToTheNextActionOnRealFiles() throws Exception {
		File source = folder.newFolder("source");
		File target = new File(folder.getRoot(), "target");
		Files.write(new File(source, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(source, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		File log = new File(target, "log.txt");

		// The chain is: the listed files go into "files", CopyFilesAction reads "files" and puts
		// the copies into "copied", and the log text expands "copied" into names.
		Task task = task("copy", manual("copy-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files",
						Arrays.asList(new File(source, "a.txt").getPath(), new File(source, "b.txt").getPath())), null, "files"),
				action("CopyFilesAction", Collections.singletonMap("targetFolder", target.getPath()), "files", "copied"),
				action("WriteTextToFileAction", Map.of("file", log.getPath(),
						"text", "Copied: " + variable("copied", "FileConverter", "comma_separated_names")), null, null));
		fixture.repository.addTask(task);

		fixture.runAndWait("copy", () -> fixture.scheduler.executeTask("copy"));

		assertEquals("first", read(new File(target, "a.txt")));
		assertEquals("second", read(new File(target, "b.txt")));
		// The comma_separated_names option joins the names with a bare comma and no space, so two
		// copies give "a.txt,b.txt".
		assertEquals("Copied: a.txt,b.txt", read(log));
		ScheduleMetadata metadata = fixture.repository.getScheduleMetadata("copy-manual");
		assertEquals(ScheduleMetadata.ResultReason.SUCCESS, metadata.getResultReason());
		// Shows the run counts once as a success in the task metadata, not only in the schedule
		// result.
		assertEquals(1, fixture.repository.getTaskMetadata("copy").getSuccessfulExecutionCount().intValue());
	}

	@Test
	public void testFailingActionEndsTheExecutionAsFailed() throws Exception {
		File notAFolder = folder.newFile("plain.txt");
		File neverWritten = new File(folder.getRoot(), "never.txt");
		// The copy target lies inside a plain file, so CopyFilesAction cannot create it. The third
		// action must never run, which the missing never.txt proves afterwards.
		Task task = task("fail", manual("fail-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(notAFolder.getPath())), null, "files"),
				action("CopyFilesAction", Collections.singletonMap("targetFolder", new File(notAFolder, "sub").getPath()), "files", null),
				action("WriteTextToFileAction", Map.of("file", neverWritten.getPath(), "text", "done"), null, null));
		fixture.repository.addTask(task);

		fixture.runAndWait("fail", () -> fixture.scheduler.executeTask("fail"));

		ScheduleMetadata metadata = fixture.repository.getScheduleMetadata("fail-manual");
		assertEquals(ScheduleMetadata.ResultType.ERROR, metadata.getResultType());
		assertEquals(ScheduleMetadata.ResultReason.OTHER, metadata.getResultReason());
		// The failure description starts with the failing action's display name, so a user can
		// tell which step broke.
		assertTrue(metadata.getResultDescription(), metadata.getResultDescription().startsWith("Copy Files: "));
		assertFalse(neverWritten.exists());
		assertEquals(0, fixture.repository.getTaskMetadata("fail").getSuccessfulExecutionCount().intValue());
	}

	@Test
	public void testTriggerParametersReachTheActionContext() throws Exception {
		File log = new File(folder.getRoot(), "triggered.txt");
		Task source = task("source", manual("source-manual"));
		// The trigger has only an id. The triggering task reaches the action only through the
		// "SourceTask" parameter handed to scheduler.trigger below.
		Task triggered = task("triggered", new TaskTrigger("triggered-trigger", null, null, null, null),
				action("RetrieveTriggeringTaskAction", Collections.emptyMap(), null, "trigger"),
				action("WriteTextToFileAction", Map.of("file", log.getPath(),
						"text", "Started by " + variable("trigger", "TaskConverter", "taskname")), null, null));
		fixture.repository.addTask(source);
		// Only the triggered task gets metadata that marks it enabled; the source task serves
		// merely as the parameter value.
		fixture.repository.addTask(triggered, new TaskMetadata.TaskMetadataBuilder().withTaskId("triggered").withTaskEnabled(true).build());
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("SourceTask", new PluginTaskWrapper(source, fixture.repository));

		fixture.runAndWait("triggered", () -> fixture.scheduler.trigger("triggered", TaskTrigger.class, Collections.emptyMap(), parameters));

		// The TaskConverter option "taskname" turns the wrapped task "source" into the text "Task
		// source".
		assertEquals("Started by Task source", read(log));
	}

	@Test
	public void testWindowsProgramsAreCalledWithTheirOptions() throws Exception {
		// The program commands are expected as lines in the file named by the TTD_STUB_LOG
		// environment variable, so the test needs it set. Deleting the file first keeps lines of
		// an earlier run out of the comparison.
		File log = new File(System.getenv("TTD_STUB_LOG"));
		Files.deleteIfExists(log.toPath());
		Task task = task("evening", manual("evening-manual"),
				action("SpeakTextAction", Collections.singletonMap("text", "Good night"), null, null),
				action("QuitApplicationAction", Map.of("applicationName", "notepad.exe", "forceQuit", "true"), null, null),
				action("ShutdownAction", Collections.emptyMap(), null, null));
		fixture.repository.addTask(task);

		fixture.runAndWait("evening", () -> fixture.scheduler.executeTask("evening"));

		assertEquals(ScheduleMetadata.ResultReason.SUCCESS, fixture.repository.getScheduleMetadata("evening-manual").getResultReason());
		// the shutdown is started, not waited for
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms for at most 10000 ms until the shutdown line appears, then compares
		// the lines whatever the wait gave.
		while (!(log.exists() && read(log).contains("shutdown")) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// One line per program call, in action order: speech through PowerShell, then a forced
		// taskkill by image name, then an immediate shutdown.
		assertEquals(Arrays.asList(
				"PowerShell -NonInteractive -NoProfile -Command Add-Type -AssemblyName System.Speech; "
						+ "(New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('Good night'); [Environment]::Exit(1);",
				"taskkill /F /IM notepad.exe",
				"shutdown /s /t 0"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void testReplaceTextInFilesReplacesAMatchThatStartsInsideABrokenPartialMatch() throws Exception {
		File file = folder.newFile("text.txt");
		// The text and the pattern "aab" force a restart inside a failed partial match. At index
		// 1, "aa" matches and then a third "a" breaks it. The real match begins at index 2, so the
		// result is "xa" + "X", followed by the second "aab" as "X" and the untouched " aa".
		Files.write(file.toPath(), "xaaab aab aa".getBytes(StandardCharsets.UTF_8));
		Task task = task("replace", manual("replace-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(file.getPath())), null, "files"),
				action("ReplaceTextInFilesAction", Map.of("textToFind", "aab", "replacement", "X"), "files", null));
		fixture.repository.addTask(task);

		fixture.runAndWait("replace", () -> fixture.scheduler.executeTask("replace"));

		assertEquals("xaX X aa", read(file));
	}

	@Test
	public void testReplaceTextInFilesReplacesInAFileWhoseNameIsShorterThanThreeCharacters() throws Exception {
		// The file name has only two characters; the replacement must still succeed and rewrite
		// "aab" as "X".
		File file = folder.newFile("ab");
		Files.write(file.toPath(), "aab".getBytes(StandardCharsets.UTF_8));
		Task task = task("short", manual("short-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(file.getPath())), null, "files"),
				action("ReplaceTextInFilesAction", Map.of("textToFind", "aab", "replacement", "X"), "files", null));
		fixture.repository.addTask(task);

		fixture.runAndWait("short", () -> fixture.scheduler.executeTask("short"));

		assertEquals(ScheduleMetadata.ResultReason.SUCCESS, fixture.repository.getScheduleMetadata("short-manual").getResultReason());
		assertEquals("X", read(file));
	}

	@Test
	public void testReplaceTextAndConvertLineEndingsFailOnAListedFileThatIsMissing() throws Exception {
		File missing = new File(folder.getRoot(), "missing.txt");
		// Both actions get the same missing file; Map.of sets no iteration order, so each entry
		// runs as its own task, named after its action.
		Map<String, Map<String, String>> configurations = Map.of(
				"ReplaceTextInFilesAction", Map.of("textToFind", "aab", "replacement", "X"),
				"ConvertLineEndingsAction", Map.of("source", "windows", "target", "linux_macos"));
		for (Map.Entry<String, Map<String, String>> configuration : configurations.entrySet()) {
			String id = configuration.getKey();
			fixture.repository.addTask(task(id, manual(id + "-manual"),
					action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(missing.getPath())), null, "files"),
					action(id, configuration.getValue(), "files", null)));

			fixture.runAndWait(id, () -> fixture.scheduler.executeTask(id));

			ScheduleMetadata metadata = fixture.repository.getScheduleMetadata(id + "-manual");
			assertEquals(id, ScheduleMetadata.ResultType.ERROR, metadata.getResultType());
			// The error text must name the missing path, so a user can see which listed file broke
			// the run.
			assertTrue(metadata.getResultDescription(), metadata.getResultDescription().contains(missing.getPath()));
		}
	}

	@Test
	public void testRenameFilesSetsANewExtensionAfterTheDot() throws Exception {
		File file = folder.newFile("report.txt");
		Task task = task("rename", manual("rename-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(file.getPath())), null, "files"),
				action("RenameFilesAction", Map.of("operation", "rename", "text", "md", "scope", "extension"), "files", null));
		fixture.repository.addTask(task);

		fixture.runAndWait("rename", () -> fixture.scheduler.executeTask("rename"));

		assertTrue(new File(folder.getRoot(), "report.md").exists());
	}

	@Test
	public void testDecompressFilesExtractsBesideTheArchiveAndKeepsTheFilesReadable() throws Exception {
		// written by java.util.zip, as on Windows: the entries hold no unix modes
		File archive = new File(folder.getRoot(), "docs.zip");
		// Each entry's content is its own name, so an extracted file shows where it came from.
		// Both entries sit under one "docs" folder.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (String name : Arrays.asList("docs/a.txt", "docs/b.txt")) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		File log = new File(folder.getRoot(), "decompressed.txt");
		Task task = task("unzip", manual("unzip-manual"),
				action("SpecifyFilesAction", Collections.singletonMap("files", Collections.singletonList(archive.getPath())), null, "files"),
				action("DecompressFilesAction", Collections.emptyMap(), "files", "decompressed"),
				action("WriteTextToFileAction", Map.of("file", log.getPath(),
						"text", variable("decompressed", "FileConverter", "comma_separated_names")), null, null));
		fixture.repository.addTask(task);

		fixture.runAndWait("unzip", () -> fixture.scheduler.executeTask("unzip"));

		// The "decompressed" variable holds only the top folder "docs", not the two files inside
		// it.
		assertEquals("docs", read(log));
		File first = new File(folder.getRoot(), "docs/a.txt");
		assertEquals("docs/a.txt", read(first));
		// Without modes in the entries, the extracted files must still be readable by their owner.
		// Files.getPosixFilePermissions needs a POSIX file system.
		assertTrue(Files.getPosixFilePermissions(first.toPath()).contains(PosixFilePermission.OWNER_READ));
	}

	@Test
	public void testTakeFileFromListTakesTheFirstOfTheFilesTheUserPicked() throws Exception {
		File picked = folder.newFolder("picked");
		folder.newFile("picked/one.txt");
		folder.newFile("picked/two.txt");
		File log = new File(folder.getRoot(), "taken.txt");
		Task task = task("ask", manual("ask-manual"),
				action("AskForFilesAction", Map.of("title", "Pick", "mode", "files", "multiselect", "true"), null, "files"),
				action("TakeFileFromListAction", Collections.emptyMap(), "files", "file"),
				action("WriteTextToFileAction", Map.of("file", log.getPath(), "text", variable("file", "FileConverter", "filename")), null, null));
		fixture.repository.addTask(task);

		// The file dialog opens while the task runs, so the same block that starts the task also
		// picks the files. Checked exceptions of the pick are rethrown as AssertionError with
		// their cause.
		fixture.runAndWait("ask", () -> {
			fixture.scheduler.executeTask("ask");
			try {
				ProgramFixture.pickAllFilesIn(picked);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		assertEquals(ScheduleMetadata.ResultReason.SUCCESS, fixture.repository.getScheduleMetadata("ask-manual").getResultReason());
		// All files of the folder are picked, and TakeFileFromListAction keeps the first, whose
		// "filename" option gives "one.txt".
		assertEquals("one.txt", read(log));
	}

	@Test
	public void testPlayAudioPlaysAWaveFileToItsEndAndTheTaskGoesOn() throws Exception {
		// half a second of silence
		File sound = new File(folder.getRoot(), "silence.wav");
		// The format is 8000 frames a second, 16-bit mono, signed and little-endian, so one frame
		// takes 2 bytes. The 8000 zero bytes make 4000 frames, which is 4000 / 8000 = 0.5 s.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 4000), AudioFileFormat.Type.WAVE, sound);
		File log = new File(folder.getRoot(), "played.txt");
		Task task = task("play", manual("play-manual"),
				action("PlayAudioAction", Collections.singletonMap("file", sound.getPath()), null, null),
				action("WriteTextToFileAction", Map.of("file", log.getPath(), "text", "played"), null, null));
		fixture.repository.addTask(task);

		fixture.runAndWait("play", () -> fixture.scheduler.executeTask("play"));

		// The task must go on after playback, so both the success result and the text written by
		// the next action are checked.
		assertEquals(ScheduleMetadata.ResultReason.SUCCESS, fixture.repository.getScheduleMetadata("play-manual").getResultReason());
		assertEquals("played", read(log));
	}
}
