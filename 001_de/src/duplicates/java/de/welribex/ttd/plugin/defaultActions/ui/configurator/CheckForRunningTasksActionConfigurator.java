/*
 * Builds the Swing form for an action that checks running tasks. The form has a condition picker
 * with the keys "all", "some" and "none", set between two localized captions, and a label picker
 * on the row below. The constructor builds every widget, so the fields are set before the
 * framework calls setConfiguration or getConfiguration. setConfiguration copies the "jumpToLabel"
 * and "condition" map entries into the pickers, getConfiguration reads them back into a new map,
 * and getValidationErrors reports a missing label. The map stores the Option key, not the
 * localized title the user sees.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CheckForRunningTasksActionConfigurator extends AbstractLocalizedActionConfigurator {
    private LabelSelectionComboBoxWrapper labelSelectionComboBox;
    /**
     * Holds Option items; the key of the selected item is what gets saved under "condition".
     */
    private JComboBox<Option> conditionSelectionComboBox;

    public CheckForRunningTasksActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        // Building the widgets in the constructor means every field is non-null before any of the
        // overridden methods can run.
        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

        addLabelSelection(configuratorContext, getContentPane());
    }

    private void addLabelSelection(ConfiguratorContext configuratorContext, JPanel containerPane) {
        JPanel labelSelectionPanel = new JPanel(configuratorContext.getUIToolbox().newLinearLayout());
        labelSelectionPanel.setOpaque(false);
        labelSelectionPanel.setBorder(null);

        labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();

        // "all" is added first, so the combo box model selects it by default; getConfiguration
        // therefore has an Option to read even if setConfiguration never ran.
        conditionSelectionComboBox = new JComboBox<>();
        conditionSelectionComboBox.addItem(new Option("all", getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.conditions.all")));
        conditionSelectionComboBox.addItem(new Option("some", getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.conditions.some")));
        conditionSelectionComboBox.addItem(new Option("none", getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.conditions.none")));


        JLabel conditionLabel = new JLabel(getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.conditionSelection"));
        conditionLabel.setOpaque(false);
        JLabel conditionLabel2 = new JLabel(getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.conditionSelection2"));
        conditionLabel2.setOpaque(false);

        // Caption, condition box and second caption sit in this order on one linear row.
        labelSelectionPanel.add(conditionLabel);
        labelSelectionPanel.add(conditionSelectionComboBox);
        labelSelectionPanel.add(conditionLabel2);


        containerPane.add(labelSelectionPanel);
        // The second row starts with an empty JLabel, then the target-label caption, then the
        // label picker component.
        containerPane.add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[]{
                new JLabel(),
                new JLabel(getLocalizedString("configurator.CheckForRunningTasksActionConfigurator.label.targetLabel")),
                labelSelectionComboBox.getComponent()}));
    }

    @Override
    public List<String> getValidationErrors() {
        List<String> validationErrors = new ArrayList<>();
        // Only the label is checked, since the condition box always has an item selected.
        if (labelSelectionComboBox.getSelectedLabel() == null) {
            validationErrors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
        }

        return validationErrors;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A missing entry and a null entry both leave the current label selection as it is.
        if (configuration.get("jumpToLabel") != null) {
            labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
        }


        if (configuration.get("condition") != null) {
            String selectedCondition = configuration.get("condition").toString();
            // Linear search by key; a stored value that matches no Option, e.g. "most", leaves the
            // previous selection (by default "all") unchanged.
            for (int i = 0; i < conditionSelectionComboBox.getItemCount(); i++) {
                if (conditionSelectionComboBox.getItemAt(i).getKey().equals(selectedCondition)) {
                    conditionSelectionComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        // With no label chosen, "jumpToLabel" is left out entirely and the map holds only
        // "condition".
        if (labelSelectionComboBox.getSelectedLabel() != null) {
            configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
        }
        // Stores the key, e.g. "some", so the saved value does not depend on the display language.
        configuration.put("condition", ((Option)conditionSelectionComboBox.getSelectedItem()).getKey());

        return configuration;
    }

    /**
     * Pairs a fixed key with its display text; toString returns the title, which is what the combo
     * box renders.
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

        @Override
        public String toString() {
            return localizedTitle;
        }
    }
}
