/*
 * Returns the description of why a task was cancelled, as found in the context parameters under
 * the TaskCancellationDescription key, without using any input or configuration.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * An action that retrieves the cause of a recent task cancelation.
 */
@ActionMetadata(
        copyright = "(c) 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveCauseOfCancellationActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveCauseOfCancellationAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_cause_of_cancellation.png",
        categories = {"triggers", "variables", "tasks"})
public class RetrieveCauseOfCancellationAction extends
        AbstractLocalizedSingleInputAction<Void, String> {

    @Override
    public Action.ActionResult<String> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        // The parameter is read as it stands and cast to String; nothing checks that it is
        // present, so whatever get returns for a missing key is wrapped as the result.
        return new Action.ActionResult<String>((String) context.getParameters().get(
                "TaskCancellationDescription"));
    }

}
