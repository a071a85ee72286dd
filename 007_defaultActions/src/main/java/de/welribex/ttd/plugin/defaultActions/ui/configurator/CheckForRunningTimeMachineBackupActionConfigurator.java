/*
 * Builds a Swing editor with an explanatory label above two mutually exclusive radio buttons:
 * finish execution, or jump to a label picked in a combo box. The constructor creates the widgets
 * once. setConfiguration copies the map keys "action" and "jumpToLabel" into them, and
 * getConfiguration writes them back into a new map. getValidationErrors asks for a label whenever
 * jump is chosen. No condition key is read or stored.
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

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CheckForRunningTimeMachineBackupActionConfigurator extends AbstractLocalizedActionConfigurator {

	private LabelSelectionComboBoxWrapper labelSelectionComboBox;
	private JRadioButton actionFinishExecutionButton;
	private JRadioButton actionJumpToLabelButton;

	public CheckForRunningTimeMachineBackupActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());

		// The empty border indents the label 5 pixels on the left, right and bottom, with none on
		// top.
		final JLabel labelSelectionLabel = new JLabel(getLocalizedString("configurator.CheckForRunningTimeMachineBackupActionConfigurator.label.jumpToLabel"));
		labelSelectionLabel.setOpaque(false);
		labelSelectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		getContentPane().add(labelSelectionLabel);

		List<JComponent> actionSelections = getActionSelections(configuratorContext);
		for (JComponent actionSelection : actionSelections) {
			getContentPane().add(actionSelection);
		}
	}

	/**
	 * Finish is preselected, and the ButtonGroup allows only one selection, so a new configurator
	 * is valid before any configuration is loaded. The label combo fills the rest of the jump row.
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
		labelSelectionComboBox = configuratorContext.getUIToolbox().newLabelSelectionComboBox();
		actionJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
		actionSelections.add(actionJumpToLabelPanel);

		ButtonGroup actionsButtonGroup = new ButtonGroup();
		actionsButtonGroup.add(actionFinishExecutionButton);
		actionsButtonGroup.add(actionJumpToLabelButton);

		actionFinishExecutionButton.setSelected(true);

		return actionSelections;
	}

	/**
	 * Only the jump choice can fail. With no label selected it yields one localized message;
	 * otherwise the list is empty.
	 */
	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<>();
		if (actionJumpToLabelButton.isSelected() && labelSelectionComboBox.getSelectedLabel() == null) {
			errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
		}
		return errors;
	}

	/**
	 * Writes "action" from the selected button and adds "jumpToLabel" whenever a label is
	 * selected, even if finish is chosen. For example, finish with label "end" gives
	 * {action=finishExecution, jumpToLabel=end}.
	 */
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();
		if (actionJumpToLabelButton.isSelected())
			configuration.put("action", "jumpToLabel");
		else if (actionFinishExecutionButton.isSelected())
			configuration.put("action", "finishExecution");

		if (labelSelectionComboBox.getSelectedLabel() != null) {
			configuration.put("jumpToLabel", labelSelectionComboBox.getSelectedLabel());
		}

		return configuration;
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// A missing action selects jump, not the finish default set at construction. An
		// unrecognised string leaves the buttons unchanged.
		final String selectedAction = (String) configuration.get("action");
		if (selectedAction == null || "jumpToLabel".equals(selectedAction)) {
			actionJumpToLabelButton.setSelected(true);
		}
		else if ("finishExecution".equals(selectedAction)) {
			actionFinishExecutionButton.setSelected(true);
		}

		if (configuration.get("jumpToLabel") != null) {
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("jumpToLabel"));
		}
	}
}
