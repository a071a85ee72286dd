/*
 * For each action run, newContext builds an anonymous ActionContext. Its methods read the captured
 * task, variables map, trigger parameters and status updater, and they forward scheduler and
 * repository calls to the application's own objects by task id. Plugin-side tasks are turned into
 * ids on the way in and wrapped in PluginTaskWrapper on the way out. The toolbox's text
 * replacement reads the captured variables map itself, so it sees the variables as they are at the
 * time of the call.
 */
package de.welribex.ttd.plugin.bridge.executor;

import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.toolbox.ActionToolbox;
import de.welribex.ttd.plugin.bridge.task.PluginTaskWrapper;
import de.welribex.ttd.plugin.preferences.Preferences;
import de.welribex.ttd.scheduler.executor.ActionExecutor;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.trigger.TaskTrigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the {@link ActionContext} each action of a task runs with: the workflow variables, the
 * parameters of the trigger that started the task, the platform, the program's task scheduler and
 * task repository and the {@link ActionToolbox}.
 */
public class PluginActionContextFactoryImpl implements PluginActionContextFactory {

    /**
     * Supplies the application and the action pack plugin manager that resolves type converters by
     * name.
     */
    private final TaskTillDawnApplicationContext applicationContext;

    public PluginActionContextFactoryImpl(TaskTillDawnApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public ActionContext newContext(final Task task, final Action action, final Map<String, Object> variablesMap,
            final Map<String, Object> parameters, final ActionExecutor.StatusUpdater updater) {
        // Fetched once, when the context is created; every delegate below uses this application.
        final TaskTillDawnApplication application = applicationContext.getApplication();

        return new ActionContext() {

            @Override
            public Object get(String name) {
                // A lookup by name yields null here; actions read values through
                // getWorkflowVariables or getParameters.
                return null;
            }

            @Override
            public Map<String, Object> getWorkflowVariables() {
                // A copy is returned, so an action that changes it leaves the workflow variables
                // untouched. Unlike parameters, variablesMap is expected to be non-null.
                return new HashMap<String, Object>(variablesMap);
            }

            @Override
            public Map<String, Object> getParameters() {
                // A missing parameter map reads as an empty one; either way the caller gets its
                // own copy.
                return (parameters != null) ? new HashMap<String, Object>(parameters) : new HashMap<String, Object>();
            }

            @Override
            public String getApplicationName() {
                return application.getApplicationName();
            }

            @Override
            public String getCurrentTaskId() {
                return task.getId();
            }

            @Override
            public de.welribex.ttd.plugin.system.Platform getPlatform() {
                // Maps the application's platform to the plugin API's enum; any other value
                // becomes ANY.
                switch (application.getPlatform()) {
                    case LINUX:
                        return de.welribex.ttd.plugin.system.Platform.LINUX;
                    case MACOS:
                        return de.welribex.ttd.plugin.system.Platform.MACOS;
                    case WINDOWS:
                        return de.welribex.ttd.plugin.system.Platform.WINDOWS;
                    default:
                        return de.welribex.ttd.plugin.system.Platform.ANY;
                }
            }

            @Override
            public de.welribex.ttd.plugin.task.scheduler.TaskScheduler getTaskScheduler() {
                // A new adapter is built on each call. It holds no state and looks up the
                // scheduler on every call, so it reaches whatever scheduler the application
                // returns at that moment.
                return new de.welribex.ttd.plugin.task.scheduler.TaskScheduler() {

                    @Override
                    public void setPaused(boolean paused) {
                        application.getTaskScheduler().setPaused(paused);
                    }

                    @Override
                    public boolean isPaused() {
                        return application.getTaskScheduler().isPaused();
                    }

                    @Override
                    public boolean isExecuting(de.welribex.ttd.plugin.task.Task task) {
                        // A null task gives false without reaching the scheduler; executeTask and
                        // cancelTaskExecution use the same guard.
                        return (task != null) && application.getTaskScheduler().isExecuting(task.getId());
                    }

                    @Override
                    public boolean executeTask(de.welribex.ttd.plugin.task.Task task) {
                        // Starts the task as if by a plain TaskTrigger with an empty parameter
                        // map; the boolean from trigger is passed through.
                        return (task != null) && application.getTaskScheduler().trigger(task.getId(), TaskTrigger.class, new HashMap<String, Object>());
                    }

                    @Override
                    public boolean cancelTaskExecution(de.welribex.ttd.plugin.task.Task task) {
                        return (task != null) && application.getTaskScheduler().cancelTaskExecution(task.getId());
                    }
                };
            }

            @Override
            public de.welribex.ttd.plugin.task.repostitory.TaskRepository getTaskRepository() {
                return new de.welribex.ttd.plugin.task.repostitory.TaskRepository() {

                    @Override
                    public boolean removeTask(de.welribex.ttd.plugin.task.Task task) {
                        return (task != null) && application.getTaskRepository().removeTask(task.getId());
                    }

                    @Override
                    public de.welribex.ttd.plugin.task.Task getTask(String taskId) {
                        // A null id or an unknown task gives null; a found task is wrapped
                        // together with the repository.
                        Task localTask = (taskId != null) ? application.getTaskRepository().getTask(taskId) : null;
                        return (localTask != null) ? new PluginTaskWrapper(localTask, application.getTaskRepository()) : null;
                    }

                    @Override
                    public boolean existsTask(String taskId) {
                        return (taskId != null) && (application.getTaskRepository().getTask(taskId) != null);
                    }
                };
            }

            @Override
            public Preferences getPreferences() {
                // Preferences are not provided to actions
                return null;
            }

            @Override
            public ActionToolbox getActionToolbox() {
                return new ActionToolbox() {

                    @Override
                    public String replaceTextVariables(String text) {
                        return PluginActionContextFactoryImpl.this.replaceTextVariables(text, variablesMap);
                    }

                    @Override
                    public void updateStatusText(String statusText) {
                        updater.updateStatusText(statusText);
                    }
                };
            }
        };
    }

    /**
     * Replaces each variable of the text by the value of the workflow variable it names. A variable stands
     * between two \u001e characters and consists of the variable's key, its label and, optionally, the class
     * name of a type converter and the converter's configuration, separated by \u001f characters.
     */
    private String replaceTextVariables(String text, Map<String, Object> variablesMap) {
        StringBuilder sb = new StringBuilder();

        if (text != null) {
            boolean inVariable = false;
            // varBuffer is created at each opening separator, so it is set whenever characters are
            // added inside a variable.
            StringBuilder varBuffer = null;

            for (int pos = 0, length = text.length(); pos < length; pos++) {
                char currentCharacter = text.charAt(pos);

                if (!inVariable) {
                    if (currentCharacter == '\u001e') {
                        inVariable = true;
                        varBuffer = new StringBuilder();
                    } else {
                        sb.append(currentCharacter);
                    }
                } else if (currentCharacter == '\u001e') {
                    // A closing separator ends the variable. Take a key name, a label Name and a
                    // map holding name to Ann: varData is [name, Name], there is no converter, and
                    // Ann is appended in place of the whole variable.
                    inVariable = false;
                    String[] varData = varBuffer.toString().split("\u001f");

                    // A variable with a single part, including an empty variable, produces no text
                    // at all.
                    if (varData.length > 1) {
                        // varData[1] is the label, which is not needed to interpret the variable
                        String key = varData[0];
                        String converterName = (varData.length > 2) ? varData[2] : null;
                        String converterData = (varData.length > 3) ? varData[3] : null;

                        Object data = variablesMap.get(key);

                        if (converterName != null) {
                            try {
                                // The converter receives the raw value, which may be null,
                                // together with its configuration string; an unknown converter
                                // name makes the variable produce nothing.
                                data = applicationContext.getActionPackPluginManager().getTypeConverterForName(converterName).convert(data, converterData);
                            } catch (UnknownTypeConverterException ex) {
                                data = null;
                            }
                        }

                        // Null values, whether from the map or from a converter, produce no text
                        // rather than the word null.
                        if (data != null) {
                            sb.append(data.toString());
                        }
                    }
                } else {
                    varBuffer.append(currentCharacter);
                }
            }
        }

        // An unterminated variable at the end of the text is dropped, and a null text gives an
        // empty string.
        return sb.toString();
    }
}
