/*
 * Builds the settings panel for an action that compares two texts with a chosen operator and then
 * either finishes execution or jumps to a label. The constructor lays out the controls once and
 * stores them in fields. setConfiguration fills those controls from a map of String values.
 * getConfiguration reads the same controls back into a new map under the keys "text1", "operator",
 * "text2", "action" and "jumpToLabel". getValidationErrors checks only that a label has been
 * picked when the jump option is active.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CompareTextsActionConfigurator extends AbstractLocalizedActionConfigurator {

    private VariableTextPaneWrapper text1Pane;
    /**
     * Holds Option items; only each item's key is saved, and the shown text is the localized
     * title.
     */
    private JComboBox<Option> operatorSelectionComboBox;
    private VariableTextPaneWrapper text2Pane;
    /**
     * Read by getValidationErrors, setConfiguration and getConfiguration for the jump target.
     */
    private LabelSelectionComboBoxWrapper labelSelectionComboBox;
    private JRadioButton actionFinishExecutionButton;
    private JRadioButton actionJumpToLabelButton;

    /**
     * initUI must run here because every other method reads the fields it assigns.
     */
    public CompareTextsActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);
        initUI(configuratorContext);
    }

    /**
     * Rows are added top to bottom: first text, operator, second text, then one row per action
     * choice.
     */
    private void initUI(final ConfiguratorContext context) {
        // general UI layout
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
        // compare section
        getContentPane().add(getText1Input(context));
        getContentPane().add(getConditionSelection(context));
        getContentPane().add(getText2Input(context));
        // action section
        List<JComponent> actionSelections = getActionSelections(context);
        // Each action row goes straight into the content pane, so the two radio rows sit directly
        // below the second text.
        for (JComponent actionSelection : actionSelections) {
            getContentPane().add(actionSelection);
        }
    }

    /**
     * Creating the pane here also stores it in text1Pane, which setConfiguration and
     * getConfiguration later read.
     */
    private JComponent getText1Input(ConfiguratorContext context) {
        text1Pane = context.getUIToolbox().newVariableTextPane(false);
        return context.getUIToolbox().newJPanelWithComponents(
                new JComponent[] {
                        new JLabel(getLocalizedString("configurator.CompareTextsActionConfigurator.label.text1")),
                        text1Pane.getComponent()
                }
        );
    }

    private JComponent getText2Input(ConfiguratorContext context) {
        text2Pane = context.getUIToolbox().newVariableTextPane(false);
        return context.getUIToolbox().newJPanelWithComponents(
                new JComponent[] {
                        new JLabel(getLocalizedString("configurator.CompareTextsActionConfigurator.label.text2")),
                        text2Pane.getComponent()
                }
        );
    }

    /**
     * The operator combo box is filled in this fixed order, and setConfiguration looks items up by
     * key, so the display order does not affect saved data.
     */
    private JPanel getConditionSelection(final ConfiguratorContext context) {
        labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
        // The default model selects the first item added, so "equals" is the operator when no
        // configuration supplies one.
        operatorSelectionComboBox = new JComboBox<>();
        operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.equals")));
        operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.notEqual")));
        operatorSelectionComboBox.addItem(new Option("contains", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.contains")));
        operatorSelectionComboBox.addItem(new Option("contains_not", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.containsNot")));
        operatorSelectionComboBox.addItem(new Option("starts_with", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.startsWith")));
        operatorSelectionComboBox.addItem(new Option("starts_not_with", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.startsNotWith")));
        operatorSelectionComboBox.addItem(new Option("ends_with", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.endsWith")));
        operatorSelectionComboBox.addItem(new Option("ends_not_with", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.endsNotWith")));
        operatorSelectionComboBox.addItem(new Option("matches_regex", getLocalizedString("configurator.CompareTextsActionConfigurator.label.operators.matchesRegex")));

        return context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
                new JLabel(""),
                operatorSelectionComboBox
        });
    }

    /**
     * Returns two rows: a bare radio button for finishing, and a radio button on the west with the
     * label picker in the center for jumping.
     */
    private List<JComponent> getActionSelections(final ConfiguratorContext context) {
        List<JComponent> actionSelections = new ArrayList<>();
        // action 1: finish execution
        JPanel actionFinishExecutionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        actionFinishExecutionPanel.setOpaque(false);
        actionFinishExecutionButton = new JRadioButton(getLocalizedString("configurator.common.button.finishExecution"));
        actionFinishExecutionButton.setOpaque(false);
        actionFinishExecutionPanel.add(actionFinishExecutionButton);
        actionSelections.add(actionFinishExecutionPanel);
        // action 2: jump to label
        JPanel actionJumpToLabelPanel = new JPanel(new BorderLayout());
        actionJumpToLabelPanel.setOpaque(false);
        actionJumpToLabelButton = new JRadioButton(getLocalizedString("configurator.common.button.jumpToLabel"));
        actionJumpToLabelButton.setOpaque(false);
        actionJumpToLabelPanel.add(actionJumpToLabelButton, BorderLayout.WEST);
        labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
        actionJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
        actionSelections.add(actionJumpToLabelPanel);
        // button group
        ButtonGroup actionsButtonGroup = new ButtonGroup();
        actionsButtonGroup.add(actionFinishExecutionButton);
        actionsButtonGroup.add(actionJumpToLabelButton);
        // finish execution initially selected
        actionFinishExecutionButton.setSelected(true);
        // collect action selections
        return actionSelections;
    }

    /**
     * Returns an empty list when finish is selected, or when jump is selected and a label is
     * chosen.
     */
    @Override
    public List<String> getValidationErrors() {
        List<String> errors = new ArrayList<>();
        if (actionJumpToLabelButton.isSelected() && (labelSelectionComboBox.getSelectedLabel() == null)) {
            errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
        }
        return errors;
    }

    @Override
    public void setConfiguration(final Map<String, Object> configuration) {
        // Missing or null entries leave the control as it is; a non-String value would throw
        // ClassCastException at the cast.
        if (configuration.get("text1") != null) {
            text1Pane.setText((String) configuration.get("text1"));
        }
        if (configuration.get("text2") != null) {
            text2Pane.setText((String) configuration.get("text2"));
        }
        if (configuration.get("operator") != null) {
            String selectedOperator = (String) configuration.get("operator");
            // Linear scan over the model that compares stored keys; an unknown key such as
            // "less_than" matches nothing and leaves the current operator selected.
            final int count = operatorSelectionComboBox.getModel().getSize();
            for (int i = 0; i < count; i++) {
                if (operatorSelectionComboBox.getModel().getElementAt(i).key.equals(selectedOperator)) {
                    operatorSelectionComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (configuration.get("action") != null) {
            String selectedAction = (String) configuration.get("action");
            // Action values other than these two are ignored, so the previous radio choice stays.
            if ("jumpToLabel".equals(selectedAction)) {
                actionJumpToLabelButton.setSelected(true);
            } else if ("finishExecution".equals(selectedAction)) {
                actionFinishExecutionButton.setSelected(true);
            }
        }
        // Applied even when the action is finishExecution, so a stored label survives a switch
        // between actions.
        if (configuration.get("jumpToLabel") != null) {
            labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("text1", text1Pane.getText());
        // Saves the key, not the localized title, so saved configurations do not depend on the UI
        // language.
        configuration.put("operator", ((Option) operatorSelectionComboBox.getSelectedItem()).getKey());
        configuration.put("text2", text2Pane.getText());
        // With both buttons in one group, at most one of these branches applies.
        if (actionJumpToLabelButton.isSelected()) {
            configuration.put("action", "jumpToLabel");
        } else if (actionFinishExecutionButton.isSelected()) {
            configuration.put("action", "finishExecution");
        }
        // A label is written whenever one is selected, even if finish execution is the chosen
        // action.
        if (labelSelectionComboBox.getSelectedLabel() != null) {
            configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
        }
        return configuration;
    }

    /**
     * Pairs a stable key that is persisted with a title that is only displayed.
     */
    private static class Option {
        private String key;
        private String localizedTitle;

        public Option(String key, String localizedTitle) {
            this.key = key;
            this.localizedTitle = localizedTitle;
        }

        public String getKey() {
            return key;
        }

        /**
         * JComboBox shows items through toString, so this is the text the user sees.
         */
        @Override
        public String toString() {
            return localizedTitle;
        }
    }
}
