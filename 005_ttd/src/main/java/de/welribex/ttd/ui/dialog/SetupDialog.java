/*
 * Runs a setup wizard that blocks the application UI and builds one content panel per requested
 * step, always starting with a welcome page. Three lists are filled in lockstep so that one index,
 * currentStep, selects a step's panel, sidebar label and heading. Next and Back only move that
 * index, and switchStep redraws the sidebar, heading, counter and buttons from it. Stepping past
 * the last panel unblocks the UI and disposes the window, whose windowClosed handler writes
 * preferences and starts autostart and task-migration work on background threads. When present,
 * the licence step gates Next until the user agrees, and declining or Quit exits the JVM.
 */
package de.welribex.ttd.ui.dialog;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.AbstractApplicationDialog;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.ApplicationUtilities;
import de.welribex.base.util.system.AutostartUtil;
import de.welribex.base.util.ui.frame.AboutBoxFrame;
import de.welribex.system.Platform;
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
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyledDocument;

/**
 * This dialog takes the user through the application setup explaining what the application can do and requesting some information like
 * accepting the licence, enabling autostart and so on.
 * 
 * @param <T> The application context type.
 */
public class SetupDialog<T extends ApplicationContext<?>> extends AbstractApplicationDialog<T> {
	/**
	 * Step identifier enumeration.
	 */
	public static enum Step {
		/**
		 * Requested steps appear in the fixed order initUI checks them, not in the order of the
		 * list given to the constructor.
		 */
		ACCEPT_LICENCE,
		ENABLE_AUTOSTART,
		ENABLE_UPDATECHECK,
		IMPORT_TASKS
	}
	
	private static final Logger logger = Logger.getLogger(SetupDialog.class.getName());
	/**
	 * This indexes setupPanels and both title lists. It may reach setupPanels.size(), which
	 * switchStep treats as completing the wizard.
	 */
	private int currentStep = 0;
	/**
	 * This is the index of the licence panel, or -1 when the licence step was not built.
	 * saveChanges touches licence preferences only when it is not -1.
	 */
	private int licenceStep = -1;
	/**
	 * This starts true so the Next-button licence gate is inactive without a licence step. initUI
	 * sets it to false when the licence panel is added.
	 */
	private boolean licenceAccepted = true;
	private JLabel title;
	private JPanel setupPanel;
	private JPanel stepPanel;
	/**
	 * The same index picks a step's panel here, its sidebar label in setupPanelStepTitles and its
	 * heading in setupPanelTitles, so all three lists must be appended together.
	 */
	private List<JComponent> setupPanels = new ArrayList<JComponent>();
	private List<String> setupPanelStepTitles = new ArrayList<String>();
	private List<String> setupPanelTitles = new ArrayList<String>();
	private JLabel currentStepLabel;
	private JButton quitButton;
	private JButton nextButton;
	private JButton previousButton;
	/**
	 * These option controls stay null unless their step's panel was built. saveChanges uses the
	 * null checks to tell which steps were shown.
	 */
	private JRadioButton enableUpdateCheckButton;
	private JRadioButton disableUpdateCheckButton;
	private JRadioButton enableAutoStartupButton;
	private JRadioButton disableAutoStartupButton;
	private JCheckBox importDataButton;
	
	/**
	 * Creates a new dialog showing the setup assistant.
	 * 
	 * @param applicationContext The application context.
	 * @param owner Owner of the window.
	 * @param modality Modality of the window.
	 * @param requestedSteps The steps to include in the setup assistant.
	 */
	public SetupDialog(T applicationContext, Window owner, Dialog.ModalityType modality, List<Step> requestedSteps) {
		super(applicationContext, owner, modality);
		// The application UI stays blocked until the user steps past the last panel, where
		// switchStep releases it.
		getUIManager().setUiBlocked(true);
		// The window-frame close control does nothing, so the wizard ends only through Quit,
		// declining the licence or finishing the last step.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initUI(requestedSteps);
	}
	
