/*
 * Opens a configured web address in the desktop's default browser as an action that takes no
 * input. Text variables in the configured text are replaced first, and the resolved string becomes
 * the action's result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.OpenURLActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.OpenURLAction", //
  icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_networking.png", //
  categories = { "system", "network" })
public class OpenURLAction extends AbstractLocalizedAction<Void, String> {
  // Configuration key for the address text, which may contain text variables.
  public static final String URL = "url";

  @Override
  public Action.ActionResult<String> run(final ActionContext context, final Map<String, Object> configuration, final Void input) throws InterruptedException, ActionExecutionException {
    String url = context.getActionToolbox().replaceTextVariables((String) configuration.get(URL));
    // A null, empty or whitespace-only address skips browsing without error and is still returned
    // as the result.
    if ((url != null) && !url.trim().equals("")) {
      try {
        // new URI rejects malformed text with URISyntaxException before browse runs, so each kind
        // of failure gets its own localized message naming the resolved address.
        Desktop.getDesktop().browse(new URI(url));
      } catch (IOException e) {
        throw new ActionExecutionException(getLocalizedString("action.OpenURLAction.message.failedToOpenURL", url));
      } catch (URISyntaxException e) {
        throw new ActionExecutionException(getLocalizedString("action.OpenURLAction.message.invalidURL", url));
      }
    }
    return new Action.ActionResult<>(url);
  }

}
