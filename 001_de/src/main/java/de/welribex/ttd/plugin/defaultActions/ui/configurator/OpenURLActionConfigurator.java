/*
 * Builds a form with one variable text pane for a URL, stored under the "url" key. The pane starts
 * prefilled, setConfiguration replaces that text when the map has the key, and validation rejects
 * only blank input.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * provides the ability to configure an OpenURL Action
 */
public class OpenURLActionConfigurator extends AbstractLocalizedActionConfigurator
{

	private VariableTextPaneWrapper	urlTextPane;


	public OpenURLActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		addURLInput(context, getContentPane());
	}


	private void addURLInput(ConfiguratorContext context, JPanel mainPanel)
	{
		urlTextPane = context.getUIToolbox().newVariableTextPane(false);
		// The prefill stays when setConfiguration is given a map without "url".
		urlTextPane.setText("http://"); //$NON-NLS-1$
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.OpenURLActionConfigurator.label.url") + " "), urlTextPane.getComponent())); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public List<String> getValidationErrors()
	{
		List<String> errors = new ArrayList<String>();
		String text = urlTextPane.getText().trim();
		if (text.equals("")) //$NON-NLS-1$
			errors.add(getLocalizedString("configurator.OpenURLActionConfigurator.message.specifyURL")); //$NON-NLS-1$
		return errors;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// containsKey means a key mapped to null is still passed to setText, while a missing key
		// keeps the current text.
		if (configuration.containsKey("url")) //$NON-NLS-1$
			urlTextPane.setText((String) configuration.get("url")); //$NON-NLS-1$
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		// Saved untrimmed, exactly as shown in the pane, even though validation trims before
		// testing.
		configuration.put("url", urlTextPane.getText()); //$NON-NLS-1$
		return configuration;
	}
}
