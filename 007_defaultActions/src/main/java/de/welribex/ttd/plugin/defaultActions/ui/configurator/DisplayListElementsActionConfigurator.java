/*
 * Builds a form with a title variable text pane above an allow-cancel checkbox, and converts them
 * to and from a map under the keys "title" and "allowCancel". The checkbox state is stored as the
 * String "true" or "false", and setConfiguration accepts only that String form.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayListElementsActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper titlePane;
	private JCheckBox allowCancelCheckbox;

	public DisplayListElementsActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context) {
		LayoutManager vfl = context.getUIToolbox().newVerticalFlowLayout(false);
		getContentPane().setLayout(vfl);
		
		JPanel mo = getMessageOption(context);
		getContentPane().add(mo);
		// The panel is registered with the layout manager directly as well as added to the content
		// pane; the checkbox below gets only the add call.
		vfl.addLayoutComponent(null, mo);

		
		allowCancelCheckbox = new JCheckBox(getLocalizedString("configurator.DisplayListElementsActionConfigurator.button.allowCancel"));
		allowCancelCheckbox.setOpaque(false);
		getContentPane().add(allowCancelCheckbox);
	}
	

	private JPanel getMessageOption(ConfiguratorContext context){
		// The pane starts with a localized initial title, which setConfiguration replaces only
		// when the map has "title".
		titlePane = context.getUIToolbox().newVariableTextPane(
				getLocalizedString("configurator.DisplayListElementsActionConfigurator.textField.initialTitle"), false);
		return context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DisplayListElementsActionConfigurator.label.title") + " "),
				titlePane.getComponent()});
	}
	

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		if(properties.containsKey("title"))
			titlePane.setText((String) properties.get("title"));

		if(properties.containsKey("allowCancel"))
			allowCancelCheckbox.setSelected("true".equals(properties.get("allowCancel")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("title", titlePane.getText());
		// String.valueOf gives "true" or "false", the String form setConfiguration compares
		// against.
		map.put("allowCancel", String.valueOf(allowCancelCheckbox.isSelected()));
		
		return map;
	}

}
