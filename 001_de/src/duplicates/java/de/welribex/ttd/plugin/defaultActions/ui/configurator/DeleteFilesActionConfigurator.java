/*
 * Builds a two-checkbox Swing form for a delete action: one box for asking for confirmation and
 * one for ignoring errors. They are stored under "showConfirmation" and "ignoreErrors" as the
 * strings "true" or "false", and setConfiguration restores exactly what getConfiguration writes.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;

public class DeleteFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

    private JCheckBox confirmDeletionCheckBox;
    private JCheckBox ignoreErrorsCheckBox;

    public DeleteFilesActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

        confirmDeletionCheckBox = new JCheckBox(getLocalizedString("configurator.DeleteFilesActionConfigurator.button.confirmDeletion"));
        confirmDeletionCheckBox.setOpaque(false);
        getContentPane().add(confirmDeletionCheckBox);

        ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.DeleteFilesActionConfigurator.button.ignoreErrors"));
        ignoreErrorsCheckBox.setOpaque(false);
        getContentPane().add(ignoreErrorsCheckBox);
    }


    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // The confirmation box reads "showConfirmation"; anything but the exact string "true",
        // including a missing entry, leaves it unticked.
        confirmDeletionCheckBox.setSelected("true".equals(configuration.get("showConfirmation")));
        ignoreErrorsCheckBox.setSelected("true".equals(configuration.get("ignoreErrors")));
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        // Both keys are always written, so a saved map carries explicit "false" values rather than
        // leaving keys out.
        configuration.put("showConfirmation", String.valueOf(confirmDeletionCheckBox.isSelected()));
        configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));

        return configuration;
    }

    @Override
    public List<String> getValidationErrors() {
        // Returns null because two checkboxes cannot be invalid.
        return null;
    }
}
