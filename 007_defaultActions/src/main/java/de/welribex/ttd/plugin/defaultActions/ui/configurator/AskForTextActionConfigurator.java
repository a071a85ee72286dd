/*
 * Builds a vertical form with a title, OK button text, an allow-cancel checkbox, cancel button
 * text and an allow-multiline checkbox, and converts it to and from a configuration map of
 * strings. The cancel text pane and its label are enabled only while allow-cancel is checked.
 * validateButtons keeps that in step: it runs once at build time, from the checkbox listener, and
 * after setConfiguration changes the checkbox. The text panes start from localized defaults, which
 * setConfiguration overrides only for keys it finds.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.action.AskForTextAction;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AskForTextActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper titlePane;
	private VariableTextPaneWrapper okButtonPane;
	private VariableTextPaneWrapper cancelButtonPane;
	/**
	 * Held as a field so that validateButtons can grey it out together with the cancel text pane.
	 */
	private JLabel cancelButtonLabel;
	private JCheckBox allowCancelCheckBox;
	private JCheckBox allowMultilineCheckBox;

	public AskForTextActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);

		initUI(configuratorContext);
	}

	private void initUI(ConfiguratorContext context) {
		LayoutManager vfl = context.getUIToolbox().newVerticalFlowLayout(5, false);
		getContentPane().setLayout(vfl);

		// These local panels shadow the text pane fields of the same names; the fields themselves
		// are assigned inside the get...Pane helpers.
		JPanel titlePane = getTitlePane(context);
		getContentPane().add(titlePane);
		vfl.addLayoutComponent(null, titlePane);

		JPanel okButtonPane = getOkButtonPane(context);
		getContentPane().add(okButtonPane);
		vfl.addLayoutComponent(null, okButtonPane);

		allowCancelCheckBox = new JCheckBox(getLocalizedString("configurator.AskForTextActionConfigurator.button.allowCancel"));
		allowCancelCheckBox.setOpaque(false);
		getContentPane().add(allowCancelCheckBox);

		JPanel cancelButtonPane = getCancelButtonPane(context);
		getContentPane().add(cancelButtonPane);
		vfl.addLayoutComponent(null, cancelButtonPane);

		allowMultilineCheckBox = new JCheckBox(getLocalizedString("configurator.AskForTextActionConfigurator.button.allowMultiline"));
		allowMultilineCheckBox.setOpaque(false);
		getContentPane().add(allowMultilineCheckBox);

		addActionListeners();

		// Must come after getCancelButtonPane has set cancelButtonPane and cancelButtonLabel.
		// Since allow-cancel starts unchecked, the cancel controls begin disabled.
		validateButtons();
	}

	private void addActionListeners() {
		allowCancelCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				validateButtons();
			}
		});
	}

	private void validateButtons() {
		cancelButtonPane.setEnabled(allowCancelCheckBox.isSelected());
		cancelButtonLabel.setEnabled(allowCancelCheckBox.isSelected());
	}

	private JPanel getTitlePane(ConfiguratorContext context) {
		titlePane = context.getUIToolbox().newVariableTextPane(false);
		titlePane.setText(getLocalizedString("configurator.AskForTextActionConfigurator.textField.initialTitle"));

		return context.getUIToolbox().newJPanelWithComponents(new JComponent[] { new JLabel(getLocalizedString("configurator.AskForTextActionConfigurator.label.title")), titlePane.getComponent() });
	}

	private JPanel getOkButtonPane(ConfiguratorContext context) {
		okButtonPane = context.getUIToolbox().newVariableTextPane(false);
		okButtonPane.setText(getLocalizedString("configurator.AskForTextActionConfigurator.label.okButtonDefaultText"));

		return context.getUIToolbox().newJPanelWithComponents(new JComponent[] { new JLabel(getLocalizedString("configurator.AskForTextActionConfigurator.label.okButton")), okButtonPane.getComponent() });
	}

	private JPanel getCancelButtonPane(ConfiguratorContext context) {
		cancelButtonPane = context.getUIToolbox().newVariableTextPane(false);
		cancelButtonPane.setText(getLocalizedString("configurator.AskForTextActionConfigurator.label.cancelButtonDefaultText"));

		cancelButtonLabel = new JLabel(getLocalizedString("configurator.AskForTextActionConfigurator.label.cancelButton"));
		return context.getUIToolbox().newJPanelWithComponents(new JComponent[] { cancelButtonLabel, cancelButtonPane.getComponent() });
	}

	public void setConfiguration(Map<String, Object> configuration) {
		// Keys missing from the map leave the current text or checkbox state untouched, so
		// localized defaults survive a partial configuration.
		if (configuration.containsKey("title")) {
			titlePane.setText((String) configuration.get("title"));
		}

		if (configuration.containsKey(AskForTextAction.OKBUTTONTEXT)) {
			okButtonPane.setText((String) configuration.get(AskForTextAction.OKBUTTONTEXT));
		}

		if (configuration.containsKey("allowCancel")) {
			// Only the exact string "true" checks the box. setSelected fires no ActionEvent, so
			// the listener does not run and the enabled state has to be refreshed here by hand.
			allowCancelCheckBox.setSelected("true".equals(configuration.get("allowCancel")));
			validateButtons();
		}

		if (configuration.containsKey(AskForTextAction.CANCELBUTTONTEXT)) {
			cancelButtonPane.setText((String) configuration.get(AskForTextAction.CANCELBUTTONTEXT));
		}

		if (configuration.containsKey("multiline")) {
			allowMultilineCheckBox.setSelected("true".equals(configuration.get("multiline")));
		}
	}

	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();

		// All five keys are always written, with checkbox states as the strings "true" or "false",
		// the form that setConfiguration compares against.
		configuration.put("title", titlePane.getText());
		configuration.put(AskForTextAction.OKBUTTONTEXT, okButtonPane.getText());
		configuration.put("allowCancel", String.valueOf(allowCancelCheckBox.isSelected()));
		configuration.put(AskForTextAction.CANCELBUTTONTEXT, cancelButtonPane.getText());
		configuration.put("multiline", String.valueOf(allowMultilineCheckBox.isSelected()));

		return configuration;
	}
}
