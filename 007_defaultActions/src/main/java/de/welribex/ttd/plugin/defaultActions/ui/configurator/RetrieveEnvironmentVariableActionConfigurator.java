/*
 * Offers one variable-aware text input for an environment variable name and maps it to the
 * configuration key variableName in both directions. initUI runs in the constructor after super,
 * so the pane is created before either configuration method can use it.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RetrieveEnvironmentVariableActionConfigurator extends AbstractLocalizedActionConfigurator {
	private VariableTextPaneWrapper variableNameTextPane;
	
	public RetrieveEnvironmentVariableActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}

	private void initUI(final ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		addURLInput(context, getContentPane());
	}	
	
	/**
	 * Builds the single labelled row, appending a space to the localized label so the label text
	 * does not touch the input.
	 */
	private void addURLInput(final ConfiguratorContext context, final JPanel mainPanel) {
		variableNameTextPane = context.getUIToolbox().newVariableTextPane(false);

		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(
			new JComponent[] {
				new JLabel(getLocalizedString("configurator.RetrieveEnvironmentVariableActionConfigurator.label.variableName") + " "),
				variableNameTextPane.getComponent()}));
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Only the presence of the key is checked, so a key mapped to null still reaches setText.
		// An absent key leaves the pane unchanged.
		if (configuration.containsKey("variableName"))
			variableNameTextPane.setText((String)configuration.get("variableName"));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		final Map<String, Object> configuration = new HashMap<String, Object>();		
		configuration.put("variableName", variableNameTextPane.getText());
		
		return configuration;
	}
}
