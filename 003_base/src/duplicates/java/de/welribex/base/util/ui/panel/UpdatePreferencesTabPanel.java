package de.welribex.base.util.ui.panel;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.ui.frame.AbstractPreferencesFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdatePreferencesTabPanel extends AbstractPreferencesTabPanel
{
	private JCheckBox checkForUpdatesOnStartupButton;
	private JButton checkForUpdatesButton;
	private JLabel checkForUpdatesAnimationLabel;
	
	private AbstractPreferencesFrame parentFrame;
	private String checkForUpdatesOnStartup;
	private boolean checkForUpdatesOnStartupDefault;
	
	/**
	 * Default constructor
	 * @param parentFrame The parent frame (i.e. the window where this panel is added to)
	 * @param checkForUpdatesOnStartup The name of the "check for updates on startup" parameter that should be updated
	 * when the user changes settings
	 * @param checkForUpdatesOnStartupDefault The default setting for "check for updates on startup"
	 */
	public UpdatePreferencesTabPanel(AbstractPreferencesFrame parentFrame, String checkForUpdatesOnStartup, boolean checkForUpdatesOnStartupDefault)
	{
		this.parentFrame = parentFrame;
		this.checkForUpdatesOnStartup = checkForUpdatesOnStartup;
		this.checkForUpdatesOnStartupDefault = checkForUpdatesOnStartupDefault;
		initUI();
	}
	
	/**
	 * Initializes the UI
	 */
	private void initUI()
	{
		setLayout(new VerticalFlowLayout());
		
		UIManager uiManager = Starter.getApplication().getUIManager();
		
		// Default checkbox margins with some extra space on top
		Insets defaultCheckboxMargins = javax.swing.UIManager.getInsets("CheckBox.margin");
		// Ten dots of extra top space, scaled to pixels; it is applied only off macOS below.
		Insets currentCheckboxMargins = new Insets(
				defaultCheckboxMargins.top+uiManager.getPixelsForDots(10),
				defaultCheckboxMargins.left,
				defaultCheckboxMargins.bottom,
				defaultCheckboxMargins.right);
		
		checkForUpdatesOnStartupButton = new JCheckBox(
				Starter.getApplication().getLocalizedString("panel.UpdatePreferencesTabPanel.button.checkForUpdatesOnStartup"));
		checkForUpdatesOnStartupButton.setOpaque(false);
		
		checkForUpdatesButton = new JButton(
				Starter.getApplication().getLocalizedString("panel.UpdatePreferencesTabPanel.button.checkNow"));
		
		checkForUpdatesAnimationLabel = new JLabel();
		// Size and preferred size are both fixed so the layout keeps room for the icon while it is
		// empty.
		checkForUpdatesAnimationLabel.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		checkForUpdatesAnimationLabel.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		
		JLabel checkForUpdatesSpacerLabel = new JLabel();
		checkForUpdatesSpacerLabel.setSize(uiManager.getPixelsForDots(20), uiManager.getPixelsForDots(20));
		checkForUpdatesSpacerLabel.setPreferredSize(uiManager.getPixelsForDots(new Dimension(20, 20)));
		
		// Below the "Check for updates on startup" checkbox, a "Check for updates now" button is placed.
		// The spacer, the "Check for Updates" button and the progress animation are placed inside a JPanel
		// that's below checkForUpdatesOnStartupButton.
		JPanel checkForUpdatesPanel = new JPanel();
		checkForUpdatesPanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(5), 0, 0, 0));
		// The empty spacer is as wide as the animation label, so the button stays centred in this
		// panel whether or not the animation shows.
		checkForUpdatesPanel.add(checkForUpdatesSpacerLabel);
		checkForUpdatesPanel.add(checkForUpdatesButton);
		checkForUpdatesPanel.add(checkForUpdatesAnimationLabel);
		checkForUpdatesPanel.setOpaque(false);
		
		add(checkForUpdatesOnStartupButton);
		add(checkForUpdatesPanel);
		
		// On Windows and GNU/Linux, apply the custom margin previously determined.
		if (Starter.getApplication().getPlatform() != AbstractApplication.Platform.MACOS)
		{
			checkForUpdatesOnStartupButton.setMargin(currentCheckboxMargins);
		}
		
		// Create a runnable to re-enable the settings button and reset the progress animation
		final Runnable reenableSettingsButtonRunnable = new Runnable()
		{			
			@Override
			public void run()
			{	
				// Re-enable the UI (on the EDT)
				EventQueue.invokeLater(new Runnable()
				{
					@Override
					public void run() 
					{
						checkForUpdatesAnimationLabel.setIcon(null);
						enableUI();
					}
				});
			}
		};
		
		// Add listener to the "Check for Updates" button
		checkForUpdatesButton.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				ImageIcon progressAnimation = ImageBuilder.buildFor("/resources/_progress.gif");
				checkForUpdatesAnimationLabel.setIcon(progressAnimation);
				// Lets the label be repainted as the animated image advances.
				progressAnimation.setImageObserver(checkForUpdatesAnimationLabel);
				
				// Disable UI items that change the user settings
				disableUI();
				
				// Check for updates
				ApplicationUtilities.checkForUpdates(parentFrame, true, reenableSettingsButtonRunnable);
			}
		});
		
		// Create a listener on the checkForUpdatesOnStartupButton that marks the parent window as dirty when its' state is changed
		ActionListener updatePrefTabListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{ 
				// Mark the window dirty
				getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
			}
		};
		checkForUpdatesOnStartupButton.addActionListener(updatePrefTabListener);
		
		// Runs last because it needs the checkbox built above; setSelected fires no action event,
		// so loading never marks the window dirty.
		loadPreferences();
	}
	
	/**
	 * Enables changing data.
	 */
	private void enableUI()
	{
		parentFrame.enableUI();
		checkForUpdatesOnStartupButton.setEnabled(true);
		checkForUpdatesButton.setEnabled(true);
	}
	
	/**
	 * Disables changing any data.
	 */
	private void disableUI()
	{
		parentFrame.disableUI();
		checkForUpdatesOnStartupButton.setEnabled(false);
		checkForUpdatesButton.setEnabled(false);
	}

	@Override
	public void savePreferences()
	{
		Starter.getApplication().getPreferences().putBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupButton.isSelected());
	}
	
	@Override
	public void loadPreferences()
	{
		Preferences prefs = Starter.getApplication().getPreferences();
		// Falls back to the constructor's default when nothing is stored under this key.
		checkForUpdatesOnStartupButton.setSelected(prefs.getBoolean(checkForUpdatesOnStartup, checkForUpdatesOnStartupDefault));
	}
}
