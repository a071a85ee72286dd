/*
 * Shows a single checkbox for ignoring errors and maps its state to the string key "ignoreErrors"
 * in an action configuration.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;

public class DuplicateFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	private JCheckBox ignoreErrorsCheckBox;
	
	public DuplicateFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		
		initUI(configuratorContext);
	}
	
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.DuplicateFilesActionConfigurator.button.ignoreErrors"));
		ignoreErrorsCheckBox.setOpaque(false);
		
		getContentPane().add(ignoreErrorsCheckBox);
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// The key need not be present: a missing entry gives null from get, and
		// "true".equals(null) is false, so the box is cleared rather than left as it was. Any
		// value other than exactly "true" also clears it.
		ignoreErrorsCheckBox.setSelected("true".equals((String)configuration.get("ignoreErrors")));
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String,Object>();
		
		configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
		
		return configuration;
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
}
