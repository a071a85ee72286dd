/*
 * Adds a checkbox for including the specified folders to the inherited file filter screen, placed
 * at the top of its content pane. The checkbox state travels as "true" or "false" under
 * "includeSpecifiedFolders" in the parent's map.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.Map;

import javax.swing.JCheckBox;

public class SearchFilesActionConfigurator
        extends FilterFilesActionConfigurator {

    private JCheckBox includeRootFoldersCheckBox;
    
    public SearchFilesActionConfigurator(ConfiguratorContext context) {
        super(context);
        initUI();
    }

    private void initUI() {
        includeRootFoldersCheckBox = new JCheckBox(getLocalizedString(
                "configurator.SearchFilesActionConfigurator.button.includeSpecifiedFolders"));
        includeRootFoldersCheckBox.setOpaque(false);
        // Index 0 places the checkbox before all components the parent constructor already added.
        getContentPane().add(includeRootFoldersCheckBox, 0);
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // Only "true" changes the checkbox, and only to selected. Any other value leaves its
        // current state as it is.
        if("true".equals(configuration.get("includeSpecifiedFolders"))) {
            includeRootFoldersCheckBox.setSelected(true);
        }
        super.setConfiguration(configuration);
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = super.getConfiguration();
        // Written on every call, so the key is present even when the box is unchecked.
        configuration.put("includeSpecifiedFolders",
                String.valueOf(includeRootFoldersCheckBox.isSelected()));
        return configuration;
    }
}
