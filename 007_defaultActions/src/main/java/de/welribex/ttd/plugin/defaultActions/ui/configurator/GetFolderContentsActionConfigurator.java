/*
 * Shows one checkbox for including subdirectories; setConfiguration and getConfiguration move its
 * state to and from the "includeSubdirectories" key as the String "true" or "false".
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

/**
 * Configurator panel for {@link GetFolderContentsAction}
 *
 */
public class GetFolderContentsActionConfigurator extends AbstractLocalizedActionConfigurator {

	private JCheckBox includeSubdirectoriesCheckBox;

	public GetFolderContentsActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(false));
		
		includeSubdirectoriesCheckBox = new JCheckBox(getLocalizedString("configurator.GetFolderContentsActionConfigurator.button.includeSubdirectories"));
		includeSubdirectoriesCheckBox.setOpaque(false);
		getContentPane().add(includeSubdirectoriesCheckBox);
	}

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		// A missing key, a null or any value other than the String "true" clears the box, so every
		// call overwrites the current state.
		includeSubdirectoriesCheckBox.setSelected("true".equals(properties.get("includeSubdirectories")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// String.valueOf gives "true" or "false", the form setConfiguration compares against, so a
		// save followed by a load restores the box.
		map.put("includeSubdirectories", String.valueOf(includeSubdirectoriesCheckBox.isSelected()));
		
		return map;
	}

}
