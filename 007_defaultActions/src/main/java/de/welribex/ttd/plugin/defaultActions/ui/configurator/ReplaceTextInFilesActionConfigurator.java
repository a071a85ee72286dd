/*
 * Builds a configurator panel with two variable-aware text inputs, one for the text to find and
 * one for its replacement, stacked vertically with a spacing of 5 passed to the toolbox layout.
 * The constructor calls initUI right after super, so both panes exist before setConfiguration or
 * getConfiguration touch them. Settings move between the panes and a map under the keys textToFind
 * and replacement.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReplaceTextInFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	private VariableTextPaneWrapper textToFindPane;
	private VariableTextPaneWrapper replacementPane;

	
	public ReplaceTextInFilesActionConfigurator(final ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}

	private void initUI(final ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(5));
		
		addSourceSelection(context, getContentPane());
		addTargetSelection(context, getContentPane());
	}	
	
	private void addSourceSelection(final ConfiguratorContext context, final JPanel mainPanel) {		
		textToFindPane = context.getUIToolbox().newVariableTextPane(false);
		
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(
			new JComponent[] {
				new JLabel(getLocalizedString("configurator.ReplaceTextInFilesActionConfigurator.label.textToFind")),
				textToFindPane.getComponent()
			}));
	}
	
	private void addTargetSelection(final ConfiguratorContext context, final JPanel mainPanel) {		
		replacementPane = context.getUIToolbox().newVariableTextPane(false);
		
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(
			new JComponent[] {
				new JLabel(getLocalizedString("configurator.ReplaceTextInFilesActionConfigurator.label.replacement")),
				replacementPane.getComponent()
			}));
	}	

	@Override
	public void setConfiguration(final Map<String, Object> configuration) {
		// A missing or null entry leaves the pane's current text in place instead of clearing it,
		// and a non-null value must be a String or the cast fails.
		if (configuration.get("textToFind") != null)
			textToFindPane.setText((String)configuration.get("textToFind"));
		
		if (configuration.get("replacement") != null)
			replacementPane.setText((String)configuration.get("replacement"));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		// A new map is built on each call, so a caller can change it without affecting the panes.
		final Map<String, Object> configuration = new HashMap<String, Object>();		
		configuration.put("textToFind", textToFindPane.getText());
		configuration.put("replacement", replacementPane.getText());

		return configuration;
	}
}
