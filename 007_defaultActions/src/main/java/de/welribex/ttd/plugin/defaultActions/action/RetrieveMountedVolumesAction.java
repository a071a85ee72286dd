/*
 * Returns the list of mounted volumes that the caller placed in the context parameters under the
 * MountedVolumes key, as a new list of files.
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
 * An action that retrieves the mounted volumes passed in the context parameters.
 */
@ActionMetadata(
        copyright = "(c) 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveMountedVolumesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveMountedVolumesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_mounted_volumes.png",
        categories = {"triggers", "variables", "filesAndFolders"})
public class RetrieveMountedVolumesAction extends AbstractLocalizedSingleInputAction<Void, List<File>> {

    @Override
    public Action.ActionResult<List<File>> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input) throws InterruptedException,
            ActionExecutionException {
        // Starting from an empty list means the result is never null: with no MountedVolumes
        // parameter the action returns an empty list.
        List<File> mountedVolumes = new ArrayList<File>();
        if (context.getParameters().containsKey("MountedVolumes")) {
            // The parameter is cast to a list of files without a check, and its elements are
            // copied into the new list, so changes to the returned list do not touch the
            // parameter's own list.
            mountedVolumes.addAll((List<File>) context.getParameters().get("MountedVolumes"));
        }
        return new Action.ActionResult<List<File>>(mountedVolumes);
    }

}
