/*
 * Builds a form of four variable text panes for a dialog's title, message, OK button text and
 * cancel button text, stacked top to bottom, and converts between those panes and a property map
 * keyed by the DisplayDialogAction constants. The constructor calls initUI, which creates every
 * pane and adds it with a localized label, so the pane fields are set before setConfiguration or
 * getConfiguration can use them. The OK and cancel panes start with localized default texts, and a
 * loaded map replaces a text only when it holds the matching key.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.action.DisplayDialogAction;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayDialogActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	private VariableTextPaneWrapper titlePane;
	private VariableTextPaneWrapper messagePane;
	private VariableTextPaneWrapper okButtonPane;
	private VariableTextPaneWrapper cancelButtonPane;

	public DisplayDialogActionConfigurator(ConfiguratorContext context) {
		super(context);
		initUI(context);
	}

	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout(5));

		// The order of these four calls is the on-screen order: title, then message, then the OK
		// and cancel texts.
		addTitlePane(context, getContentPane());
        addMessagePane(context, getContentPane());

        addOkButtonPane(context, getContentPane());
        addCancelButtonPane(context, getContentPane());
	}
	
	private void addTitlePane(ConfiguratorContext context, JPanel contentPane){
		// Created with false, like the OK and cancel panes; only the message pane passes true.
		titlePane = context.getUIToolbox().newVariableTextPane(false);
		contentPane.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.title")),
				titlePane.getComponent()}));
	}
	
	private void addOkButtonPane(ConfiguratorContext context, JPanel contentPane){
		okButtonPane = context.getUIToolbox().newVariableTextPane(false);
		contentPane.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.okButton")),
				okButtonPane.getComponent()}));
		// The default is set after the pane is built, and setConfiguration overwrites it only when
		// the map has OKBUTTONTEXT, so a stored map without that key keeps this localized text.
		okButtonPane.setText(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.okButtonDefaultText"));		
	}
	
	private void addCancelButtonPane(ConfiguratorContext context, JPanel contentPane){
		cancelButtonPane = context.getUIToolbox().newVariableTextPane(false);
		contentPane.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.cancelButton")),
				cancelButtonPane.getComponent()}));
		// Same rule as the OK pane: this default survives any map that lacks CANCELBUTTONTEXT.
		cancelButtonPane.setText(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.cancelButtonDefaultText"));		
	}
	
	private void addMessagePane(ConfiguratorContext context, JPanel contentPane){
		messagePane = context.getUIToolbox().newVariableTextPane(true);
		contentPane.add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString("configurator.DisplayDialogActionConfigurator.label.message")),
				messagePane.getComponent()}));		
	}
	

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		// Each key is applied only when present, so absent keys leave the current text (empty, or
		// the localized defaults for the button panes); a value that is not a String throws
		// ClassCastException at the cast.
		if(properties.containsKey(DisplayDialogAction.TITLE))
			titlePane.setText((String) properties.get(DisplayDialogAction.TITLE));
		
		if(properties.containsKey(DisplayDialogAction.MESSAGE))
			messagePane.setText((String) properties.get(DisplayDialogAction.MESSAGE));

		if(properties.containsKey(DisplayDialogAction.OKBUTTONTEXT))
			okButtonPane.setText((String) properties.get(DisplayDialogAction.OKBUTTONTEXT));

		if(properties.containsKey(DisplayDialogAction.CANCELBUTTONTEXT))
			cancelButtonPane.setText((String) properties.get(DisplayDialogAction.CANCELBUTTONTEXT));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		// A fresh map on each call that always holds all four keys, so passing it back to
		// setConfiguration sets every pane.
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put(DisplayDialogAction.TITLE, titlePane.getText());
		map.put(DisplayDialogAction.MESSAGE, messagePane.getText());
		map.put(DisplayDialogAction.OKBUTTONTEXT, okButtonPane.getText());
		map.put(DisplayDialogAction.CANCELBUTTONTEXT, cancelButtonPane.getText());
		
		return map;
	}
	
}
