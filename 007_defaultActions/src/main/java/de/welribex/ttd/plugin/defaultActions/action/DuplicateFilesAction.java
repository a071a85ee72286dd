/*
 * Copies each input file or folder next to itself under a new name and returns the created copies
 * in input order. duplicate picks the first free target name and copies the entry with its
 * attributes. For a folder, it copies the direct children into the new folder through
 * CopyFilesAction.copy. With ignoreErrors set, missing sources and failed copies are skipped
 * instead of failing the action.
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
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author",
				version = 1.1f,
				configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DuplicateFilesActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DuplicateFilesAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_copy.png",
				categories = { "filesAndFolders" })
public class DuplicateFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {
	
	public static final String IGNORE_ERRORS = "ignoreErrors";
	
	@Override
	public Action.ActionResult<List<File>> run(ActionContext actionContext, Map<String, Object> actionConfiguration, List<File> filesToDuplicate) throws InterruptedException, ActionExecutionException {
		List<File> duplicatedFiles = new ArrayList<>();
		
		if (filesToDuplicate != null) {
			boolean ignoreErrors = "true".equals(actionConfiguration.get(IGNORE_ERRORS));
			for (File fileToDuplicate : filesToDuplicate) {
				// Interruption is checked only between top-level entries, and Thread.interrupted
				// clears the flag before the exception is thrown.
				if (Thread.interrupted()) throw new InterruptedException();
				duplicate(fileToDuplicate.toPath(), duplicatedFiles, ignoreErrors);
			}
		}
		
		return new Action.ActionResult<>(duplicatedFiles);
	}
	
	private void duplicate(Path source, List<File> duplicatedFiles, boolean ignoreErrors) throws InterruptedException, ActionExecutionException {
		
		boolean exists = Files.exists(source);
		
		if (exists) {
			
			int copyNumber = 0;
			Path target = null;
			// This tries numbered names until one does not exist. For source a.txt and the
			// localized copy label <copy>, the candidates are "a.txt <copy>", then "a.txt <copy>
			// 2", "a.txt <copy> 3" and so on.
			while (target == null || Files.exists(target)) {
				copyNumber += 1;
				target = Paths.get(source + " " + getLocalizedString("action.DuplicateFilesAction.label.copy") + (copyNumber > 1 ? " " + copyNumber : ""));
			}
			
			try {
				
				// For a folder, this creates only the empty folder; its contents are copied below.
				Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				
				// The target is recorded before any folder contents are copied, so with
				// ignoreErrors set a partly copied folder is still returned.
				duplicatedFiles.add(target.toFile());
				
				if (Files.isDirectory(source)) {
					File[] files = source.toFile().listFiles();
					if (files != null) {
						for (File file : files) {
							CopyFilesAction.copy(file.toPath(), target, new ArrayList<>(), new ArrayList<>(), false, false, ignoreErrors);
						}
					} else {
						// An unreadable folder listing is routed into the same error handling as a
						// failed copy, reporting the target path.
						throw new IOException("Failed to read directory contents of " + source);
					}
				}
				
			} catch (IOException error) {
				if (!ignoreErrors) throw new ActionExecutionException(getLocalizedString("action.DuplicateFilesAction.message.failedToDuplicateFileOrFolder", target));
			}
			
		} else {
			
			if (!ignoreErrors) throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", source));
			
		}
	}
	
}
