/*
 * Lists the volumes currently available on the machine by handing the context's platform to
 * FileSystemUtils. It fails with a localized unsupported-platform message on anything but macOS
 * and Windows, and it needs no input and reads no configuration.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.system.Platform;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.util.FileSystemUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Retrieve volumes action implementation.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveVolumesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveVolumesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_volumes.png",
        categories = { "variables", "filesAndFolders" }
)
public class RetrieveVolumesAction extends AbstractLocalizedSingleInputAction<Void, List<File>> {
    @Override
    public Action.ActionResult<List<File>> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final Void input
    ) throws InterruptedException, ActionExecutionException {
        // The platform comes from the action context rather than from the JVM, and both cases pass
        // the same false flag, so the two branches differ only in which Platform constant they
        // forward.
        switch (context.getPlatform()) {
            case MACOS:
                return new Action.ActionResult<List<File>>(FileSystemUtils.getAvailableVolumes(Platform.MACOS, false));
            case WINDOWS:
                return new Action.ActionResult<List<File>>(FileSystemUtils.getAvailableVolumes(Platform.WINDOWS, false));
            default:
                // Every platform other than the two above lands here, so the action never answers
                // an unsupported platform with an empty list.
                throw new ActionExecutionException(getLocalizedString("action.common.message.unsupportedPlatform"));
        }
    }
}
