/*
 * Builds a Swing form for how files are opened, which parameters are passed to the applications
 * and what happens on an error, and converts between that form and a map of string values. The
 * constructor runs initUI, which builds the three sections in order, then attaches listeners and
 * sets the initial enabled states. setConfiguration loads map values into the controls and then
 * re-applies the dependencies between them. getConfiguration writes each option back as
 * "true"/"false" text, adds the parameter text and adds the jump label only when one applies. The
 * single "openNewInstances" key is shown as a direct checkbox on macOS and as an inverted
 * "prevent" checkbox on other platforms.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Configurator of the Open Files Task Action.
 */
@SuppressWarnings("serial")
public class OpenFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Toggling this checkbox re-runs validateButtons, which enables or disables the sequential
	 * option.
	 */
	private JCheckBox waitForApplicationsToFinishButton;
	private JCheckBox openFilesInBackgroundButton;
	private JCheckBox openNewInstancesButton;
	/**
	 * Non-macOS counterpart of openNewInstancesButton with inverted meaning; both checkboxes are
	 * created, but only the one matching the platform is added to the panel.
	 */
	private JCheckBox preventNewInstancesButton;
	/**
	 * Enabled only while waitForApplicationsToFinishButton is selected, so it can be saved as
	 * "true" only together with that option.
	 */
	private JCheckBox openFilesSequentiallyButton;
	/**
	 * Shares a ButtonGroup with onErrorJumpToLabelButton, so at most one of the two is selected.
	 */
	private JRadioButton onErrorStopExecutionButton;
	private JRadioButton onErrorJumpToLabelButton;
	private LabelSelectionComboBoxWrapper labelSelectionComboBox;
	private VariableTextPaneWrapper parametersTextPane;

	/**
	 * Creates a new instance and prepares the user interface.
	 * @param context Configurator context.
	 */
	public OpenFilesActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}
	
	/**
	 * Prepares the user interface.
	 * @param context Configurator context.
	 */
	private void initUI(ConfiguratorContext context) {
		LayoutManager vfl = context.getUIToolbox().newVerticalFlowLayout(false);
		getContentPane().setLayout(vfl);
		
		// Builds the sections top to bottom in display order: file options, parameters, then error
		// handling.
		addFileOpeningOptions(context, getContentPane());
		
		final JPanel parameterOptionsPanel = getParameterOptions(context);
		getContentPane().add(parameterOptionsPanel);
		vfl.addLayoutComponent(null, parameterOptionsPanel);
		
		addErrorOptions(context, getContentPane());
		
		// Must run after addFileOpeningOptions and addErrorOptions, because the listeners use
		// fields that those methods assign.
		addActionListeners();
		
		// Sets the initial enabled states: with nothing selected yet, the sequential checkbox and
		// the label combo box start disabled.
		validateButtons();
	}
	
	/**
	 * Adds the required action listeners to the UI elements.
	 */
	private void addActionListeners() {
		// Both radio buttons get the same listener because selecting either one changes the other
		// through the button group; listening on both catches every switch of the error mode.
		onErrorStopExecutionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
			}
		});
		
		onErrorJumpToLabelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
			}
		});
		
		waitForApplicationsToFinishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				validateButtons();
			}
		});
	}
	
	/**
	 * Creates the UI elements for the file opening configuration.
	 * @param context Configurator context.
	 * @param panel Parent panel.
	 */
	private void addFileOpeningOptions(final ConfiguratorContext context, final JPanel panel) {
		openFilesInBackgroundButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openFilesInBackground"));
		openFilesInBackgroundButton.setOpaque(false);
		panel.add(openFilesInBackgroundButton);
		
		waitForApplicationsToFinishButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.waitForApplicationsToFinish"));
		waitForApplicationsToFinishButton.setOpaque(false);
		panel.add(waitForApplicationsToFinishButton);
		
		final JPanel openFilesSequentiallyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		openFilesSequentiallyPanel.setOpaque(false);
		// Indents the sequential option by 30 dots converted to pixels, placing it under the wait
		// checkbox it depends on.
		openFilesSequentiallyPanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(30), 0, 0));
		openFilesSequentiallyButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openFilesSequentially"));
		openFilesSequentiallyButton.setOpaque(false);
		openFilesSequentiallyPanel.add(openFilesSequentiallyButton);
		panel.add(openFilesSequentiallyPanel);
		
		openNewInstancesButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openNewInstances"));
		openNewInstancesButton.setOpaque(false);
		
		preventNewInstancesButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.preventNewInstances"));
		preventNewInstancesButton.setOpaque(false);
		
		// Uses the same platform test as setConfiguration and getConfiguration, so the checkbox
		// being read or written is always the one on screen.
		if (context.getPlatform() == Platform.MACOS) {
			panel.add(openNewInstancesButton);
		} else {
			panel.add(preventNewInstancesButton);
		}
	}
	
	/**
	 * Creates the UI elements for the applications parameters configuration.
	 * @param context Configurator context.
	 * @return Parent panel.
	 */
	private JPanel getParameterOptions(final ConfiguratorContext context) {
		JPanel wrapperPanel = new JPanel(context.getUIToolbox().newVerticalFlowLayout());
		wrapperPanel.setOpaque(false);
		
		JPanel headlinePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		headlinePanel.setOpaque(false);
		
		JLabel parametersLabel = new JLabel(getLocalizedString("configurator.OpenFilesActionConfigurator.label.applicationParameters"));
		parametersLabel.setOpaque(false);
		headlinePanel.add(parametersLabel);
		wrapperPanel.add(headlinePanel);
		
		parametersTextPane = context.getUIToolbox().newVariableTextPane(false);
		wrapperPanel.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[] { parametersTextPane.getComponent() }));
		
		return wrapperPanel;
	}
	
	/**
	 * Creates the UI elements for the error handling configuration.
	 * @param context Configurator context.
	 * @param panel Parent panel.
	 */
	private void addErrorOptions(final ConfiguratorContext context, final JPanel panel) {
		JPanel headlinePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		headlinePanel.setOpaque(false);
		JLabel onErrorLabel = new JLabel(getLocalizedString("configurator.OpenFilesActionConfigurator.label.errorHandlingConfiguration"));
		onErrorLabel.setOpaque(false);
		headlinePanel.add(onErrorLabel);
		panel.add(headlinePanel);
		
		JPanel onErrorStopExecutionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		onErrorStopExecutionPanel.setOpaque(false);
		
		onErrorStopExecutionButton = new JRadioButton(getLocalizedString("configurator.OpenFilesActionConfigurator.button.stopExecution"));
		onErrorStopExecutionButton.setOpaque(false);
		onErrorStopExecutionPanel.add(onErrorStopExecutionButton);
		
		panel.add(onErrorStopExecutionPanel);

		JPanel onErrorJumpToLabelPanel = new JPanel(new BorderLayout());
		onErrorJumpToLabelPanel.setOpaque(false);
		
		onErrorJumpToLabelButton = new JRadioButton(getLocalizedString("configurator.OpenFilesActionConfigurator.button.jumpToLabel"));
		onErrorJumpToLabelButton.setOpaque(false);
		onErrorJumpToLabelPanel.add(onErrorJumpToLabelButton, BorderLayout.WEST);
		
		labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
		onErrorJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
		
		panel.add(onErrorJumpToLabelPanel);
		
		// Makes the two radio buttons mutually exclusive; neither is selected until
		// setConfiguration chooses one.
		ButtonGroup errorOptionsButtonGroup = new ButtonGroup();
		errorOptionsButtonGroup.add(onErrorStopExecutionButton);
		errorOptionsButtonGroup.add(onErrorJumpToLabelButton);
	}
	
	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<String>();
		
		// Only the jump mode can fail, and only when no label is chosen; an empty list means the
		// form is valid.
		if (onErrorJumpToLabelButton.isSelected() && (labelSelectionComboBox.getSelectedLabel() == null)) {
			errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
		}
		
		return errors;
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// An absent key leaves the control unchanged, and a present value is matched against the
		// string "true", so a Boolean true or any other text unchecks the box.
		if (configuration.containsKey("openFilesSequentially")) {
			openFilesSequentiallyButton.setSelected("true".equals(configuration.get("openFilesSequentially")));
		}
		
		if (configuration.containsKey("waitForApplicationsToFinish")) {
			waitForApplicationsToFinishButton.setSelected("true".equals(configuration.get("waitForApplicationsToFinish")));
		}
		
		// On non-macOS the value is inverted: "false" checks the prevent box, while any other
		// value, "true" included, unchecks it.
		if (configuration.containsKey("openNewInstances")) {
			if (getConfiguratorContext().getPlatform() == Platform.MACOS) {
				openNewInstancesButton.setSelected("true".equals(configuration.get("openNewInstances")));
			} else {
				preventNewInstancesButton.setSelected("false".equals(configuration.get("openNewInstances")));
			}
		}
		
		if (configuration.containsKey("openFilesInBackground")) {
			openFilesInBackgroundButton.setSelected("true".equals(configuration.get("openFilesInBackground")));
		}
		
		if (configuration.containsKey("applicationParameters")) {
			parametersTextPane.setText((String) configuration.get("applicationParameters"));
		}
		
		// Unlike the keys above, a missing or null label always resets the mode to stop execution,
		// so loading any map sets the error mode.
		if (configuration.get("onErrorJumpToLabel") != null) {
			onErrorStopExecutionButton.setSelected(false);
			onErrorJumpToLabelButton.setSelected(true);
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("onErrorJumpToLabel"));
		} else {
			onErrorStopExecutionButton.setSelected(true);
			onErrorJumpToLabelButton.setSelected(false);
		}
		
		// Re-applies the dependencies after loading; for example, "openFilesSequentially" "true"
		// with "waitForApplicationsToFinish" "false" ends with the sequential box disabled and
		// unchecked.
		validateButtons();
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<String, Object>();
		
		configuration.put("openFilesSequentially", String.valueOf(openFilesSequentiallyButton.isSelected()));
		
		if (getConfiguratorContext().getPlatform() == Platform.MACOS) {
			configuration.put("openNewInstances", String.valueOf(openNewInstancesButton.isSelected()));
		} else {
			// Inverts the prevent checkbox, so a checked box is saved as "false".
			configuration.put("openNewInstances", String.valueOf(!preventNewInstancesButton.isSelected()));
		}
		
		configuration.put("openFilesInBackground", String.valueOf(openFilesInBackgroundButton.isSelected()));
		
		configuration.put("waitForApplicationsToFinish", String.valueOf(waitForApplicationsToFinishButton.isSelected()));
		
		configuration.put("applicationParameters", parametersTextPane.getText());
		
		// The key is left out in stop mode or when no label is chosen, so reloading this map
		// selects stop execution.
		if (onErrorJumpToLabelButton.isSelected() && (labelSelectionComboBox.getSelectedLabel() != null)) {
			configuration.put("onErrorJumpToLabel", labelSelectionComboBox.getSelectedLabel());
		}
		
		return configuration;
	}
	
	/**
	 * Validates the states of the buttons.
	 */
	private void validateButtons() {
		// Keeps the sequential option usable only while waiting for the applications to finish.
		openFilesSequentiallyButton.setEnabled(waitForApplicationsToFinishButton.isSelected());
		// A disabled checkbox keeps its selection, so this clears it explicitly; otherwise a
		// hidden "true" would still be saved by getConfiguration.
		openFilesSequentiallyButton.setSelected(openFilesSequentiallyButton.isEnabled() && openFilesSequentiallyButton.isSelected());
		
		labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
	}
}
