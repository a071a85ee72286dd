package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * {@link WriteTextToFileAction} is an action implementation to write text to a file. If the file does not exist, it is
 * created. The text is appended to the current content of the file.
 */
@ActionMetadata(copyright = "(c) 2018, 2019 Example Author", version = 1.0f, //
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.WriteTextToFileActionConfigurator", //
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.WriteTextToFileAction", //
	icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_write_text_to_file.png", //
	categories = { "filesAndFolders", "text" })
public class WriteTextToFileAction extends AbstractLocalizedSingleInputAction<Void, File> {

    /**
     * {@link #TEXT} defines the name of the text configuration field.
     */
    public static final String TEXT = "text";

    /**
     * {@link #FILE} defines the name of the file configuration field.
     */
    public static final String FILE = "file";

    /**
     * {@inheritDoc}
     */
    @Override
    public Action.ActionResult<File> run(ActionContext context, Map<String, Object> configuration,
	    Void input) throws InterruptedException, ActionExecutionException {
	//Do not convert or do anything if text or file was not defined.
	if (configuration.get(TEXT) == null || configuration.get(FILE) == null) {
	    // Both fields must be set, and a missing one is reported by returning null rather than an
	    // empty result. TEXT may hold any object because it is rendered with toString, but FILE
	    // must hold a String.
	    return null;
	}

	//Determine text.
	final String textString = context.getActionToolbox().replaceTextVariables(configuration.get(TEXT).toString());

	//Determine file.
	final File file = new File(context.getActionToolbox().replaceTextVariables((String) configuration.get(FILE)));

	//Write text to file.
	try (FileWriter writer = new FileWriter(file, true)) {
	    // Append mode creates a missing file and keeps its existing content. No line break is
	    // added, and FileWriter uses the platform default charset.
	    writer.write(textString);
	} catch (IOException exception) {
	    // The message carries the file path as it stands after variable replacement.
	    throw new ActionExecutionException(getLocalizedString("action.WriteTextToFileAction.message.failedToWriteToFile", file.getPath()));
	}

	//Return result.
	return new Action.ActionResult<>(file);
    }

}
