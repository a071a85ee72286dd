/*
 * Runs a first-start setup wizard as a sequence of step panels. Each step is kept at the same
 * index in three parallel lists: its panel, its sidebar label and its heading. The field
 * currentStep indexes into these lists. The Next and Back buttons move it, and switchStep redraws
 * the sidebar, the content and the buttons. Moving past the last step unblocks the application UI
 * and disposes the dialog, which fires windowClosed. That event runs saveChanges, which writes
 * preferences and starts background threads for autostart and legacy task import.
 */
package de.welribex.ttd.ui.dialog;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.AbstractApplicationDialog;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.system.AutostartUtil;
import de.welribex.base.util.ui.frame.AboutBoxFrame;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.migrate.MigrationUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

public class SetupDialog extends AbstractApplicationDialog {
	
	private static final Logger logger = Logger.getLogger(SetupDialog.class.getName());
	
	/**
	 * Index into the three step lists. When it reaches the list size, the wizard is finished and
	 * the dialog closes.
	 */
	private int currentStep = 0;
	/**
	 * Stays at -1 when no licence step was added. Otherwise it holds that step's index, which
	 * saveChanges also uses to decide whether to touch the licence preferences.
	 */
	private int licenceStep = -1;
	/**
	 * Starts as true so that, without a licence step, the Next button never prompts for the
	 * licence. It is set to false only when a licence step is added.
	 */
	private boolean licenceAccepted = true;
	
	private JLabel title;
	private JPanel setupPanel;
	private JPanel stepPanel;
	/**
	 * These three lists are filled together in initUI. Entry i of each list belongs to the same
	 * step, so a step must always be added to all three.
	 */
	private List<JComponent> setupPanels;
	private List<String> setupPanelStepTitles;
	private List<String> setupPanelTitles;
	private JLabel currentStepLabel;
	private JButton quitButton;
	private JButton nextButton;
	private JButton previousButton;
	
	private JRadioButton enableUpdateCheckButton;
	private JRadioButton disableUpdateCheckButton;
	private JRadioButton enableAutoStartupButton;
	private JRadioButton disableAutoStartupButton;
	private JCheckBox importDataButton;
	
	/**
	 * Blocks the application UI until the last step is passed. The close operation is set to do
	 * nothing, so the window frame's close control does not dismiss the wizard. It can end only by
	 * finishing, by quitting, or by declining the licence.
	 */
	public SetupDialog(Window parentWindow, Dialog.ModalityType modalityType, boolean acceptLicence) {
		super(parentWindow, modalityType);
		
		setupPanels = new ArrayList<JComponent>();
		setupPanelStepTitles = new ArrayList<String>();
		setupPanelTitles = new ArrayList<String>();
		
		getUIManager().setUiBlocked(true);
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		initUI(acceptLicence);
	}
	
	private void initUI(boolean acceptLicence) {
		setTitle(getLocalizedString("dialog.SetupDialog.title"));
		setResizable(false);		
		setLayout(new BorderLayout());
		getContentPane().setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
		setMinimumSize(new Dimension(600, 420));
		setPreferredSize(new Dimension(600, 420));
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(
				getUIManager().getPixelsForDots(15), 
				getUIManager().getPixelsForDots(20),
				getUIManager().getPixelsForDots(7), 
				getUIManager().getPixelsForDots(20)));
		
		
		stepPanel = new JPanel(new VerticalFlowLayout());
		stepPanel.setOpaque(false);
		// Fixes the sidebar width at 150 dots and keeps whatever preferred height the panel has at
		// this point.
		stepPanel.setPreferredSize(new Dimension(
				getUIManager().getPixelsForDots(150),
				stepPanel.getPreferredSize().height));
		
		stepPanel.setBorder(BorderFactory.createEmptyBorder(
				getUIManager().getPixelsForDots(50), 0, 0, 
				getUIManager().getPixelsForDots(20)));
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		contentPanel.setBorder(null);
		
