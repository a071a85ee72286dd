/*
 * Builds the preferences window of the task application as a map of tab panels, each tied to the
 * application's Preferences store. initTabs puts one anonymous AbstractPreferencesTabPanel per Tab
 * key into the map. Each panel builds its widgets in an instance initializer, copies stored values
 * into them in loadPreferences, writes them back in savePreferences, and calls setDirty when the
 * user changes a control. The general and notification tabs also push changes into live objects:
 * autostart, notification listeners and the task scheduler's grace period. The import tab appears
 * only while legacy tasks are still waiting to be migrated into the repository held by the frame.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.system.AutostartUtil;
import de.welribex.base.util.ui.frame.AbstractPreferencesFrame;
import de.welribex.base.util.ui.panel.AbstractPreferencesTabPanel;
import de.welribex.base.util.ui.panel.ExtensionPreferencesTabPanel;
import de.welribex.base.util.ui.panel.UpdatePreferencesTabPanel;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.constant.PrefConstants;
import de.welribex.ttd.migrate.MigrationUtil;
import de.welribex.ttd.notification.listener.AbstractNotificationListener;
import de.welribex.ttd.repository.TaskRepository;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * TaskTillDawn - PreferencesFrame implementation.<br>
 *
 */
public class PreferencesFrame extends AbstractPreferencesFrame<TaskTillDawnApplicationContext> {

	/**
	 * Target repository for the legacy task import; only the import tab's button reads it.
	 */
	private TaskRepository repository;
	
	/**
	 * Keys of the tab map filled by initTabs; IMPORT is the only key that can be missing from it.
	 */
	protected enum Tab implements PreferencesTab {
		GENERAL,
		NOTIFICATIONS,
		SCHEDULER,
		UPDATE,
		EXTENSION,
		IMPORT;
	}
	
	public PreferencesFrame(TaskTillDawnApplicationContext application, TaskRepository repository) {
		super(application);
        this.repository = repository;
	}

	@Override
	protected void initTabs(Map<PreferencesTab, AbstractPreferencesTabPanel> tabs) {
        // The portable flag decides two things: whether the general tab offers an autostart
        // checkbox and whether the import tab can be shown.
        boolean isPortable = ((TaskTillDawnApplication)getApplication()).isPortable();
		tabs.put(Tab.GENERAL, getGeneralPreferencesTabPanel(isPortable));
		tabs.put(Tab.NOTIFICATIONS, getNotificationPreferencesTabPanel());
		tabs.put(Tab.SCHEDULER, getSchedulerPreferencesTabPanel());
		// The update tab is bound to the preference key "checkForUpdatesOnStartup".
		tabs.put(Tab.UPDATE, new UpdatePreferencesTabPanel(this, "checkForUpdatesOnStartup", false));
		// The plugin directory string from the application becomes a Path, and ".ttdap" is handed
		// to the extension tab together with it.
		tabs.put(Tab.EXTENSION, new ExtensionPreferencesTabPanel(getApplication(), Paths.get(((TaskTillDawnApplication)getApplication()).getPluginDirectory()), ".ttdap"));
        // All three conditions must hold for the import tab: not portable, the
        // "legacyTasksMigrated" flag still false (its default), and a legacy task properties file
        // found. Once the import button sets the flag, later builds of the map leave IMPORT out.
        if (!isPortable && !getApplication().getPreferences().getBoolean("legacyTasksMigrated", false) && MigrationUtil.getTaskPropertiesFile() != null)
            tabs.put(Tab.IMPORT, getTaskMigrationTabPanel());
	}

