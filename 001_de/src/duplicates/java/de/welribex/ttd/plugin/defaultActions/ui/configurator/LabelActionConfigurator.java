/*
 * Shows a borderless, transparent text field that fills the content pane so an action's label can
 * be edited in place, and stores its text under the key "label". Focusing the field selects all of
 * its text, so typing replaces the whole label.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

public class LabelActionConfigurator extends AbstractLocalizedActionConfigurator {
	private JTextField labelTextField;
	
	public LabelActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}
	
	private void initUI(ConfiguratorContext context) {
		// BorderLayout with the field in CENTER, together with the removed borders, lets the field
		// take the pane's full area.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBorder(null);
		
		labelTextField = new JTextField();
		
		labelTextField.setOpaque(false);
		labelTextField.setBorder(null);
		labelTextField.setText(getLocalizedString("configurator.LabelActionConfigurator.label.label"));
		getContentPane().add(labelTextField, BorderLayout.CENTER);

		labelTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {					
			}

			@Override
			public void focusGained(FocusEvent event) {
				// Empty text is skipped. For "Start" (length 5) the selection spans 0 to 5,
				// covering every character.
				if(labelTextField.getText().length() > 0) {
					labelTextField.setSelectionStart(0);
					labelTextField.setSelectionEnd(labelTextField.getText().length());
				}
			}
			
		});
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Without a "label" key, the localized default text set in initUI stays in the field.
		if(configuration.containsKey("label")) {
			labelTextField.setText((String)configuration.get("label"));
		}
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String, Object>();
		
		configuration.put("label", labelTextField.getText());
		
		return configuration;
	}
}
