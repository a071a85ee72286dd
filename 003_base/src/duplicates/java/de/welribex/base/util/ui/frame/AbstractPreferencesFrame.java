package de.welribex.base.util.ui.frame;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.button.JTabButton;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.util.UIUtil;
import de.welribex.base.util.ui.panel.AbstractPreferencesTabPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Preferences window showing one panel per tab, with a toolbar button for each. On platforms other
 * than macOS it also has Save and Cancel buttons.
 */
public abstract class AbstractPreferencesFrame extends AbstractApplicationWindow
{

	private JButton cancelButton;
	private JButton saveButton;
	private JPanel currentTab, contentPanel;
	
	protected interface PreferencesTab
	{
		public String name();
	}
	
	/**
	 * The TreeMap orders tabs by natural ordering, so keys must be Comparable, for example enum
	 * constants. That order becomes the toolbar order.
	 */
	private SortedMap<PreferencesTab, AbstractPreferencesTabPanel> tabs = new TreeMap<PreferencesTab, AbstractPreferencesTabPanel>();
	
	/**
	 * Default constructor
	 */
	public AbstractPreferencesFrame()
	{
		super();
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);		
		// Escape behaves like Cancel: it asks before discarding changes.
		setAllowEscapeToExecuteAction(true, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// If the close operation was disabled / changes are being saved, don't do anything.
				if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE)
				{
					return;
				}
				
