/*
 * Builds the settings for a decompress-files action with three checkboxes: ignore errors,
 * overwrite files and create a new folder. The create-new-folder box governs the overwrite box:
 * while it is checked, overwrite is forced off and disabled. That rule is applied both on user
 * clicks and after loading a configuration. Values are saved under "ignoreErrors",
 * "replaceExisting" and "createNewFolder" as "true" or "false" strings.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

public class DecompressFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

    private JCheckBox ignoreErrorsCheckBox;
    private JCheckBox overwriteFilesCheckBox;
    private JCheckBox createNewFolderCheckBox;

    public DecompressFilesActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);
        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(false));

        ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.DecompressFilesActionConfigurator.button.ignoreErrors"));
        ignoreErrorsCheckBox.setOpaque(false);
        getContentPane().add(ignoreErrorsCheckBox);

        overwriteFilesCheckBox = new JCheckBox(getLocalizedString("configurator.DecompressFilesActionConfigurator.button.overwriteFiles"));
        overwriteFilesCheckBox.setOpaque(false);
        getContentPane().add(overwriteFilesCheckBox);

        createNewFolderCheckBox = new JCheckBox(getLocalizedString("configurator.DecompressFilesActionConfigurator.button.createNewFolder"));
        createNewFolderCheckBox.setOpaque(false);
        // Starts checked, but a loaded configuration that lacks "createNewFolder" will uncheck it.
        createNewFolderCheckBox.setSelected(true);
        getContentPane().add(createNewFolderCheckBox);

        addActionListeners();
    }

    private void addActionListeners() {
        // The listener reacts only to user clicks; programmatic setSelected calls do not trigger
        // it.
        createNewFolderCheckBox.addActionListener(event -> this.validateButtons());
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        ignoreErrorsCheckBox.setSelected("true".equals(configuration.get("ignoreErrors")));
        overwriteFilesCheckBox.setSelected("true".equals(configuration.get("replaceExisting")));
        // The rule is re-applied after loading because setSelected fires no action event; e.g.
        // createNewFolder "true" with replaceExisting "true" ends with overwrite unchecked and
        // disabled, so getConfiguration then writes replaceExisting "false".
        createNewFolderCheckBox.setSelected("true".equals(configuration.get("createNewFolder")));
        // enable/disable buttons as needed
        this.validateButtons();
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
        configuration.put("replaceExisting", String.valueOf(overwriteFilesCheckBox.isSelected()));
        configuration.put("createNewFolder", String.valueOf(createNewFolderCheckBox.isSelected()));
        return configuration;
    }

    /**
     * Unchecking create-new-folder only re-enables the overwrite box; it does not restore its
     * earlier checked state.
     */
    private void validateButtons() {
        if (createNewFolderCheckBox.isSelected()) {
            overwriteFilesCheckBox.setSelected(false);
            overwriteFilesCheckBox.setEnabled(false);
        } else {
            overwriteFilesCheckBox.setEnabled(true);
        }
    }
}
