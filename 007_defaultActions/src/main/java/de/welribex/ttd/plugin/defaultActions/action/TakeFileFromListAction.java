package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Takes the next file from a list.
 * <p>
 * Returns {@link JumpResult}s, if file list has been emptied, otherwise the next file.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.TakeFileFromListActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.TakeFileFromListAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_take_file_from_list.png",
		categories = {
				"filesAndFolders"
		},
		strictInput = true
)
public class TakeFileFromListAction
	implements Action<List<File>, Void, File>
{

	// Configuration key of the label to jump to once the list is exhausted.
	public static final String	LABEL	= "label";

	public TakeFileFromListAction() {
	}

	// The raw cast lets a JumpResult be returned where ActionResult<File> is declared.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ActionResult<File> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			List<File> pInput1,
			Void pInput2)
		throws InterruptedException, ActionExecutionException
	{
		// remove(0) shrinks the caller's list, so repeated runs on the same list hand out each
		// file once, in order. A null list and an empty list both jump to the label.
		if (pInput1 != null && pInput1.isEmpty() == false)
		{
			// Return next file from list
			return new ActionResult<File>(pInput1.remove(0));
		}
		else
		{
			// List is empty, jump to the configured label
			return (ActionResult) new JumpResult(null, (String) pConfiguration.get(LABEL));
		}
	}
}
