/*
 * Lets the user set a dialog title, whether files or folders are picked, and whether one or
 * several may be chosen. The constructor builds a title text pane and two combo boxes.
 * setConfiguration and getConfiguration translate between their state and a map with 'title',
 * 'mode' ('files' or 'directories') and 'multiselect' ('true' or 'false'), relying on the combo
 * item order fixed in initUI.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Configurator UI for {@link AskForFilesAction}.
 */
public class AskForFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Created in initUI, so they are non-null once the constructor has returned.
	 */
	private VariableTextPaneWrapper titlePane = null;
	private JComboBox<String> selectionModeComboBox = null;
	private JComboBox<String> fileTypeComboBox = null;

	public AskForFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

		titlePane = configuratorContext.getUIToolbox().newVariableTextPane(getLocalizedString("configurator.AskForFilesActionConfigurator.textField.initialTitle"), false);
		getContentPane().add(configuratorContext.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.title")), titlePane.getComponent()));

		// Index 0 means files and index 1 folders; setConfiguration and getConfiguration both
		// depend on this order.
		fileTypeComboBox = new JComboBox<String>();
		fileTypeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.filesOnly"));
		fileTypeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.foldersOnly"));

		selectionModeComboBox = new JComboBox<String>();
		selectionModeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.singleSelection"));
		selectionModeComboBox.addItem(getLocalizedString("configurator.AskForFilesActionConfigurator.label.multiSelection"));
		// Multiple selection is the default until setConfiguration loads a stored value.
		selectionModeComboBox.setSelectedIndex(1);

		JPanel spacerPanel = new JPanel();
		spacerPanel.setBorder(null);
		spacerPanel.setOpaque(false);
		// A spacer, sized in dots scaled by the DPI multiplier, keeps the file-type group and the
		// selection-mode group apart on the same row.
		spacerPanel.setPreferredSize(getPixelsForDots(15, 1));
		spacerPanel.setMaximumSize(getPixelsForDots(30, 1));

		getContentPane().add(
				configuratorContext.getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.fileType")),
						fileTypeComboBox, spacerPanel, new JLabel(getLocalizedString("configurator.AskForFilesActionConfigurator.label.selectionMode")),
						selectionModeComboBox));
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Without a stored title, the pane keeps its localized initial text.
		if (configuration.containsKey("title")) {
			titlePane.setText((String) configuration.get("title"));
		}

		// Any value other than 'directories', including a missing one, falls back to files.
		if ("directories".equals(configuration.get("mode"))) {
			fileTypeComboBox.setSelectedIndex(1);
		} else {
			fileTypeComboBox.setSelectedIndex(0);
		}
		// Only the exact string 'true' selects multiple; a Boolean object or a missing key gives
		// single selection.
		if ("true".equals(configuration.get("multiselect"))) {
			selectionModeComboBox.setSelectedIndex(1);
		} else {
			selectionModeComboBox.setSelectedIndex(0);
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<String, Object>();
		configuration.put("title", titlePane.getText());
		if (fileTypeComboBox.getSelectedIndex() == 0) {
			configuration.put("mode", "files");
		} else {
			configuration.put("mode", "directories");
		}
		// Stored as the string 'true' or 'false', which is the form setConfiguration compares
		// against.
		configuration.put("multiselect", String.valueOf(selectionModeComboBox.getSelectedIndex() == 1));
		return configuration;
	}

	@Override
	public List<String> getValidationErrors() {
		return null;
	}
}
