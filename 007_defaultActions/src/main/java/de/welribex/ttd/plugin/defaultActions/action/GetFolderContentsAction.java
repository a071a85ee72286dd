/*
 * Collects files for each input path. An existing plain file is passed through as is. An existing
 * folder is expanded into its contents through the inherited processFiles helper with
 * DEFAULT_PROCESSOR. Paths that do not exist are dropped silently, and a folder whose processing
 * throws ProcessingException is skipped instead of ending the action. Results are appended in
 * input order.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action implementation for retrieving the contents of a folder.
 */

@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Example Author",
        version = 1.1f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.GetFolderContentsActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.GetFolderContentsAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_folder_contents.png",
        categories = { "filesAndFolders" }
)
public class GetFolderContentsAction extends AbstractFileHandlingAction<List<File>, List<File>> {

    // Configuration key passed on to processFiles as includeSubdirectories. Only the String "true"
    // turns it on; a Boolean true or any other value counts as off, because equals compares
    // against a String.
    public static final String INCLUDE_SUBDIRECTORIES = "includeSubdirectories";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionResult<List<File>> run(ActionContext actionContext,
                                        Map<String, Object> configuration,
                                        List<File> input
    ) throws InterruptedException, ActionExecutionException {
        // This list is returned even when empty, so the result list is never null.
        List<File> foundFiles = new ArrayList<File>();

        if (input != null) {
            boolean includeSubdirectories;

            for (File file : input) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        try {
                            // listFiles returns null when the folder cannot be read, and the check
                            // below then skips that folder as if it were empty.
                            File[] containedFiles = file.listFiles();
                            if (containedFiles != null) {
                                // The key is read inside the loop, so the configuration is
                                // consulted only when a readable folder is found.
                                includeSubdirectories = "true".equals(configuration.get(INCLUDE_SUBDIRECTORIES));

                                foundFiles.addAll( processFiles(containedFiles, DEFAULT_PROCESSOR, true, true, includeSubdirectories) );
                            }
                        } catch (ProcessingException exception) {
                            // Skip folders whose contents could not be processed
                        }
                    } else
                        foundFiles.add(file);
                }
            }
        }

        return new ActionResult<>(foundFiles);
    }
}
