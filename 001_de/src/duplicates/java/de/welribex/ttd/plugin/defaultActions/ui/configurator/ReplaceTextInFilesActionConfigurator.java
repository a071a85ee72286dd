/*
 * Builds a form with two variable text panes, one for the text to find and one for its
 * replacement. They are stored under "textToFind" and "replacement". setConfiguration copies the
 * mapped strings into the panes, getConfiguration reads both panes back into a new map, and
 * getValidationErrors reports nothing.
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
 * provides the ability to configure an ReplaceTextInFiles Action
 */
public class ReplaceTextInFilesActionConfigurator extends AbstractLocalizedActionConfigurator
{

	private VariableTextPaneWrapper	textToFindPane;
	private VariableTextPaneWrapper	replacementPane;


	public ReplaceTextInFilesActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		initUI(configuratorContext);
	}


	/**
	 * The find row is added before the replacement row, which sets their top-to-bottom order on
	 * screen.
	 */
	private void initUI(ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(5));
		addSourceSelection(context, getContentPane());
		addTargetSelection(context, getContentPane());
	}


	private void addSourceSelection(ConfiguratorContext context, JPanel panel)
	{
		textToFindPane = context.getUIToolbox().newVariableTextPane(false);
		panel.add(context.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.ReplaceTextInFilesActionConfigurator.label.textToFind")), //$NON-NLS-1$
				textToFindPane.getComponent()));
	}


	private void addTargetSelection(ConfiguratorContext context, JPanel panel)
	{
		replacementPane = context.getUIToolbox().newVariableTextPane(false);
		panel.add(context.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.ReplaceTextInFilesActionConfigurator.label.replacement")), //$NON-NLS-1$
				replacementPane.getComponent()));
	}


	@Override
	public List<String> getValidationErrors()
	{
		return null;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// Each key is checked for a non-null value. An absent or null entry leaves that pane's
		// existing text, so loading a partial map updates only the keys it holds.
		if (configuration.get("textToFind") != null) //$NON-NLS-1$
			textToFindPane.setText((String) configuration.get("textToFind")); //$NON-NLS-1$
		if (configuration.get("replacement") != null) //$NON-NLS-1$
			replacementPane.setText((String) configuration.get("replacement")); //$NON-NLS-1$
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		// Both keys are always written, even when a pane is empty, so a saved map always has both
		// entries for the next setConfiguration.
		configuration.put("textToFind", textToFindPane.getText()); //$NON-NLS-1$
		configuration.put("replacement", replacementPane.getText()); //$NON-NLS-1$
		return configuration;
	}
}
