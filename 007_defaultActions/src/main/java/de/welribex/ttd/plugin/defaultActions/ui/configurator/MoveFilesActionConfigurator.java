/*
 * Builds a form with a target folder pane and a select button on one row, followed by checkboxes
 * for ignoring errors and overwriting files. The button opens a directories-only chooser through
 * the UI toolbox and writes the chosen path into the pane. The map keys are "ignoreErrors",
 * "replaceExisting" for the overwrite checkbox, and "targetFolder" for the path.
 * getValidationErrors returns null when a path has been entered and a localized message list
 * otherwise.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Configurator panel for {@link MoveFilesAction}
 *
 */
public class MoveFilesActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	private JCheckBox ignoreErrorsCheckBox;
	/**
	 * Saved and loaded under "replaceExisting", not under a key named after overwriting.
	 */
	private JCheckBox overwriteFilesCheckBox;
	
	private VariableTextPaneWrapper targetPathTextPane;

	public MoveFilesActionConfigurator(final ConfiguratorContext context) {
		super(context);
		initUI(context);
	}


	private void initUI(final ConfiguratorContext context) {
		LayoutManager vfl = context.getUIToolbox().newVerticalFlowLayout(false);
		getContentPane().setLayout(vfl);
		
		targetPathTextPane = context.getUIToolbox().newVariableTextPane(false);
		JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
		JPanel targetPathPanel = context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
					new JLabel(getLocalizedString("configurator.common.label.specifyTargetPath")),
					selectPathButton,
					targetPathTextPane.getComponent()
		});
		getContentPane().add(targetPathPanel);
		// The row panel is registered with the layout manager directly as well as added; the
		// checkboxes get only the add call.
		vfl.addLayoutComponent(null, targetPathPanel);

		ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.MoveFilesActionConfigurator.button.ignoreErrors"));
		ignoreErrorsCheckBox.setOpaque(false);
		getContentPane().add(ignoreErrorsCheckBox);

		overwriteFilesCheckBox = new JCheckBox(getLocalizedString("configurator.MoveFilesActionConfigurator.button.overwriteFiles"));
		overwriteFilesCheckBox.setOpaque(false);
		getContentPane().add(overwriteFilesCheckBox);
		
		selectPathButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				File[] selectedFiles = context.getUIToolbox().showOpenDialog(
						getLocalizedString("configurator.common.label.chooseFolder"), JFileChooser.DIRECTORIES_ONLY, false);
				// The path is filled in only when exactly one folder comes back; a null result or
				// several entries leave the pane as it was.
				if(selectedFiles != null && selectedFiles.length == 1) {
					targetPathTextPane.setText(selectedFiles[0].getPath());
				}				
			}
		});
	}
	

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		// Both checkboxes are overwritten on every call: an absent key or anything but the String
		// "true" clears them.
		ignoreErrorsCheckBox.setSelected("true".equals(properties.get("ignoreErrors")));
		overwriteFilesCheckBox.setSelected("true".equals(properties.get("replaceExisting")));
		// Unlike the checkboxes there is no presence check, so an absent "targetFolder" passes
		// null to setText.
		targetPathTextPane.setText((String) properties.get("targetFolder"));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Booleans are stored as "true" or "false", the String form setConfiguration compares
		// against.
		map.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));
		map.put("replaceExisting", String.valueOf(overwriteFilesCheckBox.isSelected()));
		map.put("targetFolder", targetPathTextPane.getText());
		
		return map;
	}
	
	public List<String> getValidationErrors() {
		// Text with something left after trimming, e.g. " /data " trims to "/data", counts as
		// valid and yields null, so callers must read null as no errors; a blank path or a missing
		// pane yields a one-element list.
		if(targetPathTextPane != null && !targetPathTextPane.getText().trim().equals(""))
			return null;
		
		List<String> list = new ArrayList<String>();
		
		// The single entry is the localized request to specify a target path.
		list.add(getLocalizedString("configurator.common.message.specifyTargetPath"));
		
		return list;
	}

}
