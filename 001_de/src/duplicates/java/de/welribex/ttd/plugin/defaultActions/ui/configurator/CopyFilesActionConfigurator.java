/*
 * Builds the Swing form for a copy action. It has two checkboxes, for ignoring errors and for
 * overwriting, then a target-path field the user can type into or fill from a folder chooser. The
 * widgets map to "ignoreErrors", "replaceExisting" and "targetFolder". The two flags are stored as
 * the strings "true" or "false", and the path as the field's text. getValidationErrors requires a
 * target path that is not blank.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSeparator;

public class CopyFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

    private JCheckBox ignoreErrorsCheckBox;
    private JCheckBox overwriteFilesCheckBox;
    private VariableTextPaneWrapper targetPathTextPane;

    public CopyFilesActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);

        initUI(configuratorContext);
    }

    /**
     * The parameter is final so that the anonymous listener below can use it.
     */
    private void initUI(final ConfiguratorContext configuratorContext) {
        getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

        ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.CopyFilesActionConfigurator.button.ignoreErrors"));
        ignoreErrorsCheckBox.setOpaque(false);
        getContentPane().add(ignoreErrorsCheckBox);

        overwriteFilesCheckBox = new JCheckBox(getLocalizedString("configurator.CopyFilesActionConfigurator.button.overwriteFiles"));
        overwriteFilesCheckBox.setOpaque(false);
        getContentPane().add(overwriteFilesCheckBox);

        getContentPane().add(new JSeparator());

        targetPathTextPane = configuratorContext.getUIToolbox().newVariableTextPane(false);
        JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
        getContentPane().add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[]{
                new JLabel(getLocalizedString("configurator.common.label.specifyTargetPath")),
                selectPathButton,
                targetPathTextPane.getComponent()}));

        // The chooser is limited to directories, and the field changes only when exactly one
        // folder comes back; a null result or an empty array leaves the path as it was.
        selectPathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // CopyFilesActionConfigurator.this is needed because a plain this inside the
                // anonymous class would mean the listener.
                File[] selectedFiles = configuratorContext.getUIToolbox().showOpenDialog(CopyFilesActionConfigurator.this.getLocalizedString("configurator.common.label.chooseFolder"), JFileChooser.DIRECTORIES_ONLY, false);
                if (selectedFiles != null && selectedFiles.length == 1) {
                    targetPathTextPane.setText(selectedFiles[0].getPath());
                }
            }
        });
    }


    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        ignoreErrorsCheckBox.setSelected("true".equals(configuration.get("ignoreErrors")));
        // The overwrite checkbox is stored under "replaceExisting", a key that does not match the
        // widget's name.
        overwriteFilesCheckBox.setSelected("true".equals(configuration.get("replaceExisting")));
        // The map value is cast straight to String, so "targetFolder" must hold a String or be
        // absent.
        targetPathTextPane.setText((String) configuration.get("targetFolder"));
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
        configuration.put("replaceExisting", String.valueOf(overwriteFilesCheckBox.isSelected()));
        configuration.put("targetFolder", targetPathTextPane.getText());

        return configuration;
    }

    @Override
    public List<String> getValidationErrors() {
        // Whitespace-only paths count as empty: for example, "   " trims to "" and produces the
        // error.
        if (targetPathTextPane == null || targetPathTextPane.getText().trim().equals("")) {
            List<String> errorTexts = new ArrayList<>();
            errorTexts.add(getLocalizedString("configurator.common.message.specifyTargetPath"));
            return errorTexts;
        }

        // null means there are no errors; the error case returns a one-element list instead.
        return null;
    }
}
