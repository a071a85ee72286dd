/*
 * Offers a single checkbox that is stored as the string "true" under the "wait" key. The checkbox
 * sits in a transparent panel with no gaps, added to a vertical flow layout.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class StartTimeMachineActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    private JCheckBox waitCheckBox;

    public StartTimeMachineActionConfigurator(
            ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

        JPanel showDelayPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        showDelayPanel.setOpaque(false);
        showDelayPanel.setBorder(null);

        waitCheckBox = new JCheckBox(getLocalizedString("configurator.StartTimeMachineActionConfigurator.label.wait"));
        waitCheckBox.setOpaque(false);

        showDelayPanel.add(waitCheckBox);
        getContentPane().add(showDelayPanel);
    }

    @Override
    public List<String> getValidationErrors() {
        // nothing to validate
        return null;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // Only the exact string "true" selects the box. A missing key, a Boolean true or any other
        // value clears it.
        waitCheckBox.setSelected("true".equals(configuration.get("wait")));
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        // When the box is unchecked the key is left out rather than set to "false".
        // setConfiguration reads that absence back as unchecked.
        if(waitCheckBox.isSelected()) {
            configuration.put("wait", "true");
        }
        return configuration;
    }
}
