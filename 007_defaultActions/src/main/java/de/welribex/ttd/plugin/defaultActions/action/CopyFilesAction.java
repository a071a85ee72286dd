/*
 * Copies each input file or folder into a configured target folder and returns the top-level
 * copies. run resolves the target path, creates it with any missing parents, and calls copy for
 * each input; copy recurses through folders under the same rules. A list of already copied source
 * files is shared across all inputs, so a file reached twice, for instance because its folder is
 * also listed, is copied once.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default action to copy files in the main application.
 */
@ActionMetadata(
				copyright = "(c) 2017, 2018, 2019 Example Author",
				version = 1.0f,
				configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CopyFilesActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CopyFilesAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_copy.png",
				categories = { "filesAndFolders", "backup" })
public class CopyFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

	public static final String TARGET_FOLDER = "targetFolder";
	public static final String REPLACE_EXISTING = "replaceExisting";
	public static final String IGNORE_ERRORS = "ignoreErrors";

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> actionConfiguration, List<File> filesToCopy) throws InterruptedException, ActionExecutionException {
		List<File> copiedFiles = new ArrayList<File>();

		if (filesToCopy != null && !filesToCopy.isEmpty()) {
			boolean replaceExisting = "true".equals(actionConfiguration.get(REPLACE_EXISTING));
			boolean ignoreErrors = "true".equals(actionConfiguration.get(IGNORE_ERRORS));
			// Text variables in the configured folder are expanded before it becomes a path;
			// failing to create the folder always aborts, even when errors are ignored.
			Path targetDir = Paths.get(context.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(TARGET_FOLDER)));

			try {
				Files.createDirectories(targetDir);
			} catch (IOException e) {
				throw new ActionExecutionException(getLocalizedString("action.common.message.failedToCreateFolder", targetDir));
			}

			List<File> allCopiedSourceFiles = new ArrayList<File>();

			for (File fileToCopy : filesToCopy) {
				copy(fileToCopy.toPath(), targetDir, copiedFiles, allCopiedSourceFiles, true, replaceExisting, ignoreErrors);
			}
		}

		return new Action.ActionResult<>(copiedFiles);
	}

	// rootObject is true only for the inputs passed by run, so copiedFiles lists their targets but
	// not nested entries. allCopiedSourceFiles is both read and extended here and must be the same
	// list for the whole run.
	public static void copy(Path source, Path targetFolder, List<File> copiedFiles, List<File> allCopiedSourceFiles, boolean rootObject, boolean replaceExisting, boolean ignoreErrors)
					throws InterruptedException, ActionExecutionException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		Path target = Paths.get(targetFolder + File.separator + source.getFileName());
		boolean sourceExists = Files.exists(source);

		if (sourceExists && !allCopiedSourceFiles.contains(source.toFile())) {
			try {
				// An existing target without replaceExisting is an error unless errors are
				// ignored; then this entry stays as it is, but a folder's children are still
				// visited below.
				if (Files.exists(target) && !replaceExisting) {
					if (!ignoreErrors) {
						throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderExists", target.toFile().getPath()));
					}
				} else {
					try {
						// For a folder this copies only the folder itself and its attributes; the
						// content comes from the recursion below. A non-empty existing target
						// folder throws DirectoryNotEmptyException, which is skipped so the
						// contents merge into it.
						Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					} catch (DirectoryNotEmptyException e) {
						// Can be ignored
					}

					allCopiedSourceFiles.add(source.toFile());

					if (rootObject) {
						copiedFiles.add(target.toFile());
					}
				}

				if (Files.isDirectory(source)) {
					File[] files = source.toFile().listFiles();

					if (files != null) {
						for (File file : files) {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							copy(file.toPath(), target, copiedFiles, allCopiedSourceFiles, false, replaceExisting, ignoreErrors);
						}
					} else if (!ignoreErrors) {
						throw new IOException("Failed to read directory contents of " + source);
					}
				}
			} catch (AccessDeniedException e) {
				if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString("action.common.message.accessDenied", e.getLocalizedMessage()));
				}
			} catch (IOException e) {
				if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString("action.CopyFilesAction.message.failedToCopyFileOrFolder", source));
				}
			}
		} else if (!sourceExists && !allCopiedSourceFiles.contains(source.toFile()) && !ignoreErrors) {
			throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", source));
		}
	}

}
