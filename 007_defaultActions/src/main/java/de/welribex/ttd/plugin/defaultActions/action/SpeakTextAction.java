/*
 * Speaks configured text aloud, using say on macOS and the System.Speech synthesizer through
 * PowerShell on Windows, and returns the expanded text. A static lock and a shared speaker count
 * coordinate concurrent runs. By default a run waits until no other speech is active and holds the
 * lock while speaking, so such runs speak one at a time. With clutter prevention set to false, a
 * run holds the lock only long enough to register itself, then speaks alongside others.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Jon Sample", version = 1.1f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SpeakTextActionConfigurator", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SpeakTextAction", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_audio.png", categories = { "audio", "text" })
public class SpeakTextAction extends AbstractLocalizedSingleInputAction<Void, String> {

	public static final String TEXT = "text";
	public static final String PREVENT_VOICE_CLUTTER = "preventVoiceClutter";

	private static final String ERROR_MESSAGE = "action.SpeakTextAction.message.failedToSpeakText";
	private static final Lock SPEAK_LOCK = new ReentrantLock();

	// Counts the runs that are currently speaking without clutter prevention; the waiting branch
	// polls it.
	private static AtomicInteger speakers = new AtomicInteger(0);

	@Override
	public Action.ActionResult<String> run(ActionContext actionContext, Map<String, Object> actionSettings, Void input)
			throws InterruptedException, ActionExecutionException {
		if (actionSettings.get(TEXT) != null) {
			String textString = actionContext.getActionToolbox().replaceTextVariables(actionSettings.get(TEXT).toString());

			// Only the exact string false turns prevention off; a missing value or any other value
			// keeps it on.
			if (!"false".equals(actionSettings.get(PREVENT_VOICE_CLUTTER))) {
				SPEAK_LOCK.lockInterruptibly();
				try {
					// Polls every 100 ms while holding the lock, so no new non-preventing run can
					// register until this one has spoken.
					while (speakers.get() > 0) {
						Thread.sleep(100L);
					}
					speakText(actionContext, textString);
				} finally {
					SPEAK_LOCK.unlock();
				}
			} else {
				SPEAK_LOCK.lockInterruptibly();
				try {
					// The count is raised while the lock is held, so a preventing run that holds
					// the lock sees every registered speaker. Releasing the lock before speaking
					// lets other runs join in.
					speakers.getAndIncrement();
					SPEAK_LOCK.unlock();
					speakText(actionContext, textString);
				} finally {
					speakers.getAndDecrement();
				}
			}
			return new Action.ActionResult<String>(textString);
		}
		return null;
	}

	private void speakText(ActionContext actionContext, String textString) throws ActionExecutionException, InterruptedException {
		// Only speech 'real text'...
		if (!textString.trim().equals("")) {
			if (actionContext.getPlatform() == Platform.MACOS) {
				List<String> optionString = new ArrayList<String>();
				optionString.add("env");
				optionString.add("LANG=UTF-8");
				optionString.add("say");
				optionString.add(textString);
				try {
					// On macOS a nonzero exit code from say counts as failure.
					if (runCommand(optionString) != 0) {
						throw new ActionExecutionException(getLocalizedString(ERROR_MESSAGE));
					}
				} catch (IOException ignore) {
					throw new ActionExecutionException(getLocalizedString(ERROR_MESSAGE));
				}
			} else if (actionContext.getPlatform() == Platform.WINDOWS) {
				// Quotes and line breaks become spaces because the text is placed inside a
				// single-quoted PowerShell string.
				textString = textString.replace('"', ' ').replace('\'', ' ').replace('\r', ' ').replace('\n', ' ');
				// PowerShell also treats typographic single quotes as string delimiters
				textString = textString.replace('\u2018', ' ').replace('\u2019', ' ').replace('\u201A', ' ').replace('\u201B', ' ');
				List<String> optionString = new ArrayList<String>();
				optionString.add("PowerShell");
				optionString.add("-NonInteractive");
				optionString.add("-NoProfile");
				optionString.add("-Command");
				optionString.add(new StringBuilder()
						.append("Add-Type -AssemblyName System.Speech; ")
						.append("(New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('")
						.append(textString)
						.append("'); [Environment]::Exit(1);")
						.toString());
				try {
					// On Windows the exit code is not checked, so only a failure to start the
					// process raises an error.
					runCommand(optionString);
				} catch (IOException ignore) {
					throw new ActionExecutionException(getLocalizedString(ERROR_MESSAGE));
				}
			}
		}
	}

	private int runCommand(List<String> optionString) throws IOException, InterruptedException {
		Process process = null;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(optionString);
			process = processBuilder.start();
			return process.waitFor();
		} catch (InterruptedException interruptedException) {
			if (process != null) {
				// On interruption the child process is destroyed, so the speech stops with the
				// action, and then the interrupt is rethrown.
				process.destroy();
			}
			throw interruptedException;
		}
	}

}
