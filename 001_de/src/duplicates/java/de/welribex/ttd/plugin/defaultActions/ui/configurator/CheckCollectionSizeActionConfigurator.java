/*
 * Configures a condition on a collection's size. A checkbox turns the condition on, a combo box
 * picks a comparison operator, a text field holds the count, and a label selector picks the target
 * label. validateButtons enables or disables the operator, count and label controls to match the
 * checkbox; it runs after the UI is built, after each checkbox click and after a configuration is
 * loaded. Values pass through the map as strings under 'jumpToLabel', 'operator', 'elementCount'
 * and 'conditionEnabled'.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Configurator UI for {@link CheckCollectionSizeAction}.
 */
public class CheckCollectionSizeActionConfigurator extends AbstractLocalizedActionConfigurator {

	// UI Elements
	private LabelSelectionComboBoxWrapper labelSelectionComboBox;

	private JCheckBox conditionEnabledCheckBox;
	/**
	 * Items are Option objects, so the combo shows each localized title while the configuration
	 * stores the key.
	 */
	private JComboBox<Option> operatorSelectionComboBox;
	private JTextField countTextField;

	/**
	 * Kept as a field so validateButtons can disable it together with the label combo box.
	 */
	private JLabel targetLabelLabel;

	public CheckCollectionSizeActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

		addLabelSelection(configuratorContext, getContentPane());

		validateButtons();
	}

	private void addLabelSelection(ConfiguratorContext configuratorContext, JPanel contentPane) {
		JPanel labelSelectionPanel = new JPanel(configuratorContext.getUIToolbox().newLinearLayout());
		labelSelectionPanel.setOpaque(false);
		labelSelectionPanel.setBorder(null);

		labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();

		operatorSelectionComboBox = new JComboBox<Option>();
		operatorSelectionComboBox
				.addItem(new Option("less_than", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.lessThan")));
		operatorSelectionComboBox
				.addItem(new Option("less_than_or_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.lessOrEqual")));
		operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.equals")));
		operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.notEqual")));
		operatorSelectionComboBox
				.addItem(new Option("larger_than", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.largerThan")));
		operatorSelectionComboBox
				.addItem(new Option("larger_than_or_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.largerOrEqual")));
		// Index 2 is 'equals', the default operator.
		operatorSelectionComboBox.setSelectedIndex(2);
		conditionEnabledCheckBox = new JCheckBox(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operatorSelection"));
		conditionEnabledCheckBox.setOpaque(false);

		countTextField = new JTextField("0");
		// The count starts at 0; the field is 50 dots wide scaled by the DPI multiplier, and its
		// height stays at the field's own preferred height.
		countTextField.setPreferredSize(new Dimension(getPixelsForDots(50), (int) countTextField.getPreferredSize().getHeight()));

		labelSelectionPanel.add(conditionEnabledCheckBox);
		labelSelectionPanel.add(operatorSelectionComboBox);
		labelSelectionPanel.add(countTextField);

		contentPane.add(labelSelectionPanel);

		// targetLabelLabel is assigned inside this call, and it must be set before validateButtons
		// runs at the end of initUI.
		contentPane.add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JLabel(),
				targetLabelLabel = new JLabel(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.targetLabel")),
				labelSelectionComboBox.getComponent()));

		addListeners();
	}

	private void addListeners() {
		conditionEnabledCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateButtons();
			}
		});
	}

	@Override
	public List<String> getValidationErrors() {
		// Validation only applies while the condition is on; otherwise null is returned. When the
		// condition is on, an empty list means the input passed.
		if (conditionEnabledCheckBox.isSelected()) {
			List<String> errors = new ArrayList<String>();
			if (labelSelectionComboBox.getSelectedLabel() == null) {
				errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
			}

			try {
				// Integer.valueOf throws NumberFormatException for blanks and non-digits. For
				// example, '-3' parses and gets the negative-count message, while 'abc' or '' get
				// the not-a-number message. A missing label and a bad count can both be reported
				// at once.
				int number = Integer.valueOf(countTextField.getText());
				if (number < 0) {
					errors.add(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.message.countMustBePositiveNumber"));
				}
			} catch (NumberFormatException e) {
				errors.add(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.message.countMustBeANumber"));
			}
			return errors;
		} else {
			return null;
		}
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if (configuration.get("jumpToLabel") != null) {
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
		}
		if (configuration.get("operator") != null) {
			String operator = configuration.get("operator").toString();

			// Finds the item whose key equals the stored operator; an unknown key leaves the
			// current selection unchanged.
			for (int i = 0; i < operatorSelectionComboBox.getItemCount(); i++) {
				if (operatorSelectionComboBox.getItemAt(i).getKey().equals(operator)) {
					operatorSelectionComboBox.setSelectedIndex(i);
					break;
				}
			}
		}
		if (configuration.get("elementCount") != null) {
			// The value is cast to String, matching what getConfiguration stores.
			countTextField.setText((String) configuration.get("elementCount"));
		}

		conditionEnabledCheckBox.setSelected("true".equals(configuration.get("conditionEnabled")));
		// setSelected does not fire ActionEvents, so the checkbox listener does not run here;
		// validateButtons is called directly to sync the enabled state.
		validateButtons();
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<String, Object>();

		// The label key is left out when nothing is selected, and setConfiguration then keeps the
		// combo box's current label.
		if (labelSelectionComboBox.getSelectedLabel() != null) {
			configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
		}

		// Operator, count and enabled flag are written even while the condition is off, so these
		// settings survive switching it off and on.
		configuration.put("operator", ((Option) operatorSelectionComboBox.getSelectedItem()).getKey());
		configuration.put("elementCount", countTextField.getText());
		configuration.put("conditionEnabled", String.valueOf(conditionEnabledCheckBox.isSelected()));

		return configuration;
	}

	private void validateButtons() {
		boolean isCheckBoxSelected = conditionEnabledCheckBox.isSelected();
		countTextField.setEnabled(isCheckBoxSelected);
		operatorSelectionComboBox.setEnabled(isCheckBoxSelected);
		labelSelectionComboBox.setEnabled(isCheckBoxSelected);
		targetLabelLabel.setEnabled(isCheckBoxSelected);
	}

	/**
	 * Pairs a stored key with its display text; toString supplies the text that JComboBox renders.
	 */
	private static class Option {

		private String key;
		private String localizedTitle;

		public Option(String key, String localizedTitle) {
			this.key = key;
			this.localizedTitle = localizedTitle;
		}

		public String getKey() {
			return key;
		}

		@Override
		public String toString() {
			return localizedTitle;
		}
	}
}
