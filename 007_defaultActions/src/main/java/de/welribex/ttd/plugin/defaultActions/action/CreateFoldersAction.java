/*
 * Creates each folder in the input list, along with any missing parents, and returns only the
 * folders this call made. Folders that already exist are skipped and left out of the result, and a
 * null list gives an empty result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata
(
        copyright = "(c) 2018, 2019 Sample Developer",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CreateFoldersActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CreateFoldersAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_create_folders.png",
        categories = "filesAndFolders"
)
public class CreateFoldersAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {
    @Override
    public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> foldersToCreate) throws InterruptedException, ActionExecutionException {
        List<File> createdFolders = new ArrayList<>();

        if (foldersToCreate != null) {
            for (File folderToCreate : foldersToCreate) {
                if (!folderToCreate.exists()) {
                    // mkdirs also returns false when something else creates the folder in between,
                    // and that case is reported as a failure here. An error stops the loop, but
                    // folders made before it remain.
                    if (folderToCreate.mkdirs()) {
                        createdFolders.add(folderToCreate);
                    } else {
                        throw new ActionExecutionException(getLocalizedString("action.common.message.failedToCreateFolder", folderToCreate.getPath()));
                    }
                }
            }
        }

        return new Action.ActionResult<>(createdFolders);
    }
}
