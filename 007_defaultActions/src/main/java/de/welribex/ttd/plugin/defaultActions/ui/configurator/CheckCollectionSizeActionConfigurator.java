/*
 * Builds a form for a collection-size check: an enable checkbox with an operator combo box and a
 * count field, then a choice between finishing execution and jumping to a selected label. It
 * converts this form to and from a configuration map. Operators are stored by a fixed key such as
 * "less_than", while the combo box shows the localized title through Option.toString. While the
 * condition checkbox is unchecked, validateButtons disables every other control and
 * getValidationErrors reports nothing. All methods rely on the fields that initUI assigns in the
 * constructor.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CheckCollectionSizeActionConfigurator extends AbstractLocalizedActionConfigurator {

	private JCheckBox conditionEnabledCheckBox;
	private JComboBox<Option> operatorSelectionComboBox;
	private JTextField countTextField;

	private LabelSelectionComboBoxWrapper labelSelectionComboBox;

	private JRadioButton actionFinishExecutionButton;
	private JRadioButton actionJumpToLabelButton;

	public CheckCollectionSizeActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);

		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

		getContentPane().add(getConditionSelection(context));
		List<JComponent> actionSelections = getActionSelections(context);
		for (JComponent actionSelection : actionSelections) {
			getContentPane().add(actionSelection);
		}

		// Runs after both helpers so every control it touches exists. Because the checkbox starts
		// unchecked, the rest of the form starts disabled.
		validateButtons();
	}

	private JComponent getConditionSelection(ConfiguratorContext context) {
		JPanel labelSelectionPanel = new JPanel(context.getUIToolbox().newLinearLayout(0, 0));
		labelSelectionPanel.setOpaque(false);
		labelSelectionPanel.setBorder(null);

		labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();

		operatorSelectionComboBox = new JComboBox<>();
		operatorSelectionComboBox.addItem(new Option("less_than", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.lessThan")));
		operatorSelectionComboBox.addItem(new Option("less_than_or_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.lessOrEqual")));
		operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.equals")));
		operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.notEqual")));
		operatorSelectionComboBox.addItem(new Option("larger_than", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.largerThan")));
		operatorSelectionComboBox.addItem(new Option("larger_than_or_equal", getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operators.largerOrEqual")));
		// Index 2 is "equals", the default operator.
		operatorSelectionComboBox.setSelectedIndex(2);

		conditionEnabledCheckBox = new JCheckBox(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.label.operatorSelection"));
		conditionEnabledCheckBox.setOpaque(false);

		// The count starts at "0", which passes validation.
		countTextField = new JTextField("0");
		// Keeps the field's own preferred height and changes only its width.
		countTextField.setPreferredSize(new Dimension(getPixelsForDots(50), (int) countTextField.getPreferredSize().getHeight()));

		labelSelectionPanel.add(conditionEnabledCheckBox);
		labelSelectionPanel.add(operatorSelectionComboBox);
		labelSelectionPanel.add(countTextField);

		// Called here because the listener attaches to conditionEnabledCheckBox, which has to
		// exist by this point.
		addListeners();

		return labelSelectionPanel;
	}

	private List<JComponent> getActionSelections(ConfiguratorContext context) {
		List<JComponent> actionSelections = new ArrayList<>();

		JPanel actionFinishExecutionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		actionFinishExecutionPanel.setOpaque(false);
		actionFinishExecutionButton = new JRadioButton(getLocalizedString("configurator.common.button.finishExecution"));
		actionFinishExecutionButton.setOpaque(false);
		actionFinishExecutionPanel.add(actionFinishExecutionButton);
		actionSelections.add(actionFinishExecutionPanel);

		JPanel actionJumpToLabelPanel = new JPanel(new BorderLayout());
		actionJumpToLabelPanel.setOpaque(false);
		actionJumpToLabelButton = new JRadioButton(getLocalizedString("configurator.common.button.jumpToLabel"));
		actionJumpToLabelButton.setOpaque(false);
		actionJumpToLabelPanel.add(actionJumpToLabelButton, BorderLayout.WEST);
		labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
		actionJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
		actionSelections.add(actionJumpToLabelPanel);

		// The button group makes the two radio buttons mutually exclusive, and finish execution
		// starts selected.
		ButtonGroup actionsButtonGroup = new ButtonGroup();
		actionsButtonGroup.add(actionFinishExecutionButton);
		actionsButtonGroup.add(actionJumpToLabelButton);

		actionFinishExecutionButton.setSelected(true);

		return actionSelections;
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
		// Errors are collected only while the condition is enabled; otherwise an empty list is
		// returned whatever the fields contain.
		if (conditionEnabledCheckBox.isSelected()) {
			List<String> errors = new ArrayList<>();

			if (actionJumpToLabelButton.isSelected() && labelSelectionComboBox.getSelectedLabel() == null) {
				errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
			}

			try {
				// For example, "-3" adds the must-be-positive message, while "abc", " 5" or an
				// empty field adds the must-be-a-number message, since parseInt does not trim.
				// Zero is accepted.
				int count = Integer.parseInt(countTextField.getText());
				if (count < 0) {
					errors.add(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.message.countMustBePositiveNumber"));
				}
			} catch (NumberFormatException error) {
				errors.add(getLocalizedString("configurator.CheckCollectionSizeActionConfigurator.message.countMustBeANumber"));
			}

			return errors;
		}
		return Collections.emptyList();
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if (configuration.get("jumpToLabel") != null) {
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
		}

		if (configuration.get("operator") != null) {
			// The stored key is matched against each Option's key; an unknown key leaves the
			// current operator selected.
			String selectedOperator = configuration.get("operator").toString();
			for (int i = 0; i < operatorSelectionComboBox.getItemCount(); i++) {
				if (operatorSelectionComboBox.getItemAt(i).getKey().equals(selectedOperator)) {
					operatorSelectionComboBox.setSelectedIndex(i);
					break;
				}
			}
		}

		if (configuration.get("elementCount") != null) {
			countTextField.setText((String) configuration.get("elementCount"));
		}

		// A missing value, or any value other than "true", unchecks the condition.
		conditionEnabledCheckBox.setSelected("true".equals(configuration.get("conditionEnabled")));

		String action = (String) configuration.get("action");
		if (action != null && "jumpToLabel".equals(action) == false) {
			actionFinishExecutionButton.setSelected(true);
		} else {
			actionJumpToLabelButton.setSelected(true);
		}

		// setSelected fires no ActionEvent, so the listener does not run; this call re-syncs the
		// enabled state with the restored checkbox.
		validateButtons();
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();

		if (actionJumpToLabelButton.isSelected()) {
			configuration.put("action", "jumpToLabel");
		} else {
			configuration.put("action", "finishExecution");
		}

		// The label is stored whenever one is selected, even when finish execution is chosen.
		if (labelSelectionComboBox.getSelectedLabel() != null) {
			configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
		}

		// Stores the Option's key, not its displayed localized title.
		configuration.put("operator", ((Option) operatorSelectionComboBox.getSelectedItem()).getKey());
		// Stored as raw text; getValidationErrors is where it is checked as a number.
		configuration.put("elementCount", countTextField.getText());
		configuration.put("conditionEnabled", String.valueOf(conditionEnabledCheckBox.isSelected()));

		return configuration;
	}

	private void validateButtons() {
		boolean enabled = conditionEnabledCheckBox.isSelected();
		countTextField.setEnabled(enabled);
		operatorSelectionComboBox.setEnabled(enabled);
		labelSelectionComboBox.setEnabled(enabled);
		actionFinishExecutionButton.setEnabled(enabled);
		actionJumpToLabelButton.setEnabled(enabled);

	}

	/**
	 * Pairs a stored operator key with the title the combo box displays, since JComboBox renders
	 * each item through toString.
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
