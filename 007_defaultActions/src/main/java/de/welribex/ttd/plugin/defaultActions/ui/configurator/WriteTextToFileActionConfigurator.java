/*
 * Builds the settings form for writing text to one file: a file path field with a file picker
 * above a text pane for the content. The two panes are created in initUI, which the constructor
 * calls, so setConfiguration, getConfiguration and getValidationErrors may use them afterwards.
 * The configuration uses the keys "file" and "text", and validation fails only when the file path
 * is blank.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class WriteTextToFileActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper textArea;
	private VariableTextPaneWrapper fileTextPane;

	public WriteTextToFileActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout(5));

		addFileSelection(configuratorContext);
		addMessageOption(configuratorContext);
	}

	private void addFileSelection(ConfiguratorContext configuratorContext) {
		JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
		
		fileTextPane = configuratorContext.getUIToolbox().newVariableTextPane(false);
		
		getContentPane().add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[] {
				new JLabel(getLocalizedString("configurator.WriteTextToFileActionConfigurator.label.file")),
				selectPathButton,
				fileTextPane.getComponent()}));
		
		selectPathButton.addActionListener(e -> {
			File[] selectedFiles = configuratorContext.getUIToolbox().showOpenDialog(
					getLocalizedString("configurator.common.label.chooseFile"),
					JFileChooser.FILES_ONLY,
					false);
			// Only a single chosen file replaces the path; cancelling, which yields null, changes
			// nothing.
			if (selectedFiles != null && selectedFiles.length == 1) {
				fileTextPane.setText(selectedFiles[0].getPath());
			}
		});
	}
	
	private void addMessageOption(ConfiguratorContext configuratorContext) {
		getContentPane().add(new JLabel(getLocalizedString("configurator.WriteTextToFileActionConfigurator.label.text") + " "));
		textArea = configuratorContext.getUIToolbox().newVariableTextPane(true);
		getContentPane().add(textArea.getComponent());
	}

	@Override
	public List<String> getValidationErrors() {
		// The text content is not checked, so an empty text is accepted.
		if (fileTextPane == null || fileTextPane.getText().trim().equals("")) {
			List<String> validationErrors = new ArrayList<String>();
			validationErrors.add(getLocalizedString("configurator.common.message.specifyFile"));
			return validationErrors;
		}
		// Unlike the screenshot form, success here yields an empty list.
		return Collections.emptyList();
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// The path is set even when "file" is missing, passing null, whereas the text below keeps
		// its current value when its key is absent.
		fileTextPane.setText((String) configuration.get("file"));
		if (configuration.containsKey("text")) {
			textArea.setText((String) configuration.get("text"));
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();
		configuration.put("file", fileTextPane.getText());
		configuration.put("text", textArea.getText());
		return configuration;
	}
}
