/*
 * Collects free text for an action in a variable text pane below a label, and maps that text to
 * and from the "text" key of the configuration.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class SpecifyTextActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    /**
     * Created in addMessageOption during construction. Both configuration methods read and write
     * it.
     */
    private VariableTextPaneWrapper textArea;

    public SpecifyTextActionConfigurator(
            ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(new BorderLayout(0, 5));

        addMessageOption(context);
    }

    private void addMessageOption(ConfiguratorContext context) {
        getContentPane()
                .add(new JLabel(getLocalizedString("configurator.SpecifyTextActionConfigurator.label.text") + " "),
                        BorderLayout.NORTH);

        textArea = context.getUIToolbox().newVariableTextPane(true);
        getContentPane().add(textArea.getComponent(), BorderLayout.CENTER);
    }

    @Override
    public List<String> getValidationErrors() {
        // nothing to validate
        return null;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A map without "text" keeps what the pane already shows. getConfiguration writes the key
        // on every call, so its own output restores the text.
        if(configuration.containsKey("text")) {
            textArea.setText((String) configuration.get("text"));
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("text", textArea.getText());
        return configuration;
    }

}
