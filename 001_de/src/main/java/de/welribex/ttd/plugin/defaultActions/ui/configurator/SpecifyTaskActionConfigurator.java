/*
 * Lets the user pick one task from a combo box supplied by the UI toolbox, shown beside a label in
 * a panel under a vertical flow layout. The chosen task's id travels under the "task" key:
 * setConfiguration selects that id and getConfiguration reads the current selection back.
 * Validation fails while no task is selected.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.comboBox.TaskSelectionComboBoxWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SpecifyTaskActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    /**
     * Source of the task id for both getConfiguration and validation. It is created once in
     * initUI.
     */
    private TaskSelectionComboBoxWrapper taskSelectionComboBox;

    public SpecifyTaskActionConfigurator(ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
        
        JLabel taskSelectionLabel = new JLabel(getLocalizedString(
                "configurator.SpecifyTaskActionConfigurator.label.specifiedTask"));
        taskSelectionLabel.setOpaque(false);
        
        taskSelectionComboBox = context.getUIToolbox().newTaskSelectionComboBox(false);
        
        getContentPane().add(
                context.getUIToolbox().newJPanelWithComponents(
                        new JComponent[] {
                                taskSelectionLabel,
                                taskSelectionComboBox.getComponent()
                        }));
    }
    
    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // A missing key and an explicit null both leave the current selection untouched.
        if(configuration.get("task") != null) {
            taskSelectionComboBox.setSelectedTaskId((String) configuration.get("task"));
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        // The id is stored even when it is null, so the "task" key is present after every call.
        configuration.put("task", taskSelectionComboBox.getSelectedTaskId());
        return configuration;
    }

    @Override
    public List<String> getValidationErrors() {
        // Returns an empty list, not null, when a task is selected. With no selection, the list
        // holds one localized message asking for a task.
        List<String> errors = new ArrayList<String>();
        if(taskSelectionComboBox.getSelectedTaskId() == null) {
            errors.add(getLocalizedString("configurator.SpecifyTaskActionConfigurator.message.pleaseSelectATask"));
        }
        return errors;
    }
}
