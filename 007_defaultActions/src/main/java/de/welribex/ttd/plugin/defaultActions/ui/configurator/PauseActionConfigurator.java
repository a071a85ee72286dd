/*
 * Builds a form with a delay in seconds, which defaults to "10", and a checkbox for hiding the
 * delay, and maps them to the string keys "delay" and "hideDelay". The delay text is saved exactly
 * as typed, and getValidationErrors is what checks it.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Configurator of the Pause Task Action.
 */
@SuppressWarnings("serial")
public class PauseActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Holds the raw delay text, which may be invalid until getValidationErrors checks it.
	 */
	private JTextField delayTimeTextField;
	private JCheckBox hideDelayCheckBox;

	/**
	 * Creates a new instance and prepares the user interface.
	 * @param context Configurator context.
	 */
	public PauseActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}

	/**
	 * Prepares the user interface.
	 * @param context Configurator context.
	 */
	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(false));
		
		addTaskExecutionDelayOption(context, getContentPane());
		addShowDelayOption(context, getContentPane());
	}
	
	/**
	 * Creates the UI elements for the pause configuration.
	 * @param context Configurator context.
	 * @param mainPanel Parent panel.
	 */
	private void addTaskExecutionDelayOption(ConfiguratorContext context, JPanel mainPanel) {
		// The field is assigned inside the array initializer, so it is set before the width
		// adjustment below.
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
			new JLabel(getLocalizedString("configurator.PauseActionConfigurator.label.delay")),
			delayTimeTextField = new JTextField("10"),
			new JLabel(getLocalizedString("configurator.PauseActionConfigurator.label.seconds"))
		}));
		
		// Fixes the width at 50 pixels scaled by the DPI multiplier, keeping the default height;
		// for example, a multiplier of 1.5 gives 75 pixels.
		delayTimeTextField.setPreferredSize(new Dimension((int) (50.0f * context.getUIToolbox().getDPIMultiplier()), (int) delayTimeTextField.getPreferredSize().getHeight()));
	}
	
	/**
	 * Creates the UI element for hiding the delay.
	 * @param context Configurator context.
	 * @param mainPanel Parent panel.
	 */
	private void addShowDelayOption(ConfiguratorContext context, JPanel mainPanel) {
		mainPanel.add(hideDelayCheckBox = new JCheckBox(getLocalizedString("configurator.PauseActionConfigurator.label.hideDelay")));
		hideDelayCheckBox.setOpaque(false);
	}
	
	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<String>();
		
		int delay = 0;
		
		try {
			// Empty text, decimals such as "1.5", spaces or values outside the int range raise
			// NumberFormatException and add the second message, while "-1" parses and adds the
			// first, so there is at most one error.
			delay = Integer.valueOf(delayTimeTextField.getText());
			
			if (delay < 0) {
				errors.add(getLocalizedString("configurator.PauseActionConfigurator.message.specifiedDelayMustBeLargerThanOrEqualZero"));
			}
		} catch (NumberFormatException error) {
			errors.add(getLocalizedString("configurator.PauseActionConfigurator.message.specifiedDelayMustBeANumberLargerThanOrEqualZero"));
		}
		
		return errors;
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Resets to the default first, so a map without "delay" does not keep a value left over
		// from earlier.
		delayTimeTextField.setText("10");
		if (configuration.containsKey("delay")) {
			delayTimeTextField.setText((String) configuration.get("delay"));
		}
		
		// A missing key gives null, which is not "true", so the checkbox is cleared.
		hideDelayCheckBox.setSelected("true".equals(configuration.get("hideDelay")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<String, Object>();
		
		configuration.put("delay", delayTimeTextField.getText());
		configuration.put("hideDelay", String.valueOf(hideDelayCheckBox.isSelected()));
		
		return configuration;
	}
}
