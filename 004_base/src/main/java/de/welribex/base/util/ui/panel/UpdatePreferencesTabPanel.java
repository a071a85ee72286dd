/*
 * A preferences tab with a checkbox for checking for updates at startup and a button that runs an
 * update check right away. The checkbox state is kept in the application's Preferences under a key
 * and default given by the caller. Clicking the button shows a progress animation beside it,
 * disables this tab and the parent frame, and hands ApplicationUtilities.checkForUpdates a
 * callback that clears the animation and re-enables both. Toggling the checkbox marks the tab
 * dirty.
 */
package de.welribex.base.util.ui.panel;

import de.welribex.base.Starter;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.ui.frame.AbstractPreferencesFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdatePreferencesTabPanel extends AbstractPreferencesTabPanel {

	private JCheckBox checkForUpdatesOnStartupButton;
	private JButton checkForUpdatesButton;
	/**
	 * Preference key under which the checkbox state is stored, not the setting's value.
	 */
	private String checkForUpdatesOnStartup;
	private boolean checkForUpdatesOnStartupDefault;
	
	private AbstractPreferencesFrame<?> parentFrame;
	
	
	public UpdatePreferencesTabPanel(AbstractPreferencesFrame<?> parentFrame, String checkForUpdatesOnStartup, boolean checkForUpdatesOnStartupDefault) {
		this.parentFrame = parentFrame;
		this.checkForUpdatesOnStartup = checkForUpdatesOnStartup;
		this.checkForUpdatesOnStartupDefault = checkForUpdatesOnStartupDefault;
		initUI();
	}

	
	private void initUI() {
		VerticalFlowLayout layout = new VerticalFlowLayout(false);
		setLayout(layout);
		
		UIManager uiManager = Starter.getApplication().getUIManager();
		
		checkForUpdatesOnStartupButton = new JCheckBox(Starter.getApplication().getLocalizedString("panel.UpdatePreferencesTabPanel.button.checkForUpdatesOnStartup"));
		checkForUpdatesOnStartupButton.setOpaque(false);
		checkForUpdatesButton = new JButton(Starter.getApplication().getLocalizedString("panel.UpdatePreferencesTabPanel.button.checkNow"));
		
		JLabel label = new JLabel();
		// Holds the progress icon while a check runs; its preferred size is fixed so showing or
		// clearing the icon does not resize it.
		label.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		label.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		JLabel spacerLabel = new JLabel();
		spacerLabel.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		spacerLabel.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(5), 0, 0, 0));
		// same size as the progress label on the other side, keeps the button centered
		panel.add(spacerLabel);
		panel.add(checkForUpdatesButton);
		panel.add(label);
		panel.setOpaque(false);
		layout.addLayoutComponent(null, panel);
		
		add(checkForUpdatesOnStartupButton);
		add(panel);
		
		// The callback may be run off the event thread, so the icon reset and re-enabling are
		// queued onto the Swing event thread.
		Runnable enableRunnable = () -> {
			EventQueue.invokeLater(() -> {
				label.setIcon(null);
				enableUI();
			});
		};
		
		checkForUpdatesButton.addActionListener((e) -> {
			final ImageIcon icon = ImageBuilder.buildFor("/resources/_progress.gif");
			label.setIcon(icon);
			// Registering the label as observer makes the animated GIF repaint the label as its
			// frames advance.
			icon.setImageObserver(label);
			
			// The controls are disabled before the check starts, so the button cannot start a
			// second check while one is running.
			disableUI();
			ApplicationUtilities.checkForUpdates(parentFrame.getApplicationContext(), parentFrame, true, enableRunnable);
		});
		
		ActionListener dirtyListener = (ActionEvent e) -> {
			setDirty();
		};
		
		checkForUpdatesOnStartupButton.addActionListener(dirtyListener);
	}
	
	
	private void enableUI() {
		parentFrame.enableUI();
		
		checkForUpdatesOnStartupButton.setEnabled(true);
		checkForUpdatesButton.setEnabled(true);
	}
	
	private void disableUI() {
		parentFrame.disableUI();
		
		checkForUpdatesOnStartupButton.setEnabled(false);
		checkForUpdatesButton.setEnabled(false);
	}
	
	
	@Override
	public void savePreferences() {
		// Writes under the key passed to the constructor, so the same key must be read at startup.
		Starter.getApplication().getPreferences().putBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupButton.isSelected());
	}

	
	@Override
	public void loadPreferences() {
		final Preferences preferences = Starter.getApplication().getPreferences();
		// Uses the constructor's default when no value is stored under the key yet.
		checkForUpdatesOnStartupButton.setSelected(preferences.getBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupDefault));
	}

}
