/*
 * Presents one checkbox that controls whether subdirectories are included, and stores its state as
 * the string "true" or "false" under "includeSubdirectories". The constructor builds the control,
 * and the two configuration methods convert between it and a map.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;

public class GetFolderContentsActionConfigurator extends AbstractLocalizedActionConfigurator {
	private JCheckBox includeSubdirectoriesCheckBox;
	
	public GetFolderContentsActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		
		initUI(configuratorContext);
	}
	
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		includeSubdirectoriesCheckBox = 
			new JCheckBox(getLocalizedString("configurator.GetFolderContentsActionConfigurator.button.includeSubdirectories"));
		includeSubdirectoriesCheckBox.setOpaque(false);
		
		getContentPane().add(includeSubdirectoriesCheckBox);
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// A missing key or any value but the exact string "true" leaves the box unchecked, because
		// get returns null for a missing key and "true".equals(null) is false. A non-String value
		// makes the cast throw.
		includeSubdirectoriesCheckBox.setSelected("true".equals((String)configuration.get("includeSubdirectories")));
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String,Object>();
		
		configuration.put("includeSubdirectories", String.valueOf(includeSubdirectoriesCheckBox.isSelected()));
		
		return configuration;
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
}
