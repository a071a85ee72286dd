/*
 * Builds a one-row Swing form where the user picks the label to jump to for a check on a running
 * Time Machine backup. The only setting is "jumpToLabel". getConfiguration writes it only when a
 * label is selected, setConfiguration restores it, and getValidationErrors asks for a label when
 * none is chosen.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class CheckForRunningTimeMachineBackupActionConfigurator extends AbstractLocalizedActionConfigurator {

    private LabelSelectionComboBoxWrapper labelSelectionComboBox;

    public CheckForRunningTimeMachineBackupActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newLinearLayout());

        JLabel labelSelectionLabel = new JLabel(getLocalizedString("configurator.CheckForRunningTimeMachineBackupActionConfigurator.label.jumpToLabel") + " ");
        labelSelectionLabel.setOpaque(false);
        // Five pixels of empty space on the left and right set the caption apart from the picker.
        labelSelectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();

        getContentPane().add(labelSelectionLabel);
        getContentPane().add(labelSelectionComboBox.getComponent());
    }


    @Override
    public List<String> getValidationErrors() {
        List<String> validationErrors = new ArrayList<>();
        // There is at most one error message; an empty list means the form is valid.
        if (labelSelectionComboBox.getSelectedLabel() == null) {
            validationErrors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
        }

        return validationErrors;
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        if (labelSelectionComboBox.getSelectedLabel() != null) {
            configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
        }

        return configuration;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // containsKey also passes an entry whose value is null, and that null is then handed to
        // setSelectedLabel.
        if (configuration.containsKey("jumpToLabel")) {
            labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
        }
    }
}
