/*
 * Lets the user pick a label from a combo box built by the toolbox, and stores the choice under
 * the key "label". Validation always returns a list: it is empty when a label is selected and
 * holds one localized message when none is.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class JumpToLabelActionConfigurator extends AbstractLocalizedActionConfigurator {
	private LabelSelectionComboBoxWrapper labelSelectionComboBox;
	
	public JumpToLabelActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}
	
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

		addLabelSelection(context);
	}
	
	private void addLabelSelection(ConfiguratorContext context) {
		labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
		
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{new JLabel(getLocalizedString("configurator.JumpToLabelActionConfigurator.label.selectLabel")), 
								labelSelectionComboBox.getComponent()}));
		
	}
	
	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<String>();
		
		if(labelSelectionComboBox.getSelectedLabel() == null) {
			errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
		}
		
		return errors;
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {		
		// A missing or null "label" entry leaves the combo box's current selection unchanged.
		if(configuration.get("label") != null) {
			labelSelectionComboBox.setSelectedLabel((String)configuration.get("label"));
		}
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String, Object>();
		
		// With no selection the key is omitted, so the map is empty rather than holding "label"
		// mapped to null.
		if(labelSelectionComboBox.getSelectedLabel() != null) {
			configuration.put("label",labelSelectionComboBox.getSelectedLabel());
		}
		
		return configuration;
	}
}
