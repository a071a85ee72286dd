/*
 * Deletes the given files and folders, optionally after the user confirms a list of them in a
 * modal dialog. run first calls handleUserInteraction, which throws and aborts the run when the
 * user cancels. It then passes a FileProcessor to processFiles. That processor deletes plain files
 * in process and deletes each folder in postprocessFolder. A ProcessingException becomes an
 * ActionExecutionException unless the ignoreErrors flag is the String "true".
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DeleteFilesActionConfigurator",
    properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DeleteFilesAction", categories = "filesAndFolders",
    icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_delete.png")
public class DeleteFilesAction extends AbstractFileHandlingAction<List<File>, Void> {
  public static final String SHOW_CONFIRMATION = "showConfirmation";
  public static final String IGNORE_ERRORS = "ignoreErrors";

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final List<File> filesToDelete) throws InterruptedException,
      ActionExecutionException {

    // The confirmation runs before the null check, so a null list still shows an empty dialog.
    // Cancelling throws before anything is deleted.
    handleUserInteraction(context, configuration, filesToDelete);
    if (filesToDelete != null) {

      final boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));
      try {
        // The lists returned by the callbacks are not used; the action returns null in every case.
        this.processFiles(filesToDelete, new FileProcessor() {

          @Override
          public List<File> preprocessFolder(File folder) throws IOException {
            return null;
          }

          @Override
          public List<File> process(File file) throws IOException {

            List<File> deletedFiles = new ArrayList<File>();
            if (!file.isDirectory()) {
              // Files.delete throws an IOException when the file is missing or cannot be removed,
              // and processFiles then handles that error.
              Files.delete(file.toPath());
              deletedFiles.add(file);
            }
            return deletedFiles;
          }

          @Override
          public List<File> postprocessFolder(File folder) throws IOException {

            List<File> deletedFiles = new ArrayList<File>();
            // Files.delete throws DirectoryNotEmptyException while the folder still holds entries,
            // so it can only succeed after its contents are gone.
            Files.delete(folder.toPath());
            deletedFiles.add(folder);

            return deletedFiles;
          }

        }, ignoreErrors, true, true);
      } catch (ProcessingException error) {
        if (!ignoreErrors) {
          throw new ActionExecutionException(error.getLocalizedMessage());
        }
      }
    }
    return null;
  }

  private void handleUserInteraction(final ActionContext context, final Map<String, Object> configuration, final List<File> filesToDelete)
      throws InterruptedException, ActionExecutionException {

    // Only the String "true" shows the dialog; any other value skips confirmation.
    if ("true".equals(configuration.get(SHOW_CONFIRMATION))) {
      // A new instance is created only to reuse its package-private showDialog with cancelling
      // allowed.
      final DisplayListElementsAction displayListElementsAction = new DisplayListElementsAction();
      final ResultWrapper resultWrapper = new ResultWrapper();
      try {
        // invokeAndWait blocks this thread until the modal dialog is closed, so the result is set
        // before it is read below.
        EventQueue.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            resultWrapper.result = displayListElementsAction.showDialog(context, getLocalizedString("action.DeleteFilesAction.message.confirmFileDeletion"),
                filesToDelete, true);
          }
        });
      } catch (InvocationTargetException error) {
        // InvocationTargetException wraps whatever showDialog threw on the event thread.
        throw new ActionExecutionException(AbstractLocalizedAction.getLocalizedString("action.DeleteFilesAction.message.failedToDisplayDialog"));
      }

      if (!resultWrapper.result) {
        throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
      }
    }
  }

  /**
   * Local variables captured by the anonymous Runnable must be effectively final, so the answer is
   * passed back through this mutable holder.
   */
  private static class ResultWrapper {
    private boolean result;
  }
}
