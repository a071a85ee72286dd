/*
 * Returns the size of the input list as the action's value and, when the config enables the check,
 * compares that size with a configured count using the chosen operator. If the comparison holds,
 * the result becomes a jump to a configured label or to the workflow end. If it fails or the check
 * is off, the size comes back as a plain result. A null list is rejected with a localized error
 * before anything else is read.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

@ActionMetadata(
		copyright="(c) 2017, 2018, 2019 Max Mustermann",
		version=1.1f,
		configurator="de.welribex.ttd.plugin.defaultActions.ui.configurator.CheckCollectionSizeActionConfigurator",
		properties="de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CheckCollectionSizeAction",
		icon="/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_check_collection_size.png",
		categories={"conditions"})
public class CheckCollectionSizeAction extends AbstractLocalizedSingleInputAction<List<Object>, BigInteger> {
	// Config keys and their expected values: ACTION_JUMP_TO_LABEL is a value of the ACTION entry,
	// while JUMP_TO_LABEL is the key that holds the label name, though both are the same string.
	public static final String ACTION = "action";
	public static final String ACTION_FINISH_EXECUTION = "finishExecution";
	public static final String ACTION_JUMP_TO_LABEL = "jumpToLabel";
	
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	
	public static final String CONDITION_ENABLED = "conditionEnabled";
	public static final String OPERATOR = "operator";
	public static final String ELEMENT_COUNT = "elementCount";
	public static final String OPERATOR_EQUALS = "equals";
	public static final String OPERATOR_NOT_EQUAL = "not_equal";
	public static final String OPERATOR_LARGER_THAN = "larger_than";
	public static final String OPERATOR_LARGER_THAN_OR_EQUAL = "larger_than_or_equal";
	public static final String OPERATOR_LESS_THAN = "less_than";
	public static final String OPERATOR_LESS_THAN_OR_EQUAL = "less_than_or_equal";
	
	@Override
	public ActionResult<BigInteger> run(ActionContext context, Map<String,Object> config, List<Object> elements)
			throws InterruptedException, ActionExecutionException {
		if (elements==null) {
			throw new ActionExecutionException(getLocalizedString("action.CheckCollectionSizeAction.message.collectionIsUndefined"));
		}
		final int size = elements.size();
		// Only the exact String "true" enables the check; a missing entry or a Boolean value
		// leaves it off.
		if ("true".equals(config.get(CONDITION_ENABLED))) {
			int elementCount = 0;
			// The count is stored as a String and parsed; without an entry it is 0, so for example
			// larger_than then holds for every non-empty list.
			if (config.containsKey(ELEMENT_COUNT)) elementCount = Integer.parseInt((String) config.get(ELEMENT_COUNT));
			boolean conditionFulfilled = false;
			// An operator string matching none of the cases leaves conditionFulfilled false, so
			// the plain size result is returned.
			switch ((String) config.get(OPERATOR)) {
			case OPERATOR_EQUALS:
				conditionFulfilled = size==elementCount;
				break;
			case OPERATOR_NOT_EQUAL:
				conditionFulfilled = size!=elementCount;
				break;
			case OPERATOR_LARGER_THAN:
				conditionFulfilled = size>elementCount;
				break;
			case OPERATOR_LARGER_THAN_OR_EQUAL:
				conditionFulfilled = size>=elementCount;
				break;
			case OPERATOR_LESS_THAN:
				conditionFulfilled = size<elementCount;
				break;
			case OPERATOR_LESS_THAN_OR_EQUAL:
				conditionFulfilled = size<=elementCount;
				break;
			}
			
			if (!conditionFulfilled) return new ActionResult<>(BigInteger.valueOf(size));
			
			String action = (String) config.get(ACTION);

			// A missing action defaults to jumping to the label
			if (action==null || ACTION_JUMP_TO_LABEL.equals(action)) {
				return new JumpResult<>(BigInteger.valueOf(size), (String) config.get(JUMP_TO_LABEL));
			} else if (ACTION_FINISH_EXECUTION.equals(action)) {
				return new JumpResult<>(BigInteger.valueOf(size), JumpResult.Target.WORKFLOW_END);
			} else {
				// An action value that is neither jump nor finish still returns the size, without
				// a jump.
				return new ActionResult<>(BigInteger.valueOf(size));
			}
		}
		return new ActionResult<>(BigInteger.valueOf(size));
	}
}
