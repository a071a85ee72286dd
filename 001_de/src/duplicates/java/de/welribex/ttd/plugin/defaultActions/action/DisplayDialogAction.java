/*
 * Shows a modal message dialog with configurable title, message and two button texts, and throws
 * when the user does not choose the OK text. run expands text variables in all four strings. It
 * then builds and shows the JOptionPane on the event thread through invokeAndWait and passes the
 * user's choice back in a ResultWrapper. A false result ends the action with a canceled exception.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Task action that supports displaying single text message dialog.
 * 
 */
@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DisplayDialogActionConfigurator",
    properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DisplayDialogAction", categories = "interactions")
public class DisplayDialogAction extends AbstractLocalizedAction<Void, Void> {

  public static String TITLE = "title";
  public static String MESSAGE = "message";
  public static String OKBUTTONTEXT = "okButtonText";
  public static String CANCELBUTTONTEXT = "cancelButtonText";

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input) throws InterruptedException,
      ActionExecutionException {

    // Each value is cast to String, so a non-String configuration value throws ClassCastException
    // here.
    final String title = context.getActionToolbox().replaceTextVariables((String) configuration.get(TITLE));
    final String message = context.getActionToolbox().replaceTextVariables((String) configuration.get(MESSAGE));
    final String okButtonText = context.getActionToolbox().replaceTextVariables((String) configuration.get(OKBUTTONTEXT));
    final String cancelButtonText = context.getActionToolbox().replaceTextVariables((String) configuration.get(CANCELBUTTONTEXT));

    final ResultWrapper resultWrapper = new ResultWrapper();
    try {
      EventQueue.invokeAndWait(new Runnable() {

        @Override
        public void run() {

          JOptionPane dialogPane =  new JOptionPane(message, JOptionPane.PLAIN_MESSAGE);
          // The buttons appear in array order, cancel then OK, and OK starts focused.
          dialogPane.setOptions(new Object[] { cancelButtonText, okButtonText });
          dialogPane.setInitialValue(okButtonText);

          // The dialog from createDialog is modal, so setVisible blocks until a button is pressed
          // or the window is closed.
          dialogPane.createDialog(title).setVisible(true);
          // Closing the window leaves the value null, which counts as cancel. The choice is
          // matched by text, so if both button texts are equal, pressing OK also reads as cancel.
          resultWrapper.result = dialogPane.getValue() != null && !dialogPane.getValue().toString().equals(cancelButtonText);
        }
      });
    } catch (InvocationTargetException error) {
      throw new ActionExecutionException(getLocalizedString("action.common.message.failedToDisplayUIElement"));
    }

    // A throw, not a return value, is how a canceled dialog stops the action.
    if (!resultWrapper.result) {
      throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
    }
    return null;
  }

  /**
   * Lets the anonymous Runnable pass its answer back, since captured locals must be effectively
   * final.
   */
  private static class ResultWrapper {
    private boolean result;
  }
}
