/*
 * Builds the form for a screenshot action: a combo box choosing what to capture, and a variable
 * text pane with a folder chooser button for the target path. The combo box holds three fixed
 * capture modes followed by one entry per screen device reported by the local GraphicsEnvironment,
 * each wrapped in a ScreenDevice that pairs a display title with a type string and, for devices,
 * an id. setConfiguration and getConfiguration translate between that selection and the map keys
 * "capture", "deviceId" and "targetFolder", and getValidationErrors asks for a non-blank target
 * path.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

/**
 * This action configurator handles the configuration for the "take screenshot"
 * action.
 *
 */
public class TakeScreenshotActionConfigurator extends AbstractLocalizedActionConfigurator {

    /**
     * This simple class is used to store the additional information you need
     * when you want to add multiple screens to one combo box.
     *
     */
    private static class ScreenDevice {

        /**
         * Shown in the combo box through toString.
         */
        private String localizedTitle;
        /**
         * Value stored under "capture": one of the three mode names, or "specificDevice" for every
         * device entry.
         */
        private String type;
        /**
         * GraphicsDevice id string for device entries; null for mode entries, which
         * getConfiguration uses to decide whether to write "deviceId".
         */
        private String id;

        public ScreenDevice(String localizedTitle, String type, String id) {
            this.localizedTitle = localizedTitle;
            this.type = type;
            this.id = id;
        }

        /**
         * Used for the mode entries, which are not tied to one device.
         */
        public ScreenDevice(String localizedTitle, String type) {
            this(localizedTitle, type, null);
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        /**
         * JComboBox displays items by toString, so this sets the visible label.
         */
        @Override
        public String toString() {
            return localizedTitle;
        }

    }

    private JComboBox<ScreenDevice> deviceSelectionComboBox;
    private VariableTextPaneWrapper targetPathTextPane;

    public TakeScreenshotActionConfigurator(ConfiguratorContext configuratorContext) {
        super(configuratorContext);
        initUI(configuratorContext);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

        deviceSelectionComboBox = new JComboBox<>();
        // Order matters: the modes take indices 0 to 2 and devices follow from index 3; the combo
        // box selects its first added item, so "allScreens" is chosen until a configuration says
        // otherwise.
        deviceSelectionComboBox.addItem(new ScreenDevice(getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.allScreens"), "allScreens"));
        deviceSelectionComboBox.addItem(new ScreenDevice(getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.defaultScreen"), "defaultScreen"));
        deviceSelectionComboBox.addItem(new ScreenDevice(getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.activeScreen"), "activeScreen"));

        // Add individual displays to combo box.
        int deviceIndex = 1;
        // Numbering starts at 1, so with two monitors the index arguments are 1 and 2, each passed
        // with its default configuration's width and height to the localized title.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = ge.getScreenDevices();
        for (GraphicsDevice device : devices) {
            deviceSelectionComboBox.addItem(new ScreenDevice(
                    getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.screen", deviceIndex, device.getDefaultConfiguration().getBounds().getWidth(), device.getDefaultConfiguration().getBounds().getHeight()),
                    "specificDevice",
                    device.getIDstring()
            ));
            deviceIndex++;
        }

        getContentPane().add(
                context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
                        new JLabel(getLocalizedString("configurator.TakeScreenshotActionConfigurator.label.captureScreen")),
                        deviceSelectionComboBox
                })
        );

        JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
        targetPathTextPane = context.getUIToolbox().newVariableTextPane(false);
        getContentPane().add(
                context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
                        new JLabel(getLocalizedString("configurator.common.label.specifyTargetPath")),
                        selectPathButton,
                        targetPathTextPane.getComponent()
                })
        );

        // Opens a directories-only chooser; the path text is replaced only when exactly one folder
        // comes back, so a null result or any other count leaves it unchanged.
        selectPathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                File[] selectedFiles = context.getUIToolbox().showOpenDialog(getLocalizedString("configurator.common.label.chooseFolder"), JFileChooser.DIRECTORIES_ONLY, false);

                if (selectedFiles != null && selectedFiles.length == 1) {
                    targetPathTextPane.setText(selectedFiles[0].getPath());
                }
            }
        });
    }

    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // Applied before the capture mode and without a presence check, so a map lacking
        // "targetFolder" passes null to the pane.
        targetPathTextPane.setText((String) configuration.get("targetFolder"));

        // A missing "capture" key keeps the current selection.
        String capture = (String) configuration.get("capture");
        if (capture != null) {
            // Device entries all share the type "specificDevice", so they are matched by id
            // instead; if no current device has the stored id, the selection stays where it was.
            if ("specificDevice".equals(capture)) {
                String deviceId = (String) configuration.get("deviceId");

                int size = deviceSelectionComboBox.getItemCount();
                for (int i = 0; i < size; i++) {
                    ScreenDevice screenDevice = deviceSelectionComboBox.getItemAt(i);

                    // Mode entries have a null id and are skipped here.
                    if (screenDevice.getId() != null && screenDevice.getId().equals(deviceId)) {
                        deviceSelectionComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                // This branch only sees mode names, so the first type match is one of the first
                // three entries; an unknown value changes nothing.
                int size = deviceSelectionComboBox.getItemCount();

                for (int i = 0; i < size; i++) {
                    ScreenDevice screenDevice = deviceSelectionComboBox.getItemAt(i);

                    if (screenDevice.getType().equals(capture)) {
                        deviceSelectionComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> config = new HashMap<>();

        config.put("targetFolder", targetPathTextPane.getText());
        // The combo box always holds the three mode entries and selects one on creation, so
        // getSelectedItem yields an entry here.
        config.put("capture", ((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getType());

        // Only device entries carry an id; for example choosing the second monitor gives capture
        // "specificDevice" plus that monitor's id string.
        if (((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getId() != null) {
            config.put("deviceId", ((ScreenDevice) deviceSelectionComboBox.getSelectedItem()).getId());
        }

        return config;
    }

    @Override
    public List<String> getValidationErrors() {
        // Whitespace-only paths count as empty; the result is a one-item error list then, and null
        // when the path is given.
        if (targetPathTextPane == null || targetPathTextPane.getText().trim().equals("")) {
            List<String> errors = new ArrayList<>();
            errors.add(getLocalizedString("configurator.common.message.specifyTargetPath"));

            return errors;
        }

        return null;
    }
}
