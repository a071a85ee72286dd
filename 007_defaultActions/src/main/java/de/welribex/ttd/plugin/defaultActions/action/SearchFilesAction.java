/*
 * Walks the given files and folders depth-first and collects those that a shared FilterFilesAction
 * instance accepts under the configured conditions and relation. run reads the options, fixes one
 * timestamp for the whole search and maps parsing failures to an invalid-configuration error.
 * searchFiles tests each entry and then recurses into folders it can list, skipping symbolic links
 * that lead back to an ancestor so the walk ends. The ignoreErrors option decides whether read
 * errors abort the action or are skipped.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Search files action implementation.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.1f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SearchFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SearchFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_search_files.png",
        categories = "filesAndFolders"
)
public class SearchFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {
    /**
     * When this key holds "true", the folders passed as input are tested against the conditions
     * themselves; otherwise only their contents are.
     */
    public static final String INCLUDE_SPECIFIED_FOLDERS = "includeSpecifiedFolders";

    // Utilize filter files action implementation
    private static final FilterFilesAction FILTER_FILES_ACTION = new FilterFilesAction();

    @Override
    public Action.ActionResult<List<File>> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final List<File> files
    ) throws InterruptedException, ActionExecutionException {
        // Found files
        final List<File> foundFiles = new ArrayList<File>();
        if (files != null) {
            // Determine error handling
            final boolean ignoreErrors = "true".equals(configuration.get("ignoreErrors"));
            // Search files
            final Date now = new Date();
            // The single Date created just above is passed to every filter call, so each file is
            // judged against the same instant however long the search takes; a null input skips
            // all of this and yields an empty list.
            try {
                searchFiles(
                        context,
                        files,
                        "true".equals(configuration.get(INCLUDE_SPECIFIED_FOLDERS)),
                        (List<Map<String, String>>) configuration.get("conditions"),
                        (String) configuration.get("relation"),
                        now,
                        foundFiles,
                        ignoreErrors
                );
            } catch (NumberFormatException | ParseException error) {
                // NumberFormatException and ParseException raised while conditions are evaluated
                // are reported as invalid configuration, not as a file error.
                throw new ActionExecutionException(getLocalizedString("action.common.message.invalidConfiguration"));
            }
        }
        return new Action.ActionResult<List<File>>(foundFiles);
    }

    private void searchFiles(
            final ActionContext context,
            final List<File> files,
            final boolean include,
            final List<Map<String, String>> conditions,
            final String relation,
            final Date now,
            final List<File> foundFiles,
            final boolean ignoreErrors
    ) throws ParseException, InterruptedException, ActionExecutionException {
        for (final File file : files) {
            // Check if thread was interrupted
            if (Thread.interrupted()) {
                // Thread.interrupted clears the flag as it checks it, and the check runs once per
                // entry at every depth, so a cancelled search stops before the next file.
                throw new InterruptedException();
            }
            // Check if file should be included
            if (include || !file.exists() || !file.isDirectory()) {
                // A top-level folder is tested only when include is true; recursive calls pass
                // true, so every nested entry is tested, and paths that do not exist still reach
                // the filter.
                try {
                    if (FILTER_FILES_ACTION.isAccepted(context, file, conditions, relation, now, ignoreErrors)) {
                        foundFiles.add(file);
                    }
                } catch (IOException error) {
                    // With ignoreErrors the entry is left out and the walk goes on; otherwise the
                    // first unreadable entry ends the search with no partial result.
                    if (!ignoreErrors) {
                        throw new ActionExecutionException(getLocalizedString("action.SearchFilesAction.message.failedToReadFileOrFolder", file.getPath()));
                    }
                }
            }
            // Check if file is a folder
            if (file.exists() && file.isDirectory() && !isLinkToAncestor(file)) {
                // Retrieve all files / folders in specified directory
                final File[] filesInFolder = file.listFiles();
                // listFiles gives null when a folder cannot be listed, which is handled like a
                // read error; its entry order is not defined, so neither is the result order
                // within one folder.
                if (filesInFolder != null) {
                    searchFiles(context, Arrays.asList(filesInFolder), true, conditions, relation, now, foundFiles, ignoreErrors);
                } else {
                    if (!ignoreErrors) {
                        throw new ActionExecutionException(getLocalizedString("action.SearchFilesAction.message.failedToReadFileOrFolder", file.getPath()));
                    }
                }
            }
        }
    }

    private static boolean isLinkToAncestor(final File file) {
        final Path path = file.toPath();
        if (!Files.isSymbolicLink(path)) {
            return false;
        }
        try {
            final Path parent = path.toAbsolutePath().getParent();
            // For /a/b/link pointing to /a, the parent resolves to /a/b, which starts with /a, so
            // the link is skipped; a link to /a/c does not match and is followed.
            return parent != null && parent.toRealPath().startsWith(path.toRealPath());
        } catch (final IOException error) {
            // When either path cannot be resolved, the link is treated as not leading to an
            // ancestor and is followed.
            return false;
        }
    }
}
