/*
 * Returns the operating system name as the running Java runtime reports it, with no input or
 * configuration used.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

/**
 * An action that retrieves the name of the operating system platform.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RetrieveOperatingSystemNameActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RetrieveOperatingSystemNameAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_retrieve_os_name.png",
        categories = {"system", "variables"})
public class RetrieveOperatingSystemNameAction extends AbstractLocalizedSingleInputAction<Void, String> {

    @Override
    public Action.ActionResult<String> run(final ActionContext context,
            final Map<String, Object> configuration, final Void input)
            throws InterruptedException, ActionExecutionException {
        // The standard os.name system property is read on each run, so a value changed through
        // System.setProperty earlier in the process is what gets returned; it is the JVM's own
        // name for the system, not one of the Platform values the context offers.
        return new Action.ActionResult<String>(System.getProperty("os.name"));
    }

}
