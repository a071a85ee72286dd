/*
 * Copies each given file or directory next to itself under a new, unused name and returns the list
 * of copies it created. run walks the input list, checks for interruption before each entry and
 * passes each path to duplicate. duplicate picks a free name, copies the entry itself and then
 * copies a directory's children into the new directory through CopyFilesAction.copy. The
 * ignoreErrors flag decides whether a missing source or an I/O failure stops the action or is
 * skipped.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This action duplicates files and directories.
 * <p>
 * For every entry the copy number is appended to the target name, if a file or directory with the same name already exists.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
                version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DuplicateFilesActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DuplicateFilesAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_copy.png",
                categories = {"filesAndFolders"})
public class DuplicateFilesAction extends AbstractLocalizedAction<List<File>, List<File>>
{
	public static final String IGNORE_ERRORS = "ignoreErrors";

	@Override
	public ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> filesToDuplicate) throws InterruptedException, ActionExecutionException
	{
		// This list stays empty and is still returned when the input list is null.
		List<File> duplicatedFiles = new ArrayList<>();

		// we're nice and never complain if there's nothing to duplicate
		if (filesToDuplicate != null) {
			// Only the String value "true" turns error skipping on, so a Boolean true or any other
			// value leaves it off.
			boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));

			for (File fileToDuplicate : filesToDuplicate) {
				// Thread.interrupted clears the flag while checking it, so cancellation is noticed
				// between entries, never in the middle of copying one.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				duplicate(fileToDuplicate.toPath(), duplicatedFiles, ignoreErrors);
			}
		}

		return new ActionResult<>(duplicatedFiles);
	}

	// Failed entries are left out of duplicatedFiles. A directory whose own copy worked is added
	// before its children are copied, so with ignoreErrors it stays in the result even if its
	// contents fail.
	private void duplicate(Path source, List<File> duplicatedFiles, boolean ignoreErrors) throws InterruptedException, ActionExecutionException
	{
		// ensure the file exists
		if (Files.exists(source)) {
			// find target file name
			int copyNumber = 1;
			Path target = null;

			while (target == null || Files.exists(target)) {
				// The localized copy label goes after the full path, extension included. For
				// "notes.txt" the first try is "notes.txt" plus the label, and the number is added
				// from the second try on, giving "... 2", "... 3" until a free name is found.
				target = Paths.get(source + " " + getLocalizedString("action.DuplicateFilesAction.label.copy") + (copyNumber > 1 ? " " + copyNumber : ""));
				copyNumber++;
			}

			try {
				// duplicate
				Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				duplicatedFiles.add(target.toFile());

				// don't forget to duplicate any sub-directories or files
				if (Files.isDirectory(source)) {
					// For a directory source, Files.copy creates only an empty directory, so each
					// entry has to be copied into target one by one.
					File[] files = source.toFile().listFiles();

					if (files != null) {
						for (File file : files) {
							CopyFilesAction.copy(file.toPath(), target, new ArrayList<>(), new ArrayList<>(), false, false, ignoreErrors);
						}
					} else {
						// A null listing becomes an IOException so that the ignoreErrors handling
						// below applies to it as well.
						throw new IOException("Failed to read directory contents of " + source);
					}
				}
			} catch (IOException error) {
				if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString("action.DuplicateFilesAction.message.failedToDuplicateFileOrFolder", target));
				}
			}
		} else if (!ignoreErrors) {
			throw new ActionExecutionException(getLocalizedString("action.DuplicateFilesAction.message.fileOrFolderDoesNotExist", source));
		}
	}
}
