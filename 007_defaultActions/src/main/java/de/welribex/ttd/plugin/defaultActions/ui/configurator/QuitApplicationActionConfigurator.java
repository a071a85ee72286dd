/*
 * Builds a form with an application name, a button that lists running applications to choose from,
 * and a force-quit checkbox, and maps them to "applicationName" and "forceQuit". Clicking the
 * button runs a platform command (tasklist on Windows, osascript on macOS) and reads its output
 * through StreamConsumer threads. The names are deduplicated and sorted case-insensitively. On any
 * other platform the list is empty and the button shows nothing.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Configurator of the Quit Application Task Action.
 */
@SuppressWarnings("serial")
public class QuitApplicationActionConfigurator extends AbstractLocalizedActionConfigurator {

	private VariableTextPaneWrapper applicationNameTextPane;
	private JCheckBox forceQuitCheckBox;

	/**
	 * Creates a new instance and prepares the user interface.
	 * @param context Configurator context.
	 */
	public QuitApplicationActionConfigurator(ConfiguratorContext context) {
		super(context);

		initUI(context);
	}
	
	/**
	 * Prepares the user interface.
	 * @param context Configurator context.
	 */
	private void initUI(ConfiguratorContext context) {
		final LayoutManager vfl = context.getUIToolbox().newVerticalFlowLayout(false);
		getContentPane().setLayout(vfl);
		
		final JPanel applicationSelectionPanel = getApplicationSelection(context);
		getContentPane().add(applicationSelectionPanel);
		vfl.addLayoutComponent(null, applicationSelectionPanel);
		
		forceQuitCheckBox = new JCheckBox(getLocalizedString("configurator.QuitApplicationActionConfigurator.button.forceQuit"));
		forceQuitCheckBox.setOpaque(false);
		getContentPane().add(forceQuitCheckBox);
	}
	
	/**
	 * Creates and adds the UI elements for the application selection.
	 * @param context Configurator context.
	 * @return Created panel.
	 */
	private JPanel getApplicationSelection(final ConfiguratorContext context) {
		// Assigned before the listener is created, because the listener writes the chosen name
		// into it.
		this.applicationNameTextPane = context.getUIToolbox().newVariableTextPane(false);
		
		final JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));
		selectPathButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Runs on the event thread when the button is clicked and blocks until the
				// external command finishes.
				final List<String> runningApplications = getRunningApplications();
				// An empty list, from an unsupported platform or a failed command, shows no
				// dialog.
				if (runningApplications.size() > 0) {
					final String choices[] = runningApplications.toArray(new String[0]);
					
					// Offers the sorted names with the first one preselected; the dialog returns
					// null when it is cancelled.
					final String input = (String) JOptionPane.showInputDialog(
						getContentPane(),
						getLocalizedString("configurator.QuitApplicationActionConfigurator.message.selectRunningApplication"),
						getLocalizedString("configurator.QuitApplicationActionConfigurator.label.selectRunningApplication"),
						JOptionPane.PLAIN_MESSAGE,
						null,
						choices, choices[0]
					);
					
					if (input != null) {
						applicationNameTextPane.setText(input);
					}
				}
			}
		});
		
		return context.getUIToolbox().newJPanelWithComponents(new JComponent[] {
			new JLabel(getLocalizedString("configurator.QuitApplicationActionConfigurator.label.applicationName") + " "),
			selectPathButton,
			applicationNameTextPane.getComponent()
		});
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// A missing key keeps the current name, while a missing "forceQuit" below clears the
		// checkbox.
		if (configuration.containsKey("applicationName")) {
			applicationNameTextPane.setText((String) configuration.get("applicationName"));
		}
		
		forceQuitCheckBox.setSelected("true".equals(configuration.get("forceQuit")));
	}

	@Override
	public Map<String, Object> getConfiguration() {
		final Map<String, Object> configuration = new HashMap<String, Object>();
		
		configuration.put("applicationName", applicationNameTextPane.getText());
		configuration.put("forceQuit", String.valueOf(forceQuitCheckBox.isSelected()));
		
		return configuration;
	}
	
	/**
	 * Returns the names of the current running applications.
	 * @return List of application names.
	 */
	private List<String> getRunningApplications() {
		final List<String> runningApplications = new ArrayList<String>();
		
		if (getConfiguratorContext().getPlatform() == Platform.WINDOWS) {
			final List<String> commands = new ArrayList<String>();
			// CSV output without a header, so each line starts with the quoted image name.
			commands.add("tasklist");
			commands.add("/FO");
			commands.add("CSV");
			commands.add("/NH");
			
			final ProcessBuilder processBuilder = new ProcessBuilder(commands);
			
			try {
				final Process process = processBuilder.start();
				
				final StringBuffer outputBuffer = new StringBuffer();
				
				// Both streams are drained on their own threads so the process cannot stall on a
				// full pipe; only standard output is collected into outputBuffer.
				final StreamConsumer errorConsumer = new StreamConsumer(process.getErrorStream(), "ERROR");
				final StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT", outputBuffer);
				
				errorConsumer.start();
				outputConsumer.start();
				
				process.waitFor();
				// Waiting for the consumer after the process ends makes sure all of its output is
				// in the buffer before the buffer is read.
				outputConsumer.join();
				
				for (String applicationName: outputBuffer.toString().split("\\r?\\n")) {
					// A line such as "\"notepad.exe\",\"1234\",..." loses its opening quote here
					// and is cut at the next quote, leaving notepad.exe.
					applicationName = applicationName.substring(1);
					applicationName = applicationName.substring(0, applicationName.indexOf('"'));
					
					// Skips two system entries, the tasklist process itself and repeated names
					// from several processes of the same image.
					if (
						!applicationName.equals("System Idle Process") &&
						!applicationName.equals("System") &&
						!applicationName.equals("tasklist.exe") &&
						!runningApplications.contains(applicationName)
					) {
						runningApplications.add(applicationName);
					}
				}
			} catch (InterruptedException | IOException e) {
				// The error is only printed; the method goes on and returns whatever names were
				// collected, possibly none.
				e.printStackTrace();
			}
		} else if (getConfiguratorContext().getPlatform() == Platform.MACOS) {
			try {
				// Runs an AppleScript under env with LANG=UTF-8; the script collects the names of
				// processes that are not background-only and ends each name with "/".
				final Process process = Runtime.getRuntime().exec(new String[] {
					"env", "LANG=UTF-8", "osascript", "-e",
					"on run(argv)\n  tell application \"System Events\"\n    set listOfProcesses to (name of" +
					" every process where background only is false)\n  end tell\n  set output to \"\"\n  repeat with " +
					"processName in listOfProcesses\n    set output to output & processName & \"/\"\n  " +
					"end repeat\nend"
				});
				
				final StringBuffer outputBuffer = new StringBuffer();
				
				final StreamConsumer errorConsumer = new StreamConsumer(process.getErrorStream(), "ERROR");
				final StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT", outputBuffer);
				
				errorConsumer.start();
				outputConsumer.start();
				
				process.waitFor();
				outputConsumer.join();
				
				// String.split drops trailing empty strings, so the final "/" adds no empty entry.
				for (final String applicationName: outputBuffer.toString().split("\\/")) {
					if (!runningApplications.contains(applicationName)) {
						runningApplications.add(applicationName);
					}
				}
			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
			}
		}
		
		// Compares names ignoring case, so "chrome.exe" sorts before "Explorer.exe".
		Collections.sort(runningApplications, new Comparator<String>() {
		    @Override
		    public int compare(String s1, String s2) {
		        return s1.compareToIgnoreCase(s2);
		    }
		});
		
		return runningApplications;
	}
}
