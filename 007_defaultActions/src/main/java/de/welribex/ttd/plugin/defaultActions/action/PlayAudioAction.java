/*
 * Plays a configured audio file with JavaFX media and blocks until playback ends, reporting
 * progress as a percentage in the status text. The JavaFX toolkit is first initialized on the
 * Swing event thread and awaited through a latch; a MediaPlayer is then polled until it is stopped
 * or halted.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.embed.swing.JFXPanel;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

/**
 * Plays an audio file.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Example Author",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PlayAudioActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PlayAudioAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_audio.png",
		categories = {
				"audio"})
public class PlayAudioAction extends AbstractLocalizedSingleInputAction<Void, File> {

	public static final String FILE = "file";

	@Override
	public ActionResult<File> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		if(configuration.get(FILE) != null) {
			File fileToPlay = new File(context.getActionToolbox().replaceTextVariables((String) configuration.get(FILE)));

			if(fileToPlay.exists() == true) {
				// The latch makes the action thread wait until the toolkit exists, since the Media
				// and MediaPlayer below depend on it.
				CountDownLatch fxStartupLatch = new CountDownLatch(1);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Creating a JFXPanel initializes the JavaFX toolkit
						@SuppressWarnings("unused")
						JFXPanel fxPanel = new JFXPanel();
						fxStartupLatch.countDown();
					}
				});

				fxStartupLatch.await();

				// Play the music
				try {
					Media media = new Media(fileToPlay.toURI().toString());
					MediaPlayer mediaPlayer = new MediaPlayer(media);
					// Stopping at the end of the media sets the STOPPED status that ends the
					// polling loop.
					mediaPlayer.setOnEndOfMedia(new Runnable() {
						@Override
						public void run() {
							mediaPlayer.stop();
						}
					});
					mediaPlayer.play();

					// Polls every 100 ms; a HALTED player also ends the loop.
					while(mediaPlayer.getStatus() != MediaPlayer.Status.STOPPED && mediaPlayer.getStatus() != MediaPlayer.Status.HALTED) {
						Duration currentDuration = mediaPlayer.getCurrentTime();
						Duration totalDuration = mediaPlayer.getMedia().getDuration();

						if(currentDuration != null && totalDuration != null) {
							// Example: at 30000 ms of 120000 ms this shows 25%. When either time
							// is null, the status text is cleared instead.
							context.getActionToolbox().updateStatusText(((int) ((currentDuration.toMillis() / totalDuration.toMillis()) * 100.0)) + "%");
						} else {
							context.getActionToolbox().updateStatusText("");
						}

						try {
							Thread.sleep(100);
						} catch(InterruptedException exception) {
							// The player is stopped before the interrupt is rethrown, so sound
							// does not continue after the action is cancelled;
							// InterruptedException is not a RuntimeException and passes the catch
							// below.
							mediaPlayer.stop();
							throw exception;
						}
					}

					return new ActionResult<File>(fileToPlay);
				} catch(RuntimeException exception) { // Unsupported Media Format
					throw new ActionExecutionException(getLocalizedString("action.PlayAudioAction.message.unsupportedMediaFormat"));
				}
			}
			// Reached only when the file does not exist; every playing path returns or throws
			// above.
			throw new ActionExecutionException(getLocalizedString("action.PlayAudioAction.message.fileNotFound", fileToPlay.getPath()));
		}

		return null;
	}
}
