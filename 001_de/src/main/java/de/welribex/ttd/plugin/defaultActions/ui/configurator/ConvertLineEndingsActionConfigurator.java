/*
 * Builds the Swing form for a line-ending conversion, with two drop-downs stacked vertically. The
 * source list offers "all", "system", "windows" and "linux_macos", and the target list offers the
 * same keys except "all". Each Option pairs the stored key with a localized title shown in the
 * list. setConfiguration selects entries by matching the "source" and "target" map values against
 * these keys, and getConfiguration writes the selected keys back, so a map produced by one can be
 * fed to the other. Nothing is validated.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConvertLineEndingsActionConfigurator extends AbstractLocalizedActionConfigurator {

    /**
     * Source choices; "all" is added first and so is selected by default.
     */
    private JComboBox<Option> sourceLineEndingComboBox;
    /**
     * Target choices; this list has no "all" entry, and "system" is selected by default.
     */
    private JComboBox<Option> targetLineEndingComboBox;

    public ConvertLineEndingsActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

        // The source row is added before the target row, so it appears above it in the vertical
        // flow.
        addSourceSelection(configuratorContext, getContentPane());
        addTargetSelection(configuratorContext, getContentPane());
    }

    private void addSourceSelection(ConfiguratorContext configuratorContext, JPanel containerPane) {
        sourceLineEndingComboBox = new JComboBox<>();
        sourceLineEndingComboBox.addItem(new Option("all", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.all")));
        sourceLineEndingComboBox.addItem(new Option("system", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.system")));
        sourceLineEndingComboBox.addItem(new Option("windows", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.windows")));
        sourceLineEndingComboBox.addItem(new Option("linux_macos", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.linuxmac")));

        containerPane.add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[]{
                new JLabel(getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.sourceLineEnding")),
                sourceLineEndingComboBox}));
    }

    private void addTargetSelection(ConfiguratorContext configuratorContext, JPanel containerPane) {
        targetLineEndingComboBox = new JComboBox<>();
        // Keys are matched by lookup, not by position, so the target list may omit "all" without
        // shifting anything in setConfiguration.
        targetLineEndingComboBox.addItem(new Option("system", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.system")));
        targetLineEndingComboBox.addItem(new Option("windows", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.windows")));
        targetLineEndingComboBox.addItem(new Option("linux_macos", getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.lineEnding.linuxmac")));

        containerPane.add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[]{
                new JLabel(getLocalizedString("configurator.ConvertLineEndingsActionConfigurator.label.targetLineEnding")),
                targetLineEndingComboBox}));
    }

    @Override
    public List<String> getValidationErrors() {
        // Returns null because each combo box always holds one of its fixed options.
        return null;
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A missing or null "source" keeps the current choice.
        if (configuration.get("source") != null) {
            String selectedSourceLineEnding = configuration.get("source").toString();
            for (int i = 0; i < sourceLineEndingComboBox.getItemCount(); i++) {
                // For example, "windows" sits at index 2 here but at index 1 in the target list;
                // searching by key finds the right entry in each.
                if (sourceLineEndingComboBox.getItemAt(i).getKey().equals(selectedSourceLineEnding)) {
                    sourceLineEndingComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        // A "target" of "all" matches no entry in this list, so the current selection stays.
        if (configuration.get("target") != null) {
            String selectedTargetLineEnding = configuration.get("target").toString();
            for (int i = 0; i < targetLineEndingComboBox.getItemCount(); i++) {
                if (targetLineEndingComboBox.getItemAt(i).getKey().equals(selectedTargetLineEnding)) {
                    targetLineEndingComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        // The cast is needed because getSelectedItem returns Object; the map receives keys such as
        // "linux_macos".
        configuration.put("source", ((Option)sourceLineEndingComboBox.getSelectedItem()).getKey());
        configuration.put("target", ((Option)targetLineEndingComboBox.getSelectedItem()).getKey());

        return configuration;
    }

    /**
     * toString returns the localized title, so the combo box shows that text while the key stays
     * hidden.
     */
    private static class Option {
        private String key;
        private String localizedTitle;

        public Option(String key, String localizedTitle) {

            this.key = key;
            this.localizedTitle = localizedTitle;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return localizedTitle;
        }
    }

}
