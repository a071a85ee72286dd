/*
 * Turns a configured list of file name strings into File objects and returns them as the action
 * output, after replacing text variables in each name.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"filesAndFolders"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_specify_files.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyFilesActionConfigurator"
		)
public class SpecifyFilesAction extends AbstractLocalizedAction<Void, List<File>> {
	public static final String FILES = "files";

	@SuppressWarnings("unchecked")
	@Override
	public ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration, final Void input1) throws InterruptedException, ActionExecutionException {
		// Without the files setting the action fails with an exception rather than returning an
		// empty list.
		if(configuration.containsKey(FILES)) {
			final List<File> files = new ArrayList<>();

			// The setting is expected to hold a List of String. An empty list produces an empty
			// result list, and the order of the names is kept.
			final List<String> fileNames = (List<String>)configuration.get(FILES);
			for(final String fileName : fileNames) {
				files.add(new File(context.getActionToolbox().replaceTextVariables(fileName)));
			}
			
			return new ActionResult<List<File>>(files);
		}

		throw new ActionExecutionException("Action configuration is missing!");
	}
}
