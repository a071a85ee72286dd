/*
 * Starts the program with launch4j.exedir pointing at a folder that holds a file named portable
 * and an existing, empty data folder, and goes through the setup assistant. It checks that the
 * tasks and action packs folders and a portable.configuration file holding the licence acceptance
 * are created in that data folder. It then stores French as the language and checks, in a separate
 * JVM started with the same property, that the File menu reads Fichier.
 */
package test.de.welribex.ttd.application;

import de.welribex.ttd.application.TaskTillDawnApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

import test.de.welribex.ttd.ProgramFixture;

/**
 * The program started from a folder that holds a file named "portable", the folder of the
 * program's executable on Windows (launch4j.exedir).
 */
public class PortableModeTest {
	@Test
	public void testDataAndSettingsStayBesideTheProgramAndItsLanguageIsReadFromThereAtTheNextStart() throws Exception {
		// Paths are sorted in reverse so the deepest are deleted first and each folder is empty
		// when deleted, giving every run a fresh folder.
		File folder = new File("target/portable").getAbsoluteFile();
		if (folder.exists()) {
			try (Stream<Path> paths = Files.walk(folder.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// mkdirs creates target/portable, then the empty marker file is created in it; both steps
		// must succeed.
		assertTrue(new File(folder, "portable").getParentFile().mkdirs() && new File(folder, "portable").createNewFile());
		// a data folder that is already there, without its configuration
		File data = new File(folder, "Task Till Dawn data");
		assertTrue(data.mkdir());
		// This property names the folder the program starts from, and the next start is given it
		// again.
		System.setProperty("launch4j.exedir", folder.getPath());

		ProgramFixture.startThroughTheSetupAssistant();
		TaskTillDawnApplication application = TaskTillDawnApplication.getInstance();

		assertTrue(new File(data, "Tasks").isDirectory());
		assertTrue(new File(data, "Action Packs").isDirectory());
		Properties configuration = new Properties();
		// The settings are read from this properties file, and the licence date stored by the
		// assistant must be in it.
		try (InputStream in = new FileInputStream(new File(data, "portable.configuration"))) {
			configuration.load(in);
		}
		assertNotNull(configuration.getProperty("licenceAcceptedDate"));

		// as the preferences window stores the language
		application.getPreferences().put("language", "fr");
		// nextStart flushes the preferences before the new JVM starts, and that JVM prints the
		// text of menu.file in the stored language.
		assertEquals("Fichier", ProgramFixture.nextStart(Collections.singletonMap("launch4j.exedir", folder.getPath()), "menu.file").get("menu.file"));
	}
}
