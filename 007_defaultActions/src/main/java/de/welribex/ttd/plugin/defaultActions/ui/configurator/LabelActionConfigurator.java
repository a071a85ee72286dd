/*
 * Shows a transparent, borderless text field filling the content pane, prefilled with localized
 * text and saved under the "label" key. A focus listener selects the whole text whenever the field
 * gains focus, so typing replaces it.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;

public class LabelActionConfigurator extends AbstractLocalizedActionConfigurator {

	private JTextField labelTextField;

	public LabelActionConfigurator(ConfiguratorContext context) {
		super(context);
		initUI();
	}


	private void initUI() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBorder(null);

		labelTextField = new JTextField();
		labelTextField.setOpaque(false);
		labelTextField.setBorder(null);
		labelTextField.setText(getLocalizedString("configurator.LabelActionConfigurator.label.label"));
		getContentPane().add(labelTextField, BorderLayout.CENTER);
		
		labelTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Skipped for empty text; otherwise the selection runs from 0 to the length, e.g.
				// a five-letter label is selected from 0 to 5.
				if(labelTextField.getText().length() > 0) {
					labelTextField.setSelectionStart(0);
					labelTextField.setSelectionEnd(labelTextField.getText().length());
				}
			}
		});

	}


	@Override
	public void setConfiguration(Map<String, Object> properties) {
		// Only a present key replaces the text; a key mapped to null is still passed to setText.
		if(properties.containsKey("label"))
			labelTextField.setText((String)properties.get("label"));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();

		// Always written, even when empty, so the map holds "label" after every save.
		map.put("label", labelTextField.getText());

		return map;
	}

}
