/*
 * Builds a Swing form for editing a dialog action's title, message and OK and Cancel button texts,
 * and converts between those fields and a string-keyed configuration map. The constructor lays out
 * four labelled variable text panes in a vertical flow. setConfiguration copies map values into
 * the panes, and getConfiguration reads them back under the DisplayDialogAction key constants. The
 * panes are created only by initUI during construction, so both map methods depend on the
 * constructor having finished.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.action.DisplayDialogAction;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayDialogActionConfigurator extends AbstractLocalizedActionConfigurator {
	/**
	 * Each pane is assigned once, in its add method during construction, and is then read and
	 * written by the two configuration methods.
	 */
	private VariableTextPaneWrapper titlePane;
	private VariableTextPaneWrapper messagePane;
	private VariableTextPaneWrapper okButtonPane;
	private VariableTextPaneWrapper cancelButtonPane;
	
	public DisplayDialogActionConfigurator(ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}
	
	private void initUI(ConfiguratorContext context) {
		// Panes are added top to bottom in call order, so the form shows the title, then the
		// message, then the OK text, then the Cancel text.
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(5));
		addTitlePane(context, getContentPane());
		addMessagePane(context, getContentPane());
		addOkButtonPane(context, getContentPane());
		addCancelButtonPane(context, getContentPane());
	}
	
	private void addTitlePane(ConfiguratorContext context, JPanel panelToAddTo) {
		titlePane = context.getUIToolbox().newVariableTextPane(false);
		
		panelToAddTo.add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{
						new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.title")),
						titlePane.getComponent()}));
	}
	
	private void addOkButtonPane(ConfiguratorContext context, JPanel panelToAddTo) {
		okButtonPane = context.getUIToolbox().newVariableTextPane(false);
		
		panelToAddTo.add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{
						new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.okButton")),
						okButtonPane.getComponent()}));
		
		// Set ok button text
		okButtonPane.setText(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.okButtonDefaultText"));
	}
	
	private void addCancelButtonPane(ConfiguratorContext context, JPanel panelToAddTo) {
		cancelButtonPane = context.getUIToolbox().newVariableTextPane(false);
		
		panelToAddTo.add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{
						new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.cancelButton")),
						cancelButtonPane.getComponent()}));
		
		// Set cancel button text
		cancelButtonPane.setText(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.cancelButtonDefaultText"));
	}
	
	private void addMessagePane(ConfiguratorContext context, JPanel panelToAddTo) {
		messagePane = context.getUIToolbox().newVariableTextPane(true);
		
		panelToAddTo.add(context.getUIToolbox().newJPanelWithComponents(
				new JComponent[]{
						new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.message")),
						messagePane.getComponent()}));
	}
	
	@Override
	public List<String> getValidationErrors() {
		return null;
	}
	
	/**
	 * Each field is updated only when its key is present, so a partial map leaves the others
	 * untouched. For example, a map holding only TITLE keeps the localized OK and Cancel defaults.
	 * A present value must be a String or null, or the cast throws ClassCastException.
	 */
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if(configuration.containsKey(DisplayDialogAction.TITLE)) {
			titlePane.setText((String)configuration.get(DisplayDialogAction.TITLE));
		}
		
		if(configuration.containsKey(DisplayDialogAction.MESSAGE)) {
			messagePane.setText((String)configuration.get(DisplayDialogAction.MESSAGE));	
		}
		
		if(configuration.containsKey(DisplayDialogAction.OKBUTTONTEXT)) {
			okButtonPane.setText((String)configuration.get(DisplayDialogAction.OKBUTTONTEXT));
		}
		
		if(configuration.containsKey(DisplayDialogAction.CANCELBUTTONTEXT)) {
			cancelButtonPane.setText((String)configuration.get(DisplayDialogAction.CANCELBUTTONTEXT));	
		}
	}
	
	@Override
	public Map<String, Object> getConfiguration() {
		Map<String,Object> configuration = new HashMap<String,Object>();
		
		configuration.put(DisplayDialogAction.TITLE, titlePane.getText());
		configuration.put(DisplayDialogAction.MESSAGE, messagePane.getText());
		configuration.put(DisplayDialogAction.OKBUTTONTEXT, okButtonPane.getText());
		configuration.put(DisplayDialogAction.CANCELBUTTONTEXT, cancelButtonPane.getText());
		
		return configuration;
	}
}
