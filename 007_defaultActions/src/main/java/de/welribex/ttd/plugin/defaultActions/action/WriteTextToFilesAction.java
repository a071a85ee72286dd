package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link WriteTextToFilesAction} is an action implementation to write text to one or multiple files. If the files do not
 * exist, they are created. The text is appended to the current content of the files.
 */
@ActionMetadata(copyright = "(c) 2018, 2019 Example Author", version = 1.0f, //
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.WriteTextToFilesActionConfigurator", //
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.WriteTextToFilesAction", //
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_write_text_to_files.png", //
	categories = { "filesAndFolders", "text" })
public class WriteTextToFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

    /**
     * {@link #TEXT} defines the name of the text configuration field.
     */
    public static final String TEXT = "text";

    /**
     * {@inheritDoc}
     */
    @Override
    public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration,
	    List<File> files) throws InterruptedException, ActionExecutionException {
	// Holds only the files written so far. It is returned empty when the text or the files are
	// missing.
	final List<File> processed = new ArrayList<>();

	//Do not convert or do anything if text or files were not defined.
	if (configuration.get(TEXT) == null || files == null) {
	    // This returns an empty result, not null, unlike the single-file action.
	    return new Action.ActionResult<>(processed);
	}

	//Determine text.
	final String textString = context.getActionToolbox().replaceTextVariables(configuration.get(TEXT).toString());

	//Write text to each file.
	for (File file : files) {
	    //Write text to file.
	    try (FileWriter writer = new FileWriter(file, true)) {
		// The same text is appended to every file, creating the file if it is missing, in the
		// platform default charset.
		writer.write(textString);
	    } catch (IOException exception) {
		// The first failing file stops the loop. Files before it keep the appended text, and the
		// partial list is not returned.
		throw new ActionExecutionException(getLocalizedString("action.WriteTextToFilesAction.message.failedToWriteToFile", file.getPath()));
	    }

	    //Add file to processed files.
	    processed.add(file);
	}

	//Return result.
	return new Action.ActionResult<>(processed);
    }

}
