/*
 * Builds the application's preferences window as up to four tabs (general, notifications, update,
 * import), each an anonymous tab panel that moves values between Swing controls and the
 * application's Preferences store. Each panel builds its UI from an instance initializer, then
 * calls its own loadPreferences to fill the controls; savePreferences writes them back. User edits
 * set the root pane's "Window.documentModified" client property. Layout and some settings differ
 * between macOS and other platforms. Autostart state is read and written on background threads,
 * and the import tab hands the repository given to the constructor to MigrationUtil.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.system.AutostartUtil;
import de.welribex.base.util.ui.frame.AbstractPreferencesFrame;
import de.welribex.base.util.ui.panel.AbstractPreferencesTabPanel;
import de.welribex.base.util.ui.panel.UpdatePreferencesTabPanel;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.constant.PrefConstants;
import de.welribex.ttd.migrate.MigrationUtil;
import de.welribex.ttd.notification.AbstractNotificationListener;
import de.welribex.ttd.repository.TaskRepository;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class PreferencesFrame extends AbstractPreferencesFrame {

	/**
	 * Keys for the SortedMap filled in initTabs; IMPORT is only present when legacy tasks can
	 * still be migrated.
	 */
	protected enum Tab implements PreferencesTab {
		GENERAL, NOTIFICATIONS, UPDATE, IMPORT
	}

	/**
	 * Held only for the import tab, whose button passes it to MigrationUtil.migrateTasks.
	 */
	private TaskRepository repository;

	public PreferencesFrame(TaskRepository repository) {
		this.repository = repository;
	}

	@Override
	protected void initTabs(SortedMap<PreferencesTab, AbstractPreferencesTabPanel> tabs) {
		tabs.put(Tab.GENERAL, getTab1());
		tabs.put(Tab.NOTIFICATIONS, getTab2());
		tabs.put(Tab.UPDATE, new UpdatePreferencesTabPanel(this, "checkForUpdatesOnStartup", false));

		// The import tab is offered only while "legacyTasksMigrated" is false (default false) and
		// MigrationUtil reports a task properties file; once the import button succeeds, the flag
		// is set and the tab is not added again.
		if (!getApplication().getPreferences().getBoolean("legacyTasksMigrated", false) && MigrationUtil
				.getTaskPropertiesFile() != null) {
			tabs.put(Tab.IMPORT, getTab3());
		}
	}

	private AbstractPreferencesTabPanel getTab1() {
		return new AbstractPreferencesTabPanel() {
			/* Formular Components */
			private JCheckBox autoStartupButton;
			private JCheckBox showTasklistOnStartupButton;
			private JCheckBox menuItemEnabledButton;
			private JCheckBox blackWhiteMenuItemButton;
			private JCheckBox showTasksInMenuButton;
			private JCheckBox hideDisabledTasksInMenuButton;
			private JCheckBox hideDockIconButton;
			private JComboBox<String> languageSelectionComboBox;

			{ // Block that gets invoked by every constructor after the super class
				// constructor has been called
				initUI();
			}

			private void initUI() {
				setLayout(new BorderLayout());

				final JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setBorder(null);
				panel.setLayout(new VerticalFlowLayout());
				add(panel, BorderLayout.CENTER);

				/* General jkjk Insets */
				final UIManager uiManager = Starter.getApplication().getUIManager();
				final Insets jkjkCheckboxInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
				// Same as the look-and-feel checkbox margin, but with getPixelsForDots(10) added
				// to the top; used to give the first control in a tab extra space above it.
				final Insets indentedJkjkCheckboxInsets = new Insets(jkjkCheckboxInsets.top + uiManager.getPixelsForDots(
						10), jkjkCheckboxInsets.left, jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right);

				/* Setup UI Components */
				{
					autoStartupButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.autoStartup", getApplication()
									.getApplicationName()));
					autoStartupButton.setOpaque(false);

					showTasklistOnStartupButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.showTaskListOnStartup"));
					showTasklistOnStartupButton.setOpaque(false);

					menuItemEnabledButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.displayMenuItem") + " *");
					menuItemEnabledButton.setOpaque(false);

					blackWhiteMenuItemButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.useBlackAndWhiteMenuItem"));
					blackWhiteMenuItemButton.setOpaque(false);

					showTasksInMenuButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.showTasksInMenu"));
					showTasksInMenuButton.setOpaque(false);

					hideDisabledTasksInMenuButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.hideDisabledTasksInMenu"));
					hideDisabledTasksInMenuButton.setOpaque(false);

					hideDockIconButton = new JCheckBox(getLocalizedString(
							"window.PreferencesFrame.button.hideDockIcon") + " *");
					hideDockIconButton.setOpaque(false);


					/* Language Selection */
					final JPanel languagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
					languagePanel.setOpaque(false);
					languagePanel.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(10), 0, 0, 0));
					final JLabel languageLabel = new JLabel(getLocalizedString("window.PreferencesFrame.label" +
							".selectLanguage") + " *");
					languageLabel.setOpaque(false);

					languagePanel.add(languageLabel);
					languagePanel.add(languageSelectionComboBox = new JComboBox<String>());
					languageSelectionComboBox.addItem(getLocalizedString(
							"window.PreferencesFrame.label.defaultLanguage"));
					languageSelectionComboBox.addItem("English");
					languageSelectionComboBox.addItem("Deutsch");
					languageSelectionComboBox.addItem("Fran\u00E7ais");
					languageSelectionComboBox.addItem("Espa\u00F1ol");


					/* Restart hint */
					final JTextPane hintPane = new JTextPane();
					hintPane.setText(getLocalizedString("window.PreferencesFrame.message" +
							".mustRestartApplicationForChangesToTakeEffect"));
					hintPane.setHighlighter(null);
					hintPane.setOpaque(false);
					hintPane.setEditable(false);
					hintPane.setFont(uiManager.getFont(UIManager.FontSize.SMALL));
					add(hintPane, BorderLayout.SOUTH);

					// On macOS the hint text is offset with an empty border; elsewhere it gets the
					// same indented margin as the first checkbox so it lines up with them.
					if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
						hintPane.setBorder(BorderFactory.createEmptyBorder(0, PreferencesFrame.this.getUIManager()
																								  .getPixelsForDots(
																										  5),
								PreferencesFrame.this.getUIManager().getPixelsForDots(10),
								PreferencesFrame.this.getUIManager().getPixelsForDots(5)));
					}
					else {
						hintPane.setMargin(indentedJkjkCheckboxInsets);
					}


					/* Add Component */
					panel.add(autoStartupButton);
					panel.add(showTasklistOnStartupButton);

					// On macOS the menu-item options are stacked under the menu-item checkbox with
					// left margins of 30 and 60 dots to show nesting, and the dock-icon option is
					// shown. Elsewhere the menu-item and dock-icon checkboxes are never added, so
					// their values come only from loadPreferences.
					if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
						menuItemEnabledButton.setMargin(indentedJkjkCheckboxInsets);
						blackWhiteMenuItemButton.setMargin(new Insets(jkjkCheckboxInsets.top, uiManager
								.getPixelsForDots(30), jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right));
						showTasksInMenuButton.setMargin(new Insets(jkjkCheckboxInsets.top, uiManager
								.getPixelsForDots(30), jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right));
						hideDisabledTasksInMenuButton.setMargin(new Insets(jkjkCheckboxInsets.top, uiManager
								.getPixelsForDots(60), jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right));
						hideDockIconButton.setMargin(new Insets(jkjkCheckboxInsets.top, uiManager
								.getPixelsForDots(30), jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right));

						panel.add(menuItemEnabledButton);
						panel.add(blackWhiteMenuItemButton);
						panel.add(showTasksInMenuButton);
						panel.add(hideDisabledTasksInMenuButton);
						panel.add(hideDockIconButton);
						panel.add(languagePanel);
					}
					else {
						autoStartupButton.setMargin(indentedJkjkCheckboxInsets);
						blackWhiteMenuItemButton.setMargin(indentedJkjkCheckboxInsets);
						showTasklistOnStartupButton.setMargin(indentedJkjkCheckboxInsets);
						hideDisabledTasksInMenuButton.setMargin(new Insets(jkjkCheckboxInsets.top, uiManager
								.getPixelsForDots(30), jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right));

						panel.add(blackWhiteMenuItemButton);
						panel.add(showTasksInMenuButton);
						panel.add(hideDisabledTasksInMenuButton);
						panel.add(languagePanel);
					}
				}


				// Shared by all controls: flags the window as modified, then re-applies the enable
				// rules so dependent checkboxes follow the change at once.
				final ActionListener listener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
						checkFormularFields();
					}
				};

				/* Load current preferences into formular */
				loadPreferences();


				/* Add Action Listener */
				menuItemEnabledButton.addActionListener(listener);
				blackWhiteMenuItemButton.addActionListener(listener);
				showTasksInMenuButton.addActionListener(listener);
				hideDisabledTasksInMenuButton.addActionListener(listener);
				hideDockIconButton.addActionListener(listener);
				languageSelectionComboBox.addActionListener(listener);
				autoStartupButton.addActionListener(listener);
				showTasklistOnStartupButton.addActionListener(listener);

				// Applies the enable rules once to the freshly loaded values, since no listener
				// has fired yet.
				checkFormularFields();
			}


			// Enforces the dependencies between checkboxes: with the menu item off, the dock-icon
			// option is disabled and cleared on every platform, and on macOS the three menu
			// sub-options are disabled too. With it on, those are enabled, and "hide disabled
			// tasks" is enabled only while "show tasks in menu" is selected.
			private void checkFormularFields() {
				if (!menuItemEnabledButton.isSelected()) {
					if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
						blackWhiteMenuItemButton.setEnabled(false);
						showTasksInMenuButton.setEnabled(false);
						hideDisabledTasksInMenuButton.setEnabled(false);
					}

					hideDockIconButton.setEnabled(false);
					hideDockIconButton.setSelected(false);
				}
				else {
					blackWhiteMenuItemButton.setEnabled(true);
					showTasksInMenuButton.setEnabled(true);
					hideDockIconButton.setEnabled(true);

					hideDisabledTasksInMenuButton.setEnabled(showTasksInMenuButton.isSelected());
				}
			}

			@Override
			public void savePreferences() {
				final Preferences prefs = getApplication().getPreferences();

				/* Save autostart */
				if (autoStartupButton.isEnabled()) {
					// The selection is read here, on the calling thread, before the background job
					// starts; the job only receives the captured boolean.
					final boolean autoStartup = autoStartupButton.isSelected();
					final Runnable saveAutostartJob = new Runnable() {
						@Override
						public void run() {
							AutostartUtil.setAutostartEnabled(autoStartup);
						}
					};
					// The autostart change runs on its own thread, so the caller does not wait for
					// AutostartUtil.
					new Thread(saveAutostartJob).start();
				}
				prefs.putBoolean("showTasklistOnStartup", showTasklistOnStartupButton.isSelected());

				prefs.putBoolean("menuItemEnabled", menuItemEnabledButton.isSelected());
				prefs.putBoolean("useBlackAndWhiteMenuItemEnabled", blackWhiteMenuItemButton
						.isSelected());
				prefs.putBoolean("showTasksInMenu", showTasksInMenuButton.isSelected());
				prefs.putBoolean("hideDisabledTasksInMenu", hideDisabledTasksInMenuButton
						.isSelected());

				// Combo index maps to a language code in the order the items were added; e.g.
				// index 2 ("Deutsch") stores "de". Index 0 (the default-language entry) and any
				// other index remove the key, so the default applies.
				switch (languageSelectionComboBox.getSelectedIndex()) {
					default:
						prefs.remove("language");
						break;
					case 1:
						prefs.put("language", "en");
						break;
					case 2:
						prefs.put("language", "de");
						break;
					case 3:
						prefs.put("language", "fr");
						break;
					case 4:
						prefs.put("language", "es");
						break;
				}

				// The dock-icon flag is written only on macOS; other platforms leave any stored
				// value as it is.
				if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
					prefs.putBoolean("hideDockIcon", hideDockIconButton.isSelected());
				}
			}

			@Override
			public void loadPreferences() {
				// Defaults when a key is missing: show task list, menu item, tasks in menu and
				// hide disabled tasks are true; black-and-white menu item and hide dock icon are
				// false.
				final Preferences prefs = getApplication().getPreferences();

				showTasklistOnStartupButton.setSelected(prefs.getBoolean("showTasklistOnStartup",
						true));
				menuItemEnabledButton.setSelected(prefs.getBoolean("menuItemEnabled",
						true));
				blackWhiteMenuItemButton.setSelected(prefs.getBoolean("useBlackAndWhiteMenuItemEnabled"
						, false));
				showTasksInMenuButton.setSelected(prefs.getBoolean("showTasksInMenu",
						true));
				hideDisabledTasksInMenuButton.setSelected(prefs.getBoolean(
						"hideDisabledTasksInMenu", true));

				if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
					hideDockIconButton.setSelected(prefs.getBoolean("hideDockIcon",
							false));

					// A hidden dock icon forces the menu item on in the form.
					if (hideDockIconButton.isSelected()) {
						menuItemEnabledButton.setSelected(true);
					}
				}

				String language = null;
				// Only a stored code of "en", "de", "fr" or "es" moves the combo box; any other
				// value keeps the first entry, which is selected when it is added as the first
				// item.
				if ((language = prefs.get("language", PrefConstants.LANGUAGE_DEFAULT)) != PrefConstants
						.LANGUAGE_DEFAULT) {
					switch (language) {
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

				// Disabled until the background thread below reports the current autostart state;
				// savePreferences relies on this flag.
				autoStartupButton.setEnabled(false);
				final Runnable loadAutostartJob = new Runnable() {
					@Override
					public void run() {
						final boolean isAutostartEnabled = AutostartUtil.isAutostartEnabled();
						// The result is handed to the event dispatch thread, because Swing
						// components must only be changed there.
						EventQueue.invokeLater(new Runnable() {

							@Override
							public void run() {
								autoStartupButton.setSelected(isAutostartEnabled);
								autoStartupButton.setEnabled(true);
							}
						});
					}
				};
				new Thread(loadAutostartJob).start();
			}
		};
	}

	private AbstractPreferencesTabPanel getTab2() {
		return new AbstractPreferencesTabPanel() {
			// Parallel to listeners: index i holds the checkbox for listeners[i], or null when
			// that listener is not available.
			private JCheckBox[] enableListenerButton;
			private AbstractNotificationListener[] listeners;

			{ // Block that gets invoked by every constructor after the super class
				// constructor has been called
				initUI();
			}

			private void initUI() {
				setLayout(new VerticalFlowLayout());

				/* Get Listeners */
				listeners = ((TaskTillDawnApplication) getApplication()).getNotificationManager().getListeners();


				/* General jkjk Insets */
				final UIManager uiManager = Starter.getApplication().getUIManager();
				final Insets jkjkCheckboxInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
				final Insets indentedJkjkCheckboxInsets = new Insets(jkjkCheckboxInsets.top + uiManager.getPixelsForDots(
						10), jkjkCheckboxInsets.left, jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right);


				/* Setup UI Components */
				final ActionListener listener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only marks the window modified; this tab has no dependencies between its
						// checkboxes.
						getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
					}
				};

				{
					boolean firstEnableButton = true;
					// Sized to all listeners so indexes line up; unavailable listeners get no
					// checkbox, and their slot stays null.
					enableListenerButton = new JCheckBox[listeners.length];
					for (int i = 0; i < listeners.length; i++) {
						// Each checkbox label key is built from the listener name, e.g. a listener
						// named "Sound" looks up "window.PreferencesFrame.button.enableSound".
						if (listeners[i].isAvailable()) {
							enableListenerButton[i] = new JCheckBox(getLocalizedString(
									"window.PreferencesFrame.button.enable" + listeners[i].getName()));
							enableListenerButton[i].setOpaque(false);

							// Non-editable listeners are shown but disabled, and get no listener,
							// so they cannot mark the window modified.
							if (listeners[i].isEditable()) {
								enableListenerButton[i].addActionListener(listener);
							}
							else {
								enableListenerButton[i].setEnabled(false);
							}

							/* Indent the first checkbox, except on macOS */
							if (firstEnableButton) {
								firstEnableButton = false;

								if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
									enableListenerButton[i].setMargin(indentedJkjkCheckboxInsets);
								}
							}

							/* Add Component */
							add(enableListenerButton[i]);
						}
					}
				}


				/* Load current preferences into formular */
				loadPreferences();
			}

			@Override
			public void savePreferences() {
				for (int i = 0; i < listeners.length; i++) {
					// A null slot (unavailable listener) counts as unchecked, so that listener is
					// stored as false and disabled too.
					if (enableListenerButton[i] != null && enableListenerButton[i].isSelected()) {
						// Besides storing "listener.<name>", the listener is switched on or off at
						// once.
						getApplication().getPreferences().putBoolean("listener." + listeners[i].getName(), true);
						listeners[i].setEnabled(true);
					}
					else {
						getApplication().getPreferences().putBoolean("listener." + listeners[i].getName(), false);
						listeners[i].setEnabled(false);
					}
				}
			}

			@Override
			public void loadPreferences() {
				for (int i = 0; i < listeners.length; i++) {
					// Unavailable listeners are skipped because their checkbox slot is null.
					if (listeners[i].isAvailable()) {
						if (listeners[i].isEditable()) {
							// Editable listeners take the stored "listener.<name>" value, falling
							// back to their default; non-editable ones always show their default,
							// ignoring the store.
							enableListenerButton[i].setSelected(getApplication().getPreferences().getBoolean(
									"listener." + listeners[i].getName(), listeners[i].isDefaultEnabled()));
						}
						else {
							enableListenerButton[i].setSelected(listeners[i].isDefaultEnabled());
						}
					}
				}
			}
		};
	}

	private AbstractPreferencesTabPanel getTab3() {
		return new AbstractPreferencesTabPanel() {
			{ // Block that gets invoked by every constructor after the super class
				// constructor has been called
				initUI();
			}

			private void initUI() {
				setLayout(new BorderLayout());

				/* General jkjk Insets */
				final UIManager uiManager = Starter.getApplication().getUIManager();
				final Insets jkjkCheckboxInsets = javax.swing.UIManager.getInsets("CheckBox.margin");
				final Insets indentedJkjkCheckboxInsets = new Insets(jkjkCheckboxInsets.top + uiManager.getPixelsForDots(
						10), jkjkCheckboxInsets.left, jkjkCheckboxInsets.bottom, jkjkCheckboxInsets.right);


				/* Msg Pane */
				final JTextPane importTasksMessagePane = new JTextPane();
				importTasksMessagePane.setText(getLocalizedString("window.PreferencesFrame.message" +
						".importTasks"));
				importTasksMessagePane.setHighlighter(null);
				importTasksMessagePane.setOpaque(false);
				importTasksMessagePane.setEditable(false);
				add(importTasksMessagePane, BorderLayout.NORTH);

				if (getApplication().getPlatform() == AbstractApplication.Platform.MACOS) {
					importTasksMessagePane.setBorder(BorderFactory.createEmptyBorder(0, PreferencesFrame.this
							.getUIManager().getPixelsForDots(5), PreferencesFrame.this.getUIManager()
																					  .getPixelsForDots(10),
							PreferencesFrame.this
									.getUIManager().getPixelsForDots(5)));
				}
				else {
					importTasksMessagePane.setMargin(indentedJkjkCheckboxInsets);
				}

				/* Main Panel for Button */
				final JPanel mainPanel = new JPanel();
				mainPanel.setOpaque(false);
				add(mainPanel, BorderLayout.CENTER);

				/* Panel for Button to get centered in the main panel */
				final JPanel centerPanel = new JPanel();
				centerPanel.setOpaque(false);
				final JButton importTasksButton = new JButton(getLocalizedString(
						"window.PreferencesFrame.button.importTasks"));
				centerPanel.add(importTasksButton);
				mainPanel.add(centerPanel);

				importTasksButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							// The button is disabled and the flag written only after migrateTasks
							// returns; if it throws, neither happens and the success dialog is not
							// shown.
							MigrationUtil.migrateTasks(repository, getApplication());
							importTasksButton.setEnabled(false);

							// This flag hides the import tab the next time initTabs runs.
							getApplication().getPreferences().putBoolean("legacyTasksMigrated", true);

							// Dialog
							final JExtendedDialog alertDialog = new JExtendedDialog(getLocalizedString(
									"dialog.TasksImportedDialog.title"),
									getLocalizedString("dialog.TasksImportedDialog.message"),
									JOptionPane.INFORMATION_MESSAGE);
							alertDialog.showDialog(PreferencesFrame.this);
						}
						catch (Exception ex) {
						}
					}
				});
			}

			// The import tab keeps no form state; its button applies the migration immediately, so
			// save and load have nothing to do.
			@Override
			public void savePreferences() {
			}

			@Override
			public void loadPreferences() {
			}
		};
	}
}
