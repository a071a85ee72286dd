/*
 * Base class for action configurators. It keeps the context it is given and builds a transparent
 * content panel with DPI-scaled padding, which subclasses fill with their controls. Subclasses
 * load and save settings as a string-keyed map and report validation problems as a list of
 * messages.
 */
package de.welribex.ttd.plugin.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public abstract class AbstractActionConfigurator implements ActionConfigurator {

    private ConfiguratorContext configuratorContext;
    private JPanel contentPane;

    public AbstractActionConfigurator(ConfiguratorContext configuratorContext) {

        this.configuratorContext = configuratorContext;

        contentPane = new JPanel();
        contentPane.setOpaque(false);
        // Each side gets 8 pixels times the toolbox DPI multiplier, truncated by the int cast; a
        // multiplier of 1.5 gives 12 pixels and 1.25 gives 10.
        contentPane.setBorder(BorderFactory.createEmptyBorder((int) (8f * configuratorContext.getUIToolbox().getDPIMultiplier()),
                (int) (8f * configuratorContext.getUIToolbox().getDPIMultiplier()),
                (int) (8f * configuratorContext.getUIToolbox().getDPIMultiplier()),
                (int) (8f * configuratorContext.getUIToolbox().getDPIMultiplier())));
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    public ConfiguratorContext getConfiguratorContext() {
        return configuratorContext;
    }

    public abstract void setConfiguration(Map<String, Object> configuration);

    public abstract Map<String, Object> getConfiguration();

    public abstract List<String> getValidationErrors();
}
