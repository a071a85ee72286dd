/*
 * Shows one variable text pane for a label name, loaded from and saved to the "label" key of the
 * configuration map.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DynamicJumpToLabelActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper labelPane;

	public DynamicJumpToLabelActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(5));

		labelPane = context.getUIToolbox().newVariableTextPane(false);
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DynamicJumpToLabelActionConfigurator.label.label")),
				labelPane.getComponent()}));
	}
	
	@Override
	public void setConfiguration(Map<String, Object> map) {
		// Tested with get against null rather than containsKey, so a key mapped to null leaves the
		// current text and setText never receives null here.
		if(map.get("label") != null)
			labelPane.setText((String) map.get("label"));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// The pane's text is put even when empty, so the returned map always holds "label".
		map.put("label", labelPane.getText());
		
		return map;
	}

}
