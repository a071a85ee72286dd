/*
 * Builds a two-row form, with a title text pane on the first row and file-type and selection-mode
 * combo boxes on the second, and converts it to and from a configuration map of string values.
 * Both combo boxes are read by index. File type index 0/1 maps to mode "files"/"directories", and
 * selection mode index 0/1 maps to multiselect "false"/"true", so reordering the items changes
 * what is stored. The constructor builds the UI before setConfiguration or getConfiguration can
 * run, since both use the fields that initUI assigns.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AskForFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper titlePane;

	private JComboBox<String> selectionModeComboBox;
	private JComboBox<String> fileTypeComboBox;

	public AskForFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);

		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

		titlePane = context.getUIToolbox().newVariableTextPane(getLocalizedString("configurator.AskForFilesActionConfigurator.textField.initialTitle"), false);
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(new JComponent[] { new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.title")), titlePane.getComponent() }));

		fileTypeComboBox = new JComboBox<>();
		fileTypeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.filesOnly"));
		fileTypeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.foldersOnly"));

		selectionModeComboBox = new JComboBox<>();
		selectionModeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.singleSelection"));
		selectionModeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.multiSelection"));
		// Multi-selection is the default. File type stays at index 0 (files), because the first
		// item added to an empty combo box becomes selected.
		selectionModeComboBox.setSelectedIndex(1);

		// A transparent, fixed-size gap that separates the file-type pair from the selection-mode
		// pair on the same row.
		JPanel spacerPanel = new JPanel();
		spacerPanel.setBorder(null);
		spacerPanel.setOpaque(false);
		spacerPanel.setPreferredSize(getPixelsForDots(15, 1));
		spacerPanel.setMaximumSize(getPixelsForDots(30, 1));

		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(new JComponent[] { new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.fileType")), fileTypeComboBox, spacerPanel,
				new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.selectionMode")), selectionModeComboBox }));
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if (configuration.containsKey("title")) {
			titlePane.setText((String) configuration.get("title"));
		}

		// Any mode other than the exact string "directories", including a missing key, selects
		// files.
		if ("directories".equals(configuration.get("mode"))) {
			fileTypeComboBox.setSelectedIndex(1);
		} else {
			fileTypeComboBox.setSelectedIndex(0);
		}

		// Only the exact string "false" picks single selection; a missing or any other value keeps
		// multi-selection, matching the default.
		if ("false".equals(configuration.get("multiselect"))) {
			selectionModeComboBox.setSelectedIndex(0);
		} else {
			selectionModeComboBox.setSelectedIndex(1);
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();

		configuration.put("title", titlePane.getText());

		if (fileTypeComboBox.getSelectedIndex() == 0) {
			configuration.put("mode", "files");
		} else {
			configuration.put("mode", "directories");
		}

		// Written as the string "true" or "false", the same form that setConfiguration checks for.
		configuration.put("multiselect", String.valueOf(selectionModeComboBox.getSelectedIndex() == 1));

		return configuration;
	}
}
