/*
 * Marks each existing input file read-only with File.setReadOnly and returns only the files for
 * which the call succeeded, in input order. Missing files and files the call could not change are
 * dropped without an error. Comparing the input and output sizes shows how many files were not
 * protected.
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
 * Write protect files.
 */
@ActionMetadata(
		copyright = "(c) 2018, 2019 Jane Doe",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.WriteProtectFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.WriteProtectFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_write_protect_files.png",
		categories = {
				"filesAndFolders"
		}
)
public class WriteProtectFilesAction
	extends AbstractLocalizedSingleInputAction<List<File>, List<File>>
{

	public WriteProtectFilesAction() {
	}

	@Override
	public Action.ActionResult<List<File>> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			List<File> pInput1)
		throws InterruptedException, ActionExecutionException
	{
		List<File> writeProtectedFiles = new ArrayList<File>();

		// A null input list yields an empty result rather than null.
		if (pInput1 != null)
		{

			for (File file : pInput1)
			{
				// The following instruction might throw a java.lang.SecurityException,
				// we allow this and will stop the execution.
				if (file.exists() && file.setReadOnly())
				{
					writeProtectedFiles.add(file);
				}
			}

		}

		// The result is a new list; the input list itself is not modified.
		return new Action.ActionResult<List<File>>(writeProtectedFiles);
	}

}
