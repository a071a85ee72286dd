/*
 * Builds the settings form for a screenshot action: a target folder field with a folder picker,
 * and a combo box of capture choices (all screens, default screen, active screen, then one entry
 * per screen device found at construction). setConfiguration maps the stored "targetFolder",
 * "capture" and "deviceId" values onto the form, and getConfiguration reads them back, adding
 * "deviceId" only when the selected entry has one. A stored device id that matches no current
 * screen is kept by appending an extra entry for it, so saving the form again returns the same id.
 * getValidationErrors reports only a blank target folder.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class TakeScreenshotActionConfigurator extends AbstractLocalizedActionConfigurator {
	/**
	 * Holds the capture choices; the three general entries have no id, while per-screen entries
	 * have type "specificDevice" plus the device's id string.
	 */
	private JComboBox<ScreenDevice> deviceSelectionComboBox;
	private VariableTextPaneWrapper targetPathTextPane;
	
	public TakeScreenshotActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}
	
	private void initUI(ConfiguratorContext configuratorContext) {
		getContentPane().setLayout(configuratorContext.getUIToolbox().newVerticalFlowLayout());
		
		JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
		targetPathTextPane = configuratorContext.getUIToolbox().newVariableTextPane(false);
		getContentPane().add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[] {
				new JLabel(getLocalizedString("configurator.common.label.specifyTargetPath")),
				selectPathButton,
				targetPathTextPane.getComponent()}));
		
		
		deviceSelectionComboBox = new JComboBox<ScreenDevice>();
		deviceSelectionComboBox.addItem(new ScreenDevice(
				getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.allScreens"),
				"allScreens"));
		deviceSelectionComboBox.addItem(new ScreenDevice(
				getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.defaultScreen"),
				"defaultScreen"));
		deviceSelectionComboBox.addItem(new ScreenDevice(
				getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.activeScreen"),
				"activeScreen"
				));
		// One-based screen number shown in each label, so the second device reported is labelled
		// with 2 and the width and height of its default configuration bounds.
		int i = 1;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice screen : ge.getScreenDevices()) {
        	deviceSelectionComboBox.addItem(new ScreenDevice(
			getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.screen", i++,
					screen.getDefaultConfiguration().getBounds().getWidth(),
					screen.getDefaultConfiguration().getBounds().getHeight()),
			"specificDevice",
			screen.getIDstring()));
        }

		getContentPane().add(configuratorContext.getUIToolbox().newJPanelWithComponents(new JComponent[] {
				new JLabel(getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.captureScreen")),
				deviceSelectionComboBox}));
		
		
		
		// The path is copied only when exactly one folder comes back; a null result or any other
		// count leaves the field as it was.
		selectPathButton.addActionListener(e -> {
    		File[] selectedFiles = configuratorContext.getUIToolbox().showOpenDialog(
    				getLocalizedString("configurator.common.label.chooseFolder"),
    				JFileChooser.DIRECTORIES_ONLY,
    				false);
    		
    		if (selectedFiles != null && selectedFiles.length == 1) {
    			targetPathTextPane.setText(selectedFiles[0].getPath());
    		} 
    	});
	}

	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// Set even when the key is absent, in which case null is passed to the text pane.
		targetPathTextPane.setText((String) configuration.get("targetFolder"));
		
		String capture = (String) configuration.get("capture");
		
		// With no stored capture value the current selection stays, which on a fresh form is the
		// first entry added, "allScreens".
		if (capture != null) {
			if ("specificDevice".equals(capture)) {
				String deviceId = (String) configuration.get("deviceId");
				boolean gotIt = false;
				for (int i = 0; i < deviceSelectionComboBox.getItemCount(); i++) {
					ScreenDevice tmpDevice = deviceSelectionComboBox.getItemAt(i);
					// The null check skips the general entries, which carry no id.
					if (tmpDevice.getId() != null &&
							tmpDevice.getId().equals(deviceId)) {
						deviceSelectionComboBox.setSelectedIndex(i);
						gotIt = true;
						break;
					}
				}
				
				// The id belongs to no screen present now, so a placeholder entry is appended and
				// selected; getConfiguration then writes back "specificDevice" with the same id.
				if (!gotIt) {
					deviceSelectionComboBox.addItem(
							new ScreenDevice(
									getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.unknownDevice"),
									"specificDevice",
									deviceId));
					deviceSelectionComboBox.setSelectedIndex(deviceSelectionComboBox.getItemCount() - 1);
				}
			} else {
				// Other capture values are matched by type; a value matching no entry leaves the
				// selection unchanged.
				for (int i = 0; i < deviceSelectionComboBox.getItemCount(); i++) {
					ScreenDevice tmpDevice = deviceSelectionComboBox.getItemAt(i);
					if (tmpDevice.getType().equals(capture)) {
						deviceSelectionComboBox.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> configuration = new HashMap<>();
		
		configuration.put("targetFolder", targetPathTextPane.getText());
		// The combo box always has a selection here, since the first item added in initUI becomes
		// selected and items are never removed.
		configuration.put("capture", ((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getType());
		if (((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getId() != null) {
			configuration.put("deviceId", ((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getId());
		}
		
		return configuration;
	}

	@Override
	public List<String> getValidationErrors() {
		// On success this returns null rather than an empty list.
		if (targetPathTextPane == null || targetPathTextPane.getText().trim().equals("")) {
			List<String> validationErrors = new ArrayList<String>();
			validationErrors.add(getLocalizedString("configurator.common.message.specifyTargetPath"));
			return validationErrors;
		}
		return null;
	}
	
	
	
	/**
	 * Combo box entry pairing a shown title with the stored type and optional device id; toString
	 * returns the title so the combo box displays it.
	 */
	private static class ScreenDevice {
		private String localizedTitle;
		private String type;
		private String id;
		
		public ScreenDevice(final String localizedTitle, final String type, final String id) {
			this.localizedTitle = localizedTitle;
			this.type = type;
			this.id = id;
		}
		
		public ScreenDevice(final String localizedTitle, final String type) {
			this(localizedTitle, type, null);
		}

		public String getType() {
			return type;
		}

		public String getId() {
			return id;
		}
		
		@Override
		public String toString() {
			return localizedTitle;
		}
	}
}
