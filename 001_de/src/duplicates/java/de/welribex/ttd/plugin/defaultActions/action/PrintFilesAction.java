/*
 * Sends each input file to the desktop's native printing facility and skips directories. A null
 * input list prints nothing, and the action yields no result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PrintFilesActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PrintFilesAction", //
  categories = "filesAndFolders")
public class PrintFilesAction extends AbstractLocalizedAction<List<File>, Void> {
  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final List<File> files) throws InterruptedException, ActionExecutionException {
    if (files != null) {
      // Files are handled in list order, so a missing file aborts the action after the earlier
      // files were already sent to print.
      for (File file : files) {
        if (file.exists() == false) {
          // The message carries no file name, unlike the print failure below.
          throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist"));
        }

        // Directories are passed over silently rather than rejected.
        if (file.isDirectory() == false) {
          try {
            Desktop.getDesktop().print(file);
          } catch (IOException e) {
            throw new ActionExecutionException(getLocalizedString("action.PrintFilesAction.message.failedToPrintFile", file.getPath()));
          }
        }
      }
    }
    // Returns null rather than an empty result, even when every file was printed.
    return null;
  }
}
