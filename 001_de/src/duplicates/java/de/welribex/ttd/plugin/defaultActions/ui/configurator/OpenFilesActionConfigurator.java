/*
 * Builds a Swing form for an action that opens files, with option checkboxes, an
 * application-parameters pane and an on-error choice between stopping and jumping to a label.
 * setConfiguration fills the controls from a map whose flags are the strings "true" or "false",
 * and getConfiguration writes them back under the same keys. validateButtons keeps dependent
 * controls consistent. It runs at the end of initUI, after every setConfiguration and whenever the
 * wait checkbox is clicked. The two error radio buttons share a ButtonGroup, and the label combo
 * box is enabled only while jump-to-label is selected.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * provides the ability to configure an OpenFiles Action
 */
public class OpenFilesActionConfigurator extends AbstractLocalizedActionConfigurator
{

	/**
	 * The sequential checkbox is enabled only while this one is selected, so clearing it also
	 * clears the sequential option.
	 */
	private JCheckBox		waitForApplicationsToFinishButton;
	private JCheckBox		openFilesInBackgroundButton;
	private JCheckBox		openNewInstancesButton;
	private JCheckBox		openFilesSequentiallyButton;
	private JRadioButton	onErrorStopExecutionButton;
	private JRadioButton	onErrorJumpToLabelButton;
	/**
	 * The selected label is put into the configuration only while jump-to-label is selected.
	 */
	private LabelSelectionComboBoxWrapper labelSelectionComboBox;
	private VariableTextPaneWrapper parametersTextPane;


