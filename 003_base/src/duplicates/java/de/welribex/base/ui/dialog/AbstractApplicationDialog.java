/*
 * Base JDialog that ties each dialog to the application instance from Starter, sets a
 * platform-specific icon when it is built, and forwards localisation and UI-manager lookups to
 * that application. Escape handling is switched on and off by binding or unbinding an "escape" key
 * in the root pane's focused-window input map. setSize and setPreferredSize convert their
 * arguments from dots to pixels through the application's UI manager before passing them on.
 * setMinimumSize passes its value through unchanged and cannot be overridden.
 */
package de.welribex.base.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * AbstractApplicationDialog class<br>
 * <br>
 * provides basic functionality for the JDialogs used in an application<br>
 */
public class AbstractApplicationDialog extends JDialog {
	
	private boolean allowEscape = false;
	/**
	 * Assigned once per instance, after the superclass constructor returns and before the icon is
	 * applied, so the getters and size overrides use the application that was current at creation.
	 */
	private AbstractApplication application = Starter.getApplication();
	
	public AbstractApplicationDialog(Window parent, Dialog.ModalityType modalityType) {
		super(parent, modalityType);
		
		// set preset app icon
		setDefaultDialogIcon();
	}
	
	/**
	 * Picks a PNG under /resources for macOS or Windows and checks that it resolves on the
	 * classpath before building it; otherwise it falls back to the unsuffixed default_dialog_icon
	 * resource, and if neither resolves the dialog keeps its inherited icon.
	 */
	private void setDefaultDialogIcon() {
		String fileName = null;
		
		AbstractApplication.Platform platform = Starter.getApplication().getPlatform();
		
		switch (platform) {
			case MACOS:
				fileName = "default_dialog_icon_mac.png";
				break;
			case WINDOWS:
				fileName = "default_dialog_icon_win.png";
				break;
			default:
				break;
		}
		
		URL iconURL = getClass().getResource("/resources/" + fileName);
		
		if (iconURL != null) {
			setIconImage(ImageBuilder.buildFor("/resources/" + fileName).getImage());
		} else {
			iconURL = getClass().getResource("/resources/default_dialog_icon");
			
			if (iconURL != null) {
				setIconImage(ImageBuilder.buildFor("/resources/default_dialog_icon").getImage());
			}
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	public AbstractApplication getApplication(){
		return application;
	}

	public UIManager getUIManager() {
		return application.getUIManager();
	}

	public String getLocalizedString(String id) {
		return application.getLocalizedString(id);
	}

	public String getLocalizedString(String id, Object... parameter) {
		return application.getLocalizedString(id, parameter);
	}

	/**
	 * default closes the dialog while propagating the windowClosingEvent
	 * 
	 * @param allowEscape
	 */
	public void setAllowEscapeToCloseDialog(boolean allowEscape) {
		// The action posts a WINDOW_CLOSING event to the system event queue instead of disposing
		// directly, so the dialog's default close operation and any window listeners run as they
		// would for the title-bar close button.
		setAllowEscapeToExecuteAction(allowEscape, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getToolkit().getSystemEventQueue().postEvent(new WindowEvent(AbstractApplicationDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * @param allowEscape
	 * @param escapeAction
	 */
	public void setAllowEscapeToExecuteAction(boolean allowEscape, Action escapeAction) {
		// The maps change only on a state transition: enabling while already enabled keeps the
		// action registered earlier, and disabling while already disabled does nothing. To swap
		// the action, disable first and then enable with the new one.
		if (!allowEscape) {
			// remove
			if (this.allowEscape) {
				KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

				// Putting null removes the key stroke's entry, so Escape no longer resolves to any
				// action.
				rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, null);

				rootPane.getActionMap().put("escape", null);
			}
		} else {
			if (!this.allowEscape) {
				KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

				// WHEN_IN_FOCUSED_WINDOW fires the binding whichever component inside the dialog
				// currently holds focus.
				rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "escape");

				rootPane.getActionMap().put("escape", escapeAction);
			}
		}

		// Recorded after the maps are updated so the next call can tell whether a transition is
		// happening.
		this.allowEscape = allowEscape;
	}

	@Override
	public void setSize(int width, int height) {
		// For example, setSize(400, 300) reaches the superclass as the UI manager's pixel values
		// for 400 and 300 dots.
		super.setSize(getApplication().getUIManager().getPixelsForDots(width), getApplication().getUIManager().getPixelsForDots(height));
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(getApplication().getUIManager().getPixelsForDots(preferredSize));
	}
	
	// ///////////////////////////////////
	// #SETTING THE MINIMUM SIZE
	// ///////////////////////////////////
	@Override
	final public void setMinimumSize(Dimension minimumSize) {
		super.setMinimumSize(minimumSize);
	}
	// ///////////////////////////////////
}
