/*
 * Sets the desktop picture to the given file after checking that a file was given, exists and is
 * not a folder. On macOS it runs an AppleScript through osascript; on Windows it calls user32's
 * SystemParametersInfo through the JNA binding declared in SPI. Any other platform fails with a
 * localized message, and an IOException becomes a failed-to-process error naming the file.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Set desktop background action implementation.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SetDesktopBackgroundActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SetDesktopBackgroundAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_set_desktop_background_image.png"
)
public class SetDesktopBackgroundAction extends AbstractLocalizedSingleInputAction<File, Void> {
    @Override
    public Action.ActionResult<Void> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final File backgroundFile
    ) throws InterruptedException, ActionExecutionException {
        // Check if file was specified
        if (backgroundFile == null) {
            throw new ActionExecutionException(getLocalizedString("action.common.message.noFileSpecified"));
        }
        // Check if file exists
        if (!backgroundFile.exists()) {
            throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", backgroundFile.getPath()));
        }
        // Check if file is a folder
        if (backgroundFile.isDirectory()) {
            throw new ActionExecutionException(getLocalizedString("action.common.message.specifiedFileIsFolder", backgroundFile.getPath()));
        }
        try {
            if (context.getPlatform() == Platform.MACOS) {
                // The path travels as a separate argument that the script reads as item 1 of argv,
                // so characters in the path are never parsed as script text; env starts osascript
                // with LANG=UTF-8 in its environment.
                final Process process = Runtime.getRuntime().exec(new String[] { "env", "LANG=UTF-8", "osascript", "-e", "on run(argv)\n  tell application \"System Events\"\n    tell current desktop\n      set picture to (item 1 of argv)\n    end tell\n  end tell\nend", backgroundFile.getPath() });
                // Blocking here means the action finishes only after osascript has exited; an
                // interrupt during the wait propagates as InterruptedException.
                process.waitFor();
            } else if (context.getPlatform() == Platform.WINDOWS) {
                // SPI.INSTANCE is first touched on this branch, so user32 is loaded only when a
                // Windows desktop is set; the flags 1 | 2 = 3 ask Windows to save the setting to
                // the user profile and broadcast the change.
                SPI.INSTANCE.SystemParametersInfo(
                        new WinDef.UINT_PTR(SPI.SPI_SETDESKWALLPAPER),
                        new WinDef.UINT_PTR(0),
                        backgroundFile.getPath(),
                        new WinDef.UINT_PTR(SPI.SPIF_UPDATEINIFILE | SPI.SPIF_SENDWININICHANGE)
                );
            } else {
                // This ActionExecutionException is not an IOException, so it passes the catch
                // below unchanged.
                throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
            }
            // The whole result is null here, not an ActionResult holding null.
            return null;
        } catch (IOException exception) {
            // On the paths shown, only Runtime.exec on macOS declares IOException.
            throw new ActionExecutionException(getLocalizedString("action.common.message.failedToProcess", backgroundFile.getPath()));
        }
    }

    // Native binding for the SystemParametersInfo function of user32
    public interface SPI extends StdCallLibrary {
        /**
         * Action code that tells SystemParametersInfo to change the desktop wallpaper.
         */
        long SPI_SETDESKWALLPAPER = 20;
        long SPIF_UPDATEINIFILE = 1;
        long SPIF_SENDWININICHANGE = 2;

        // Load user32.dll file
        SPI INSTANCE = (SPI) Native.loadLibrary("user32", SPI.class, new HashMap<String, Object>() {
            {
                // The Unicode type mapper passes Java strings to Windows as wide-character
                // strings.
                put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
                // The Unicode function mapper binds the method below to the wide-character
                // SystemParametersInfoW entry point.
                put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
            }
        });

        /**
         * The boolean reports whether Windows accepted the call; run does not read it.
         */
        boolean SystemParametersInfo(WinDef.UINT_PTR action, WinDef.UINT_PTR parameter, String path, WinDef.UINT_PTR flags);
    }
}