	/**
	 * @param isPortable <code>true</code> if the application is portable, else <code>false</code>
	 * @return the general preferences tab.
	 */
	private AbstractPreferencesTabPanel getGeneralPreferencesTabPanel(boolean isPortable) {
        
		// The instance initializer calls initUI right after the superclass constructor, so every
		// widget field is set before loadPreferences or savePreferences can run. isPortable is
		// captured from the enclosing call.
		return new AbstractPreferencesTabPanel() {
			
			// autoStartupButton stays null in portable mode and menuItemEnabledButton stays null
			// off macOS, so every use of either is guarded by a null check or a platform check.
			private JCheckBox autoStartupButton;
			private JCheckBox showTasklistOnStartupButton;
			private JCheckBox menuItemEnabledButton;
			private JCheckBox blackWhiteMenuItemButton;
			private JCheckBox showTasksInMenuButton;
			private JCheckBox showGroupsInMenuButton;
			private JCheckBox hideDisabledTasksInMenuButton;
			private JCheckBox hideDockIconButton;
			private JComboBox<String> languageSelectionComboBox;
			private JComboBox<String> doubleClickBehaviorSelectionComboBox;
			
			{initUI();}
			
			private void initUI() {
				setLayout(new BorderLayout());
                JPanel container = new JPanel();
                container.setOpaque(false);
                container.setBorder(null);
                container.setLayout(new VerticalFlowLayout(false));
                add(container, BorderLayout.CENTER);
                
                UIManager uiManager = getApplication().getUIManager();
                
                
                // Autostart is offered only for installed builds; the label includes the
                // application name.
                if(!isPortable) {
                    autoStartupButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.autoStartup", getApplication().getApplicationName()));
                    autoStartupButton.setOpaque(false);
                }
                
				showTasklistOnStartupButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.showTaskListOnStartup"));
				showTasklistOnStartupButton.setOpaque(false);
				
				// The menu item checkbox exists only on macOS; its trailing asterisk, like those
				// on the dock icon checkbox and the language label, points to the restart notice
				// added at the bottom of the tab.
				if(getApplication().getPlatform() == Platform.MACOS) {
					menuItemEnabledButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.displayMenuItem") + " *");
					menuItemEnabledButton.setOpaque(false);
				}
				
                blackWhiteMenuItemButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.useBlackAndWhiteMenuItem"));
                blackWhiteMenuItemButton.setOpaque(false);
                
				showTasksInMenuButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.showTasksInMenu"));
				showTasksInMenuButton.setOpaque(false);
				
				showGroupsInMenuButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.showGroupsInMenu"));
				showGroupsInMenuButton.setOpaque(false);
				
				hideDisabledTasksInMenuButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.hideDisabledTasksInMenu"));
				hideDisabledTasksInMenuButton.setOpaque(false);
				
				
				hideDockIconButton = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.hideDockIcon") + " *");
                hideDockIconButton.setOpaque(false);
				
                
                JPanel doubleClickContainer = new JPanel(new FlowLayout(FlowLayout.LEADING));
                doubleClickContainer.setOpaque(false);
                doubleClickContainer.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10), 0, 0, 0));
                JLabel label = new JLabel(getLocalizedString("window.PreferencesFrame.label.selectDoubleClickBehavior"));
                label.setOpaque(false);
                doubleClickContainer.add(label);
                // Index 0 means edit on double click and index 1 means execute; savePreferences
                // stores this as the boolean "editTaskOnDoubleClick", true for index 0.
                doubleClickContainer.add(doubleClickBehaviorSelectionComboBox = new JComboBox<>());
                
