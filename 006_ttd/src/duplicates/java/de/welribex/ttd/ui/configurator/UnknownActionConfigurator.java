package de.welribex.ttd.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.configurator.AbstractActionConfigurator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class UnknownActionConfigurator extends AbstractActionConfigurator {
	
	private Map<String, Object> configuration;
	private ResourceBundle bundle;
	
	public UnknownActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		bundle = ResourceBundle.getBundle("resources.localized.LocalizedStrings");
		// Starts with an empty map so getConfiguration returns a non-null map even before
		// setConfiguration is called.
		this.configuration = new HashMap<String, Object>();		
		initUI(context);
	}
	
	private void initUI(ConfiguratorContext context) {		
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		getContentPane().add(new JLabel());
	}

	@Override
	public List<String> getValidationErrors() {
		// A fresh list holding exactly one message on every call, so validation of this
		// configurator never comes back empty.
		List<String> validationErrors = new ArrayList<String>();
		validationErrors.add(getLocalizedString("configurator.UnknownActionConfigurator.message.actionNotConfigurable"));
		return validationErrors;
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Keeps the caller's map reference itself, so later changes the caller makes to that map
		// show up in getConfiguration.
		this.configuration = configuration;
	}

	@Override
	public Map<String, Object> getConfiguration() {
		return this.configuration;
	}
	
	private String getLocalizedString(String s) {
		return getLocalizedString(s, new Object[] {null});
	}
	
	/**
	 * Any failure falls back to the key wrapped in hashes. That covers a missing bundle entry or a
	 * formatting error, so a missing key "a.b" yields "#a.b#".
	 */
	private String getLocalizedString(String s, Object... arguments) {	
		try {
			String value = bundle.getString(s);
			
			if (arguments != null) {
				value = MessageFormat.format(value, arguments);
			} else {
				value = MessageFormat.format(value, "");
			}
			
			return value;
		} catch (Exception e) {
			return "#" + s + "#";			
		}
	}
}
