/*
 * Copies files and folders into one target folder and returns the top-level copies it made. run
 * resolves the target path, creates it, then calls copy for each input. copy places the source
 * under the target with the same name and recurses into folders. One list of already copied
 * sources is shared across all inputs, so a file reached twice is copied once. Only the exact
 * string "true" enables replacing existing targets or skipping errors.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CopyFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CopyFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_copy.png",
		categories = { "filesAndFolders", "backup" })
public class CopyFilesAction extends AbstractLocalizedAction<List<File>, List<File>> {
	public static final String TARGET_FOLDER = "targetFolder";
	public static final String REPLACE_EXISTING = "replaceExisting";
	public static final String IGNORE_ERRORS = "ignoreErrors";

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration,
			List<File> filesToCopy) throws InterruptedException, ActionExecutionException {
		List<File> copiedFiles = new ArrayList<File>();

		if (filesToCopy != null) {
			boolean replace = "true".equals(configuration.get(REPLACE_EXISTING));
			boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));
			// Text variables in the configured folder are expanded before the path is built.
			Path target = Paths.get(context.getActionToolbox().replaceTextVariables((String) configuration.get(TARGET_FOLDER)));

			try {
				// A failure here always aborts, whatever ignoreErrors says.
				Files.createDirectories(target);
			} catch (IOException error) {
				throw new ActionExecutionException(getLocalizedString("action.CopyFilesAction.message.failedToCreateFolder", target));
			}

			List<File> allCopiedSourceFiles = new ArrayList<File>();

			for (File fileToCopy : filesToCopy) {
				copy(fileToCopy.toPath(), target, copiedFiles, allCopiedSourceFiles, true, replace, ignoreErrors);
			}
		}

		return new Action.ActionResult<List<File>>(copiedFiles);
	}

	// Copies source to target/<source name>. Only calls with addToResult set add to copiedFiles;
	// run sets it for its inputs, while the recursive calls for folder contents pass false.
	public static void copy(Path source, Path target, List<File> copiedFiles, List<File> allCopiedSourceFiles,
			boolean addToResult, boolean replace, boolean ignoreErrors) throws InterruptedException, ActionExecutionException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		target = Paths.get(target + File.separator + source.getFileName());
		boolean exists = Files.exists(source);

		// A source already in allCopiedSourceFiles is skipped along with its whole subtree. An
		// example is a file given both on its own and inside a listed folder.
		if (exists && !allCopiedSourceFiles.contains((source.toFile()))) {
			try {
				if (!Files.exists(target) || replace) {
					try {
						// For a folder, Files.copy creates only the folder itself, and its
						// contents are copied by the recursion below. Replacing an existing
						// non-empty folder throws DirectoryNotEmptyException, which is ignored so
						// the contents are still merged in.
						Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					} catch (DirectoryNotEmptyException e) {
					}

					allCopiedSourceFiles.add(source.toFile());

					if (addToResult) {
						copiedFiles.add(target.toFile());
					}
				}

				// Runs even when an existing target was kept, so an existing folder still receives
				// the source folder's files, each subject to the same replace check.
				if (Files.isDirectory(source)) {
					File[] files = source.toFile().listFiles();

					if (files != null) {
						for (File file : files) {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							copy(file.toPath(), target, copiedFiles, allCopiedSourceFiles, false, replace, ignoreErrors);
						}
					} else {
						// listFiles returns null for an unreadable folder. Raising it as an
						// IOException lets ignoreErrors decide what happens.
						throw new IOException("Failed to read directory contents of " + source);
					}
				}
			} catch (IOException error) {
				// With ignoreErrors set, the failing source is skipped and the walk continues with
				// the remaining inputs.
				if (!ignoreErrors) {
					throw new ActionExecutionException(
							getLocalizedString("action.CopyFilesAction.message.failedToCopyFileOrFolder", source));
				}
			}
		} else if (!exists && !allCopiedSourceFiles.contains(source.toFile()) && !ignoreErrors) {
			throw new ActionExecutionException(getLocalizedString("action.CopyFilesAction.message.fileOrFolderDoesNotExist", source));
		}
	}
}
