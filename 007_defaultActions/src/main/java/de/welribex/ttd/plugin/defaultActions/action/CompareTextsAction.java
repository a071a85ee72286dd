/*
 * Compares two configured texts, after substituting text variables, using one of several string
 * operators or a regular expression, optionally ignoring case. If the comparison holds and the
 * action is a jump or finish, the matching jump result is returned; otherwise null. run reads the
 * config and maps the result to an action outcome. checkCondition does the comparison alone and
 * depends on no instance state. An invalid regular expression becomes a localized
 * ActionExecutionException.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@ActionMetadata(
		copyright = "(c) 2018, 2019 Max Mustermann",
		version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CompareTextsActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CompareTextsAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_compare_text_strings.png",
		categories = { "conditions", "text" })
public class CompareTextsAction extends AbstractLocalizedSingleInputAction<Void, Void> {
	public static final String IGNORE_CASE = "ignoreCase";
	public static final String TEXT1 = "text1";
	public static final String TEXT2 = "text2";

	public static final String OPERATOR = "operator";
	public static final String OPERATOR_EQUALS = "equals";
	public static final String OPERATOR_NOT_EQUAL = "not_equal";
	public static final String OPERATOR_CONTAINS = "contains";
	public static final String OPERATOR_CONTAINS_NOT = "contains_not";
	public static final String OPERATOR_STARTS_WITH = "starts_with";
	public static final String OPERATOR_STARTS_NOT_WITH = "starts_not_with";
	public static final String OPERATOR_ENDS_WITH = "ends_with";
	public static final String OPERATOR_ENDS_NOT_WITH = "ends_not_with";
	public static final String OPERATOR_MATCHES_REGEX = "matches_regex";

	public static final String ACTION = "action";
	public static final String JUMP_TO_LABEL = "jumpToLabel";
	public static final String ACTION_FINISH_EXECUTION = "finishExecution";
	public static final String ACTION_JUMP_TO_LABEL = "jumpToLabel";

	@Override
	public ActionResult<Void> run(final ActionContext context, final Map<String, Object> config, Void input)
			throws InterruptedException, ActionExecutionException {
		// Both texts go through the toolbox's variable replacement first, so the comparison sees
		// the substituted values.
		final String text1 = context.getActionToolbox().replaceTextVariables((String) config.get(TEXT1));
		final String text2 = context.getActionToolbox().replaceTextVariables((String) config.get(TEXT2));
		final String operator = (String) config.get(OPERATOR);
		final boolean ignoreCase = "true".equals(config.get(IGNORE_CASE));
		
		final boolean conditionFulfilled;
		try {
			conditionFulfilled = checkCondition(text1, text2, operator, ignoreCase);
		} catch (PatternSyntaxException e) {
			throw new ActionExecutionException(getLocalizedString("action.CompareTextsAction.message.patternSyntaxError"));
		}
		if (conditionFulfilled) {
			// Condition fulfilled
			final String action = (String) config.get(ACTION);

			if (ACTION_JUMP_TO_LABEL.equals(action)) {
				return new JumpResult<>(null, (String) config.get(JUMP_TO_LABEL));
			} else if (ACTION_FINISH_EXECUTION.equals(action)) {
				return new JumpResult<>(null, JumpResult.Target.WORKFLOW_END);
			}
		}
		return null;
	}

	// text1 is the subject and text2 the argument: contains checks whether text2 occurs inside
	// text1, and with the regex operator text2 is the pattern.
	static boolean checkCondition(String text1, String text2, final String operator, final boolean ignoreCase) {
		// Case is ignored by lowercasing both texts, but not for regex, because lowercasing a
		// pattern changes its meaning, e.g. \S (non-whitespace) would become \s (whitespace); the
		// regex branch uses match flags instead.
		if (ignoreCase && !OPERATOR_MATCHES_REGEX.equals(operator)) {
			text1 = text1.toLowerCase();
			text2 = text2.toLowerCase();
		}
		// Example: text1 "Report.PDF", text2 "pdf", ignoreCase and ends_with give
		// "report.pdf".endsWith("pdf"), which is true.
		if (OPERATOR_EQUALS.equals(operator)) {
			return text1.equals(text2);
		} else if (OPERATOR_NOT_EQUAL.equals(operator)) {
			return !text1.equals(text2);
		} else if (OPERATOR_CONTAINS.equals(operator)) {
			return text1.contains(text2);
		} else if (OPERATOR_CONTAINS_NOT.equals(operator)) {
			return !text1.contains(text2);
		} else if (OPERATOR_STARTS_WITH.equals(operator)) {
			return text1.startsWith(text2);
		} else if (OPERATOR_STARTS_NOT_WITH.equals(operator)) {
			return !text1.startsWith(text2);
		} else if (OPERATOR_ENDS_WITH.equals(operator)) {
			return text1.endsWith(text2);
		} else if (OPERATOR_ENDS_NOT_WITH.equals(operator)) {
			return !text1.endsWith(text2);
		} else if (OPERATOR_MATCHES_REGEX.equals(operator)) {
			// CASE_INSENSITIVE together with UNICODE_CASE extends case folding beyond ASCII
			// letters.
			Pattern pattern = Pattern.compile(text2, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
			// matches() requires the whole of text1 to match: pattern "b" against "abc" is false,
			// while ".*b.*" is true.
			return pattern.matcher(text1).matches();
		}

		// An unknown or missing operator counts as not fulfilled, so run returns null.
		return false;
	}
}
