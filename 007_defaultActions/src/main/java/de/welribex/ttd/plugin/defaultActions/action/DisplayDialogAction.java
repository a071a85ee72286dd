/*
 * Shows a modal message dialog with a configurable title, message and two buttons, and fails the
 * action unless the user picks the confirm button. The four configuration strings have their text
 * variables replaced on the calling thread. The dialog is then built and shown on the Swing event
 * thread through invokeAndWait, which blocks until the dialog closes. The choice comes back
 * through a small holder object and is checked after the event-thread work returns.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author",
				version = 1.1f,
				configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DisplayDialogActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DisplayDialogAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_display_dialog.png",
				categories = { "interactions" })
public class DisplayDialogAction extends AbstractLocalizedSingleInputAction<Void, Void> {
	
	// These are the configuration keys for the four texts read in run.
	public static String TITLE = "title";
	public static String MESSAGE = "message";
	public static String OKBUTTONTEXT = "okButtonText";
	public static String CANCELBUTTONTEXT = "cancelButtonText";
	
	// This is a mutable holder so the anonymous Runnable can report back; the Runnable can only
	// capture effectively final locals, so it cannot assign a local boolean.
	private static class ResultWrapper {
		private boolean result;
	}

	@Override
	public Action.ActionResult<Void> run(ActionContext actionContext, Map<String, Object> actionConfiguration, Void input1) throws InterruptedException, ActionExecutionException {
		String title = actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(TITLE));
		String message = actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(MESSAGE));
		String okButtonText = actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(OKBUTTONTEXT));
		String cancelButtonText =  actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(CANCELBUTTONTEXT));
		
		ResultWrapper resultWrapper = new ResultWrapper();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					JOptionPane dialogPane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE);
					// The options are listed with cancel first, and the confirm text is made the
					// initial choice on the next line.
					dialogPane.setOptions(new Object[] { cancelButtonText, okButtonText });
					dialogPane.setInitialValue(okButtonText);
					JDialog dialog = dialogPane.createDialog(title);
					
					/*
					 *	On Windows set icons for the title bar
					 */
					if(actionContext.getPlatform() == Platform.WINDOWS) {
						List<Image> windowIcons = new ArrayList<>();						
						windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_128x128.png")));
						windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_64x64.png")));
						windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_32x32.png")));
						windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_16x16.png")));
						dialog.setIconImages(windowIcons);
					}
					
					dialog.setVisible(true);
					
					// Any chosen value other than the cancel text counts as confirm, and a null
					// value, as when the window is closed without a choice, counts as cancel. If
					// both button texts are equal, picking either one counts as cancel.
					resultWrapper.result = (dialogPane.getValue() != null && !dialogPane.getValue().toString().equals(cancelButtonText));
				}
			});
		} catch(InvocationTargetException error) {
			// A runtime failure while building or showing the dialog on the event thread arrives
			// wrapped here and is reported as a display failure.
			throw new ActionExecutionException(getLocalizedString("action.common.message.failedToDisplayUIElement"));
		}
		
		// Cancel is signalled by failing the action rather than by returning a result value.
		if(!resultWrapper.result) {
			throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
		}
		
		return null;
	}

}
