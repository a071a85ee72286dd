/*
 * Builds a form with a single variable text pane for an application name, stored under the
 * "applicationName" key. Loading copies the mapped string into the pane and saving reads the
 * pane's text back. No validation messages are produced.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * provides the ability to configure an QuitApplication Action
 */
public class QuitApplicationActionConfigurator extends AbstractLocalizedActionConfigurator
{

	private VariableTextPaneWrapper	applicationNameTextPane;


	public QuitApplicationActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		initUI(configuratorContext);
	}


	/**
	 * Uses the toolbox's vertical flow layout, with one labelled row added below it.
	 */
	private void initUI(ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		addMessageOption(context, getContentPane());
	}


	private void addMessageOption(ConfiguratorContext context, JPanel mainPanel)
	{
		applicationNameTextPane = context.getUIToolbox().newVariableTextPane(false);
		// The extra space appended to the localized label keeps the label text apart from the text
		// pane in the same row.
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.QuitApplicationActionConfigurator.label.applicationName") + " "), //$NON-NLS-1$ //$NON-NLS-2$
				applicationNameTextPane.getComponent()));
	}


	@Override
	public List<String> getValidationErrors()
	{
		return null;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// Tests containsKey rather than null, so a key mapped to null is still passed to setText,
		// and a missing key leaves the current text.
		if (configuration.containsKey("applicationName")) //$NON-NLS-1$
			applicationNameTextPane.setText((String) configuration.get("applicationName")); //$NON-NLS-1$
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		// The text is written as it stands, including an empty string, so the key is always
		// present in the result.
		configuration.put("applicationName", applicationNameTextPane.getText()); //$NON-NLS-1$
		return configuration;
	}
}
