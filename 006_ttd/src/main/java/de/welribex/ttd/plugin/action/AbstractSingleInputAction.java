/*
 * Adapts the two-input Action contract for actions that take a single input: the second input is
 * typed Void and dropped, and the call is forwarded to a three-argument run that subclasses
 * implement.
 */
package de.welribex.ttd.plugin.action;

import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

public abstract class AbstractSingleInputAction<Input, Output> implements Action<Input, Void, Output> {

    @Override
    public ActionResult<Output> run(ActionContext context, Map<String, Object> parameters, Input input1, Void input2) throws InterruptedException, ActionExecutionException {
        // input2 can only be null because it is typed Void, so ignoring it loses nothing.
        return run(context, parameters, input1);
    }

    public abstract ActionResult<Output> run(ActionContext context, Map<String, Object> parameters, Input input) throws InterruptedException, ActionExecutionException;
}