                doubleClickBehaviorSelectionComboBox.addItem(getLocalizedString("window.PreferencesFrame.label.editOnDoubleClick"));
                doubleClickBehaviorSelectionComboBox.addItem(getLocalizedString("window.PreferencesFrame.label.executeOnDoubleClick"));
                
				
                JPanel languagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
                languagePanel.setOpaque(false);
                languagePanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10), 0, uiManager.getPixelsForDots(10), 0));
				JLabel languageLabel = new JLabel(getLocalizedString("window.PreferencesFrame.label.selectLanguage") + " *");
				languageLabel.setOpaque(false);
				languagePanel.add(languageLabel);
				languagePanel.add(languageSelectionComboBox = new JComboBox<>());
				
				// This item order is a contract with the index switches in savePreferences and
				// loadPreferences: 0 default, 1 en, 2 de, 3 fr, 4 es.
				languageSelectionComboBox.addItem(getLocalizedString("window.PreferencesFrame.label.defaultLanguage"));
				languageSelectionComboBox.addItem("English");
				languageSelectionComboBox.addItem("Deutsch");
                languageSelectionComboBox.addItem("Français");
                languageSelectionComboBox.addItem("Español");
							
				JTextPane informationTextPane = new JTextPane();
				informationTextPane.setText(getLocalizedString("window.PreferencesFrame.message.mustRestartApplicationForChangesToTakeEffect"));
				informationTextPane.setHighlighter(null);
				informationTextPane.setOpaque(false);
				informationTextPane.setEditable(false);
				informationTextPane.setFont(uiManager.getFont(UIManager.FontSize.SMALL));
				// The restart notice sits in the SOUTH slot, below the option list in CENTER.
				add(informationTextPane, BorderLayout.SOUTH);
				informationTextPane.setBorder(BorderFactory.createEmptyBorder(0, getUIManager().getPixelsForDots(5), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(5)));
				
    			
				
				// Controls are added in display order: autostart (if present), task list on
				// startup, double click behaviour, then the menu options.
				if(autoStartupButton != null) container.add(autoStartupButton);	
				container.add(showTasklistOnStartupButton);
				
				container.add(doubleClickContainer);
				
				
				// On macOS the menu options are indented 30 dots under the menu item checkbox, and
				// the group options are indented a further 30 dots under "show tasks". Elsewhere
				// the menu options sit at top level, and hideDockIconButton is created but never
				// placed.
				if(getApplication().getPlatform() == Platform.MACOS) {
					
                    JPanel indentPanel = new JPanel(new VerticalFlowLayout(false));
                    indentPanel.setOpaque(false);
                    indentPanel.setBorder(BorderFactory.createEmptyBorder(0, uiManager.getPixelsForDots(30), 0, 0));
					
					// The menu item checkbox goes into the outer container before indentPanel, so
					// it sits above the options it controls.
					if(menuItemEnabledButton != null) container.add(menuItemEnabledButton);
					indentPanel.add(blackWhiteMenuItemButton);
					indentPanel.add(showTasksInMenuButton);
					
	                JPanel indentPanelGroup = new JPanel(new VerticalFlowLayout(false));
	                indentPanelGroup.setOpaque(false);
	                indentPanelGroup.setBorder(BorderFactory.createEmptyBorder(0, uiManager.getPixelsForDots(30), 0, 0));

					indentPanelGroup.add(showGroupsInMenuButton);
					indentPanelGroup.add(hideDisabledTasksInMenuButton);
					
					indentPanel.add(indentPanelGroup);
					indentPanel.add(hideDockIconButton);
					
					container.add(indentPanel);
					container.add(languagePanel);
				}
				else {
				    container.add(blackWhiteMenuItemButton);
					container.add(showTasksInMenuButton);

                    JPanel indentPanelGroup = new JPanel(new VerticalFlowLayout(false));
                    indentPanelGroup.setOpaque(false);
                    indentPanelGroup.setBorder(BorderFactory.createEmptyBorder(0, uiManager.getPixelsForDots(30), 0, 0));

					indentPanelGroup.add(showGroupsInMenuButton);
					indentPanelGroup.add(hideDisabledTasksInMenuButton);
					
					container.add(indentPanelGroup);
					container.add(languagePanel);
				}
				
				// One shared listener marks the tab dirty and recomputes which options are
				// enabled, because most checkboxes affect the enablement of others.
				ActionListener listener = (ActionEvent event) -> {
					setDirty();
					checkFormularFields();
				};
				
				
				if(menuItemEnabledButton != null) menuItemEnabledButton.addActionListener(listener);
                blackWhiteMenuItemButton.addActionListener(listener);
				showTasksInMenuButton.addActionListener(listener);
				showGroupsInMenuButton.addActionListener(listener);
				hideDisabledTasksInMenuButton.addActionListener(listener);
				hideDockIconButton.addActionListener(listener);
                doubleClickBehaviorSelectionComboBox.addActionListener(listener);
				languageSelectionComboBox.addActionListener(listener);
				if(autoStartupButton != null) autoStartupButton.addActionListener(listener);
				showTasklistOnStartupButton.addActionListener(listener);
			}
			
			// Derives enablement from the current selections. On macOS with the menu item off,
			// every menu option is disabled. Otherwise the group and disabled-task options follow
			// "show tasks". Example: with "show tasks" unchecked, both group options are greyed
			// out but keep their checked state.
			private void checkFormularFields() {
			    if(getApplication().getPlatform() == Platform.MACOS && (menuItemEnabledButton == null || !menuItemEnabledButton.isSelected())) {
                    blackWhiteMenuItemButton.setEnabled(false);
			            showTasksInMenuButton.setEnabled(false);
			                hideDisabledTasksInMenuButton.setEnabled(false);
			                showGroupsInMenuButton.setEnabled(false);
			            hideDockIconButton.setEnabled(false);
			            // Also clears "hide dock icon" when the menu item is off; loadPreferences
			            // keeps the same pairing from the other side by turning the menu item on
			            // when the dock icon is hidden.
			            hideDockIconButton.setSelected(false);
			    }
			    else {
                    blackWhiteMenuItemButton.setEnabled(true);
			            showTasksInMenuButton.setEnabled(true);
			                hideDisabledTasksInMenuButton.setEnabled(showTasksInMenuButton.isSelected());
			                showGroupsInMenuButton.setEnabled(showTasksInMenuButton.isSelected());
			            hideDockIconButton.setEnabled(true);
			    }
			}

			@Override
			public void savePreferences() {
				Preferences preferences = getApplication().getPreferences();
				
				// The isEnabled check skips the autostart write while loadPreferences is still
				// querying the real status in the background, so a stale checkbox value is not
				// applied.
				if(autoStartupButton != null && autoStartupButton.isEnabled()) {
				    final boolean enabled = autoStartupButton.isSelected();
				    
    				Runnable runnable = () -> {
    				    AutostartUtil.setAutostartEnabled(enabled);
    				};
    				
    				// Autostart is changed on a separate thread, and savePreferences returns
    				// without waiting for it to finish.
    				new Thread(runnable).start();
				}
				
				preferences.putBoolean("showTasklistOnStartup", showTasklistOnStartupButton.isSelected());
                preferences.putBoolean("editTaskOnDoubleClick", doubleClickBehaviorSelectionComboBox.getSelectedIndex() == 0);
				if(menuItemEnabledButton != null) preferences.putBoolean("menuItemEnabled", menuItemEnabledButton.isSelected());
                preferences.putBoolean("useBlackAndWhiteMenuItemEnabled", blackWhiteMenuItemButton.isSelected());
				preferences.putBoolean("showTasksInMenu", showTasksInMenuButton.isSelected());
				preferences.putBoolean("showGroupsInMenu", showGroupsInMenuButton.isSelected());
				preferences.putBoolean("hideDisabledTasksInMenu", hideDisabledTasksInMenuButton.isSelected());
				// Maps the combo index back to a language code. Index 0 removes the key, so the
				// application falls back to its default language.
				switch(languageSelectionComboBox.getSelectedIndex()) {
					case 1:
						preferences.put("language", "en");
						break;
					case 2:
						preferences.put("language", "de");
						break;
                    case 3:
                        preferences.put("language", "fr");
                        break;
                    case 4:
                        preferences.put("language", "es");
                        break;
					default:
						preferences.remove("language");
						break;
				}

                // "hideDockIcon" is written only on macOS, matching the only platform where its
                // checkbox is shown.
                if(getApplication().getPlatform() == Platform.MACOS) {
    				preferences.putBoolean("hideDockIcon", hideDockIconButton.isSelected());
                }
			}

			@Override
			public void loadPreferences() {
				Preferences preferences = getApplication().getPreferences();
				
				// The second argument of each getBoolean is the value used when the key has never
				// been saved; these defaults must agree with what the rest of the application
				// assumes.
				showTasklistOnStartupButton.setSelected(preferences.getBoolean("showTasklistOnStartup", true));
                doubleClickBehaviorSelectionComboBox.setSelectedIndex(preferences.getBoolean("editTaskOnDoubleClick", true) ? 0 : 1);
				if(menuItemEnabledButton != null) menuItemEnabledButton.setSelected(preferences.getBoolean("menuItemEnabled", true));
                blackWhiteMenuItemButton.setSelected(preferences.getBoolean("useBlackAndWhiteMenuItemEnabled", false));
				showTasksInMenuButton.setSelected(preferences.getBoolean("showTasksInMenu", true));
				showGroupsInMenuButton.setSelected(preferences.getBoolean("showGroupsInMenu", true));
				hideDisabledTasksInMenuButton.setSelected(preferences.getBoolean("hideDisabledTasksInMenu", true));
				
				if(getApplication().getPlatform() == Platform.MACOS) {
					hideDockIconButton.setSelected(preferences.getBoolean("hideDockIcon", false));
					// On macOS menuItemEnabledButton is never null. A hidden dock icon forces the
					// menu item on, which keeps the application reachable through the menu.
					if(hideDockIconButton.isSelected()) menuItemEnabledButton.setSelected(true);
				}
				
				String language = preferences.get("language", PrefConstants.LANGUAGE_DEFAULT);
				// When no language key exists, get returns the default constant and the combo
				// stays on its current item. A stored code outside en, de, fr and es matches no
				// case and also leaves the selection unchanged.
				if(language != PrefConstants.LANGUAGE_DEFAULT) {
					switch(language) {
						case "en":
							languageSelectionComboBox.setSelectedIndex(1);
							break;
						case "de":
							languageSelectionComboBox.setSelectedIndex(2);
							break;
                        case "fr":
                            languageSelectionComboBox.setSelectedIndex(3);
                            break;
                        case "es":
                            languageSelectionComboBox.setSelectedIndex(4);
                            break;
					}
				}
				
				if(autoStartupButton != null) {
				    // Prevent user from performing changes, while autostart status is unknown
				    autoStartupButton.setEnabled(false);
				    
    				// The autostart status is determined in a new thread
				    Runnable autostartTask = new Runnable() {
    				    @Override
    				    public void run() {
    				        // AutostartUtil is queried off the event dispatch thread, so the
    				        // window does not block while the status is read.
    				        final boolean isAutostartEnabled = AutostartUtil.isAutostartEnabled();
    				        
    				        // Swing components may only be touched on the event dispatch thread,
    				        // so the result is applied through invokeLater. It then re-enables the
    				        // checkbox and reruns the enablement rules.
    				        EventQueue.invokeLater(new Runnable() {
    				            @Override
                                public void run() {
                                    autoStartupButton.setSelected(isAutostartEnabled);
    		                        autoStartupButton.setEnabled(true);
    		                        checkFormularFields();
                                }
    				        });
    				    }
    				};
    				
    				new Thread(autostartTask).start();
				}
				
				// Runs at once with the stored values; when autostart exists, it runs again after
				// the background check completes.
				checkFormularFields();
			}
		};
	}

	/**
	 * @return the notification preferences tab.
	 */
	private AbstractPreferencesTabPanel getNotificationPreferencesTabPanel() {
		// Lists one checkbox per notification listener that reports itself available. The enabled
		// state is kept both in the preferences and on the listener object.
		return new AbstractPreferencesTabPanel() {
			
			// Both arrays are parallel by index. Slots for unavailable listeners stay null, which
			// is why every loop checks isAvailable before touching a checkbox.
			private JCheckBox[] enableListenerButton;
			private AbstractNotificationListener[] listeners;
			
			{initUI();}
			
			private void initUI() {
				setLayout(new VerticalFlowLayout(false));
				
				listeners = ((TaskTillDawnApplication)getApplication()).getNotificationManager().getListeners();
				enableListenerButton = new JCheckBox[listeners.length];
				
				ActionListener listener = (ActionEvent event) -> {
					setDirty();
				};
				
				for(int listenerIndex = 0; listenerIndex < listeners.length; listenerIndex++) {
					if(listeners[listenerIndex].isAvailable()) {
						// The label key is built from the listener name, so every available
						// listener needs a matching "window.PreferencesFrame.button.enable" + name
						// entry.
						enableListenerButton[listenerIndex] = new JCheckBox(getLocalizedString("window.PreferencesFrame.button.enable" + listeners[listenerIndex].getName()));
						enableListenerButton[listenerIndex].setOpaque(false);
						
						// only add an action listener iff the notification listener is editable
						if(listeners[listenerIndex].isEditable()) {
							enableListenerButton[listenerIndex].addActionListener(listener);
						}
						else {
							// Listeners that are not editable are shown disabled and without a
							// listener, so they never mark the tab dirty.
							enableListenerButton[listenerIndex].setEnabled(false);
						}

						add(enableListenerButton[listenerIndex]);
					}
				}
			}

			@Override
			public void savePreferences() {
				for(int listenerIndex = 0; listenerIndex < listeners.length; listenerIndex++) {		
					if(listeners[listenerIndex].isAvailable()) {
						// The key is "listener." plus the listener name; the same selection is
						// pushed straight to the live listener, so the change takes effect without
						// a restart.
						getApplication().getPreferences().putBoolean("listener." + listeners[listenerIndex].getName(), enableListenerButton[listenerIndex].isSelected());
						listeners[listenerIndex].setEnabled(enableListenerButton[listenerIndex].isSelected());
					}
				}
			}

			@Override
			public void loadPreferences() {
				for(int listenerIndex = 0; listenerIndex < listeners.length; listenerIndex++) {		
					if(listeners[listenerIndex].isAvailable()) {
						if(listeners[listenerIndex].isEditable()) {
							// Editable listeners take the stored value and fall back to the
							// listener's own default. Non-editable ones ignore preferences and
							// always show their default.
							enableListenerButton[listenerIndex].setSelected(getApplication().getPreferences().getBoolean("listener." + listeners[listenerIndex].getName(), listeners[listenerIndex].isDefaultEnabled()));
						}
						else {
							enableListenerButton[listenerIndex].setSelected(listeners[listenerIndex].isDefaultEnabled());
						}
					}
				}
			}
		};
	}

	/**
	 * @return the scheduler preferences tab.
	 */
	private AbstractPreferencesTabPanel getSchedulerPreferencesTabPanel() {
		// Sets the grace period for missed schedules with a slider, and keeps a description text
		// in step with its value.
		return new AbstractPreferencesTabPanel() {
			
			private JTextPane informationTextPane;
			private JSlider gracePeriodSlider;
			
			{initUI();}
			
			private void initUI() {
				setLayout(new BorderLayout());
				
				UIManager uiManager = getApplication().getUIManager();
				
				JPanel container = new JPanel();
				container.setOpaque(false);
				container.setLayout(new VerticalFlowLayout());
				container.setBorder(BorderFactory.createEmptyBorder(0, getUIManager().getPixelsForDots(5), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(5)));
				add(container, BorderLayout.CENTER);
				
				// The slider runs from 0 to 60, starts at 1 and snaps to whole ticks. Its value is
				// the period in units of 1000 of the stored integer.
				gracePeriodSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 60, 1);
				gracePeriodSlider.setOpaque(false);
				gracePeriodSlider.setMinorTickSpacing(1);
				gracePeriodSlider.setMajorTickSpacing(10);
				gracePeriodSlider.setPaintTicks(true);
				gracePeriodSlider.setPaintLabels(true);
				gracePeriodSlider.setSnapToTicks(true);
				
		        gracePeriodSlider.addChangeListener((ChangeEvent event) -> {
		            setDirty();
		            
		            // A value of 0 is pushed back to 1, so the effective minimum is 1. The nested
		            // setValue fires this listener again with the corrected value. The null check
		            // covers changes made before the text pane exists.
		            if(((JSlider)event.getSource()).getValue() == 0) ((JSlider)event.getSource()).setValue(1);
	            	if(informationTextPane != null) {
	            		informationTextPane.setText(getLocalizedString("window.PreferencesFrame.message.gracePeriodDescription", gracePeriodSlider.getValue()));
	            	}
	            });
				
				JPanel sliderPanel = new JPanel(new BorderLayout());
				sliderPanel.setOpaque(false);
				sliderPanel.setBorder(null);

				informationTextPane = new JTextPane();
				informationTextPane.setBorder(null);
				informationTextPane.setText(getLocalizedString("window.PreferencesFrame.message.gracePeriodDescription", gracePeriodSlider.getValue()));
				informationTextPane.setHighlighter(null);
				informationTextPane.setOpaque(false);
				informationTextPane.setEditable(false);
				informationTextPane.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(0), uiManager.getPixelsForDots(10), uiManager.getPixelsForDots(0)));
				sliderPanel.add(informationTextPane, BorderLayout.NORTH);
				sliderPanel.add(new JLabel(getLocalizedString("window.PreferencesFrame.label.gracePeriod")), BorderLayout.WEST);
				sliderPanel.add(gracePeriodSlider, BorderLayout.CENTER);
				
				container.add(sliderPanel);
			}

			@Override
			public void savePreferences() {
				// The slider value is multiplied by 1000 both for storage and for the live
				// scheduler. For example, 30 is stored and applied as 30000.
				getApplication().getPreferences().putInt("missedSchedulesGracePeriod", gracePeriodSlider.getValue() * 1000);
				((TaskTillDawnApplication)getApplication()).getTaskScheduler().setGracePeriod(gracePeriodSlider.getValue() * 1000);
			}

			@Override
			public void loadPreferences() {
				// Integer division reverses the save; the default 1000 gives 1, and a stored 2500
				// would show as 2.
				gracePeriodSlider.setValue(getApplication().getPreferences().getInt("missedSchedulesGracePeriod", 1000) / 1000);
			}
		};
	}
	
	/**
	 * @return the task migration preferences tab.
	 */
	private AbstractPreferencesTabPanel getTaskMigrationTabPanel() {
		// Offers a one-time import of legacy tasks into the repository. It has no settings of its
		// own, so its load and save methods do nothing.
		return new AbstractPreferencesTabPanel() {
			
			{initUI();}
			
			private void initUI() {
				setLayout(new BorderLayout());
				
				UIManager uiManager = getApplication().getUIManager();
				
				JTextPane informationTextPane = new JTextPane();
				informationTextPane.setText(getLocalizedString("window.PreferencesFrame.message.importTasks"));
				informationTextPane.setHighlighter(null);
				informationTextPane.setOpaque(false);
				informationTextPane.setEditable(false);
				informationTextPane.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(10), uiManager.getPixelsForDots(5)));
				add(informationTextPane, BorderLayout.NORTH);
				
				
				
				JPanel panel = new JPanel();
				panel.setOpaque(false);
				add(panel, BorderLayout.CENTER);
				
				JPanel buttonPanel = new JPanel();
				buttonPanel.setOpaque(false);
				
				final JButton importTasksButton = new JButton(getLocalizedString("window.PreferencesFrame.button.importTasks"));
				buttonPanel.add(importTasksButton);

				panel.add(buttonPanel);
				
				importTasksButton.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						try {
							
							// Migration runs first. Disabling the button, setting
							// "legacyTasksMigrated" and showing the dialog happen only if it
							// returns without throwing; otherwise the button stays enabled and the
							// flag stays unset.
							MigrationUtil.migrateTasks(repository, getApplication());
							
							importTasksButton.setEnabled(false);
							// Setting this flag makes initTabs leave the import tab out the next
							// time the tab map is built.
							getApplication().getPreferences().putBoolean("legacyTasksMigrated", true);
							new JExtendedDialog(getLocalizedString("dialog.TasksImportedDialog.title"), getLocalizedString("dialog.TasksImportedDialog.message"), 1)
							.showDialog(PreferencesFrame.this);
						}
						catch(Exception e) {

						}
					}
				});
			}

			// Nothing to persist; the import writes its own flag when the button succeeds.
			@Override
			public void savePreferences() {

			}

			@Override
			public void loadPreferences() {

			}
		};
	}
	
}
