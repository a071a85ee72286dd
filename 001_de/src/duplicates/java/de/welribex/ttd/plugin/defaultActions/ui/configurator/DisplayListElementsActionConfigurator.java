/*
 * Provides a form for a list-display action with an editable title and an allow-cancel checkbox,
 * stored under the keys "title" and "allowCancel". The constructor builds both controls.
 * setConfiguration and getConfiguration then move values between the controls and a map, keeping
 * the flag as the string "true" or "false".
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DisplayListElementsActionConfigurator extends AbstractLocalizedActionConfigurator {	
	private VariableTextPaneWrapper titlePane;
    private JCheckBox allowCancelCheckbox;
		
	public DisplayListElementsActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		
		initUI(configuratorContext);
	}
	
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		addMessageOption(context);
	}
	
	private void addMessageOption(ConfiguratorContext context) {		
		// The title pane starts with a localized initial title, which stays in place unless a
		// saved "title" value is applied.
		titlePane = context.getUIToolbox().newVariableTextPane(
				getLocalizedString("configurator.DisplayListElementsActionConfigurator.textField.initialTitle"), false);
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{new JLabel(getLocalizedString("configurator.DisplayListElementsActionConfigurator.label.title") + " "), 
								titlePane.getComponent()}));
				
				
        allowCancelCheckbox = new JCheckBox(getLocalizedString("configurator.DisplayListElementsActionConfigurator.button.allowCancel"));
        // Non-opaque so the checkbox does not paint its own background over the panel behind it.
        allowCancelCheckbox.setOpaque(false);
		getContentPane().add(allowCancelCheckbox);
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if(configuration.containsKey("title")) {
			titlePane.setText((String)configuration.get("title"));
		}
		
		if(configuration.containsKey("allowCancel")) {
			// Only the exact lowercase string "true" selects the box; "TRUE", "yes" or a null
			// value clear it.
			allowCancelCheckbox.setSelected("true".equals((String)configuration.get("allowCancel")));
		}
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String,Object>();
		
		configuration.put("title", titlePane.getText());
		// String.valueOf turns the boolean into "true" or "false", the same form that
		// setConfiguration parses.
		configuration.put("allowCancel", String.valueOf(allowCancelCheckbox.isSelected()));
		
		return configuration;
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
}
