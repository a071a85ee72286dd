/*
 * Builds a Swing form that edits a task's name, description, enabled flag, execution limit and
 * notification setting, seeded from a Task and an optional TaskMetadata. The constructor stores
 * its inputs, builds every component in initUI, then wires listeners and syncs which limit
 * controls are enabled; that order is required because the listeners attach to components initUI
 * creates. A caller embeds getComponent(), calls validate, and then reads the values back through
 * the getters. In edit mode a key listener copies the typed name into the parent frame's title.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.system.Platform;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

public class TaskMetadataConfigurationPanel {
	
//	================================================================================
//  Variables
//  ================================================================================
	
	private JTextField taskNameTextField;
	private JTextPane taskDescriptionTextPane;
	private JCheckBox taskEnabledButton;
	/**
	 * Master switch for the limit options: checkFormularFields enables the count field and both
	 * radio buttons only while it is ticked, and the count and delete getters ignore those
	 * controls when it is not.
	 */
	private JCheckBox limitTaskExecutionsButton;
	private JCheckBox disableNotificationsButton;
	private JTextField maximumExecutionCountTextField;
	private JRadioButton deleteAfterMaxExecButton;
	private JRadioButton disableAfterMaxExecButton;
	
	/**
	 * Supplies localized strings, the dots-to-pixels conversion used for every preferred size, and
	 * the platform check that selects the macOS layout.
	 */
	private ApplicationContext<?> applicationContext;
	
	/**
	 * The task supplies the initial name, description, limit and delete choice; taskMetadata may
	 * be null, in which case the checkboxes start unticked and the suggested count starts at 1.
	 */
	private Task task;
	private TaskMetadata taskMetadata;
	
	private JPanel mainPanel;
	private JPanel contentPanel;
	
	/**
	 * Receives the error dialogs, the window-opened focus listener and the title updates.
	 */
	private JFrame parent;
	private boolean editMode;
	
	/**
	 * Created once in addActionListeners so that setEditMode can add and remove the same instance.
	 */
	private KeyListener keyListener;
	
