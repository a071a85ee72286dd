/*
 * Declares the generic action contract, which takes a context, a parameter map and two typed
 * inputs and returns a result wrapper. The plain result carries a return value, and the jump
 * variant adds either a label or a fixed start or end target.
 */
package de.welribex.ttd.plugin.action;

import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;

public interface Action<Input1, Input2, Output> {
    ActionResult<Output> run(ActionContext context, Map<String, Object> parameters, Input1 input1, Input2 input2) throws InterruptedException, ActionExecutionException;

    class ActionResult<Output> {
        private Output returnValue;

        public ActionResult(Output returnValue) {
            this.returnValue = returnValue;
        }

        public Output getReturnValue() {
            return returnValue;
        }
    }

    /**
     * Each constructor sets just one of target and targetLabel, so the other getter returns null.
     */
    class JumpResult<Output> extends ActionResult<Output> {

        private Target target;
        private String targetLabel;

        public JumpResult(Output returnValue, String targetLabel) {
            super(returnValue);
            this.targetLabel = targetLabel;
        }

        public JumpResult(Output returnValue, Target target) {
            super(returnValue);
            this.target = target;
        }

        public Target getTarget() {
            return target;
        }

        public String getTargetLabel() {
            return targetLabel;
        }

        /**
         * These are fixed jump destinations, used by the constructor that takes no label.
         */
        public static enum Target {
            WORKFLOW_START,
            WORKFLOW_END
        }
    }
}
