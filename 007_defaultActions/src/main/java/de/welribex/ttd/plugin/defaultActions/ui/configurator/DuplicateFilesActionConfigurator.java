/*
 * Shows a single ignore-errors checkbox whose state is saved and loaded under the "ignoreErrors"
 * key as the String "true" or "false".
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

/**
 * Configurator panel for {@link DuplicateFilesAction}
 *
 */
public class DuplicateFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	private JCheckBox ignoreErrorsCheckBox;

	public DuplicateFilesActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(false));

		ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.DuplicateFilesActionConfigurator.button.ignoreErrors"));
		ignoreErrorsCheckBox.setOpaque(false);
		getContentPane().add(ignoreErrorsCheckBox);
	}
	

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		// With no containsKey check, a missing key also clears the box: get returns null and
		// "true".equals(null) is false, so only the String "true" selects it.
		ignoreErrorsCheckBox.setSelected("true".equals(properties.get("ignoreErrors")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Always written, so the key is present after every save.
		map.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
		
		return map;
	}

}