//	================================================================================
//  Setup methods
//  ================================================================================
	
	
	public TaskMetadataConfigurationPanel(JFrame parent, boolean editMode, ApplicationContext<?> applicationContext, Task task, TaskMetadata taskMetadata) {
		
		this.parent = parent;
		this.editMode = editMode;
		this.applicationContext = applicationContext;
		
		this.task = task;
		this.taskMetadata = taskMetadata;
		
		initUI();
		addActionListeners();
		
		checkFormularFields();
		
	}
	
	
	/**
	 * Attaches or detaches the title listener only when the flag actually changes, so the listener
	 * is never registered twice.
	 */
	public void setEditMode(boolean editMode) {
		
		if(this.editMode != editMode) {
			
			if(editMode == true) {
				
				taskNameTextField.addKeyListener(keyListener);
				
			} else {
				
				taskNameTextField.removeKeyListener(keyListener);
				
			}
			
			this.editMode = editMode;
			
		}
		
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows an error dialog, focuses the
	 * offending field and returns false. The parameter, not the field of the same name, supplies
	 * the successful execution count.
	 */
	public boolean validate(TaskMetadata taskMetadata) {
		
		// A name made only of spaces is rejected like an empty one, because the text is trimmed
		// first.
		if(taskNameTextField.getText().trim().equals("")) {
			
			JExtendedDialog messageDialog = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.pleaseSpecifyANameForTheTask"), 0);
			messageDialog.showDialog(parent);
			
			taskNameTextField.requestFocus();
			
			return false;
			
		}
		
		if(limitTaskExecutionsButton.isSelected() == true) {
			
			try {
				
				// Text such as "0" or "-3" lands here. Empty or non-numeric text makes the
				// BigInteger constructor throw, which is handled by the catch below.
				if(new BigInteger(maximumExecutionCountTextField.getText()).compareTo(BigInteger.ZERO) <= 0) {
					
					JExtendedDialog messageDialog = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.specifiedMaximumExecutionCountMustBeLargerThanZero"), 0);
					messageDialog.showDialog(parent);
					
					maximumExecutionCountTextField.requestFocus();
					
					return false;
					
				} else if(taskMetadata != null && taskMetadata.getSuccessfulExecutionCount().compareTo(new BigInteger(maximumExecutionCountTextField.getText())) >= 0) {
					
					// Reached when the limit does not exceed the runs already completed. For
					// example, with 5 successful executions, entering 5 fails and the message
					// suggests 6.
					JExtendedDialog messageDialog = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.specifiedMaximumExecutionCountTooLow", String.valueOf(taskMetadata.getSuccessfulExecutionCount().add(BigInteger.ONE))), 0);
					messageDialog.showDialog(parent);
					
					maximumExecutionCountTextField.requestFocus();
					
					return false;
					
				}
				
			} catch(Exception e) {
				
				// Handles any exception from the checks above, such as parsing "abc" or an empty
				// field.
				JExtendedDialog messageDialog = new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.maximumExecutionCountMustBeANumberLargerThanZero"), 0);
				messageDialog.showDialog(parent);
				
				maximumExecutionCountTextField.requestFocus();
				
				return false;
				
			}
			
		}
		
		return true;
			
	}
	
//	================================================================================
//  Getters and setters
//  ================================================================================
	
	public String getTaskName() {
		
		// Trimmed the same way as the blank check in validate.
		return taskNameTextField.getText().trim();
		
	}
	
	public String getTaskDescription() {
		
		return taskDescriptionTextPane.getText().trim();
		
	}
	
	public boolean isTaskEnabled() {
		
		return taskEnabledButton.isSelected();
		
	}
	
	public boolean isNotificationsDisabled() {
		
		return disableNotificationsButton.isSelected();
		
	}
	
	public BigInteger getMaximumExecutionCount() {
		
		// Zero means no limit, matching the construction code, which treats only a positive task
		// limit as limited. The field text is parsed without handling errors, so this relies on
		// validate having accepted it.
		if(limitTaskExecutionsButton.isSelected() == true) {
			
			return new BigInteger(maximumExecutionCountTextField.getText());
			
		} else {
			
			return BigInteger.ZERO;
			
		}
		
	}
	
	public boolean isDeleteAfterMaximumExecutionsReached() {
		
		// Returns false whenever limiting is off, whatever the radio buttons show.
		if(limitTaskExecutionsButton.isSelected() == true) {
			
			return deleteAfterMaxExecButton.isSelected();
			
		} else {
			
			return false;
			
		}
		
	}
	
	public Component getComponent() {
		
		return mainPanel;
		
	}
	
	/**
	 * Also called when the parent window first opens.
	 */
	public void setTaskNameFocused() {
		
		taskNameTextField.requestFocus();
		
	}
	
//	================================================================================
//  User interface initializing
//  ================================================================================
	
	private void initUI() {
		
		// The outer leading-aligned flow panel holds the vertical content panel at its left edge.
		mainPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		mainPanel.setOpaque(false);
		
		contentPanel = new JPanel(new VerticalFlowLayout());
		contentPanel.setOpaque(false);
		
		// The order of these calls sets the top-to-bottom order of the rows. addTaskRemovalOptions
		// must run before the constructor's checkFormularFields call, because that call reads the
		// limit controls.
		addTaskNameInput();
		addTaskDescriptionInput();
		addTaskEnabledCheckbox();
		addTaskRemovalOptions();
		addNotificationOptions();
		
		mainPanel.add(contentPanel);
		
	}
	
	private void addActionListeners() {
		
		// Puts the cursor in the name field once the parent frame has opened.
		parent.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {

				TaskMetadataConfigurationPanel.this.setTaskNameFocused();
				
			}
			
		});
		
		// Every key event on the name field refreshes the title, so the title follows the current
		// text.
		keyListener = new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

				updateTitle();
				
			}

			@Override
			public void keyPressed(KeyEvent e) {

				updateTitle();
				
			}

			@Override
			public void keyReleased(KeyEvent e) {

				updateTitle();
				
			}
			
			private void updateTitle() {
				
				// Uses the untrimmed field text in the edit-title pattern.
				parent.setTitle(getLocalizedString("window.TaskConfigurationFrame.title.edit", taskNameTextField.getText()));
				
			}
			
		};
		
		if(this.editMode == true) {
			
			taskNameTextField.addKeyListener(keyListener);
			
		}
		
		// One listener re-syncs the enabled state. Its result depends only on the limit checkbox,
		// so hooking the delete button as well changes nothing.
		ActionListener formFieldListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				checkFormularFields();
				
			}
			
		};
		
		limitTaskExecutionsButton.addActionListener(formFieldListener);
		deleteAfterMaxExecButton.addActionListener(formFieldListener);
		
	}
	
	/**
	 * Only enables or disables the controls and never clears their values, so a previous count and
	 * choice come back when the box is ticked again.
	 */
	private void checkFormularFields() {
		
		if(limitTaskExecutionsButton.isSelected() == true) {
			
			deleteAfterMaxExecButton.setEnabled(true);
			disableAfterMaxExecButton.setEnabled(true);
			maximumExecutionCountTextField.setEnabled(true);
			
		} else {
			
			deleteAfterMaxExecButton.setEnabled(false);
			disableAfterMaxExecButton.setEnabled(false);
			maximumExecutionCountTextField.setEnabled(false);
			
		}
		
	}
	
