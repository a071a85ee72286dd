/*
 * Turns a task, or a list of tasks, into its name or description, either as one string or as a
 * list of strings. supports and getOptions accept the same three source/target pairings by
 * comparing type names. They use TypeUtil to split a generic name such as
 * java.util.List<java.lang.String> into its outer and inner parts. getOptions offers a localized
 * title plus a configuration string for each pairing. convert reads that string back: a trailing
 * ':to stringlist' asks for a list result, and the rest picks the name or the description field.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.task.Task;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a converter to convert a task into a string or a list of strings
 * <code>Task:List&lt;String&gt;</code>.
 */
public class TaskConverter extends AbstractLocalizedTypeConverter {

	/**
	 * Configuration values matched in convert; getOptions hands them out, with TO_STRINGLIST
	 * appended when the target is a list.
	 */
	private static final String TASKNAME = "taskname";
	private static final String DESCRIPTION = "description";
	private static final String TO_STRINGLIST = ":to stringlist";
	
	@Override
	public Object convert(Object source, String configuration) {
		
		if (source != null) {
			boolean targetIsList = configuration.endsWith(TO_STRINGLIST);
			boolean sourceIsList = source instanceof List;
			
			// The suffix is cut off before the field is chosen, so 'description:to stringlist'
			// reaches the DESCRIPTION case with targetIsList true, while a plain 'description'
			// reaches it with targetIsList false.
			switch (targetIsList ? configuration.substring(0, configuration.length() - TO_STRINGLIST.length()) : configuration) {
				case TASKNAME:
				// supports pairs a string target only with a single Task source, so the source is
				// cast directly.
				if (!targetIsList) {
					return ((Task)source).getName();
				} else if (!sourceIsList && targetIsList) {
					// A single task with a list target gives a one-element list holding its name.
					List<String> tasknames = new ArrayList<String>();
					
					tasknames.add(((Task)source).getName());
					
					return tasknames;
				} else if (sourceIsList && targetIsList) {
					// Names are added in the source list's order; an empty task list gives an
					// empty result list.
					List<String> tasknames = new ArrayList<String>();
					List<Task> tasks = (List<Task>)source;
					for(Task task : tasks) {
						tasknames.add(task.getName());
					}
					
					return tasknames;
				}
				break;
				case DESCRIPTION:
				if (!targetIsList) {
					return ((Task)source).getDescription();
				} else if (!sourceIsList && targetIsList) {
					List<String> descriptions = new ArrayList<String>();
					
					descriptions.add(((Task)source).getDescription());
					
					return descriptions;
				} else if (sourceIsList && targetIsList) {
					List<String> descriptions = new ArrayList<String>();
					List<Task> tasks = (List<Task>)source;
					for(Task task : tasks) {
						descriptions.add(task.getDescription());
					}
					
					return descriptions;
				}
				break;
			}
		}
		// Reached for a null source, or for a configuration that matches neither field.
		return null;
	}
	
	@Override
	public boolean supports(Type source, Type target) {
		// Types are compared by name, so the source must match Task's canonical name exactly; a
		// raw List has no angle brackets, so its inner type is null and the inner-type checks
		// fail.
		if (Task.class.getCanonicalName().equals(source.getTypeName())) {
			if (String.class.getCanonicalName().equals(target.getTypeName())) {
				return true;
			} else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
				return true;
			}
		} else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Task.class.getCanonicalName().equals(TypeUtil.getInnerType(source)) &&
			   List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
			return true;
		}
		return false;
	}

	@Override
	public List<TypeConverter.Option> getOptions(Type source, Type target) {
		// Applies the same checks as supports and returns null for any pairing supports rejects. A
		// list source gets the plural titles but the same configuration strings as a single task
		// with a list target, because convert tells the two apart by the runtime source.
		if (Task.class.getCanonicalName().equals(source.getTypeName())) {
			if (String.class.getCanonicalName().equals(target.getTypeName())) {
				List<TypeConverter.Option> options = new ArrayList<TypeConverter.Option>();
				options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.taskname"), TASKNAME));
				options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.description"), DESCRIPTION));
				return options;
			} else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
				List<TypeConverter.Option> options = new ArrayList<TypeConverter.Option>();
				options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.taskname"), TASKNAME + TO_STRINGLIST));
				options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.description"), DESCRIPTION + TO_STRINGLIST));
				return options;
			}
		} else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Task.class.getCanonicalName().equals(TypeUtil.getInnerType(source)) &&
			   List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
			List<TypeConverter.Option> options = new ArrayList<TypeConverter.Option>();
			options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.tasknames"), TASKNAME + TO_STRINGLIST));
			options.add(new TypeConverter.Option(getLocalizedString("converter.TaskConverter.descriptions"), DESCRIPTION + TO_STRINGLIST));
			return options;
		}
		return null;
	}

}
