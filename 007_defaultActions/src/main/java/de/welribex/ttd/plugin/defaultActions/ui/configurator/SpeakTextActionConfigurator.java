/*
 * Collects the text to speak in a variable text pane placed in the stretching centre of a
 * BorderLayout, with its label above and a prevent-voice-clutter checkbox below. The checkbox
 * starts selected, and the configuration stores its state as the string true or false rather than
 * as a Boolean.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SpeakTextActionConfigurator extends AbstractLocalizedActionConfigurator {	
	private VariableTextPaneWrapper textPane;
	private JCheckBox preventVoiceClutterCheckbox;
	
	public SpeakTextActionConfigurator(final ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}

	private void initUI(final ConfiguratorContext context) {
		getContentPane().setLayout(new BorderLayout(0, 5));

		addMessageOption(context);
	}	
	
	private void addMessageOption(final ConfiguratorContext context) {
		getContentPane().add(new JLabel(getLocalizedString("configurator.SpeakTextActionConfigurator.label.textToSpeak")), BorderLayout.NORTH);

		textPane = context.getUIToolbox().newVariableTextPane(true);
		getContentPane().add(textPane.getComponent(), BorderLayout.CENTER);
		
		preventVoiceClutterCheckbox = new JCheckBox(getLocalizedString("configurator.SpeakTextActionConfigurator.button.preventVoiceClutter"));
		preventVoiceClutterCheckbox.setOpaque(false);
		preventVoiceClutterCheckbox.setSelected(true);
		
		// BorderLayout stretches whatever fills the south region, so the checkbox goes inside a
		// transparent panel that takes that stretch instead.
		final JPanel wrapperPanel = new JPanel(context.getUIToolbox().newVerticalFlowLayout(false));
		wrapperPanel.setOpaque(false);
		wrapperPanel.add(preventVoiceClutterCheckbox);
		
		getContentPane().add(wrapperPanel, BorderLayout.SOUTH);
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if (configuration.containsKey("text"))
			textPane.setText((String)configuration.get("text"));
		
		// Anything other than the exact string false selects the checkbox, including a missing key
		// or a Boolean; for example, a stored "false" clears it and null checks it.
		preventVoiceClutterCheckbox.setSelected(!"false".equals(configuration.get("preventVoiceClutter")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		final Map<String, Object> configuration = new HashMap<String, Object>();		
		configuration.put("text", textPane.getText());
		configuration.put("preventVoiceClutter", String.valueOf(preventVoiceClutterCheckbox.isSelected()));
		
		return configuration;
	}
}