//	================================================================================
//  Helper methods
//  ================================================================================
	
	private String getLocalizedString(String token) {
		
		return applicationContext.getLocalizationProvider().getLocalizedString(token);
		
	}
	
	private String getLocalizedString(String token, Object ... args) {
		
		// The varargs form fills placeholders in the pattern, such as the suggested minimum count
		// in validate.
		return applicationContext.getLocalizationProvider().getLocalizedString(token, args);
		
	}
	
//	================================================================================
//  User interface components adding
//  ================================================================================
	
	private void addTaskNameInput() {
		
		// The width is 600 dots converted to pixels, and the field keeps its own preferred height.
		taskNameTextField = new JTextField(task.getName());
		taskNameTextField.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(600), (int) taskNameTextField.getPreferredSize().getHeight()));
		
		contentPanel.add(new JLabel(applicationContext.getLocalizationProvider().getLocalizedString("window.TaskConfigurationFrame.label.taskName")));
		
		// On macOS the field is wrapped in an extra leading flow panel with an empty border. The
		// local contentPanel shadows the field, hence this.contentPanel below.
		if(applicationContext.getApplication().getPlatform() == Platform.MACOS) {
			
			JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			contentPanel.setOpaque(false);
			
			contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			
			contentPanel.add(taskNameTextField);
			
			this.contentPanel.add(contentPanel);
			
		} else {
			
			this.contentPanel.add(taskNameTextField);
			
		}
		
	}
	
	private void addTaskDescriptionInput() {
		
		JScrollPane taskDescriptionTextPaneScrollPane = new JScrollPane();
		taskDescriptionTextPaneScrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// A throwaway text field used only to copy its font and insets, so the description pane
		// matches the single-line inputs.
		JTextField inputFieldReplacement = new JTextField("");
		
		taskDescriptionTextPane = new JTextPane();
		taskDescriptionTextPane.setFont(inputFieldReplacement.getFont());
		taskDescriptionTextPane.setText(task.getDescription());
		
		taskDescriptionTextPaneScrollPane.getViewport().add(taskDescriptionTextPane);
		
		contentPanel.add(new JLabel(applicationContext.getLocalizationProvider().getLocalizedString("window.TaskConfigurationFrame.label.taskDescription")));
		
		if(applicationContext.getApplication().getPlatform() == Platform.MACOS) {
			
			// Each margin is half the field's inset: top, left and right are reduced by 1, and
			// bottom is increased by 1 (minus -1). With insets of 4, integer division gives 2, so
			// top becomes 1 and bottom becomes 3.
			taskDescriptionTextPane.setMargin(new Insets((inputFieldReplacement.getInsets().top / 2) - 1, (inputFieldReplacement.getInsets().left / 2) - 1, (inputFieldReplacement.getInsets().bottom / 2) - (-1), (inputFieldReplacement.getInsets().right / 2) - 1));
			// 594 dots rather than 600, alongside the 3-pixel left border of the wrapper below.
			taskDescriptionTextPaneScrollPane.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(594), applicationContext.getUIManager().getPixelsForDots(100)));
			
			JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			contentPanel.setOpaque(false);
			
			contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
			
			contentPanel.add(taskDescriptionTextPaneScrollPane);
			
			this.contentPanel.add(contentPanel);
			
		} else {

			taskDescriptionTextPane.setMargin(inputFieldReplacement.getInsets());
			taskDescriptionTextPaneScrollPane.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(600), applicationContext.getUIManager().getPixelsForDots(100)));
			
			this.contentPanel.add(taskDescriptionTextPaneScrollPane);
			
		}
		
	}
	
	private void addTaskEnabledCheckbox() {
		
		JPanel taskEnabledOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		taskEnabledOptionsPanel.setOpaque(false);
		
		taskEnabledButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.taskEnabled"));
		taskEnabledButton.setOpaque(false);
		// Unticked when there is no metadata.
		taskEnabledButton.setSelected((taskMetadata == null) ? false : taskMetadata.isTaskEnabled());
		
		taskEnabledOptionsPanel.add(taskEnabledButton);
		
		contentPanel.add(taskEnabledOptionsPanel);
		
	}
	
	private void addTaskRemovalOptions() {
		
		JPanel limitTaskExecutionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		limitTaskExecutionsPanel.setOpaque(false);
		
		JPanel deleteAfterCompletionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		deleteAfterCompletionPanel.setOpaque(false);
		JPanel disableAfterCompletionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		disableAfterCompletionPanel.setOpaque(false);
		
		limitTaskExecutionsButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.limitTaskExecution"));
		limitTaskExecutionsButton.setOpaque(false);
		// Ticked only when the task's stored limit is positive, because zero means unlimited.
		limitTaskExecutionsButton.setSelected(task.getMaximumExecutionCount().compareTo(BigInteger.ZERO) > 0 ? true : false);
		
		limitTaskExecutionsPanel.add(limitTaskExecutionsButton);
		// The initial text is the task's limit if it is positive. Otherwise it is successful
		// executions plus one, or 1 without metadata. For example, an unlimited task with 7
		// successful runs shows "8", the smallest value validate accepts.
		limitTaskExecutionsPanel.add(maximumExecutionCountTextField = new JTextField(String.valueOf((task.getMaximumExecutionCount().compareTo(BigInteger.ZERO) > 0) ? task.getMaximumExecutionCount() : ((taskMetadata == null) ? BigInteger.ONE : taskMetadata.getSuccessfulExecutionCount().add(BigInteger.ONE)))));
		maximumExecutionCountTextField.setBackground(Color.WHITE);
		maximumExecutionCountTextField.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(50), (int) maximumExecutionCountTextField.getPreferredSize().getHeight()));
		
		deleteAfterMaxExecButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.deleteWhenMaximumSuccessfulExecutionsReached"));
		deleteAfterMaxExecButton.setOpaque(false);
		disableAfterMaxExecButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.disableWhenMaximumSuccessfulExecutionsReached"));
		disableAfterMaxExecButton.setOpaque(false);
		
		// When limiting is off, disable is preselected so the group always has a selection.
		if(limitTaskExecutionsButton.isSelected() == true) {
			
			deleteAfterMaxExecButton.setSelected(task.isDeleteAfterMaximumExecutionsReached());
			disableAfterMaxExecButton.setSelected(!task.isDeleteAfterMaximumExecutionsReached());
			
		} else {
			
			disableAfterMaxExecButton.setSelected(true);
			
		}
		
		// The group makes the delete and disable choices mutually exclusive.
		ButtonGroup maximumExecutionAchievedButtonGroup = new ButtonGroup();
		maximumExecutionAchievedButtonGroup.add(deleteAfterMaxExecButton);
		maximumExecutionAchievedButtonGroup.add(disableAfterMaxExecButton);
		
		// Starts from the look-and-feel default radio margin, then replaces the left inset with 30
		// to indent both buttons under the checkbox.
		Insets radioMargin = UIManager.getInsets("RadioButton.margin");
		radioMargin = new Insets(radioMargin.top, radioMargin.left, radioMargin.bottom, radioMargin.right);
		
		deleteAfterMaxExecButton.setMargin(new Insets(radioMargin.top, 30, radioMargin.bottom, radioMargin.right));
		disableAfterMaxExecButton.setMargin(new Insets(radioMargin.top, 30, radioMargin.bottom, radioMargin.right));
		
		deleteAfterCompletionPanel.add(deleteAfterMaxExecButton);
		disableAfterCompletionPanel.add(disableAfterMaxExecButton);
		
		contentPanel.add(limitTaskExecutionsPanel);
		contentPanel.add(deleteAfterCompletionPanel);
		contentPanel.add(disableAfterCompletionPanel);
		
	}
	
	private void addNotificationOptions() {
		
		JPanel notificationOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		notificationOptionsPanel.setOpaque(false);
		
		disableNotificationsButton = new JCheckBox(getLocalizedString("panel.TaskMetadataConfigurationPanel.button.disableNotifications"));
		disableNotificationsButton.setOpaque(false);
		// Unticked when there is no metadata.
		disableNotificationsButton.setSelected((taskMetadata == null) ? false : taskMetadata.isNotificationsDisabled());
		
		notificationOptionsPanel.add(disableNotificationsButton);
		
		contentPanel.add(notificationOptionsPanel);
		
	}

}
