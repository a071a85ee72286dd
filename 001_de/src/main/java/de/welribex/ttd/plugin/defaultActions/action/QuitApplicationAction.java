/*
 * Asks a named application to quit, or forcibly ends it, using platform commands and waiting for
 * each command to finish. On macOS a forced quit uses killall and a normal quit uses an
 * AppleScript run through osascript; Windows uses taskkill, and other platforms do nothing.
 * Failures to start a command are printed and ignored, exit codes are not checked, and the action
 * always returns null.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.QuitApplicationActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.QuitApplicationAction", //
  categories = { "applications" })
public class QuitApplicationAction extends AbstractLocalizedAction<Void, Void> {
  public static final String APPLICATION_NAME = "applicationName";
  public static final String FORCE_QUIT = "forceQuit";

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final Void input) throws InterruptedException, ActionExecutionException {
    String applicationName = (String) configuration.get(APPLICATION_NAME);
    if (applicationName == null) {
      applicationName = "";
    }

    applicationName = context.getActionToolbox().replaceTextVariables(applicationName);
    // Only the exact string "true" enables a forced quit.
    boolean forceQuit = "true".equals(configuration.get(FORCE_QUIT));

    if (context.getPlatform().equals(Platform.MACOS)) {
      try {
        if (forceQuit) {
          // end the process instead of asking the application to quit
          Runtime.getRuntime().exec(new String[] { "killall", applicationName }).waitFor();
        } else {
          // The name is passed as a script argument read through argv, not placed in the script
          // text, and env sets LANG=UTF-8 for osascript. The script counts processes with that
          // name and sends quit only when at least one is running.
          Runtime.getRuntime().exec(new String[] { //
                "env", //
                "LANG=UTF-8", //
                "osascript", //
                "-e", //
                "on run(argv)\n" + //
                  "  set appName to (item 1 of argv)\n" + //
                  "  tell application \"System Events\"\n" + //
                  "    set c to count (every process whose name is appName)\n" + //
                  "  end tell\n" + //
                  "  if c > 0 then\n" + //
                  "    tell application id (id of application appName) to quit\n" + //
                  "  end if\n" + //
                  "end", //
                applicationName //
         }).waitFor();
        }
      } catch (IOException ignore) {
        ignore.printStackTrace();
      }

    } else if (context.getPlatform().equals(Platform.WINDOWS)) {
      List<String> options = new ArrayList<>();
      options.add("taskkill");
      if (forceQuit) {
        // /F makes taskkill end the process forcibly, and /IM selects processes by image name.
        options.add("/F");
      }
      options.add("/IM");
      options.add(applicationName);

      ProcessBuilder builder = new ProcessBuilder(options);
      try {
        // waitFor can still throw InterruptedException, which propagates out of the action.
        builder.start().waitFor();
      } catch (IOException ignore) {
        ignore.printStackTrace();
      }
    }

    return null;
  }

}
