/*
 * Builds a preferences window from a map of tabs to panels that a subclass fills in, with one
 * toolbar button per tab that swaps the matching panel into the content area. Save, Escape, Cancel
 * and closing the window call the panels' savePreferences or loadPreferences. A
 * "Window.documentModified" client property on the root pane is the shared dirty flag: panels set
 * it and this frame clears it after each load or save. Setting the close operation to
 * DO_NOTHING_ON_CLOSE doubles as a "UI disabled" marker, and every handler checks it before
 * acting.
 */
package de.welribex.base.util.ui.frame;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.util.UIUtil;
import de.welribex.base.util.ui.panel.AbstractPreferencesTabPanel;
import de.welribex.system.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class AbstractPreferencesFrame<T extends ApplicationContext<?>> extends AbstractApplicationWindow<T> {
	/**
	 * Tabs of this kind supply their own button text, so no resource key is built from name().
	 */
	protected interface LocalizedPreferencesTab extends PreferencesTab {
		public String getLocalizedName();
	}
	
	/**
	 * name() builds the button's resource key and icon paths, so it must be non-empty: a
	 * substring(0, 1) of an empty name throws.
	 */
	protected interface PreferencesTab {
		public String name();
	}
	
	private JButton saveButton;
	private JButton cancelButton;
	
	private List<JButton> toolBarButtons;
	private JPanel currentTab;
	private JPanel contentPanel;
	
	/**
	 * A LinkedHashMap keeps insertion order. That order sets the order of the toolbar buttons and
	 * decides which tab is shown first.
	 */
	private Map<PreferencesTab, AbstractPreferencesTabPanel> tabs;
	
	public AbstractPreferencesFrame(T context) {
		super(context);

		tabs = new LinkedHashMap<PreferencesTab, AbstractPreferencesTabPanel>();
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setAllowEscapeToExecuteAction(true, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// ignore while the UI is disabled
				if (AbstractPreferencesFrame.this.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) return;  
			
				// If there are pending changes, they are discarded only when the user confirms. If
				// there are none, the dialog returns false and !isDirty() is true, so the window
				// reverts and closes at once.
				if (showDiscardChangesDialog() || !isDirty()) {
					cancelChanges();
				}
			}
		});
		
		// This must run before initUI, which reads the map. It runs inside this constructor, so a
		// subclass's own field initializers have not run yet when the override executes.
		initTabs(tabs);
		
		initUI();
	}
	
	/**
	 * On macOS the save and cancel buttons are never created, so the fields stay null; this
	 * platform check keeps them from being touched.
	 */
	public void disableUI() {
		if (getApplication().getPlatform() != Platform.MACOS) {
			cancelButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
		
		for (JButton currentToolBarButton : toolBarButtons) {
			currentToolBarButton.setEnabled(false);
		}
		
		// prevent the window from being closed accidentally 
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	
	public void enableUI() {
		if (getApplication().getPlatform() != Platform.MACOS) {
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
		
		for (JButton currentToolBarButton : toolBarButtons) {
			currentToolBarButton.setEnabled(true);
		}
		
		// re-enable automatically disposing the window
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	private void initUI() {
		setTitle(getLocalizedString("window.AbstractPreferencesFrame.title"));
		
		setLayout(new BorderLayout());
		
		// Window icons in several sizes are set on Windows only.
		if (getApplication().getPlatform() == Platform.WINDOWS) {
			List<Image> windowIcons = new ArrayList<Image>();
			
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/preferences_window_icon_win_128x128.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/preferences_window_icon_win_64x64.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/preferences_window_icon_win_32x32.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/preferences_window_icon_win_16x16.png")));
			
			setIconImages(windowIcons);
		}
		
		contentPanel = new JPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
		
		add(contentPanel, BorderLayout.CENTER);
		
		// tab panel (tool bar)
		
		toolBarButtons = new ArrayList<JButton>();
		
		for (PreferencesTab currentTab : tabs.keySet()) {
			String buttonText;
			
			if (currentTab instanceof LocalizedPreferencesTab) {
				buttonText = ((LocalizedPreferencesTab) currentTab).getLocalizedName();
			}
			else {
				// For a tab named "GENERAL", the key is
				// "window.AbstractPreferencesFrame.button.preferencesGeneral".
				buttonText = getLocalizedString("window.AbstractPreferencesFrame.button.preferences" + currentTab.name().substring(0, 1).toUpperCase() + currentTab.name().substring(1).toLowerCase());
			}
			
			JButton currentButton = new JButton();
			currentButton.setText(buttonText);
			
			// Icons are looked up relative to the tab panel's class. For "GENERAL" the paths are
			// tab_general.png, tab_general_pressed.png and tab_general_disabled.png.
			currentButton.setIcon(ImageBuilder.buildFor(tabs.get(currentTab).getClass(), "/resources/images/tabs/tab_" + currentTab.name().toLowerCase() + ".png"));
			currentButton.setPressedIcon(ImageBuilder.buildFor(tabs.get(currentTab).getClass(), "/resources/images/tabs/tab_" + currentTab.name().toLowerCase() + "_pressed.png"));
			currentButton.setDisabledIcon(ImageBuilder.buildFor(tabs.get(currentTab).getClass(), "/resources/images/tabs/tab_" + currentTab.name().toLowerCase() + "_disabled.png"));
			
			final PreferencesTab theTab = currentTab;
			currentButton.addActionListener((ev) -> {
				switchToTab(theTab);
			});
			
			toolBarButtons.add(currentButton);
		}
		
		UIUtil.addTabToolBar(AbstractPreferencesFrame.this, toolBarButtons.toArray(new JButton[] {}));

		// Clicking the first button shows the first tab. initTabs must add at least one tab, or
		// get(0) throws.
		toolBarButtons.get(0).doClick();
		
		// buttons
		
		if (getApplication().getPlatform() != Platform.MACOS) {
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
			
			saveButton = new JButton();
			saveButton.setText(getLocalizedString("common.button.save"));
			// Save writes every panel and closes the window without asking.
			saveButton.addActionListener((ev) -> {
				// ignore while the UI is disabled
				if (AbstractPreferencesFrame.this.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) return;  
				
				saveChanges();
				AbstractPreferencesFrame.this.dispose(); 
			});
			
			cancelButton = new JButton();
			cancelButton.setText(getLocalizedString("common.button.cancel"));
			cancelButton.addActionListener((ev) -> {
				// ignore while the UI is disabled
				if (AbstractPreferencesFrame.this.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) return;  
				
				// Cancel, like Escape, reverts and closes when nothing is pending or the user
				// confirms the discard.
				if (!isDirty() || showDiscardChangesDialog()) cancelChanges(); 
			});
			
			
			buttonPanel.add(cancelButton);
			buttonPanel.add(saveButton);
			
			// Enter triggers Save.
			getRootPane().setDefaultButton(saveButton);
			
			add(buttonPanel, BorderLayout.SOUTH);
		}
		
		setMinimumSize(new Dimension(550, 400));
		
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent windowevent) {
				// The window is packed again once it is shown and then fixed at that size.
				pack();
				setResizable(false);
			}
			
			@Override
			public void windowClosing(WindowEvent windowevent) {
				// ignore while the UI is disabled
				if (AbstractPreferencesFrame.this.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) return;  
			
				// Closing the window through the window frame saves changes, unlike Escape and
				// Cancel, which discard them. On macOS, where there are no buttons, this is how
				// edits are kept.
				saveChanges();
			}
			
		});
		
		// The flag is cleared after all panels load, so any setDirty calls made while the panels
		// fill in do not leave the window marked modified.
		loadPreferences();
		
		pack();
	}
	
	/**
	 * Subclasses put each tab and its panel into tabMap; the insertion order becomes the toolbar
	 * order.
	 */
	protected abstract void initTabs(Map<PreferencesTab, AbstractPreferencesTabPanel> tabMap);
	
	/**
	 * Reloading makes every panel discard its unsaved edits before the window goes away.
	 */
	private void cancelChanges() {
		loadPreferences();
		dispose();
	}
	
	public void saveChanges() {
		for (AbstractPreferencesTabPanel currentTabPanel : tabs.values()) {
			currentTabPanel.savePreferences();
		}
		
		// set no changes pending 
		getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
	}
	
	private void loadPreferences() {
		for (AbstractPreferencesTabPanel currentTabPanel : tabs.values()) {
			currentTabPanel.loadPreferences();
		}
		
		// set no changes pending 
		getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
	}
	
	/**
	 * Swap in the panel associated with the specified tab
	 * 
	 * @param whichTab
	 */
	private void switchToTab(PreferencesTab whichTab) {
		// Only one tab panel is in the content area at a time; the previous one is removed before
		// the next is added.
		if (currentTab != null) contentPanel.remove(currentTab);
		
		currentTab = tabs.get(whichTab);

		contentPanel.add(currentTab, BorderLayout.CENTER);
		
		if (currentTab != null) {
			// The panel's border and background are replaced so it blends into the padded content
			// panel.
			currentTab.setBorder(BorderFactory.createEmptyBorder());
			currentTab.setBackground(contentPanel.getBackground());
		}

		contentPanel.revalidate();
		contentPanel.repaint();
	}
	
	/**
	 * Returns true only when changes are pending and the user picks the OK label. Cancel is
	 * preselected, and closing the dialog returns null, which counts as false.
	 */
	private boolean showDiscardChangesDialog() {
		String btnOk = getLocalizedString("common.button.ok");
		
		if (isDirty()) {
			JExtendedDialog dialog = new JExtendedDialog(getLocalizedString("common.title.discardChanges"), 
				getLocalizedString("common.message.discardChanges"),
				JOptionPane.WARNING_MESSAGE);
			Object[] options = new Object[] { getLocalizedString("common.button.ok"), getLocalizedString("common.button.cancel") };

			dialog.setOptions(options);
			dialog.setInitialValue(options[1]);
			
			Object value = dialog.showDialog(AbstractPreferencesFrame.this);
			if (value == null || !value.equals(getLocalizedString("common.button.ok"))) {
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * A missing property, as before any panel calls setDirty, counts as not modified.
	 */
	public boolean isDirty() {
		return getRootPane().getClientProperty("Window.documentModified") != null ? (Boolean) getRootPane().getClientProperty("Window.documentModified") : false;
	}
	
}
