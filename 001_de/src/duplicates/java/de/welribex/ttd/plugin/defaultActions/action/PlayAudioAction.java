/*
 * Plays a configured audio file through the JavaFX media player and blocks until playback stops,
 * showing progress as a percentage on the status line. JavaFX is started first by building a
 * JFXPanel on the Swing event thread, and a latch holds this thread until that is done. The player
 * is then polled every 100 ms until it reaches STOPPED or HALTED. The resolved file is the result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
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

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.PlayAudioActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.PlayAudioAction", //
  icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_audio.png", //
  categories = { "audio" })
public class PlayAudioAction extends AbstractLocalizedAction<Void, File> {
  public static final String FILE = "file";

  @Override
  public Action.ActionResult<File> run(final ActionContext context, final Map<String, Object> configuration, final Void input) throws InterruptedException, ActionExecutionException {
    // With no file key the action does nothing and returns null instead of a result.
    if (configuration.get(FILE) != null) {
      File file = new File(context.getActionToolbox().replaceTextVariables((String) configuration.get(FILE)));
      if (file.exists()) {
        final CountDownLatch fxStartupLatch = new CountDownLatch(1);
        // this is required to initialize JFX (which is required to use
        // MediaPlayer)
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            new JFXPanel();
            fxStartupLatch.countDown();
          }
        });
        // Waits for the Swing task, so the media classes below are used only after the JavaFX
        // runtime is up.
        fxStartupLatch.await();

        try {
          final Media media = new Media(file.toURI().toString());
          final MediaPlayer mediaPlayer = new MediaPlayer(media);
          // Stopping at the end of the media sets the status to STOPPED, which is what ends the
          // polling loop.
          mediaPlayer.setOnEndOfMedia(new Runnable() {

            @Override
            public void run() {
              mediaPlayer.stop();
            }
          });
          mediaPlayer.play();

          while ((mediaPlayer.getStatus() != MediaPlayer.Status.STOPPED) && (mediaPlayer.getStatus() != MediaPlayer.Status.HALTED)) {
            Duration currentDuration = mediaPlayer.getCurrentTime();
            Duration totalDuration = mediaPlayer.getMedia().getDuration();
            if ((currentDuration != null) && (totalDuration != null)) {
              // Both durations are doubles in milliseconds, so 1500 of 6000 gives 0.25, which
              // times 100 is shown as "25%".
              context.getActionToolbox().updateStatusText((int) ((currentDuration.toMillis() / totalDuration.toMillis()) * 100) + "%");
            } else {
              context.getActionToolbox().updateStatusText("");
            }
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Playback is stopped before the interrupt is rethrown, so the audio does not
              // outlive the cancelled action.
              mediaPlayer.stop();
              throw e;
            }
          }
        } catch (RuntimeException e) {
          // MediaException inherits from RuntimeException
          throw new ActionExecutionException(getLocalizedString("action.PlayAudioAction.message.unsupportedMediaFormat"));
        }
      } else {
        throw new ActionExecutionException(getLocalizedString("action.PlayAudioAction.message.fileNotFound", file.getPath()));
      }
      return new Action.ActionResult<>(file);
    }
    return null;
  }

}
