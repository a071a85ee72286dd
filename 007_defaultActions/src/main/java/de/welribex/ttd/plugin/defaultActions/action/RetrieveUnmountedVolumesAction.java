/*
 * Returns the list of unmounted volumes that the running context holds under the
 * "UnmountedVolumes" parameter. It takes no input and reads nothing from its configuration.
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
 * Retrieve unmounted volumes action.
 */
@ActionMetadata(
        copyright = "(c) 2018, 2019 Sam Sample",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveUnmountedVolumesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveUnmountedVolumesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_unmounted_volumes.png",
        categories = { "triggers", "variables", "filesAndFolders" }
)
public class RetrieveUnmountedVolumesAction extends AbstractLocalizedSingleInputAction<Void, List<File>> {
    @Override
    public Action.ActionResult<List<File>> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final Void input
    ) throws InterruptedException, ActionExecutionException {
        // A fresh list is returned, so callers that change the result leave the context's own list
        // untouched, and an absent parameter gives an empty list rather than null.
        final List<File> unmountedVolumes = new ArrayList<>();
        if (context.getParameters().containsKey("UnmountedVolumes")) {
            // The cast is unchecked: a value that is not a List throws ClassCastException here,
            // and a null value makes addAll throw NullPointerException.
            unmountedVolumes.addAll((List<File>) context.getParameters().get("UnmountedVolumes"));
        }
        return new Action.ActionResult<List<File>>(unmountedVolumes);
    }
}
