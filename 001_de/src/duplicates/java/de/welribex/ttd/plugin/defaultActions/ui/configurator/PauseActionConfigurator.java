/*
 * Builds a form with a delay text field, labelled in seconds, and a hide-delay checkbox. Both
 * values go through the configuration map as strings under "delay" and "hideDelay". The delay is
 * kept as raw text, and only getValidationErrors parses it.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * provides the ability to configure an Pause Action
 */
public class PauseActionConfigurator extends AbstractLocalizedActionConfigurator
{

	private JTextField	delayTimeTextField;
	private JCheckBox	hideDelayCheckBox;


	public PauseActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		addTaskExecutionDelayOption(context, getContentPane());
		addShowDelayOption(context, getContentPane());
	}


	private void addTaskExecutionDelayOption(ConfiguratorContext context, JPanel mainPanel)
	{
		// The field is assigned inside the argument list, so it already exists when the next
		// statement resizes it.
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.PauseActionConfigurator.label.delay")),
				delayTimeTextField = new JTextField("10"), //$NON-NLS-1$
				new JLabel(getLocalizedString("configurator.PauseActionConfigurator.label.seconds")))); //$NON-NLS-1$
		// Width is 50 scaled by the DPI multiplier and truncated to int, so a multiplier of 1.5
		// gives 75 pixels. The height stays at the field's own preferred height.
		delayTimeTextField.setPreferredSize(new Dimension((int) (50 * context.getUIToolbox().getDPIMultiplier()), (int) delayTimeTextField
				.getPreferredSize()
				.getHeight()));
	}


	private void addShowDelayOption(ConfiguratorContext context, JPanel mainPanel)
	{
		mainPanel.add(hideDelayCheckBox = new JCheckBox(getLocalizedString("configurator.PauseActionConfigurator.label.hideDelay"))); //$NON-NLS-1$
		hideDelayCheckBox.setOpaque(false);
	}


	@Override
	public List<String> getValidationErrors()
	{
		List<String> errors = new ArrayList<String>();
		int delay = 0;
		try
		{
			// Integer.valueOf rejects "", "1.5", text with spaces and values outside the int
			// range, and each of these gives the not-a-number message. "-3" parses and gives the
			// must-be-at-least-zero message. At most one message is added.
			delay = Integer.valueOf(delayTimeTextField.getText());
			if (delay < 0)
				errors.add(getLocalizedString("configurator.PauseActionConfigurator.message.specifiedDelayMustBeLargerThanOrEqualZero")); //$NON-NLS-1$
		}
		catch (NumberFormatException error)
		{
			errors.add(getLocalizedString("configurator.PauseActionConfigurator.message.specifiedDelayMustBeANumberLargerThanOrEqualZero")); //$NON-NLS-1$
		}
		return errors;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// Resets to the default first, so a map without "delay" does not keep the text from an
		// earlier load.
		delayTimeTextField.setText("10"); //$NON-NLS-1$
		if (configuration.containsKey("delay")) //$NON-NLS-1$
			delayTimeTextField.setText((String) configuration.get("delay")); //$NON-NLS-1$
		// Only the exact String "true" checks the box. A missing key leaves it unchecked.
		hideDelayCheckBox.setSelected("true".equals(configuration.get("hideDelay"))); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		// Stored as typed, not parsed, so the text may be invalid unless getValidationErrors has
		// been checked.
		configuration.put("delay", delayTimeTextField.getText()); //$NON-NLS-1$
		configuration.put("hideDelay", String.valueOf(hideDelayCheckBox.isSelected())); //$NON-NLS-1$
		return configuration;
	}
}
