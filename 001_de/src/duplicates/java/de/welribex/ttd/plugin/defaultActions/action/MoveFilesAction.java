package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This action moves files and directories.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
		        version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.MoveFilesActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.MoveFilesAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_move.png",
                categories = {"filesAndFolders"})
public class MoveFilesAction extends AbstractLocalizedAction<List<File>, List<File>>
{
	public static final String TARGET_FOLDER = "targetFolder";
	public static final String REPLACE_EXISTING = "replaceExisting";
	public static final String IGNORE_ERRORS = "ignoreErrors";

	@Override
	public ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> filesToMove) throws InterruptedException, ActionExecutionException
	{
		List<File> movedFiles = new ArrayList<>();

		// we're nice and never complain if there's nothing to move
		if (filesToMove != null) {
			boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));
			boolean replace = "true".equals(configuration.get(REPLACE_EXISTING));

			// Text variables are replaced before use. A failure to create the folder aborts even
			// when ignoreErrors is set.
			Path target = Paths.get(context.getActionToolbox().replaceTextVariables((String)configuration.get(TARGET_FOLDER)));

			// ensure that the target directory exists
			try {
				Files.createDirectories(target);
			} catch (IOException error) {
				throw new ActionExecutionException(getLocalizedString("action.MoveFilesAction.message.failedToCreateFolder", target));
			}

			// this list contains all processed files in order to prevent being moved multiple times if a node contains multiple sub-nodes
			List<File> allMovedSourceFiles = new ArrayList<>();

			// Only top-level entries are reported (addToResult true); nested entries are moved but
			// not listed.
			for (File fileToMove : filesToMove) {
				move(fileToMove.toPath(), target, movedFiles, allMovedSourceFiles, true, replace, ignoreErrors);
			}
		}

		return new ActionResult<>(movedFiles);
	}

	private void move(Path source, Path target, List<File> movedFiles, List<File> allMovedSourceFiles, boolean addToResult, boolean replace, boolean ignoreErrors) throws InterruptedException, ActionExecutionException
	{
		// this can become a long process, so remember to allow task termination
		if (Thread.interrupted()) {
			// Thread.interrupted() clears the flag, so the thrown exception is the only trace of
			// the interrupt.
			throw new InterruptedException();
		} else {
			// The target becomes folder/name. Recursive calls pass this as the parent for the
			// children.
			target = Paths.get(target + File.separator + source.getFileName());

			boolean sourceExists = Files.exists(source);

			// ensure that the file actually exists
			if (sourceExists && !allMovedSourceFiles.contains(source.toFile())) {
				try {
					// set if a directory could not be moved as a whole and its contents have to be moved one by one
					boolean manualDirectoryMove = false;

					// An existing target without replace is skipped silently, as no error. A
					// directory's contents are still merged into it below.
					if (!Files.exists(target) || replace) {
						try {
							// try an atomic move first and fall back to a plain move if atomic moves are not supported
							try {
								// REPLACE_EXISTING is given even without replace, but then the
								// target does not exist anyway. A non-empty target directory fails
								// here and takes the manual path.
								Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
							} catch (AtomicMoveNotSupportedException error) {
								Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
							}

							// This marks the source as handled, so a later input naming it is
							// neither moved again nor reported as missing.
							allMovedSourceFiles.add(source.toFile());

							if (addToResult) {
								movedFiles.add(target.toFile());
							}
						} catch (IOException error) {
							// Only directories get the fallback of creating the target and moving
							// children one by one. Files go to the outer catch.
							if (!Files.isDirectory(source)) {
								throw error;
							}

							Files.createDirectories(target);
							manualDirectoryMove = true;
						}
					}

					// don't forget to move any sub-directories or files
					if (Files.isDirectory(source)) {
						// This is reached only when the source is still a directory, that is, the
						// whole move was skipped or failed.
						File[] files = source.toFile().listFiles();

						if (files != null) {
							for (File file : files) {
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}

								// Children never go into the result, only their top-level parent.
								move(file.toPath(), target, movedFiles, allMovedSourceFiles, false, replace, ignoreErrors);
							}
						} else {
							throw new IOException("Failed to read directory contents of " + source);
						}

						// if the "normal" operation failed and we got move sub-files and folders by force,
						// we can now remove the now empty original directory
						if (manualDirectoryMove) {
							// This fails with an IOException if any child was skipped or failed
							// under ignoreErrors, because the directory is then not empty.
							Files.deleteIfExists(source);

							allMovedSourceFiles.add(source.toFile());

							if (addToResult) {
								movedFiles.add(target.toFile());
							}
						}
					}
				} catch (IOException error) {
					if (!ignoreErrors) {
						throw new ActionExecutionException(getLocalizedString("action.MoveFilesAction.message.failedToMoveFileOrFolder", source));
					}
				}
			} else if (!sourceExists && !allMovedSourceFiles.contains(source.toFile()) && !ignoreErrors) {
				// A source that is gone but was moved earlier in this run counts as done, not
				// missing.
				throw new ActionExecutionException(getLocalizedString("action.MoveFilesAction.message.fileOrFolderDoesNotExist", source));
			}
		}
	}
}
