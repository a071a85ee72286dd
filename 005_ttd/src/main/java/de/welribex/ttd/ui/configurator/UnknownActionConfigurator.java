/*
 * Supplies a placeholder configurator for actions that have no settings. The content pane shows a
 * single localized notice. Validation always reports that same notice as an error. The
 * configuration map is only stored and handed back unchanged. Localized text comes from a resource
 * bundle loaded when each instance is created.
 */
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

/**
 * {@link AbstractActionConfigurator} used for actions that can't be configured.
 * 
 */
public class UnknownActionConfigurator extends AbstractActionConfigurator {
	private Map<String, Object> configuration;
	private ResourceBundle bundle = ResourceBundle.getBundle("resources.localized.LocalizedStrings");
	
	/**
	 * Create a new instance.
	 * 
	 * @param context Provided context.
	 */
	public UnknownActionConfigurator(ConfiguratorContext context) {
		super(context);
		configuration = new HashMap<String, Object>();
		// The layout comes from the context's toolbox, so the context must already be usable when
		// the constructor runs.
		initUI(context);
	}
	
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		JLabel label = new JLabel(getLocalizedString("configurator.UnknownActionConfigurator.message.actionNotConfigurable"));
		label.setOpaque(false);
		getContentPane().add(label);
	}
	
	/**
	 * Returns a list of all validation errors.
	 * 
	 * @return List of validation errors.
	 */
	@Override
	public List<String> getValidationErrors() {
		List<String> validationErrors = new ArrayList<String>();
		// This always returns exactly one entry, so callers checking for an empty list treat any
		// configuration of this action as invalid.
		validationErrors.add(getLocalizedString("configurator.UnknownActionConfigurator.message.actionNotConfigurable"));
		return validationErrors;
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		return configuration;
	}
	
	private String getLocalizedString(String messageKey) {
		// This passes a one-element array holding null. The varargs overload therefore gets a
		// non-null array and formats with one null argument rather than taking the empty-string
		// branch.
		return getLocalizedString(messageKey, new Object[]{null});
	}
	
	private String getLocalizedString(String messageKey, Object... messageParameters) {
		try {
			String messageFormat = bundle.getString(messageKey);
			String message;
			if (messageParameters != null) {
				message = MessageFormat.format(messageFormat, messageParameters);
			} else {
				message = MessageFormat.format(messageFormat, "");
			}
			return message;
		} catch (Exception e) {
			// A missing key or malformed pattern yields the key wrapped in hash signs, such as
			// "#some.key#", instead of throwing, so the label still shows which text is absent.
			return "#" + messageKey + "#";
		}
	}
}
