package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action implementation for moving the files specified as the input of the action to a target folder.
 */

@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Example Author",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.MoveFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.MoveFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_move.png",
        categories = { "filesAndFolders" }
)
public class MoveFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

    public static final String TARGET_FOLDER = "targetFolder";
    // The REPLACE_EXISTING and IGNORE_ERRORS flags are enabled only by the string "true".
    public static final String REPLACE_EXISTING = "replaceExisting";
    public static final String IGNORE_ERRORS = "ignoreErrors";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionResult<List<File>> run(ActionContext actionContext,
                                        Map<String, Object> configuration,
                                        List<File> filesToMove
    ) throws InterruptedException, ActionExecutionException {
        List<File> movedFiles = new ArrayList<>();

        // A null or empty input returns an empty list without creating the target folder.
        if ((filesToMove != null) && (!filesToMove.isEmpty())) {
            boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));
            boolean replace = "true".equals(configuration.get(REPLACE_EXISTING));

            Path target = Paths.get(actionContext.getActionToolbox().replaceTextVariables((String) configuration.get(TARGET_FOLDER)));

            try {
                // Missing parent folders are created too. An existing directory at the target is
                // not an error.
                Files.createDirectories(target);
            } catch (IOException error) {
                throw new ActionExecutionException(getLocalizedString("action.common.message.failedToCreateFolder", target));
            }

            // This list is shared by every call in this run. A source listed twice is skipped
            // silently the second time instead of being reported as missing.
            List<File> allMovedSourceFiles = new ArrayList<>();

            for (File fileToMove : filesToMove) {
                // Only top-level items go into the result. The contents of moved folders are not
                // added.
                move(fileToMove.toPath(), target, movedFiles, allMovedSourceFiles, true, replace, ignoreErrors);
            }
        }

        return new ActionResult<>(movedFiles);
    }

    /**
     * Moves the file or folder specified by the <code>source</code> path into the folder at the <code>target</code> path.
     * All files that are successfully moved will additionally be added to the list of moved files that is passed as the
     * <code>movedFiles</code> parameter if <code>addToResult</code> is set. The list of all moved source files is needed
     * to avoid duplicate moves with this method being called recursively.
     *
     * @param source path to the file or folder to move
     * @param target path to the folder to move the file or folder to
     * @param movedFiles list to add all successfully moved files to
     * @param allMovedSourceFiles list of all source files and folders that have already been moved
     * @param addToResult whether the moved file or folder is added to <code>movedFiles</code>
     * @param replace whether existing files and folders at the target are replaced
     * @param ignoreErrors whether errors are ignored instead of aborting the action
     *
     * @throws InterruptedException if the current thread has been interrupted
     * @throws ActionExecutionException if moving fails and errors are not ignored
     */
    private void move(Path source, Path target, List<File> movedFiles, List<File> allMovedSourceFiles, boolean addToResult, boolean replace, boolean ignoreErrors) throws InterruptedException, ActionExecutionException {
        // The interrupt check runs for every item, recursive calls included, so a large tree can
        // be cancelled part way.
        if (Thread.interrupted())
            throw new InterruptedException();

        // The target names the folder, so the item keeps its own name inside it. For example,
        // /a/report.txt moved to /b becomes /b/report.txt.
        target = Paths.get(target + File.separator + source.getFileName());
        // A missing source is an error unless errors are ignored or this run already moved it.
        boolean exists = Files.exists(source);

        // Make sure source exists and has not been moved before
        if ( exists && !allMovedSourceFiles.contains(source.toFile()) ) {
            try {
                boolean manualDirectoryMove = false;

                // When errors are ignored, an existing target is left in place. A source directory
                // still falls through to the loop below, which moves its children into the
                // existing target.
                if ((Files.exists(target)) && (!replace)) {
                    if (!ignoreErrors)
                        throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderExists", target.toFile().getPath()));
                } else {
                    /**
                     * Sadly the StandardCopyOption 'replace_existing' does not override the recursion exception when a source
                     * directory with contained files and directories is moved to a target directory with the same structure:
                     *      java.nio.file.DirectoryNotEmptyException
                     * so we need to take care of this ourselves as there seems to be no elegant solution to this problem...
                     */
                    try {
                        try {
                            // An atomic move is tried first. If the file store cannot do one, a
                            // plain move is used.
                            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        } catch (AtomicMoveNotSupportedException error) {
                            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                        }

                        allMovedSourceFiles.add(source.toFile());
                        if (addToResult)
                            movedFiles.add(target.toFile());
                    } catch (IOException exception) {
                        // For a directory, any failed move is turned into a manual move: create
                        // the target, move the children one by one, then delete the source. Errors
                        // for plain files are rethrown to the handlers below.
                        if (Files.isDirectory(source)) {
                            Files.createDirectories(target);
                            manualDirectoryMove = true;
                        } else
                            throw exception;
                    }
                }

                // After a successful whole move, the source no longer exists, so this loop runs
                // only for manual moves or ignored existing targets.
                if (Files.isDirectory(source)) {
                    File[] files = source.toFile().listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (Thread.interrupted())
                                throw new InterruptedException();

                            // Children go into this item's target path, and they are not added to
                            // the result.
                            move(file.toPath(), target, movedFiles, allMovedSourceFiles, false, replace, ignoreErrors);
                        }
                    } else
                        throw new IOException("Failed to read directory contents of " + source);
                }

                if (manualDirectoryMove) {
                    // If a child stayed behind, for example because errors are ignored,
                    // deleteIfExists throws DirectoryNotEmptyException. That goes to the
                    // IOException handler, and the folder is not recorded as moved.
                    Files.deleteIfExists(source);

                    allMovedSourceFiles.add(source.toFile());
                    if (addToResult)
                        movedFiles.add(target.toFile());
                }
            } catch (AccessDeniedException exception) {
                // This handler must stay ahead of the IOException handler because
                // AccessDeniedException is a subclass of it.
                if (!ignoreErrors)
                    throw new ActionExecutionException(getLocalizedString("action.common.message.accessDenied", exception.getLocalizedMessage()));
            } catch (IOException exception) {
                if (!ignoreErrors)
                    throw new ActionExecutionException(getLocalizedString("action.MoveFilesAction.message.failedToMoveFileOrFolder", source));
            }
        }
        else if ((!exists) && (!allMovedSourceFiles.contains(source.toFile())) && (!ignoreErrors))
            throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", source));
    }
}
