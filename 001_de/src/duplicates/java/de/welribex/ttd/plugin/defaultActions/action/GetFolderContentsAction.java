package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This action lists the contents of directories.
 */
@ActionMetadata(copyright = "(c) 2017 Example Author",
                version = 1.0f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.GetFolderContentsActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.GetFolderContentsAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_search_files.png",
                categories = {"filesAndFolders"})
public class GetFolderContentsAction extends AbstractFileHandlingAction<List<File>, List<File>>
{
	public static final String INCLUDE_SUBDIRECTORIES = "includeSubdirectories";

	@Override
	public ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> files) throws InterruptedException, ActionExecutionException
	{
		List<File> foundFiles = new ArrayList<>();

		if (files != null) {
			for (File file : files) {
				// Only directories are expanded. Anything else, including paths that don't exist,
				// passes through to the result unchanged.
				if (file.isDirectory()) {
					// A ProcessingException drops only this directory's results, because addAll
					// never runs; the other entries are still processed.
					try {
						// list all files and folders contained in the directory (including subdirectories, if wanted)
						File[] containedFiles = file.listFiles();

						// An unreadable directory is skipped silently.
						if (containedFiles != null) {
							// Subdirectories are included only when the setting is the string
							// "true".
							foundFiles.addAll(processFiles(containedFiles, DEFAULT_PROCESSOR, true, true, "true".equals(configuration.get(INCLUDE_SUBDIRECTORIES))));
						}
					} catch (ProcessingException error) {
						// we'll just try to process as many files as possible
					}
				} else {
					// simply add any files that came from a previous action
					foundFiles.add(file);
				}
			}
		}

		return new ActionResult<>(foundFiles);
	}
}