	private void initUI(List<Step> requestedSteps) {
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
			getUIManager().getPixelsForDots(20)
		));
		stepPanel = new JPanel(new VerticalFlowLayout());
		stepPanel.setOpaque(false);
		// This fixes the sidebar width while keeping whatever preferred height the panel already
		// reports.
		stepPanel.setPreferredSize(new Dimension(getUIManager().getPixelsForDots(150), stepPanel.getPreferredSize().height));
		stepPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(50), 0, 0, getUIManager().getPixelsForDots(20)));
		
		JPanel setupContentPanel = new JPanel(new BorderLayout());
		setupContentPanel.setOpaque(false);
		setupContentPanel.setBorder(null);
		setupPanel = new JPanel(new BorderLayout());
		setupPanel.setBackground(Color.WHITE);
		setupPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		setupContentPanel.add(title = new JLabel(""), BorderLayout.NORTH);
		setupContentPanel.add(setupPanel, BorderLayout.CENTER);
		title.setBorder(BorderFactory.createEmptyBorder(
			0,
			getUIManager().getPixelsForDots(4),
			getUIManager().getPixelsForDots(10),
			0
		));
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setOpaque(false);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(7), 0, 0, 0));
		
		JPanel quitButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		quitButtonPanel.setOpaque(false);
		quitButtonPanel.setBorder(null);
		quitButton = new JButton(getLocalizedString("common.button.quit"));
		// On macOS the Quit button is still created and gets a listener, but it is never added to
		// the panel, so it is not shown.
		if (getApplication().getPlatform() != Platform.MACOS) {
			quitButtonPanel.add(quitButton);
		}
		
		JPanel navigationButtonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		navigationButtonPanel.setOpaque(false);
		navigationButtonPanel.setBorder(null);
		nextButton = new JButton();
		previousButton = new JButton();
		currentStepLabel = new JLabel();
		navigationButtonPanel.add(currentStepLabel);
		navigationButtonPanel.add(previousButton);
		navigationButtonPanel.add(nextButton);
		
		buttonPanel.add(quitButtonPanel, BorderLayout.WEST);
		buttonPanel.add(navigationButtonPanel, BorderLayout.EAST);
		
		// The welcome page is always step 0, so every requested step starts at index 1 or later.
		setupPanels.add(getWelcomeMessage());
		setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepWelcome"));
		setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleWelcome", new Object[]{getApplication().getApplicationName()}));
		
		if (requestedSteps.contains(Step.ACCEPT_LICENCE)) {
			setupPanels.add(getLicenceAgreement());
			setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepLicence"));
			setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleLicence"));
			// This records the licence panel's index right after adding it. Because welcome
			// occupies 0, it is 1 whenever ACCEPT_LICENCE is requested.
			licenceStep = setupPanels.size() - 1;
			licenceAccepted = false;
		}
		
		if (requestedSteps.contains(Step.ENABLE_AUTOSTART)) {
			setupPanels.add(getAutoStartupOption());
			setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepAutostart"));
			setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleAutostart"));
		}
		
		if (requestedSteps.contains(Step.ENABLE_UPDATECHECK)) {
			setupPanels.add(getUpdateCheckOnStartupOption());
			setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepUpdatecheck"));
			setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleUpdatecheck"));
		}
		
		if (requestedSteps.contains(Step.IMPORT_TASKS)) {
			// Only offered if legacy tasks exist and haven't been migrated yet
			if (!getApplication().getPreferences().getBoolean("legacyTasksMigrated", false) && MigrationUtil.getTaskPropertiesFile() != null) {
				setupPanels.add(getImportDataOption());
				setupPanelStepTitles.add(getLocalizedString("dialog.SetupDialog.label.stepImportLegacyTasks"));
				setupPanelTitles.add(getLocalizedString("dialog.SetupDialog.label.titleImportLegacyTasks"));
			}
		}
		
		mainPanel.add(stepPanel, BorderLayout.WEST);
		mainPanel.add(setupContentPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		add(mainPanel, BorderLayout.CENTER);
		
		// Pressing Enter triggers Next.
		getRootPane().setDefaultButton(nextButton);
		
		addActionListeners();
		// The listeners and all three lists must be complete before this first switchStep, which
		// renders step 0 and sizes the sidebar from the titles.
		switchStep();
	}
	
	private void addActionListeners() {
		quitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// This ends the JVM directly without disposing the dialog, so saveChanges is not
				// called on this path.
				System.exit(0);
			}
		});
		
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The licence prompt appears only while the licence is unaccepted and the user is
				// on the licence step. After the user agrees, later Next clicks on that step pass
				// straight through.
				if (!licenceAccepted) {
					if (currentStep == licenceStep) {
						JExtendedDialog dialog = new JExtendedDialog(
							getLocalizedString("dialog.LicenceDialog.title"),
							getLocalizedString("dialog.LicenceDialog.message"),
							2
						);
						Object[] options = {
							getLocalizedString("dialog.LicenceDialog.button.agree"),
							getLocalizedString("dialog.LicenceDialog.button.decline"),
							getLocalizedString("dialog.LicenceDialog.button.readLicence")
						};
						dialog.setOptions(options);
						Object choice = dialog.showDialog(SetupDialog.this);
						// Choosing to read the licence returns without advancing, leaving the
						// licence text on screen.
						if (options[2].equals(choice)) {
							return;
						} else if (options[0].equals(choice)) {
							licenceAccepted = true;
						} else if (options[1].equals(choice)) {
							// Declining the licence exits the JVM without saving any preferences.
							System.exit(0);
						}
					}
				}
				nextStep();
			}
		});
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				previousStep();
			}
		});
		// windowClosed fires after the dispose() that switchStep calls past the last step, so
		// finishing the wizard is what triggers saveChanges.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				saveChanges();
			}
		});
	}
	
	private void nextStep() {
		// There is no upper bound check here: moving one past the last panel index is how the
		// wizard finishes.
		currentStep++;
		switchStep();
	}
	
	private void previousStep() {
		// Back is disabled on step 0, so this button cannot drive currentStep below zero.
		currentStep--;
		switchStep();
	}
	
	private void switchStep() {
		// The whole sidebar is rebuilt on each change rather than updated, so every label's
		// styling reflects the new currentStep.
		stepPanel.removeAll();
		for (int i = 0; i < setupPanelStepTitles.size(); i++) {
			JLabel stepLabel = new JLabel(setupPanelStepTitles.get(i));
			stepLabel.setOpaque(false);
			stepLabel.setIconTextGap(getUIManager().getPixelsForDots(8));
			stepLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), 0, 0, 0));
			// The current step is bold with a blue dot and supplies the heading. Later steps are
			// grey with a disabled dot, and earlier steps keep the default colour with a dark dot.
			if (currentStep == i) {
				stepLabel.setFont(getUIManager().getFont(UIManager.FontSize.DEFAULT, Font.BOLD));
				stepLabel.setForeground(Color.BLACK);
				stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/blue_dot.png"));
				title.setText(setupPanelTitles.get(i));
			} else {
				if (i > currentStep) {
					stepLabel.setForeground(Color.GRAY);
					stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/blue_dot_disabled.png"));
				} else {
					stepLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/dark_dot.png"));
				}
			}
			stepPanel.add(stepLabel);
		}
		
		setupPanel.removeAll();
		
		// For example, with 4 panels, currentStep 3 shows Done, and one more Next makes
		// currentStep 4, which takes the else branch and closes the dialog.
		if (currentStep < setupPanels.size()) {
			setupPanel.add(setupPanels.get(currentStep), BorderLayout.CENTER);
			// The counter is 1-based. With 4 panels, index 0 is formatted with the arguments "1"
			// and "4".
			currentStepLabel.setText(getLocalizedString(
				"dialog.SetupDialog.label.stepXofX",
				new Object[]{String.valueOf(currentStep + 1), String.valueOf(setupPanels.size())}
			));
			previousButton.setEnabled(currentStep > 0);
			previousButton.setText("< " + getLocalizedString("common.button.back"));
			if (currentStep == setupPanels.size() - 1) {
				// This keeps the size the button had with its previous label, so relabelling it to
				// Done does not change its width in the button row.
				Dimension widthRetainedDimension = nextButton.getPreferredSize();
				nextButton.setText(getLocalizedString("common.button.done"));
				nextButton.setMinimumSize(widthRetainedDimension);
				nextButton.setSize(widthRetainedDimension);
				nextButton.setPreferredSize(widthRetainedDimension);
			} else {
				nextButton.setText(getLocalizedString("common.button.next") + " >");
			}
			
			// This refreshes the content panel so the swapped-in step panel is laid out and
			// painted.
			setupPanel.updateUI();
		} else {
			// This releases the UI block taken in the constructor, then disposes the window, which
			// leads to saveChanges through windowClosed.
			getUIManager().setUiBlocked(false);
			dispose();
		}
	}
	
	private void saveChanges() {
		// This is written on every normal finish, whichever steps were included.
		getApplication().getPreferences().putInt("setupAssistantLastRun", 2);
		// Licence preferences are written or cleared only when the licence step was part of this
		// run. Accepting stores the current time in milliseconds and a fixed licence version
		// number.
		if (licenceStep != -1) {
			if (licenceAccepted) {
				getApplication().getPreferences().putLong("licenceAcceptedDate", new Date().getTime());
				getApplication().getPreferences().putInt("acceptedLicenceVersion", 1);
			} else {
				getApplication().getPreferences().remove("licenceAcceptedDate");
				getApplication().getPreferences().remove("acceptedLicenceVersion");
			}
		}
		
		if (enableUpdateCheckButton != null && disableUpdateCheckButton != null) {
			// Each radio pair shares a ButtonGroup with one button pre-selected, so one is
			// normally selected. The stored value is true only when Yes is selected.
			if (enableUpdateCheckButton.isSelected() || disableUpdateCheckButton.isSelected()) {
				getApplication().getPreferences().putBoolean("checkForUpdatesOnStartup", enableUpdateCheckButton.isSelected());
			}
		}

		if (enableAutoStartupButton != null && disableAutoStartupButton != null) {
			if (enableAutoStartupButton.isSelected() || disableAutoStartupButton.isSelected()) {
				final boolean enable = enableAutoStartupButton.isSelected();
				Runnable task = new Runnable() {
					@Override
					public void run() {
						AutostartUtil.setAutostartEnabled(enable);
					}
				};
				// The autostart change runs on its own thread, so closing the dialog does not wait
				// for it to finish.
				new Thread(task).start();
			}
		}
		
		if (importDataButton != null) {
			if (importDataButton.isSelected()) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							// The application is cast to TaskTillDawnApplication to reach its task
							// repository, so the dialog relies on running inside that application
							// type.
							MigrationUtil.migrateTasks(((TaskTillDawnApplication)getApplication()).getTaskRepository(), getApplication());
							// The migrated flag is set only if migrateTasks returns without
							// throwing. A failed migration is logged and the import step is
							// offered again on the next run.
							getApplication().getPreferences().putBoolean("legacyTasksMigrated", true);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Failed to migrate tasks!", e);
						}
					}
				};
				new Thread(task).start();
			}
		}
	}
	
	private JScrollPane getWelcomeMessage() {
		JTextPane welcomeMessagePane = new JTextPane();
		welcomeMessagePane.setEditable(false);
		// With no highlighter, selected text in this read-only pane is not highlighted.
		welcomeMessagePane.setHighlighter(null);
		welcomeMessagePane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		AboutBoxFrame.fillTextPane(welcomeMessagePane, getLocalizedString("dialog.SetupDialog.message.welcomeMessage"));
		JScrollPane contentPane = new JScrollPane();
		contentPane.setBorder(null);
		contentPane.getViewport().add(welcomeMessagePane);
		return contentPane;
	}
	
	private JPanel getAutoStartupOption() {
		enableAutoStartupButton = new JRadioButton(getLocalizedString("common.button.yes"));
		enableAutoStartupButton.setOpaque(false);
		disableAutoStartupButton = new JRadioButton(getLocalizedString("common.button.no"));
		disableAutoStartupButton.setOpaque(false);
		
		JPanel contentPanel = new JPanel(new VerticalFlowLayout());
		contentPanel.setOpaque(false);
		
		JPanel optionButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionButtonPanel.setOpaque(false);
		ButtonGroup optionGroup = new ButtonGroup();
		optionGroup.add(enableAutoStartupButton);
		optionGroup.add(disableAutoStartupButton);
		optionButtonPanel.add(enableAutoStartupButton);
		optionButtonPanel.add(disableAutoStartupButton);
		// Yes is pre-selected without consulting the current autostart state, so finishing without
		// touching this page enables autostart.
		enableAutoStartupButton.setSelected(true);

		JTextPane messagePane = new JTextPane();
		messagePane.setEditable(false);
		messagePane.setHighlighter(null);
		messagePane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		AboutBoxFrame.fillTextPane(messagePane, getLocalizedString(
			"dialog.SetupDialog.message.enableAutomaticStartup",
			new Object[]{getApplication().getApplicationName()}
		));

		contentPanel.add(messagePane);
		contentPanel.add(optionButtonPanel);
		return contentPanel;
	}
	
	private JPanel getUpdateCheckOnStartupOption() {
		enableUpdateCheckButton = new JRadioButton(getLocalizedString("common.button.yes"));
		enableUpdateCheckButton.setOpaque(false);
		disableUpdateCheckButton = new JRadioButton(getLocalizedString("common.button.no"));
		disableUpdateCheckButton.setOpaque(false);
		
		JPanel contentPanel = new JPanel(new VerticalFlowLayout());
		contentPanel.setOpaque(false);
		
		JPanel optionButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionButtonPanel.setOpaque(false);
		ButtonGroup optionGroup = new ButtonGroup();
		optionGroup.add(enableUpdateCheckButton);
		optionGroup.add(disableUpdateCheckButton);
		optionButtonPanel.add(enableUpdateCheckButton);
		optionButtonPanel.add(disableUpdateCheckButton);
		// The pre-selection follows the stored preference and defaults to Yes when none is stored.
		if (getApplication().getPreferences().getBoolean("checkForUpdatesOnStartup", true)) {
			enableUpdateCheckButton.setSelected(true);
		} else {
			disableUpdateCheckButton.setSelected(true);
		}

		final JTextPane messagePane = new JTextPane();
		messagePane.setEditable(false);
		messagePane.setHighlighter(null);
		messagePane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		AboutBoxFrame.fillTextPane(messagePane, getLocalizedString(
			"dialog.SetupDialog.message.enableUpdateCheckOnStartup",
			new Object[]{getApplication().getApplicationName()}
		));
		// A click is mapped to a document position. If the character there carries a "linkAction"
		// attribute, that action runs, which lets links in the message text respond to clicks.
		messagePane.addMouseListener(new JExtendedMouseAdapter(getPlatform()) {
			@Override
			public void mouseClicked(MouseEvent e) {
				StyledDocument doc = (StyledDocument)messagePane.getDocument();
				int charPosition = messagePane.viewToModel(e.getPoint());
				AttributeSet attributes = doc.getCharacterElement(charPosition).getAttributes();
				AbstractAction clickAction = (AbstractAction)attributes.getAttribute("linkAction");
				if (clickAction != null) {
					// The action is called with a null event, so it must not depend on its
					// ActionEvent argument.
					clickAction.actionPerformed(null);
				}
			}
		});

		contentPanel.add(messagePane);
		contentPanel.add(optionButtonPanel);
		return contentPanel;
	}
	
	private JPanel getImportDataOption() {
		importDataButton = new JCheckBox(getLocalizedString("dialog.SetupDialog.label.importOldTasksNow"));
		importDataButton.setOpaque(false);
		
		JPanel contentPanel = new JPanel(new VerticalFlowLayout());
		contentPanel.setOpaque(false);
		
		JPanel optionButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		optionButtonPanel.setOpaque(false);
		optionButtonPanel.add(importDataButton);
		// Import is checked by default, so finishing without touching this page starts migration.
		importDataButton.setSelected(true);

		JTextPane messagePane = new JTextPane();
		messagePane.setEditable(false);
		messagePane.setHighlighter(null);
		messagePane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		AboutBoxFrame.fillTextPane(messagePane, getLocalizedString(
			"dialog.SetupDialog.message.importOldTasks",
			new Object[]{getApplication().getApplicationName()}
		));

		contentPanel.add(messagePane);
		contentPanel.add(optionButtonPanel);
		return contentPanel;
	}
	
	private JScrollPane getLicenceAgreement() {
		// This builds a language-specific licence path from the localized "language" string. If no
		// resource exists at that path, it falls back to the English licence file.
		String licenceFile = "/resources/licence_" + getLocalizedString("language") + ".txt";
		if (this.getClass().getResource(licenceFile) == null) {
			licenceFile = "/resources/licence_en.txt";
		}
		JTextPane licenceTextPane = new JTextPane();
		licenceTextPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		licenceTextPane.setEditable(false);
		licenceTextPane.setFont(getUIManager().getFont(UIManager.FontSize.DEFAULT));
		AboutBoxFrame.fillTextPane(licenceTextPane, ApplicationUtilities.getResourceAsString(licenceFile));
		JScrollPane contentPane = new JScrollPane();
		contentPane.setBorder(null);
		contentPane.getViewport().add(licenceTextPane);
		// The caret is moved to the start so the scroll pane opens at the top of the licence text.
		licenceTextPane.setCaretPosition(0);
		return contentPane;
	}
	
	/**
	 * Returns whether the licence has been accepted.
	 * 
	 * @return True if licence has been accepted, false otherwise.
	 */
	public boolean isLicenceAccepted() {
		// This stays true when no licence step was requested, because only initUI sets it to
		// false.
		return licenceAccepted;
	}
}