				// If the user has explicitly discarded the changes, or there's no changes, close the frame
				if (showDiscardChangesDialog() || !isDirty())
				{
					dispose();
				}
			}
		});
		
		// Initialize the tab classes
		initTabs(tabs);
		
		// Then, initialize the UI
		initUI();
	}
	
	/**
	 * Disables changing any data.
	 */
	public void disableUI()
	{
		// On macOS, there are no save / cancel buttons
		if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS)
		{
			cancelButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
		
		// DO_NOTHING_ON_CLOSE doubles as the busy flag checked by the Escape, Save, Cancel and
		// window-closing handlers.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * Enables changing data.
	 */
	public void enableUI()
	{
		// On macOS, there are no save / cancel buttons
		if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS)
		{
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Initializes panels for the preferences tabs and populates a map that maps the tab type
	 * to its corresponding panel
	 * @param tabs Map to add the tab panels to
	 */
	protected abstract void initTabs(SortedMap<PreferencesTab, AbstractPreferencesTabPanel> tabs);
	
	/**
	 * Initializes the UI
	 */
	private void initUI()
	{
		setTitle(getLocalizedString("window.AbstractPreferencesFrame.title"));
				
		// Add layout & icon
		setLayout(new BorderLayout());

		// on windows
		if (getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS)
		{
			setIconImage(ImageBuilder.buildFor("/resources/preferences_window_icon_win.png").getImage());
		}
		
		// Content panel
		contentPanel = new JPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
		add(contentPanel, BorderLayout.CENTER);
		
		List<JTabButton> tabButtons = new ArrayList<JTabButton>();
		
		// One toolbar button per tab
		for (PreferencesTab tab : tabs.keySet())
		{
			// Tab names must be non-empty. For example, "GENERAL" looks up the key suffix
			// "General" and the icon "tab_general.png".
			String tabNameCapitalized = tab.name().substring(0, 1).toUpperCase() + tab.name().substring(1).toLowerCase();
			JTabButton tabButton = new JTabButton();
			tabButton.setText(getLocalizedString("window.AbstractPreferencesFrame.button.preferences" + tabNameCapitalized));
			
			tabButton.setIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_" + tab.name().toLowerCase() + ".png"));
			tabButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_" + tab.name().toLowerCase() + "_pressed.png"));
			tabButton.setPressedActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_" + tab.name().toLowerCase() + "_active_pressed.png"));
			tabButton.setActiveIcon(ImageBuilder.buildFor("/resources/images/tabs/tab_" + tab.name().toLowerCase() + "_active.png"));
			
			tabButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					// The loop variable is captured per button, so each button switches to its own
					// tab.
					switchToTab(tab);
				}
			});
			
			tabButtons.add(tabButton);
		}
		// initTabs must supply at least one tab. The first button is clicked right after this, and
		// that click calls switchToTab.
		UIUtil.addTabToolBar(this, tabButtons.toArray(new JTabButton[0]));
		
		// Activate the first tab by default
		tabButtons.get(0).doClick();
		
		// OK, Cancel button (not on macOS)
		if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS)
		{
			JPanel confirmButtonPanel = new JPanel();
			confirmButtonPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
			
			saveButton = new JButton();
			saveButton.setText(getLocalizedString("common.button.save"));
			saveButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// If the close operation was disabled / changes are being saved, don't do anything.
					if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE)
					{
						return;
					}
					
					// Save and close the frame
					saveChanges();
					dispose();
					
					return;
				}
			});
			
			cancelButton = new JButton();
			cancelButton.setText(getLocalizedString("common.button.cancel"));
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// If the close operation was disabled / changes are being saved, don't do anything.
					if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE)
					{
						return;
					}
					
					// If the user has explicitly discarded the changes, or there's no changes, close the frame
					if (showDiscardChangesDialog() || !isDirty())
					{
						dispose();
					}
				}
			});
			
			confirmButtonPanel.add(cancelButton);
			confirmButtonPanel.add(saveButton);

			// Enter triggers Save.
			getRootPane().setDefaultButton(saveButton);
			
			add(confirmButtonPanel, BorderLayout.SOUTH);
		}
		
		// Minimum size
		setMinimumSize(new Dimension(500, 400));
		
		// Fix size
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// The frame is packed again once the window is showing, then its size is fixed.
				pack();
				setResizable(false);
			}
			
			@Override
			public void windowClosing(WindowEvent e) 
			{
				// If the close operation was disabled / changes are being saved, don't do anything.
				if (getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE)
				{
					return;
				}
				
				// Closing through the window control saves the changes rather than discarding
				// them. On macOS there are no Save or Cancel buttons.
				saveChanges();
			}
		});
		
		pack();
	}
	
	/**
	 * Saves changes made to the preferences
	 */
	public void saveChanges()
	{
		// Update the parameters in the application core
		for (AbstractPreferencesTabPanel tab : tabs.values())
		{
			tab.savePreferences();
		}
		
		// isDirty reads this same root pane property, so it reports false after saving.
		getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
	}
	
	/**
	 * Switches to the specified tab
	 * @param tab The tab to switch to
	 */
	public void switchToTab(PreferencesTab tab)
	{
		if (currentTab != null)
		{
			contentPanel.remove(currentTab);
		}
		
		// The previous panel is removed first so only one tab occupies the center. The new panel
		// takes the content panel's background so it blends in.
		contentPanel.add(currentTab = tabs.get(tab), BorderLayout.CENTER);
    	
    	if (currentTab != null)
    	{
    		currentTab.setBorder(BorderFactory.createEmptyBorder());
    		currentTab.setBackground(contentPanel.getBackground());
    	}
    	
    	// Swapping children needs revalidate and repaint for the change to show.
    	contentPanel.revalidate();
    	contentPanel.repaint();
		
	}
	
	/**
	 * Shows a dialog to ask whether to discard changes made to the parameters
	 * @return true if the changes should be discarded, false if not
	 */
	private boolean showDiscardChangesDialog()
	{
		String okButton = getLocalizedString("common.button.ok");
		
		// Nothing is asked when there are no changes. Callers combine the result with !isDirty()
		// so the window still closes.
		if (isDirty())
		{
			// Initialize the dialog text components
			JExtendedDialog confirmDialog = new JExtendedDialog(
				getLocalizedString("common.title.discardChanges"),
				getLocalizedString("common.message.discardChanges"),
				JOptionPane.WARNING_MESSAGE);

			// Set the dialog options
			Object[] options1 = {okButton, getLocalizedString("common.button.cancel")};
			confirmDialog.setOptions(options1);
			
			// Set the initial value of the dialog
			confirmDialog.setInitialValue(options1[1]);
			
			// Display the dialog		
			Object result1 = confirmDialog.showDialog(this);
			// Dismissing the dialog without a choice yields null, which counts as keeping the
			// changes.
			if (result1 == null || !result1.equals(okButton))
			{
				return false;
			}
			else
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * @return true if the window is marked dirty (i.e. its' settings were changed by the user),
	 *         false if not.
	 */
	public boolean isDirty()
	{
		// A missing property counts as not dirty.
		return getRootPane().getClientProperty("Window.documentModified") != null ?
			(Boolean) getRootPane().getClientProperty("Window.documentModified") : false;
	}
}
