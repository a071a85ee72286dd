package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Builds a form with a single text pane whose content is stored under "text". The label sits at
 * the top of a BorderLayout and the pane fills the center, so the pane takes whatever height
 * remains. The class overrides no validation of its own.
 */
public class WriteTextToFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper textArea;

	public WriteTextToFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		// The vertical gap of 5 separates the label in NORTH from the text pane in CENTER.
		getContentPane().setLayout(new BorderLayout(0, 5));
		addMessageOption(configuratorContext);
	}

	private void addMessageOption(ConfiguratorContext configuratorContext) {
		getContentPane().add(new JLabel(getLocalizedString("configurator.WriteTextToFilesActionConfigurator.label.text") + " "), BorderLayout.NORTH);
		textArea = configuratorContext.getUIToolbox().newVariableTextPane(true);
		getContentPane().add(textArea.getComponent(), BorderLayout.CENTER);
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// A configuration without "text" leaves the pane's current content untouched.
		if (configuration.containsKey("text")) {
			textArea.setText((String) configuration.get("text"));
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();
		// The key is always written, so a saved configuration round-trips through
		// setConfiguration.
		configuration.put("text", textArea.getText());
		return configuration;
	}
}
