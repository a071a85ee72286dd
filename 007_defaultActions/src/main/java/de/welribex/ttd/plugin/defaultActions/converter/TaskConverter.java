/*
 * Turns a Task, or a list of Tasks, into its name or description, either as one string or as a
 * list of strings. getOptions hands out keys made of a property name, with the :to stringlist
 * suffix added when the target is a list. convert strips that suffix and dispatches on the
 * property. supports and getOptions accept the same three type pairs: Task to String, Task to
 * List<String>, and List<Task> to List<String>.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.task.Task;
import de.welribex.util.TypeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TaskConverter extends AbstractLocalizedTypeConverter {

    /**
     * Property keys; convert matches them after the suffix has been stripped.
     */
    private static final String TASKNAME = "taskname";
    private static final String DESCRIPTION = "description";
    /**
     * Appended to a property key when the result must be a list of strings.
     */
    private static final String TO_STRINGLIST = ":to stringlist";

    @Override
    public Object convert(Object source, String configuration) {
        if (source != null) {
            // configuration must not be null, because endsWith is called on it directly.
            // sourceIsList is decided from the runtime object, not from the key.
            boolean targetIsList = configuration.endsWith(TO_STRINGLIST);
            boolean sourceIsList = source instanceof List;
            // strip the list suffix to get the requested property
            String property = targetIsList ? configuration.substring(0, configuration.length() - TO_STRINGLIST.length()) : configuration;
            // A property that matches no case leaves the switch and returns null.
            switch (property) {
                case TASKNAME:
                    // Without the suffix the source must be a single Task; a List here would fail
                    // the cast.
                    if (!targetIsList) {
                        return ((Task) source).getName();
                    } else if (!sourceIsList && targetIsList) {
                        // single to list
                        List<String> tasknames = new ArrayList<>();
                        // A new one-element list is built on each call.
                        tasknames.add(((Task) source).getName());
                        return tasknames;
                    } else if (sourceIsList && targetIsList) {
                        // same list
                        List<String> tasknames = new ArrayList<>();
                        List<Task> tasks = (List<Task>) source;
                        // Names are collected in list order; an empty task list gives an empty
                        // result list.
                        for (Task task : tasks) {
                            tasknames.add(task.getName());
                        }
                        return tasknames;
                    }
                    break;
                case DESCRIPTION:
                    if (!targetIsList) {
                        return ((Task) source).getDescription();
                    } else if (!sourceIsList && targetIsList) {
                        // single to list
                        List<String> descriptions = new ArrayList<>();
                        descriptions.add(((Task) source).getDescription());
                        return descriptions;
                    } else if (sourceIsList && targetIsList) {
                        // same list
                        List<String> descriptions = new ArrayList<>();
                        // Descriptions are collected in list order, in the same way as the names
                        // above.
                        List<Task> tasks = (List<Task>) source;
                        for (Task task : tasks) {
                            descriptions.add(task.getDescription());
                        }
                        return descriptions;
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Same pairs as getOptions. A List<Task> source is accepted only with a List<String> target,
     * never with String.
     */
    @Override
    public boolean supports(Type source, Type target) {
        if (Task.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                return true;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) &&
                    String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Task.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        if (Task.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                List<Option> options = new ArrayList<>();
                options.add(new Option(getLocalizedString("converter.TaskConverter.taskname"), TASKNAME));
                options.add(new Option(getLocalizedString("converter.TaskConverter.description"), DESCRIPTION));
                return options;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) &&
            String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();
                // Task to List<String> and List<Task> to List<String> both get the suffixed keys,
                // so convert picks single-to-list or list-to-list from the runtime source.
                options.add(new Option(getLocalizedString("converter.TaskConverter.taskname"), TASKNAME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.TaskConverter.description"), DESCRIPTION + TO_STRINGLIST));
                return options;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Task.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();
                // Same keys as for a single Task; only the label keys differ, using the plural
                // labels for a list source.
                options.add(new Option(getLocalizedString("converter.TaskConverter.tasknames"), TASKNAME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.TaskConverter.descriptions"), DESCRIPTION + TO_STRINGLIST));
                return options;
            }
        }
        // Null for any type pair that supports rejects.
        return null;
    }

}
