/*
 * Runs the update check and the feedback post against a local server process started from
 * stubs/maker-server. That process serves a downloads.xml written by the test and is handed a
 * records file, in which the tests look for what was sent. Each test points the program at the
 * server through the de.welribex.base.serverUrl system property. It then calls
 * ApplicationUtilities.checkForUpdates or NetworkHandler and checks the resulting window, dialog
 * message or recorded text. A TestApplication is started before each test, and any started server
 * process is destroyed after it.
 */
package test.de.welribex.base.util;

import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.net.NetworkHandler;
import de.welribex.base.util.ui.dialog.UpdateInformationFrame;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.de.welribex.base.TestApplication;

/**
 * The update check and the feedback against the stand-in for the maker's server in stubs/maker-server.
 */
public class ApplicationUtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestApplication application;
	/**
	 * This stays null until startServer runs, and stopServer destroys only a process that was
	 * started.
	 */
	private Process server;
	/**
	 * The records file is passed to the server process by startServer and read by records().
	 */
	private File records;

	@Before
	public void startApplication() {
		application = TestApplication.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	private void startServer(String offeredVersion) throws Exception {
		// This is the download list the server hands out: one entry for the offered version, whose
		// element text is the version history the tests compare.
		File downloads = folder.newFile("downloads.xml");
		records = new File(folder.getRoot(), "records.txt");
		Files.write(downloads.toPath(), ("<downloads><download language_id=\"1\" version=\"" + offeredVersion + "\" download_file_name=\"FrameworkTest-"
				+ offeredVersion + "-win.exe\">Version " + offeredVersion + "\n[new] Filters\n[fixed] Menus</download></downloads>").getBytes(StandardCharsets.UTF_8));
		// The server runs as a single-file Java program in its own JVM, with the downloads and
		// records files as its last two arguments.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/maker-server/MakerServer.java", "0", downloads.getPath(), records.getPath()).redirectErrorStream(true).start();
		// This blocks until the first output line, with standard error merged in. That line must
		// read "Listening on " followed by the URL the program then uses, so no request is made
		// before the server is up.
		String listening = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(listening, listening != null && listening.startsWith("Listening on "));
		System.setProperty("de.welribex.base.serverUrl", listening.substring("Listening on ".length()));
	}

	private void checkForUpdates() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The callback counts the latch down, so the wait ends when the check has finished,
		// whether it found an update, found none or failed. Thirty seconds without that fails the
		// test.
		ApplicationUtilities.checkForUpdates(application.getApplicationContext(), true, done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	/** Waits for the message dialog the update check shows, closes it and returns its message. */
	private static String closeMessageDialog() throws Exception {
		// This polls every 100 ms for up to 30 seconds, since the dialog appears asynchronously. A
		// dialog counts only if its content pane's first component is a JOptionPane; its message
		// is read before the window is disposed on the event thread.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					String message = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage().toString();
					EventQueue.invokeAndWait(window::dispose);
					return message;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message dialog was shown");
	}

	private String records() throws Exception {
		return new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void testNewerVersionOpensTheUpdateWindowWithItsVersionHistory() throws Exception {
		startServer("1.5");

		// The offered version text 1.5 comes back as a Double, and the history comes back as the
		// element text without its markup.
		assertEquals(Double.valueOf(1.5), NetworkHandler.getLatestApplicationVersion());
		assertEquals("Version 1.5\n[new] Filters\n[fixed] Menus", NetworkHandler.getLatestApplicationVersionHistory());
		checkForUpdates();
		// An empty task returns only after the events queued before it, so the update window
		// opened by the check is registered by the time of the assertion below.
		EventQueue.invokeAndWait(() -> { });

		assertNotNull(application.getUIManager().getLastRegisteredApplicationWindow(UpdateInformationFrame.class));
		// The records hold the check's request, with the application's name and version 1.0, the
		// language en, the platform WINDOWS and the log text Updatecheck.
		assertTrue(records().contains(">Framework Test;1.0;1;"));
		assertTrue(records().contains(";en;WINDOWS;"));
		assertTrue(records().contains(";Updatecheck</logtext>"));
	}

	@Test
	public void testEqualVersionSaysThereIsNoUpdate() throws Exception {
		startServer("1.0");

		checkForUpdates();

		// Offering the same version the application has, 1.0, gives the no-updates message
		// formatted with that version.
		assertEquals(application.getLocalizedString("dialog.UpdateCheckDialog.message.noUpdatesFound", "1.0"), closeMessageDialog());
	}

	@Test
	public void testServerThatCannotBeReachedGivesTheFailureMessage() throws Exception {
		// Binding port 0 takes a free port. Closing the socket at the end of the block leaves
		// nothing listening there, so the check cannot connect.
		try (ServerSocket unused = new ServerSocket(0)) {
			System.setProperty("de.welribex.base.serverUrl", "http://127.0.0.1:" + unused.getLocalPort() + "/");
		}

		checkForUpdates();

		assertEquals(application.getLocalizedString("dialog.UpdateCheckDialog.message.failure"), closeMessageDialog());
	}

	@Test
	public void testFeedbackIsPostedAndRecorded() throws Exception {
		startServer("1.0");

		NetworkHandler.Result result = NetworkHandler.postFeedback(85, "Ann", "ann@mail.example", "", "Works well\nThanks", true);

		// Result code 0 is what the assertion treats as a successful post.
		assertEquals(0, result.getResultCode());
		assertTrue(records().contains(">Ann</guest_username>"));
		// The newline in the posted comment reaches the records as the character reference &#10;,
		// escaped inside the XML.
		assertTrue(records().contains(">Works well&#10;Thanks</article_comment>"));
	}
}
