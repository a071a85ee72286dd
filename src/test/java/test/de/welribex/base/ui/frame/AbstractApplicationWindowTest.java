/*
 * Checks that escape closes a window that has escape-to-close enabled. The window must then be
 * disposed, removed from the UI manager, and have its last location and size stored in the
 * application's preferences. Setup and the escape action run on the event dispatch thread.
 */
package test.de.welribex.base.ui.frame;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.frame.AbstractApplicationWindow;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import org.junit.Test;

import test.de.welribex.base.TestApplication;

public class AbstractApplicationWindowTest {
	public static class TestWindow extends AbstractApplicationWindow<TestApplication.Context> {
		public TestWindow(TestApplication.Context context) {
			super(context);
			// DISPOSE_ON_CLOSE turns the posted WINDOW_CLOSING into disposal, which yields the
			// WINDOW_CLOSED event on which DefaultWindowListener stores the state and unregisters
			// the window.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
	}

	@Test
	public void testEscapeClosesTheWindowWhichIsThenUnregisteredWithItsPositionStored() throws Exception {
		TestApplication application = TestApplication.start();
		UIManager uiManager = application.getUIManager();
		// A one-element array lets the lambdas assign the window, since captured locals must be
		// effectively final.
		TestWindow[] window = new TestWindow[1];

		EventQueue.invokeAndWait(() -> {
			window[0] = new TestWindow(application.getApplicationContext());
			window[0].setAllowEscapeToCloseWindow(true);
			window[0].setSize(300, 200);
			uiManager.registerApplicationWindow(window[0]);
			uiManager.showWindow(window[0], false);
			window[0].setLocation(40, 50);
		});
		assertSame(window[0], uiManager.getLastRegisteredApplicationWindow(TestWindow.class));
		// the X server reports where it showed the window, and then the move, before the window is closed
		new Robot().waitForIdle();

		EventQueue.invokeAndWait(() -> {
			Object actionKey = window[0].getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			// Runs the action bound to escape, as a key press would; the action ignores its event,
			// so null is passed.
			window[0].getRootPane().getActionMap().get(actionKey).actionPerformed(null);
		});
		// closing and closed are delivered through the event queue
		for (int i = 0; i < 3; i++) {
			// Each empty invokeAndWait returns only after the events queued before it are handled.
			// This gives the closing event, and the closed event that follows it, their turn.
			EventQueue.invokeAndWait(() -> { });
		}

		assertFalse(window[0].isDisplayable());
		assertFalse(uiManager.isRegisteredApplicationWindow(window[0]));
		// TestWindow is not a NamedApplicationWindow, so its preference keys carry its class name.
		assertEquals(40, application.getPreferences().getInt("window.TestWindow_x", -1));
		assertEquals(50, application.getPreferences().getInt("window.TestWindow_y", -1));
		assertEquals(300, application.getPreferences().getInt("window.TestWindow_w", -1));
	}
}