	public OpenFilesActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		// Runs after super so that getContentPane and getLocalizedString from the base class are
		// ready.
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		addFileOpeningOptions(context, getContentPane());
		getContentPane().add(new JSeparator());
		addParameterOptions(context, getContentPane());
		getContentPane().add(new JSeparator());
		addErrorOptions(context, getContentPane());
		// Must come after the add methods, because the listener targets are null until those
		// methods create them.
		addActionListeners();
		// Sets the starting state: wait is unchecked, so the sequential checkbox starts disabled
		// and the combo box starts disabled.
		validateButtons();
	}


	private void addActionListeners()
	{
		// Both radio buttons read the jump-to-label state, because the ButtonGroup has already
		// cleared the other button when either listener fires.
		onErrorStopExecutionButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
				labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
			}

		});

		onErrorJumpToLabelButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
				labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
			}

		});

		// Rerunning validateButtons here means that clearing wait also disables and clears the
		// sequential checkbox.
		waitForApplicationsToFinishButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
				validateButtons();
			}

		});
	}


	private void addFileOpeningOptions(ConfiguratorContext context, JPanel mainPanel)
	{
		openFilesInBackgroundButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openFilesInBackground"));
		openFilesInBackgroundButton.setOpaque(false);
		mainPanel.add(openFilesInBackgroundButton);

		waitForApplicationsToFinishButton = new JCheckBox(
				getLocalizedString("configurator.OpenFilesActionConfigurator.button.waitForApplicationsToFinish"));
		waitForApplicationsToFinishButton.setOpaque(false);
		mainPanel.add(waitForApplicationsToFinishButton);

		// The sequential checkbox sits in a left-indented panel of its own to show that it depends
		// on the wait option above it.
		JPanel openFilesSequentiallyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		openFilesSequentiallyPanel.setOpaque(false);
		openFilesSequentiallyPanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(30), 0, 0));
		openFilesSequentiallyButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openFilesSequentially"));
		openFilesSequentiallyButton.setOpaque(false);
		openFilesSequentiallyPanel.add(openFilesSequentiallyButton);
		mainPanel.add(openFilesSequentiallyPanel);

		openNewInstancesButton = new JCheckBox(getLocalizedString("configurator.OpenFilesActionConfigurator.button.openNewInstances"));
		openNewInstancesButton.setOpaque(false);
		mainPanel.add(openNewInstancesButton);
	}


	private void addParameterOptions(ConfiguratorContext context, JPanel mainPanel)
	{
		JPanel headlinePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		headlinePanel.setOpaque(false);
		JLabel parametersLabel = new JLabel(getLocalizedString("configurator.OpenFilesActionConfigurator.label.applicationParameters"));
		parametersLabel.setOpaque(false);
		headlinePanel.add(parametersLabel);
		mainPanel.add(headlinePanel);

		parametersTextPane = context.getUIToolbox().newVariableTextPane(false);
		mainPanel.add(context.getUIToolbox().newJPanelWithComponents(parametersTextPane.getComponent()));
	}


	private void addErrorOptions(ConfiguratorContext context, JPanel mainPanel)
	{
		JPanel headlinePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		headlinePanel.setOpaque(false);
		JLabel onErrorLabel = new JLabel(getLocalizedString("configurator.OpenFilesActionConfigurator.label.errorHandlingConfiguration"));
		onErrorLabel.setOpaque(false);
		headlinePanel.add(onErrorLabel);
		mainPanel.add(headlinePanel);

		JPanel onErrorStopExecutionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		onErrorStopExecutionPanel.setOpaque(false);
		onErrorStopExecutionButton = new JRadioButton(getLocalizedString("configurator.OpenFilesActionConfigurator.button.stopExecution"));
		onErrorStopExecutionButton.setOpaque(false);
		onErrorStopExecutionPanel.add(onErrorStopExecutionButton);
		mainPanel.add(onErrorStopExecutionPanel);

		JPanel onErrorJumpToLabelPanel = new JPanel(new BorderLayout());
		onErrorJumpToLabelPanel.setOpaque(false);
		onErrorJumpToLabelButton = new JRadioButton(getLocalizedString("configurator.OpenFilesActionConfigurator.button.jumpToLabel"));
		onErrorJumpToLabelButton.setOpaque(false);
		onErrorJumpToLabelPanel.add(onErrorJumpToLabelButton, BorderLayout.WEST);
		labelSelectionComboBox = context.getUIToolbox().newLabelSelectionComboBox();
		onErrorJumpToLabelPanel.add(labelSelectionComboBox.getComponent(), BorderLayout.CENTER);
		mainPanel.add(onErrorJumpToLabelPanel);

		// The group keeps at most one of the two buttons selected. Neither is selected until
		// setConfiguration picks one.
		ButtonGroup errorOptionsButtonGroup = new ButtonGroup();
		errorOptionsButtonGroup.add(onErrorStopExecutionButton);
		errorOptionsButtonGroup.add(onErrorJumpToLabelButton);
	}


	@Override
	public List<String> getValidationErrors()
	{
		List<String> errors = new ArrayList<String>();
		// Only jump-to-label with no chosen label fails. Stop-execution always passes, and an
		// empty list means the form is valid.
		if (onErrorJumpToLabelButton.isSelected() && labelSelectionComboBox.getSelectedLabel() == null)
			errors.add(getLocalizedString("configurator.common.message.pleaseSelectLabel"));
		return errors;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// Only the exact String "true" checks a box. A missing key, a null value, "TRUE" or a
		// Boolean object all leave the box unchecked.
		openFilesSequentiallyButton.setSelected("true".equals(configuration.get("openFilesSequentially")));
		waitForApplicationsToFinishButton.setSelected("true".equals(configuration.get("waitForApplicationsToFinish")));
		openNewInstancesButton.setSelected("true".equals(configuration.get("openNewInstances")));
		openFilesInBackgroundButton.setSelected("true".equals(configuration.get("openFilesInBackground")));
		// A missing or null entry leaves whatever text the pane already holds.
		if (configuration.get("applicationParameters") != null)
			parametersTextPane.setText((String) configuration.get("applicationParameters"));

		// Any non-null onErrorJumpToLabel value selects jump mode. Otherwise stop-execution is
		// selected, which matches getConfiguration leaving the key out in that case.
		if (configuration.get("onErrorJumpToLabel") != null)
		{
			onErrorStopExecutionButton.setSelected(false);
			onErrorJumpToLabelButton.setSelected(true);
			labelSelectionComboBox.setSelectedLabel((String) configuration.get("onErrorJumpToLabel"));
		}
		else
		{
			onErrorStopExecutionButton.setSelected(true);
			onErrorJumpToLabelButton.setSelected(false);
		}

		// Trims the loaded state to the rules. For example, openFilesSequentially "true" with
		// waitForApplicationsToFinish "false" ends with sequential disabled and unchecked.
		validateButtons();
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		// Stored as the strings "true" or "false", which is the form setConfiguration reads back.
		configuration.put("openFilesSequentially", String.valueOf(openFilesSequentiallyButton.isSelected()));
		configuration.put("openNewInstances", String.valueOf(openNewInstancesButton.isSelected()));
		configuration.put("openFilesInBackground", String.valueOf(openFilesInBackgroundButton.isSelected()));
		configuration.put("waitForApplicationsToFinish", String.valueOf(waitForApplicationsToFinishButton.isSelected()));
		configuration.put("applicationParameters", parametersTextPane.getText());
		// Leaving the key out encodes stop-execution, and it is also left out if jump is chosen
		// but no label is selected.
		if (onErrorJumpToLabelButton.isSelected() && labelSelectionComboBox.getSelectedLabel() != null)
			configuration.put("onErrorJumpToLabel", labelSelectionComboBox.getSelectedLabel());
		return configuration;
	}


	private void validateButtons()
	{
		// Example: wait unchecked disables sequential. The next line then computes false &&
		// isSelected(), which clears sequential too. With wait checked, the current selection is
		// kept.
		openFilesSequentiallyButton.setEnabled(waitForApplicationsToFinishButton.isSelected());
		openFilesSequentiallyButton.setSelected(openFilesSequentiallyButton.isEnabled() && openFilesSequentiallyButton.isSelected());
		labelSelectionComboBox.setEnabled(onErrorJumpToLabelButton.isSelected());
		// Off MACOS the new-instances box is forced checked and locked, so getConfiguration always
		// writes "true" for it there, whatever was loaded.
		if (getConfiguratorContext().getPlatform() != Platform.MACOS)
		{
			openNewInstancesButton.setEnabled(false);
			openNewInstancesButton.setSelected(true);
		}
	}
}
