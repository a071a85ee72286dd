package de.welribex.ttd.plugin.action.toolbox;

/**
 * Services of the program that an action can use while it runs.
 */
public interface ActionToolbox {

    /**
     * Replaces the variables in the given text, as the configurator's variable text panes insert them,
     * by the current values of the workflow variables.
     *
     * @param text the text with variables
     * @return the text with the values of the variables
     */
    String replaceTextVariables(String text);

    /**
     * Shows the given text as the status of the running task.
     *
     * @param statusText the status text
     */
    void updateStatusText(String statusText);
}