		setupPanel = new JPanel(new BorderLayout());
		setupPanel.setBackground(Color.WHITE);
		setupPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		contentPanel.add(title = new JLabel(""), BorderLayout.NORTH);
		contentPanel.add(setupPanel, BorderLayout.CENTER);
		title.setBorder(BorderFactory.createEmptyBorder(0, getUIManager().getPixelsForDots(4), getUIManager().getPixelsForDots(10), 0));
		
		JPanel bottomPanel = new JPanel(new BorderLayout());

		bottomPanel.setOpaque(false);
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(7), 0, 0, 0));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		buttonPanel.setOpaque(false);
		buttonPanel.setBorder(null);

		quitButton = new JButton(getLocalizedString("common.button.quit"));
		quitButton.setOpaque(false);
		
		// On macOS the quit button is created but never shown, so that platform offers no quit
		// button in the wizard.
		if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
			buttonPanel.add(quitButton);
		}

		JPanel stepControlPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		stepControlPanel.setOpaque(false);
		stepControlPanel.setBorder(null);
		
		nextButton = new JButton();
		nextButton.setOpaque(false);
		previousButton = new JButton();
		previousButton.setOpaque(false);
		currentStepLabel = new JLabel();
		
		stepControlPanel.add(currentStepLabel);
		stepControlPanel.add(previousButton);
		stepControlPanel.add(nextButton);

		bottomPanel.add(buttonPanel, BorderLayout.WEST);
		bottomPanel.add(stepControlPanel, BorderLayout.EAST);
		
		// The option controls are created before the step panels because the step builders place
		// and preselect these shared fields. saveChanges reads them again after the dialog closes.
		enableUpdateCheckButton = new JRadioButton(getLocalizedString("common.button.yes"));
		enableUpdateCheckButton.setOpaque(false);
		disableUpdateCheckButton = new JRadioButton(getLocalizedString("common.button.no"));
		disableUpdateCheckButton.setOpaque(false);
		enableAutoStartupButton = new JRadioButton(getLocalizedString("common.button.yes"));
		enableAutoStartupButton.setOpaque(false);
		disableAutoStartupButton = new JRadioButton(getLocalizedString("common.button.no"));
		disableAutoStartupButton.setOpaque(false);		
		importDataButton = new JCheckBox(getLocalizedString("dialog.SetupDialog.label.importOldTasksNow"));
		importDataButton.setOpaque(false);
		
		// Order of steps: welcome, optional licence, autostart, update check, then an optional
		// import. With every step present there are 5 steps, and the licence is step 1.
		setupPanels.add(getWelcomeMessage());
		setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepWelcome"));
		setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleWelcome"));
		
		if (acceptLicence) { 
			setupPanels.add(getLicenceAgreement());
			setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepLicence"));
			setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleLicence"));
			
			// The licence step was just appended after welcome, so its index is size - 1 = 1.
			licenceStep = setupPanels.size() - 1;
			licenceAccepted = false;
		}
		
		setupPanels.add(getAutoStartupOption());
		setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepAutostart"));
		setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleAutostart"));
		
		setupPanels.add(getUpdateCheckOnStartupOption());
		setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepUpdatecheck"));
		setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleUpdatecheck"));
		
		// The import step is offered only when legacy tasks have not yet been migrated and a
		// legacy task properties file is found.
		if (!getApplication().getPreferences().getBoolean("legacyTasksMigrated", false) && 
				MigrationUtil.getTaskPropertiesFile() != null) {
			setupPanels.add(getImportDataOption());
			setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepImportLegacyTasks"));
			setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleImportLegacyTasks"));
		}

		mainPanel.add(stepPanel, BorderLayout.WEST);
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		add(mainPanel, BorderLayout.CENTER);
		
		// Pressing Enter triggers Next, including the licence prompt on the licence step.
		getRootPane().setDefaultButton(nextButton);
		
		addActionListeners();		
		
		// Renders step 0 and fills the sidebar, heading and button labels, which are still empty
		// until this call.
		switchStep();
	}
	
	private void addActionListeners() {
		quitButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends the process directly instead of disposing the dialog.
				System.exit(0);
			}
		});
		
		nextButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The licence prompt appears only while on the licence step and before acceptance.
				// Once accepted, going back and forward again passes without asking.
				if (!licenceAccepted && currentStep == licenceStep) {
					JExtendedDialog licenceDialog = new JExtendedDialog(
							getLocalizedString("dialog.LicenceDialog.title"),
							getLocalizedString("dialog.LicenceDialog.message"),
							2);
		
					Object[] op = {
						getLocalizedString("dialog.LicenceDialog.button.agree"),
						getLocalizedString("dialog.LicenceDialog.button.decline"),
						getLocalizedString("dialog.LicenceDialog.button.readLicence")
					};
					licenceDialog.setOptions(op);
					
					Object choice = licenceDialog.showDialog(SetupDialog.this);
					
					// Choosing "read licence" returns without advancing, so the user stays on the
					// licence text.
					if (op[2].equals(choice)) {
						return;
					} else if (op[0].equals(choice)) {
						licenceAccepted = true;
					} else if (op[1].equals(choice)) {
						// Declining ends the whole application immediately.
						System.exit(0);
					}
				}
				
				nextStep();
			}
		});
		
		previousButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				previousStep();
			}
		});
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				saveChanges();
			}
		});
	}
	
	/**
	 * No bounds check is needed here: stepping past the last index is how switchStep detects
	 * completion.
	 */
	private void nextStep() {
		currentStep++;
		switchStep();
	}
	
	/**
	 * Back is disabled on step 0 by switchStep, which keeps currentStep from going below zero
	 * through the UI.
	 */
	private void previousStep() {
		currentStep--;
		switchStep();
	}
	
	/**
	 * Rebuilds every sidebar label on each call. With 4 steps and currentStep = 2, steps 0 and 1
	 * get the dark dot, step 2 is bold with the blue dot and sets the heading, and step 3 is gray
	 * with the disabled dot.
	 */
	private void switchStep() {
		stepPanel.removeAll();
		
		for (int i = 0; i < setupPanelStepTitles.size(); i++) {
			JLabel stepLabel = new JLabel(setupPanelStepTitles.get(i));
			stepLabel.setOpaque(false);
			stepLabel.setIconTextGap(getUIManager().getPixelsForDots(8));
			stepLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), 0, 0, 0));
			
			if (currentStep == i) {
				stepLabel.setFont(getUIManager().getFont(UIManager.FontSize.DEFAULT, Font.BOLD));
				stepLabel.setForeground(Color.BLACK);
				stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/blue_dot.png"));
				title.setText(setupPanelTitles.get(i));
			} else if (i > currentStep) {
				stepLabel.setForeground(Color.GRAY);
				stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/blue_dot_disabled.png"));
			} else {
				stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/dark_dot.png"));
			}
			
			stepPanel.add(stepLabel);
		}
		
		setupPanel.removeAll();
		
		// currentStep equal to the list size means Next was pressed on the last step.
		if (currentStep < setupPanels.size()) {
			setupPanel.add(setupPanels.get(currentStep), BorderLayout.CENTER);
			
			// Shows a one-based position. Index 2 of 4 steps passes the arguments "3" and "4".
			currentStepLabel.setText(getLocalizedString("dialog.SetupDialog.label.stepXofX", new Object[] {String.valueOf(currentStep + 1), String.valueOf(setupPanels.size())}));
			
			previousButton.setEnabled(currentStep > 0);
			previousButton.setText("< " + getLocalizedString("common.button.back"));

			// Measures the button while it still shows the "Next >" text, then pins that size
			// before switching to "Done", so the button keeps its width.
			if (currentStep == setupPanels.size() - 1) {
				Dimension buttonSize = nextButton.getPreferredSize();
				nextButton.setText(getLocalizedString("common.button.done"));
				nextButton.setMinimumSize(buttonSize);
				nextButton.setSize(buttonSize);
				nextButton.setPreferredSize(buttonSize);
			} else {
				nextButton.setText(getLocalizedString("common.button.next") + " >");				
			}
			
			// Refreshes the panel after its child was swapped so the new step appears.
			setupPanel.updateUI();
		} else {
			// Releases the UI block set in the constructor before the dialog goes away.
			getUIManager().setUiBlocked(false);
			dispose();
		}		
	}
	
	private void saveChanges() {
		// Written on every close, whatever the user chose.
		getApplication().getPreferences().putInt("setupAssistantLastRun", 2);
		
		// The licence preferences are changed only if a licence step was shown. Acceptance stores
		// the current time in milliseconds and licence version 1, and anything else removes both
		// entries.
		if (licenceStep != -1) {
			if (licenceAccepted) {
				getApplication().getPreferences().putLong("licenceAcceptedDate", new Date().getTime());
				getApplication().getPreferences().putInt("acceptedLicenceVersion", 1);
			} else {
				getApplication().getPreferences().remove("licenceAcceptedDate");
				getApplication().getPreferences().remove("acceptedLicenceVersion");
			}
		}
		
		// The update-check step preselects one of its buttons from the stored preference, so
		// normally one button is selected here.
		if (enableUpdateCheckButton.isSelected() || disableUpdateCheckButton.isSelected()) {
			getApplication().getPreferences().putBoolean("checkForUpdatesOnStartup", enableUpdateCheckButton.isSelected());
		}
		
		if (enableAutoStartupButton.isSelected() || disableAutoStartupButton.isSelected()) {
			// Copied into a final local so the background runnable can read the choice after this
			// method returns.
			final boolean enable = enableAutoStartupButton.isSelected();
			
			Runnable autostartTask = new Runnable() {
				
				// Runs off the event thread. It first disables autostart, waits 500 ms, then
				// applies the chosen state. An interrupted sleep is ignored and the second call
				// still runs.
				@Override
				public void run() {
					AutostartUtil.setAutostartEnabled(false);
					
					try { Thread.sleep(500); } catch (InterruptedException e) { }
					
					AutostartUtil.setAutostartEnabled(enable);
				}
			};
			
			new Thread(autostartTask).start();
		}
		
		// The checkbox starts unchecked and is ticked only by getImportDataOption. Import
		// therefore runs only when that step was built and left checked.
		if (importDataButton != null && importDataButton.isSelected()) {
			Runnable importTask = new Runnable() {
				
				@Override
				public void run() {
					try {
						// Requires the application to be a TaskTillDawnApplication. Otherwise the
						// cast throws and is logged below like any migration failure.
						MigrationUtil.migrateTasks(((TaskTillDawnApplication)getApplication()).getTaskRepository(), getApplication());
						
						// Set only after a successful migration, so a failed import keeps the
						// import step offered on a later setup run.
						getApplication().getPreferences().putBoolean("legacyTasksMigrated", true);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Failed to migrate tasks!", e);
					}
				}
			};
			
			new Thread(importTask).start();
		}
	}
	
	private JScrollPane getWelcomeMessage() {
		JTextArea welcomeTextArea = new JTextArea();
		welcomeTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		welcomeTextArea.setText(getLocalizedString("dialog.SetupDialog.message.welcomeMessage"));
		welcomeTextArea.setEditable(false);
		welcomeTextArea.setWrapStyleWord(true);
		welcomeTextArea.setLineWrap(true);
		welcomeTextArea.setFont(getUIManager().getFont(UIManager.FontSize.DEFAULT));
		
		JScrollPane welcomePane = new JScrollPane();
		welcomePane.setBorder(null);
		welcomePane.getViewport().add(welcomeTextArea);

		// Moves the caret to the start so the scroll pane opens at the top of the text.
		welcomeTextArea.setCaretPosition(0);
		
		return welcomePane;
	}
	
	private JPanel getAutoStartupOption() {
		JPanel infoAndOptionsPanel = new JPanel(new VerticalFlowLayout());
		infoAndOptionsPanel.setOpaque(false);
		
		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionsPanel.setOpaque(false);
		
		ButtonGroup optionsButtonGroup = new ButtonGroup();
		optionsButtonGroup.add(enableAutoStartupButton);
		optionsButtonGroup.add(disableAutoStartupButton);
		
		optionsPanel.add(enableAutoStartupButton);
		optionsPanel.add(disableAutoStartupButton);
		
		// Autostart is preselected as "yes" regardless of any earlier setting.
		enableAutoStartupButton.setSelected(true);
		
		JTextPane messageTextArea = new JTextPane();
		messageTextArea.setEditable(false);
		messageTextArea.setHighlighter(null);
		messageTextArea.setOpaque(false);
		messageTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messageTextArea.setText(getLocalizedString("dialog.SetupDialog.message.enableAutomaticStartup", 
				new Object[] {
					getApplication().getApplicationName()
				}));
		
		infoAndOptionsPanel.add(messageTextArea);
		infoAndOptionsPanel.add(optionsPanel);	
		
		return infoAndOptionsPanel;
	}
	
	private JPanel getUpdateCheckOnStartupOption() {
		JPanel infoAndOptionsPanel = new JPanel(new VerticalFlowLayout());
		infoAndOptionsPanel.setOpaque(false);
		
		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionsPanel.setOpaque(false);
		
		ButtonGroup optionsButtonGroup = new ButtonGroup();
		optionsButtonGroup.add(enableUpdateCheckButton);
		optionsButtonGroup.add(disableUpdateCheckButton);
		
		optionsPanel.add(enableUpdateCheckButton);
		optionsPanel.add(disableUpdateCheckButton);
		
		// Preselects from the stored preference, which defaults to true when it is absent.
		if (getApplication().getPreferences().getBoolean("checkForUpdatesOnStartup", true)) {
			enableUpdateCheckButton.setSelected(true);
		} else {
			disableUpdateCheckButton.setSelected(true);
		}
		
		JTextPane messageTextArea = new JTextPane();
		messageTextArea.setEditable(false);
		messageTextArea.setHighlighter(null);
		messageTextArea.setOpaque(false);
		messageTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messageTextArea.setText(getLocalizedString("dialog.SetupDialog.message.enableUpdateCheckOnStartup", 
				new Object[] {
					getApplication().getApplicationName()
				}));
		
		infoAndOptionsPanel.add(messageTextArea);
		infoAndOptionsPanel.add(optionsPanel);	
		
		return infoAndOptionsPanel;
	}
	
	private JPanel getImportDataOption() {
		JPanel infoAndOptionsPanel = new JPanel(new VerticalFlowLayout());
		infoAndOptionsPanel.setOpaque(false);
		
		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionsPanel.setOpaque(false);
		
		optionsPanel.add(importDataButton);
		
		// Import is ticked by default whenever this step is shown.
		importDataButton.setSelected(true);
		
		JTextPane messageTextArea = new JTextPane();
		messageTextArea.setEditable(false);
		messageTextArea.setHighlighter(null);
		messageTextArea.setOpaque(false);
		messageTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messageTextArea.setText(getLocalizedString("dialog.SetupDialog.message.importOldTasks", 
				new Object[] {
					getApplication().getApplicationName()
				}));
		
		infoAndOptionsPanel.add(messageTextArea);
		infoAndOptionsPanel.add(optionsPanel);	
		
		return infoAndOptionsPanel;
	}
	
	private JScrollPane getLicenceAgreement() {		
		// Picks the licence file by the localized "language" value. "de" gives
		// /resources/licence_de.txt, and the English file is used when no such resource exists.
		String licenseResourceName = "/resources/licence_" + getLocalizedString("language") + ".txt";
		
		if (getClass().getResource(licenseResourceName) == null) {
			licenseResourceName = "/resources/licence_en.txt";
		}
		
		JTextPane licenseTextPane = new JTextPane();
		licenseTextPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		licenseTextPane.setEditable(false);
		licenseTextPane.setFont(getUIManager().getFont(UIManager.FontSize.DEFAULT));
		
		AboutBoxFrame.fillTextPane(licenseTextPane, ApplicationUtilities.getResourceAsString(licenseResourceName));
		
		JScrollPane licensePane = new JScrollPane();
		licensePane.setBorder(null);
		licensePane.getViewport().add(licenseTextPane);

		// Scrolls the licence text to its beginning.
		licenseTextPane.setCaretPosition(0);
		
		return licensePane;
	}
	
	/**
	 * Also returns true when no licence step was shown, because the flag starts out true.
	 */
	public boolean isLicenceAccepted() {
		return licenceAccepted;
	}
}
