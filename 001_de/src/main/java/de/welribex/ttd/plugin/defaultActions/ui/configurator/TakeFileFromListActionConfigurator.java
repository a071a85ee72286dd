/*
 * Builds a one-row form with a text label and a label-selection combo box from the UI toolbox, and
 * maps the chosen label to the configuration key "label". getConfiguration and getValidationErrors
 * read the same selection, so a configuration without "label" is exactly the one reported as
 * invalid.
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
import javax.swing.JPanel;

/**
 * This action configurator handles the configuration properties used by the
 * "TakeFileFromList" action.
 *
 */
public class TakeFileFromListActionConfigurator extends AbstractLocalizedActionConfigurator {

    /**
     * Created by addLabelSelection during construction; every public method reads it.
     */
    private LabelSelectionComboBoxWrapper labelSelectionComboBox;

    public TakeFileFromListActionConfigurator(ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newLinearLayout());

        addLabelSelection(context, getContentPane());
    }

    private void addLabelSelection(ConfiguratorContext context, JPanel panel) {
        labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();

        JLabel label = new JLabel(getLocalizedString("configurator.TakeFileFromListActionConfigurator.label.selectLabel") + " ");
        label.setOpaque(false);
        // The 5-pixel left and right border plus the trailing space keep the text clear of the
        // combo box.
        label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        panel.add(label);
        panel.add(labelSelectionComboBox.getComponent());
    }

    @Override
    public List<String> getValidationErrors() {
        // An empty list, not null, means the selection is valid.
        List<String> errors = new ArrayList<>();

        if (labelSelectionComboBox.getSelectedLabel() == null) {
            errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
        }

        return errors;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A missing or null label keeps the current selection; a non-String value makes the cast
        // throw ClassCastException.
        if (configuration.get("label") != null) {
            labelSelectionComboBox.setSelectedLabel((String) configuration.get("label"));
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> config = new HashMap<>();

        // The key is left out when nothing is selected, so the result can be an empty map.
        if (labelSelectionComboBox.getSelectedLabel() != null) {
            config.put("label", labelSelectionComboBox.getSelectedLabel());
        }

        return config;
    }

}
