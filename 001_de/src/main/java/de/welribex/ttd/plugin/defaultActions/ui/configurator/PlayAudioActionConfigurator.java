/*
 * Builds a form with a text pane for an audio file path and a select button that fills the pane
 * from a file dialog. The path is stored under the "file" key. Validation asks for a file when the
 * path is blank after trimming.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * provides the ability to configure an PlayAudio Action
 */
public class PlayAudioActionConfigurator extends AbstractLocalizedActionConfigurator
{

	private VariableTextPaneWrapper	fileToPlayTextPane;


	public PlayAudioActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
		initUI(configuratorContext);
	}


	/**
	 * context is final so the anonymous listener below can use it when the button is clicked.
	 */
	private void initUI(final ConfiguratorContext context)
	{
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		fileToPlayTextPane = context.getUIToolbox().newVariableTextPane(false);
		JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select")); //$NON-NLS-1$
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(
				new JLabel(getLocalizedString("configurator.PlayAudioActionConfigurator.label.fileToPlay")), selectPathButton, fileToPlayTextPane //$NON-NLS-1$
						.getComponent()));

		selectPathButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The result is used only when exactly one file comes back. A null result or any
				// other count leaves the pane's text unchanged.
				File[] selectedFiles = context.getUIToolbox().showOpenDialog(
						getLocalizedString("configurator.common.label.chooseFile"), //$NON-NLS-1$
						0, false);
				if (selectedFiles != null && selectedFiles.length == 1)
				{
					fileToPlayTextPane.setText(selectedFiles[0].getPath());
				}
			}
		});
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{
		// Unconditional, so a map without "file" passes null to setText.
		fileToPlayTextPane.setText((String) configuration.get("file")); //$NON-NLS-1$
	}


	@Override
	public Map<String, Object> getConfiguration()
	{
		Map<String, Object> configuration = new HashMap<String, Object>();
		configuration.put("file", fileToPlayTextPane.getText()); //$NON-NLS-1$
		return configuration;
	}


	@Override
	public List<String> getValidationErrors()
	{
		// The field check covers a call before initUI has set it. A path of only spaces gives the
		// specify-file message. When a path is present, null is returned.
		if (fileToPlayTextPane == null || fileToPlayTextPane.getText().trim().equals("")) //$NON-NLS-1$
		{
			List<String> errors = new ArrayList<String>();
			errors.add(getLocalizedString("configurator.common.message.specifyFile")); //$NON-NLS-1$
			return errors;
		}
		else
			return null;
	}
}
