/*
 * Sends each existing input file, in list order, to the platform's default print handler through
 * Desktop.print.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Print files (for example PDF or DOCX).
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Example Author",
		version = 1.1f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PrintFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PrintFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_print.png",
		categories = {
				"filesAndFolders"})
public class PrintFilesAction extends AbstractLocalizedSingleInputAction<List<File>, Void> {

	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<File> inputFiles) throws InterruptedException, ActionExecutionException {
		if(inputFiles != null) {
			for(File inputFile : inputFiles) {
				// A missing path stops the whole run with an error; files earlier in the list have
				// already been sent to print.
				if(inputFile.exists() == true) {
					// Directories are skipped without printing or reporting them.
					if(inputFile.isDirectory() == false) {
						try {
							Desktop.getDesktop().print(inputFile);
						} catch(IOException exception) {
							// The first print failure aborts the rest of the list.
							throw new ActionExecutionException(getLocalizedString("action.PrintFilesAction.message.failedToPrintFile", inputFile.getPath()));
						}
					}
				} else {
					throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", inputFile.getPath()));
				}
			}
		}

		// Null or empty input does nothing and returns no result.
		return null;
	}
}
