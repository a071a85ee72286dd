/*
 * Builds a two-checkbox Swing form for a decompress action, mapping the boxes to "ignoreErrors"
 * and "replaceExisting". Both values are stored as the strings "true" or "false". getConfiguration
 * writes exactly the text that setConfiguration compares against, so a saved map read back
 * restores both boxes.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;

public class DecompressFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
    private JCheckBox ignoreErrorsCheckBox;
    private JCheckBox overwriteFilesCheckBox;

    public DecompressFilesActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

        ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.DecompressFilesActionConfigurator.button.ignoreErrors"));
        ignoreErrorsCheckBox.setOpaque(false);
        getContentPane().add(ignoreErrorsCheckBox);

        overwriteFilesCheckBox = new JCheckBox(getLocalizedString("configurator.DecompressFilesActionConfigurator.button.overwriteFiles"));
        overwriteFilesCheckBox.setOpaque(false);
        getContentPane().add(overwriteFilesCheckBox);
    }


    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        ignoreErrorsCheckBox.setSelected("true".equals(configuration.get("ignoreErrors")));
        // Any value other than the exact string "true", including a missing entry, leaves the
        // overwrite box unticked.
        overwriteFilesCheckBox.setSelected("true".equals(configuration.get("replaceExisting")));
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
        // String.valueOf gives "true" or "false", matching the comparison in setConfiguration.
        configuration.put("replaceExisting", String.valueOf(overwriteFilesCheckBox.isSelected()));

        return configuration;
    }

    @Override
    public List<String> getValidationErrors() {
        // Returns null because neither checkbox can hold an invalid state.
        return null;
    }
}
