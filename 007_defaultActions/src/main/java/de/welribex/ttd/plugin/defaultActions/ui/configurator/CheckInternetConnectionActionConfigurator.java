/*
 * Builds a Swing editor whose first row picks a condition key, "inetAvailable" or
 * "inetUnavailable". Below it are three mutually exclusive radio buttons: finish execution, jump
 * to a label chosen in a combo box, or wait. The constructor lays out the widgets once.
 * setConfiguration loads the map keys "condition", "action" and "jumpToLabel", and
 * getConfiguration writes them into a new map. getValidationErrors demands a label only for the
 * jump choice.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CheckInternetConnectionActionConfigurator extends AbstractLocalizedActionConfigurator {

	private LabelSelectionComboBoxWrapper labelSelectionComboBox;
	/**
	 * Holds Option items whose keys, not their localized titles, are what getConfiguration stores.
	 */
	private JComboBox<Option> conditionSelectionComboBox;
	private JRadioButton actionFinishExecutionButton;
	private JRadioButton actionJumpToLabelButton;
	private JRadioButton actionWaitButton;

	public CheckInternetConnectionActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());
		getContentPane().add(getConditionSelection(configuratorContext));
		List<JComponent> actionSelections = getActionSelections(configuratorContext);
		for (JComponent actionSelection : actionSelections) {
			getContentPane().add(actionSelection);
		}
	}

	/**
	 * Selection starts on index 1, "inetUnavailable", rather than on the first item added.
	 */
	private JPanel getConditionSelection(ConfiguratorContext configuratorContext) {
		JPanel labelSelectionPanel = new JPanel(configuratorContext.getUIToolbox().newLinearLayout());
		labelSelectionPanel.setOpaque(false);
		labelSelectionPanel.setBorder(null);

		labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();

		conditionSelectionComboBox = new JComboBox<Option>();
		conditionSelectionComboBox.addItem(new Option("inetAvailable",   getLocalizedString("configurator.CheckInternetConnectionActionConfigurator.label.conditions.inetAvailable")));
		conditionSelectionComboBox.addItem(new Option("inetUnavailable", getLocalizedString("configurator.CheckInternetConnectionActionConfigurator.label.conditions.inetUnavailable")));
		conditionSelectionComboBox.setSelectedIndex(1);

		JLabel conditionLabel = new JLabel(getLocalizedString("configurator.CheckInternetConnectionActionConfigurator.label.conditionSelection"));
		conditionLabel.setOpaque(false);

		labelSelectionPanel.add(conditionLabel);
		labelSelectionPanel.add(conditionSelectionComboBox);

		return labelSelectionPanel;
	}

	/**
	 * All three rows share one ButtonGroup, so only one action can be selected. Finish is
	 * preselected, and the wait row carries no further settings.
	 */
	private List<JComponent> getActionSelections(ConfiguratorContext configuratorContext) {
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
		// Runs after getConditionSelection, so this is the combo box held in the field and read by
		// validation and both configuration methods.
		labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();
		actionJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
		actionSelections.add(actionJumpToLabelPanel);
		
		JPanel actionWaitPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		actionWaitPanel.setOpaque(false);
		actionWaitButton = new JRadioButton(getLocalizedString("configurator.CheckInternetConnectionActionConfigurator.button.wait"));
		actionWaitButton.setOpaque(false);
		actionWaitPanel.add(actionWaitButton);
		actionSelections.add(actionWaitPanel);

		ButtonGroup actionsButtonGroup = new ButtonGroup();
		actionsButtonGroup.add(actionFinishExecutionButton);
		actionsButtonGroup.add(actionJumpToLabelButton);
		actionsButtonGroup.add(actionWaitButton);

		actionFinishExecutionButton.setSelected(true);

		return actionSelections;
	}

	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<>();
		if (actionJumpToLabelButton.isSelected() && labelSelectionComboBox.getSelectedLabel() == null) {
			errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
		}
		return errors;
	}

	/**
	 * Each key is optional, and a missing value leaves its widget as it is. A map without "action"
	 * therefore keeps finish, the choice made at construction.
	 */
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if (configuration.get("condition") != null) {
			final String selectedCondition = configuration.get("condition").toString();
			// Any value other than "inetAvailable" selects index 1. For example, "offline" is read
			// as "inetUnavailable".
			if ("inetAvailable".equals(selectedCondition)) {
				conditionSelectionComboBox.setSelectedIndex(0);
			} else {
				conditionSelectionComboBox.setSelectedIndex(1);
			}
		}

		if (configuration.get("action") != null) {
			// The value is cast to String. An unrecognised action string changes no button.
			final String selectedAction = (String) configuration.get("action");
			if ("jumpToLabel".equals(selectedAction)) {
				actionJumpToLabelButton.setSelected(true);
			}
			else if ("finishExecution".equals(selectedAction)) {
				actionFinishExecutionButton.setSelected(true);
			}
			else if ("wait".equals(selectedAction)) {
				actionWaitButton.setSelected(true);
			}
		}

		if (configuration.get("jumpToLabel") != null) {
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
		}
	}

	/**
	 * Always writes "condition", writes "action" for the selected button, and writes "jumpToLabel"
	 * whenever a label is selected, even with finish or wait chosen. On the defaults with wait
	 * chosen and no label, this gives {condition=inetUnavailable, action=wait}.
	 */
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();

		configuration.put("condition", ((Option) conditionSelectionComboBox.getSelectedItem()).getKey());

		if (actionJumpToLabelButton.isSelected())
			configuration.put("action", "jumpToLabel");
		else if (actionFinishExecutionButton.isSelected())
			configuration.put("action", "finishExecution");
		else if (actionWaitButton.isSelected())
			configuration.put("action", "wait");

		if (labelSelectionComboBox.getSelectedLabel() != null) {
			configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
		}

		return configuration;
	}

	/**
	 * Pairs a stored key with display text. toString gives the title because JComboBox's default
	 * renderer displays each item's toString.
	 */
	private static class Option {
		private String key;
		private String localizedTitle;

		public Option(String key, String localizedTitle) {
			super();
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
	} // Option
}
