/*
 * Builds a Swing form for a task's name, description, enabled flag and an optional limit on
 * successful executions, prefilled from the given Task and TaskMetadata. The constructor runs
 * initUI before addActionListeners and checkFormularFields, because both of them use the widgets
 * that initUI creates. The owning window calls validate and then reads the getters, which read the
 * widgets directly; getMaximumExecutionCount parses the count text, so it depends on validate
 * having accepted it. In edit mode the parent frame's title follows the name field, and opening
 * the parent window moves focus to the name.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.layout.VerticalFlowLayout;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class TaskMetadataConfigurationPanel {
    private JTextField taskNameTextField;
    private JTextArea taskDescriptionArea;
    private JCheckBox taskEnabledButton;
    private JCheckBox limitTaskExecutionsButton;
    private JTextField maximumExecutionCountTextField;
    private JRadioButton deleteAfterMaxExecButton;
    private JRadioButton disableAfterMaxExecButton;

    private ApplicationContext<?> applicationContext;
    private Task task;
    private TaskMetadata taskMetadata;

    private JPanel mainPanel;
    private JPanel contentPanel;

    private JFrame parent;
    /**
     * Only decides whether typing in the name field updates the parent frame's title.
     */
    private boolean editMode;

    /**
     * taskMetadata may be null, which leaves the enabled checkbox unchecked; task must not be null
     * because its name, description and limit prefill the widgets.
     */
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
     * Checks the fields in order and stops at the first failure: it shows an error dialog, moves
     * focus to the faulty field and returns false. The parameter hides the field of the same name,
     * so it is the caller's metadata that is checked here.
     */
    public boolean validate(TaskMetadata taskMetadata) {
        if(taskNameTextField.getText().trim().equals("")) {
            new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.pleaseSpecifyANameForTheTask"), 0).showDialog(parent);
            taskNameTextField.requestFocus();
            return false;
        }

        if(limitTaskExecutionsButton.isSelected()) {
            try {
                // Integer.valueOf throws for empty, non-numeric or out-of-int text such as "abc"
                // or "3000000000"; the catch below handles those cases, so this line only has to
                // reject zero and negative values.
                if (Integer.valueOf(maximumExecutionCountTextField.getText()) <= 0) {
                    new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.specifiedMaximumExecutionCountMustBeLargerThanZero"), 0).showDialog(parent);
                    maximumExecutionCountTextField.requestFocus();
                    return false;
                }

                // The limit must be above the number of successful executions already counted:
                // with 4 successes a limit of 4 is rejected and the message suggests 5, while 5
                // passes. A null metadata skips this check.
                if(taskMetadata != null && taskMetadata.getSuccessfulExecutionCount().compareTo(BigInteger.valueOf(Integer.valueOf(maximumExecutionCountTextField.getText()))) >= 0) {
                    new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.specifiedMaximumExecutionCountTooLow", String.valueOf(taskMetadata.getSuccessfulExecutionCount().add(BigInteger.ONE))), 0).showDialog(parent);
                    maximumExecutionCountTextField.requestFocus();
                    return false;
                }
            } catch(Exception e) {
                new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString("window.TaskConfigurationFrame.message.maximumExecutionCountMustBeANumberLargerThanZero"), 0).showDialog(parent);
                maximumExecutionCountTextField.requestFocus();
                return false;
            }
        }

        return true;
    }

    public String getTaskName() {
        return taskNameTextField.getText().trim();
    }

    public String getTaskDescription() {
        return taskDescriptionArea.getText().trim();
    }

    public boolean isTaskEnabled() {
        return taskEnabledButton.isSelected();
    }

    /**
     * Returns 0 when no limit is set, the same value that addTaskRemovalOptions reads as meaning
     * no limit; it throws if the count text is not a valid int, so call it only after validate
     * returns true.
     */
    public int getMaximumExecutionCount() {
        if(limitTaskExecutionsButton.isSelected()) {
            return Integer.valueOf(maximumExecutionCountTextField.getText());
        }
        return 0;
    }

    /**
     * Returns false when there is no limit, whatever radio button is selected.
     */
    public boolean isDeleteAfterMaximumExecutionsReached() {
        if(limitTaskExecutionsButton.isSelected()) {
            return deleteAfterMaxExecButton.isSelected();
        }
        return false;
    }

    public Component getComponent() {
        return mainPanel;
    }

    public void setTaskNameFocused() {
        taskNameTextField.requestFocus();
    }

    private void initUI() {
        mainPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        mainPanel.setOpaque(false);

        contentPanel = new JPanel(new VerticalFlowLayout());
        contentPanel.setOpaque(false);

        addTaskNameInput();
        addTaskDescriptionInput();
        addTaskEnabledCheckbox();
        addTaskRemovalOptions();

        mainPanel.add(contentPanel);
    }

    private void addActionListeners() {
        // Focus is requested only once the parent window has opened, because a request made while
        // the window is still being built would not take effect.
        parent.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                TaskMetadataConfigurationPanel.this.setTaskNameFocused();
            }
        });

        // All three key events call updateTitle, so the title is refreshed on every keystroke,
        // using the localized edit title with the current name text.
        if(editMode) {
            taskNameTextField.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent event) {
                    updateTitle();
                }

                @Override
                public void keyPressed(KeyEvent event) {
                    updateTitle();
                }

                @Override
                public void keyReleased(KeyEvent event) {
                    updateTitle();
                }

                private void updateTitle() {
                    parent.setTitle(TaskMetadataConfigurationPanel.this.getLocalizedString("window.TaskConfigurationFrame.title.edit", taskNameTextField.getText()));
                }
            });
        }
        // Re-runs checkFormularFields when the limit checkbox is toggled so the count field and
        // the two radio buttons follow its state.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkFormularFields();
            }
        };
        limitTaskExecutionsButton.addActionListener(listener);
        deleteAfterMaxExecButton.addActionListener(listener);
    }

    /**
     * Enables or disables the count field and both radio buttons together, depending only on the
     * limit checkbox; their values are kept while they are disabled.
     */
    private void checkFormularFields() {
        if(limitTaskExecutionsButton.isSelected()) {
            deleteAfterMaxExecButton.setEnabled(true);
            disableAfterMaxExecButton.setEnabled(true);
            maximumExecutionCountTextField.setEnabled(true);
        } else {
            deleteAfterMaxExecButton.setEnabled(false);
            disableAfterMaxExecButton.setEnabled(false);
            maximumExecutionCountTextField.setEnabled(false);
        }
    }

    private String getLocalizedString(String key) {
        return applicationContext.getLocalizationProvider().getLocalizedString(key);
    }

    /**
     * Varargs form for messages with placeholders, such as the suggested minimum count in validate
     * or the task name in the edit title.
     */
    private String getLocalizedString(String key, Object... values) {
        return applicationContext.getLocalizationProvider().getLocalizedString(key, values);
    }

    private void addTaskNameInput() {
        taskNameTextField = new JTextField(task.getName());
        // The width is 600 dots scaled by the UI manager; the height stays at the field's own
        // preferred height, so only the width is forced.
        taskNameTextField.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(600), (int) taskNameTextField.getPreferredSize().getHeight()));

        contentPanel.add(new JLabel(applicationContext.getLocalizationProvider().getLocalizedString("window.TaskConfigurationFrame.label.taskName")));
        contentPanel.add(taskNameTextField);
    }

    private void addTaskDescriptionInput() {
        JScrollPane scrollpane = new JScrollPane();
        scrollpane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        taskDescriptionArea = new JTextArea(task.getDescription());
        taskDescriptionArea.setWrapStyleWord(true);
        // Sizes the scroll pane rather than the text area, so text longer than 600 by 100 dots
        // scrolls inside it.
        scrollpane.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(600), applicationContext.getUIManager().getPixelsForDots(100)));
        scrollpane.getViewport().add(taskDescriptionArea);

        contentPanel.add(new JLabel(applicationContext.getLocalizationProvider().getLocalizedString("window.TaskConfigurationFrame.label.taskDescription")));
        contentPanel.add(scrollpane);
    }

    private void addTaskEnabledCheckbox() {
        JPanel taskActivationPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        taskActivationPanel.setOpaque(false);
        taskEnabledButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.taskEnabled"));
        taskEnabledButton.setOpaque(false);
        // Starts unchecked when no metadata exists.
        taskEnabledButton.setSelected(taskMetadata != null && taskMetadata.isTaskEnabled());
        taskActivationPanel.add(taskEnabledButton);

        contentPanel.add(taskActivationPanel);
    }

    private void addTaskRemovalOptions() {
        JPanel taskExecutionLimiterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        taskExecutionLimiterPanel.setOpaque(false);
        limitTaskExecutionsButton = new JCheckBox(getLocalizedString("window.TaskConfigurationFrame.button.limitTaskExecution"));
        limitTaskExecutionsButton.setOpaque(false);
        // A stored maximum above 0 means the task is limited, so 0 or a negative value starts with
        // the checkbox cleared.
        limitTaskExecutionsButton.setSelected(task.getMaximumExecutionCount() > 0);
        taskExecutionLimiterPanel.add(limitTaskExecutionsButton);
        // The field always shows the stored maximum, so an unlimited task shows "0" until the
        // checkbox is selected and a new value is typed.
        taskExecutionLimiterPanel.add(maximumExecutionCountTextField = new JTextField(String.valueOf(task.getMaximumExecutionCount())));
        maximumExecutionCountTextField.setBackground(Color.WHITE);
        maximumExecutionCountTextField.setPreferredSize(new Dimension(applicationContext.getUIManager().getPixelsForDots(50), (int) maximumExecutionCountTextField.getPreferredSize().getHeight()));

        deleteAfterMaxExecButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.deleteWhenMaximumSuccessfulExecutionsReached"));
        deleteAfterMaxExecButton.setOpaque(false);
        disableAfterMaxExecButton = new JRadioButton(getLocalizedString("window.TaskConfigurationFrame.button.disableWhenMaximumSuccessfulExecutionsReached"));
        disableAfterMaxExecButton.setOpaque(false);
        // For an unlimited task the stored delete flag is ignored and disable is chosen by
        // default, so exactly one radio button starts selected in either case.
        if(limitTaskExecutionsButton.isSelected()) {
            deleteAfterMaxExecButton.setSelected(task.isDeleteAfterMaximumExecutionsReached());
            disableAfterMaxExecButton.setSelected(! task.isDeleteAfterMaximumExecutionsReached());
        } else {
            disableAfterMaxExecButton.setSelected(true);
        }

        // The group lets only one of delete or disable be selected at a time.
        ButtonGroup removeActionGroup = new ButtonGroup();
        removeActionGroup.add(deleteAfterMaxExecButton);
        removeActionGroup.add(disableAfterMaxExecButton);

        // indent the radio buttons below the limit checkbox
        Insets defaultFlatInsets = UIManager.getInsets("RadioButton.margin");
        // Reads the look-and-feel margin for radio buttons into a new Insets, and its top, bottom
        // and right values are reused below.
        Insets flatInsets =  new Insets(defaultFlatInsets.top, defaultFlatInsets.left, defaultFlatInsets.bottom, defaultFlatInsets.right);
        // Only the left margin is replaced, with 30 pixels that are not passed through
        // getPixelsForDots, so the indent does not grow on high-DPI screens.
        deleteAfterMaxExecButton.setMargin(new Insets(flatInsets.top, 30, flatInsets.bottom, flatInsets.right));
        disableAfterMaxExecButton.setMargin(new Insets(flatInsets.top, 30, flatInsets.bottom, flatInsets.right));

        JPanel deletePanel= new JPanel(new FlowLayout(FlowLayout.LEADING));
        deletePanel.setOpaque(false);
        JPanel disablePanel= new JPanel(new FlowLayout(FlowLayout.LEADING));
        disablePanel.setOpaque(false);

        // Each radio button gets its own left-aligned row panel, so the vertical layout stacks
        // them as separate lines below the limit row.
        deletePanel.add(deleteAfterMaxExecButton);
        disablePanel.add(disableAfterMaxExecButton);

        contentPanel.add(taskExecutionLimiterPanel);
        contentPanel.add(deletePanel);
        contentPanel.add(disablePanel);
    }
}
