/*
 * Outputs the size of the input list as a BigInteger. When the condition is enabled, it compares
 * that size with a configured count using one of six operators. A true comparison returns a
 * JumpResult to the configured label that still carries the size; otherwise a plain result is
 * returned. A null list raises a localized error.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckCollectionSizeActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckCollectionSizeAction",
	categories = {
			"conditions"
	})
public class CheckCollectionSizeAction extends AbstractLocalizedAction<List<Object>, BigInteger> {
	
	public static final String CONDITION_ENABLED = "conditionEnabled";
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	public static final String OPERATOR = "operator";
	public static final String ELEMENT_COUNT = "elementCount";
	
	// Variable-values should be the same as through configuration
	public static final String OPERATOR_EQUALS = "equals";
	public static final String OPERATOR_NOT_EQUAL = "not_equal";
	public static final String OPERATOR_LARGER_THAN = "larger_than";
	public static final String OPERATOR_LARGER_THAN_OR_EQUAL = "larger_than_or_equal";
	public static final String OPERATOR_LESS_THAN = "less_than";
	public static final String OPERATOR_LESS_THAN_OR_EQUAL = "less_than_or_equal";
	

	@Override
	public ActionResult<BigInteger> run(ActionContext context, Map<String, Object> configuration, List<Object> input) throws InterruptedException, ActionExecutionException {
		if (input != null) {
			int size = input.size();
			
			// Only the exact string "true" enables the check; otherwise the size is returned
			// without any comparison.
			if ("true".equals(configuration.get(CONDITION_ENABLED))) {
				int conditionCount = 0;
	
				if (configuration.containsKey(ELEMENT_COUNT)) {
					// A missing count keeps 0, and non-numeric text throws NumberFormatException
					// out of run.
					conditionCount = Integer.parseInt((String) configuration.get(ELEMENT_COUNT));
				}
					
				boolean conditionFulfilled = false;
				
				// A null operator throws NullPointerException in the switch, while an unknown
				// operator matches no case and leaves the condition false. Example: size 3, count
				// 5 and "less_than" give 3 < 5, which is true, so run jumps.
				switch ((String) configuration.get(OPERATOR)) {
					case OPERATOR_EQUALS:
						conditionFulfilled = size == conditionCount;
						break;
						
					case OPERATOR_NOT_EQUAL:
						conditionFulfilled = size != conditionCount;
						break;
						
					case OPERATOR_LARGER_THAN:
						conditionFulfilled = size > conditionCount;
						break;
						
					case OPERATOR_LARGER_THAN_OR_EQUAL:
						conditionFulfilled = size >= conditionCount;
						break;
						
					case OPERATOR_LESS_THAN:
						conditionFulfilled = size < conditionCount;
						break;
						
					case OPERATOR_LESS_THAN_OR_EQUAL:
						conditionFulfilled = size <= conditionCount;
						break;
				}
				
				if (conditionFulfilled) {
					return new JumpResult<BigInteger>(BigInteger.valueOf(size), (String) configuration.get(JUMP_TO_LABEL));
				}
			}
			
			return new ActionResult<BigInteger>(BigInteger.valueOf(size)); 
		}
	
		// This is reached only when the input is null; an empty list is valid and reports size 0.
		throw new ActionExecutionException(getLocalizedString("action.CheckCollectionSizeAction.message.collectionIsUndefined"));
	}
}
