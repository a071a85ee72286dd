/*
 * Creates an empty file for each path in the input list and returns only the files this call
 * actually created, so paths that already existed are left out of the result. Missing parent
 * folders are created first. A folder that cannot be made, or an I/O error, stops the loop with a
 * localized ActionExecutionException, and files created earlier in the list stay on disk.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata
(
        copyright = "(c) 2018, 2019 Sample Developer",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CreateFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CreateFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_create_files.png",
        categories = "filesAndFolders"
)
public class CreateFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {
    @Override
    public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> filesToCreate) throws InterruptedException, ActionExecutionException {
        // Holds only paths created here. For example, input [a.txt (exists), b.txt (new)] yields
        // [b.txt].
        List<File> createdFiles = new ArrayList<>();

        // A null input is treated like an empty list and gives an empty result.
        if (filesToCreate != null) {
            for (File fileToCreate : filesToCreate) {
                if (!fileToCreate.exists()) {
                    try {
                        // getParentFile is null for a bare name such as "a.txt", which is then
                        // created relative to the working directory. A false result from mkdirs
                        // only counts as failure when the parent was missing before the call.
                        if (fileToCreate.getParentFile() != null && !fileToCreate.getParentFile().exists() && !fileToCreate.getParentFile().mkdirs()) {
                            throw new ActionExecutionException(getLocalizedString("action.CreateFilesAction.message.failedToCreateFolder", fileToCreate.getParentFile().getPath()));
                        }
                        // createNewFile returns false if the file appeared after the exists check,
                        // so such a file is skipped rather than reported as created.
                        if (fileToCreate.createNewFile()) {
                            createdFiles.add(fileToCreate);
                        }
                    } catch (IOException exception) {
                        throw new ActionExecutionException(getLocalizedString("action.common.message.failedToCreateFile", fileToCreate.getPath()));
                    }
                }
            }
        }

        return new Action.ActionResult<>(createdFiles);
    }
}
