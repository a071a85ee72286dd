/*
 * Hands out the first file of the input list as the action output and removes it from that list,
 * or jumps to the configured label when no file is left.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"filesAndFolders"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.TakeFileFromListAction",
		strictInput = true,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.TakeFileFromListActionConfigurator"
		)
public class TakeFileFromListAction implements Action<List<File>, Void, File> {
	public static final String LABEL = "label";

	@Override
	public ActionResult<File> run(final ActionContext context, final Map<String, Object> configuration, final List<File> files, final Void input2) throws InterruptedException, ActionExecutionException {
		if(files != null && files.size() > 0) {
			// remove(0) changes the given list. For [a, b], this call returns a and leaves [b], so
			// the next call with the same list returns b and the call after that jumps.
			return new ActionResult<File>(files.remove(0));
		} else {
			return new JumpResult<File>(null, (String) configuration.get(LABEL));
		}
	}
}
