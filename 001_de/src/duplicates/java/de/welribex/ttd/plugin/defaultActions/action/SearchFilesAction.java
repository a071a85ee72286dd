/*
 * Walks the given files and folders recursively and collects every entry that the shared
 * FilterFilesAction accepts under the configured conditions and relation. run reads the flags,
 * captures a single timestamp and starts searchFiles, which tests each entry and then descends
 * into directories. Symbolic links that point back to an ancestor folder are not descended into,
 * which keeps the walk from looping. Bad numbers or dates in the conditions surface as an
 * invalid-configuration error.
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

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SearchFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SearchFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_search_files.png",
		categories = { "filesAndFolders" })
public class SearchFilesAction extends AbstractLocalizedAction<List<File>, List<File>> {

	public static final String					INCLUDE_SPECIFIED_FOLDERS	= "includeSpecifiedFolders";

	// One stateless instance is shared by all runs; only its isAccepted check is used here.
	private static final FilterFilesAction	FILTER_FILES_ACTION				= new FilterFilesAction();

	@Override
	public ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration, final List<File> files)
			throws InterruptedException, ActionExecutionException {
		List<File> foundFiles = new ArrayList<>();

		if (files != null) {
			final boolean ignoreErrors = "true".equals(configuration.get("ignoreErrors"));
			// One Date captured before the walk is passed to every check, so all entries are
			// judged against the same moment.
			final Date now = new Date();
			try {
				searchFiles(context, files, "true".equals(configuration.get(INCLUDE_SPECIFIED_FOLDERS)), (List<Map<String, String>>) configuration.get("conditions"),
						(String) configuration.get("relation"), now, foundFiles, ignoreErrors);
			} catch (final NumberFormatException | ParseException error) {
				throw new ActionExecutionException(getLocalizedString("action.common.message.invalidConfiguration"));
			}
		}

		return new ActionResult<>(foundFiles);
	}

	private void searchFiles(final ActionContext context, final List<File> files, final boolean include, final List<Map<String, String>> conditions,
			final String relation, final Date now, final List<File> foundFiles, final boolean ignoreErrors)
					throws ParseException, InterruptedException, ActionExecutionException {
		for (final File file : files) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// Top-level folders are tested only when includeSpecifiedFolders is true; plain files
			// and paths that do not exist are always tested. Everything found inside a folder is
			// tested, because the recursion passes true.
			if ((include || !file.exists() || !file.isDirectory())) {
				try {
					if (FILTER_FILES_ACTION.isAccepted(context, file, conditions, relation, now, ignoreErrors)) {
						foundFiles.add(file);
					}
				} catch (final IOException error) {
					// With ignoreErrors set, an unreadable entry is skipped and the walk
					// continues.
					if (!ignoreErrors) {
						throw new ActionExecutionException(getLocalizedString("action.SearchFilesAction.message.failedToReadFileOrFolder", file.getPath()));
					}
				}
			}
			if (file.exists() && file.isDirectory() && !isLinkToAncestor(file)) {
				final File[] filesInFolder = file.listFiles();
				// listFiles returns null when the folder cannot be read; that is an error unless
				// ignoreErrors is set.
				if (filesInFolder != null) {
					searchFiles(context, Arrays.asList(filesInFolder), true, conditions, relation, now, foundFiles, ignoreErrors);
				} else if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString("action.SearchFilesAction.message.failedToReadFileOrFolder", file.getPath()));
				}
			}
		}
	}

	// True only for a symbolic link whose target contains the link's own parent folder. Example:
	// /a/b/link pointing to /a gives parent /a/b, which starts with /a, so the link is not
	// followed. A broken link makes toRealPath throw, which yields false.
	private static boolean isLinkToAncestor(final File file) {
		final Path path = file.toPath();
		if (!Files.isSymbolicLink(path)) {
			return false;
		}
		try {
			final Path parent = path.toAbsolutePath().getParent();
			return parent != null && parent.toRealPath().startsWith(path.toRealPath());
		} catch (final IOException error) {
			return false;
		}
	}

}
