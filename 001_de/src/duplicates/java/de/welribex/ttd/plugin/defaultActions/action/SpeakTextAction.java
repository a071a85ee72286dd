/*
 * Speaks the configured text aloud by starting an external speech process for the current platform
 * and waiting for it to finish, then passes the text on as the action's output. On macOS it runs
 * the say command, and on Windows it runs PowerShell with the System.Speech synthesizer. On any
 * other platform nothing is spoken, but the text is still returned.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"audio"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpeakTextAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_audio.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpeakTextActionConfigurator"
		)
public class SpeakTextAction implements Action<Void, Void, String> {
	public static final String TEXT = "text";

	@Override
	public ActionResult<String> run(final ActionContext context, final Map<String, Object> configuration, final Void input1, final Void input2) throws InterruptedException, ActionExecutionException {
		// A missing text setting makes the action return null instead of a result.
		if(configuration.get(TEXT) != null) {
			String textString = context.getActionToolbox().replaceTextVariables(configuration.get(TEXT).toString());
			// Text that is blank after variable replacement is not spoken, but it is still
			// returned below.
			if(!textString.trim().equals("")) {
				if(context.getPlatform() == Platform.MACOS) {
					// MacOS
					try {
						Runtime.getRuntime().exec(new String[] { "env", "LANG=UTF-8", "say", textString }).waitFor();
					} catch(IOException ignore) {
						ignore.printStackTrace();
					}
				} else if(context.getPlatform() == Platform.WINDOWS) {
					// Windows
					textString = textString.replace('"', ' ').replace('\'', ' ').replace('\r', ' ').replace('\n', ' ');
					List<String> options = new ArrayList<String>();
					options.add("PowerShell");
					options.add("-NonInteractive");
					options.add("-NoProfile");
					options.add("-Command");
					// The text sits inside a single-quoted PowerShell string literal, so quotes
					// and line breaks were turned into spaces just above. On Windows the returned
					// text is this altered version.
					options.add("Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('"+textString+"'); [Environment]::Exit(1);");
					ProcessBuilder builder = new ProcessBuilder(options);
					try {
						builder.start().waitFor();
					} catch(final IOException ignore) {
						ignore.printStackTrace();
					}
				}
			}

			// We return the output directly no matter what actually happened
			return new ActionResult<String>(textString);
		}
		
		return null;
	}
}
