/*
 * Turns a configured list of path strings into File objects for the next step of a run. The paths
 * are read from the configuration under the FILES key. Each path goes through the toolbox's text
 * variable replacement before its File is built, so placeholders are resolved on every run rather
 * than once when the action is configured.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action that returns a static set of files.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.2f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpecifyFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpecifyFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_specify_files.png",
		categories = {
				"filesAndFolders"
		}
)
public class SpecifyFilesAction
	extends AbstractLocalizedSingleInputAction<Void, List<File>>
{

	// Configuration key whose value must be a List of String paths; an empty list gives an empty
	// result list.
	public static final String	FILES	= "files";

	public SpecifyFilesAction() {
	}

	@Override
	public Action.ActionResult<List<File>> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1)
		throws InterruptedException, ActionExecutionException
	{
		// A missing key is the only case rejected here. A present value that is not a List fails
		// with a ClassCastException at the cast below, and a non-String element fails inside the
		// loop.
		if (pConfiguration.containsKey(FILES))
		{
			List<File> files = new ArrayList<File>();
			@SuppressWarnings("unchecked")
			List<String> filePathsToReturn = (List<String>) pConfiguration.get(FILES);
			for (String path : filePathsToReturn)
			{
				files.add(new File(pContext.getActionToolbox().replaceTextVariables(path)));
			}
			return new Action.ActionResult<List<File>>(files);
		}
		throw new ActionExecutionException("Action configuration is missing!");
	}

}
