/*
 * Builds a Swing form with one variable text pane for a stop action's message and converts between
 * that pane and a configuration map under the key "message". The constructor lays out the content
 * pane and creates the pane before setConfiguration or getConfiguration can touch it.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StopActionConfigurator extends AbstractLocalizedActionConfigurator {

    /**
     * Created in addMessageOption during construction; both setConfiguration and getConfiguration
     * rely on it being set.
     */
    private VariableTextPaneWrapper messageTextPane;

    public StopActionConfigurator(ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
        addMessageOption(context, getContentPane());
    }

    private void addMessageOption(ConfiguratorContext context, JPanel mainPanel) {
        messageTextPane = context.getUIToolbox().newVariableTextPane(getLocalizedString("configurator.StopActionConfigurator.textField.initialMessage"), false);
        mainPanel.add(
                context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
                        new JLabel(getLocalizedString("configurator.StopActionConfigurator.label.message")),
                        messageTextPane.getComponent()
                })
        );
    }

    @Override
    public List<String> getValidationErrors() {
        // Returns null rather than an empty list; no message value is rejected.
        return null;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A map without "message" leaves the current pane text as it is; a non-String value makes
        // the cast throw ClassCastException.
        if(configuration.containsKey("message")) {
            messageTextPane.setText((String)configuration.get("message"));
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();

        // The key is written even for empty text, so passing this map back to setConfiguration
        // restores the same text.
        configuration.put("message", messageTextPane.getText());

        return configuration;
    }

}
