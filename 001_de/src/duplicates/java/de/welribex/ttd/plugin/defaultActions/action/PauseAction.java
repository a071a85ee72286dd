/*
 * Blocks the workflow for a configured number of whole seconds and counts down on the status line
 * once per second, unless hiding is enabled.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PauseActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PauseAction", //
  icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_pause.png", //
  categories = { "flowControl" })
public class PauseAction implements Action<Void, Void, Void> {
  public static final String DELAY     = "delay";
  public static final String HIDE_DELAY = "hideDelay";

  @Override
  public ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input1, final Void input2) throws InterruptedException, ActionExecutionException {
    try {
      // The delay arrives as a string, so text that is not an integer raises
      // NumberFormatException, which is turned into an ActionExecutionException below.
      int delay = Integer.valueOf((String) configuration.get(DELAY));
      // Counts down from the full delay: a delay of 3 shows "3s", "2s" and "1s", each followed by
      // a one-second sleep; zero or negative delays return at once.
      for (int i = 0; i < delay; i++) {
        if ("true".equals(configuration.get(HIDE_DELAY)) == false) {
          context.getActionToolbox().updateStatusText(delay - i + "s");
        }
        // An interrupt during the sleep propagates as InterruptedException.
        Thread.sleep(1000);
      }
    } catch (NumberFormatException | NullPointerException e) {
      throw new ActionExecutionException(e.getLocalizedMessage());
    }
    return null;
  }

}
