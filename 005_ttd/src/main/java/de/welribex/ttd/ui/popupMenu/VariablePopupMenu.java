package de.welribex.ttd.ui.popupMenu;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.ui.type.TypeInformationProvider;
import de.welribex.util.TypeUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * JPopupMenu that populates itself with all possible variables that can be used in the actual situation,
 * e.g. a string field. If the field allows only for integers, only the appropriate ActionVariables will be added
 * to the menu.
 */
public class VariablePopupMenu extends JPopupMenu {

    private EventListenerList variableSelectionListeners = new EventListenerList();

    private List<Component> components = new ArrayList<>();

    /**
     * @param localizationProvider       localization provider
     * @param actionPackPluginManager    plugin manager that provides the type converters
     * @param typeInformationProvider    type information provider
     * @param variables                  list of available variables
     * @param targetType                 a variable of this type should be inserted into a field
     * @param useRegularOptionsForObject If true, only the GenericListToObjectListConverter is offered for
     *                                   variables that do not have the target type.
     */
    public VariablePopupMenu(LocalizationProvider localizationProvider, ActionPackPluginManager actionPackPluginManager, TypeInformationProvider typeInformationProvider, List<Action.ActionVariable> variables, Type targetType, boolean useRegularOptionsForObject) {
        // The menu is rebuilt each time it is about to show, so it always reflects the current
        // contents of the variables list and the loaded converters.
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                populatePopupMenu(localizationProvider, actionPackPluginManager, typeInformationProvider, variables, targetType, useRegularOptionsForObject);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) { }
        });
    }

    private void addInternal(Component component) {
        add(component);
        components.add(component);
    }

    private void populatePopupMenu(LocalizationProvider localizationProvider, ActionPackPluginManager actionPackPluginManager, TypeInformationProvider typeInformationProvider, List<Action.ActionVariable> variables, Type targetType, boolean useRegularOptionsForObject) {
        //Delete old content
        for (Component component : components) remove(component);
        // Only components this class added are removed. Entries added to the menu from outside
        // survive a rebuild and stay above the separator.
        components.clear();

        //Add separator if there is other content in the menu
        if (getComponentCount() > 0) {
            addInternal(new JSeparator(JSeparator.HORIZONTAL));
        }

        //Static information about which type of variable can be inserted in the menu
        JMenuItem headerItem = new JMenuItem(typeInformationProvider.getLocalizedTypeName(targetType) + ":");
        headerItem.setEnabled(false);
        addInternal(headerItem);

        // Sorts the passed list in place, so the caller's list is reordered by variable name too.
        Collections.sort(variables, new Comparator<Action.ActionVariable>() {
            @Override
            public int compare(Action.ActionVariable o1, Action.ActionVariable o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        int numberOfVariablesAvailable = 0;
        for (Action.ActionVariable actionVariable : variables) {
            //If the action variable has the same type, let it be listed
            if (targetType.getTypeName().equals(actionVariable.getType())) {
                numberOfVariablesAvailable++;
                addVariableMenuItem(this, localizationProvider, typeInformationProvider, actionVariable.getName(), null, true, new Action.ConvertibleVariable(actionVariable.getName(), actionVariable.getType()));
                continue;
            }

            //If it does not have the searched type, let the converters do the work...
            JMenu typeSpecificVariableMenu = new JMenu(actionVariable.getName());
            typeSpecificVariableMenu.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(actionVariable.getType())));

            int numberOfValidConverters = 0;

            // Stays true only if every converter that supports this type returned no options. Only
            // then can lastValidTypeConverter be used below, because each such converter set it.
            boolean hasConvertersWithoutOptions = true;

            TypeConverter lastValidTypeConverter = null;
            for (TypeConverter typeConverter : actionPackPluginManager.listTypeConverters()) {

                //In this mode only the generic list to object list converter is used
                if (useRegularOptionsForObject && !typeConverter.getClass().getCanonicalName().equals("de.welribex.ttd.plugin.defaultActions.converter.GenericListToObjectListConverter")) {
                    continue;
                }

                if (typeConverter.supports(TypeUtil.getTypeFromString(actionVariable.getType()), targetType)) {
                    List<TypeConverter.Option> options = typeConverter.getOptions(TypeUtil.getTypeFromString(actionVariable.getType()), targetType);
                    if (options != null && options.size() > 0) {
                        for (TypeConverter.Option option : options) {
                            hasConvertersWithoutOptions = false;
                            if (option != null) {
                                addVariableMenuItem(typeSpecificVariableMenu, localizationProvider, typeInformationProvider, option.getLocalizedDescription(), option.getLocalizedExample(), false,  new Action.ConvertibleVariable(actionVariable.getName(), actionVariable.getType(), typeConverter.getClass().getCanonicalName(), option.getConfiguration()));
                            } else {
                                // A null option becomes a separator. It still counts as an option,
                                // so the submenu is shown rather than a direct entry.
                                typeSpecificVariableMenu.addSeparator();
                            }
                        }
                    } else {
                        lastValidTypeConverter = typeConverter;
                        addVariableMenuItem(typeSpecificVariableMenu, localizationProvider, typeInformationProvider, localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.directAssignment"), null, false, new Action.ConvertibleVariable(actionVariable.getName(), actionVariable.getType(), typeConverter.getClass().getCanonicalName(), null));
                    }
                    numberOfValidConverters++;
                }
            }
            if (numberOfValidConverters > 0) {
                if (hasConvertersWithoutOptions) {
                    //If a converter without options can convert from the available type to the searched one, insert directly
                    numberOfVariablesAvailable++;
                    // With only option-less converters, the submenu is not used. The variable is
                    // added at top level and bound to the last such converter in listing order.
                    addVariableMenuItem(this, localizationProvider, typeInformationProvider, actionVariable.getName(), null, true, new Action.ConvertibleVariable(actionVariable.getName(), actionVariable.getType(), lastValidTypeConverter.getClass().getCanonicalName(), null));
                } else {
                    numberOfVariablesAvailable++;
                    addInternal(typeSpecificVariableMenu);
                }
            }
        }
        // A variable without an exact match and without any supporting converter is left out. If
        // that leaves nothing, a disabled placeholder is shown instead.
        if (numberOfVariablesAvailable == 0) {
            //Special menu item if no variable can be added
            JMenuItem noVariablesItem = new JMenuItem(localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.noVariablesAvailable"));
            noVariablesItem.setEnabled(false);
            addInternal(noVariablesItem);
        }
    }

    private void addVariableMenuItem(JComponent parent, LocalizationProvider localizationProvider, TypeInformationProvider typeInformationProvider, String label, String example, boolean showIcon, Action.ConvertibleVariable variable) {
        StringBuilder variableName = new StringBuilder(label);
        if (example != null) {
            // The localized example is wrapped in parentheses after the label, for example "label
            // (…)".
            variableName.append(" (").append(localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.example", new Object[] { example })).append(")");
        }

        JMenuItem menuItem = new JMenuItem(variableName.toString());
        if (showIcon) {
            menuItem.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(variable.getType())));
        }
        parent.add(menuItem);
        // Only top-level items are tracked. Items inside a type-specific submenu are dropped
        // together with their submenu.
        if (parent == this) components.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Listeners are read at click time, so listeners added after the menu was built
                // are still notified.
                VariableSelectionListener[] listeners = variableSelectionListeners.getListeners(VariableSelectionListener.class);
                for (VariableSelectionListener listener : listeners) {
                    listener.variableSelected(variable);
                }
            }
        });
    }

    public void addVariableSelectionListener(VariableSelectionListener listener) {
        variableSelectionListeners.add(VariableSelectionListener.class, listener);
    }

    public void removeVariableSelectionListener(VariableSelectionListener listener) {
        variableSelectionListeners.remove(VariableSelectionListener.class, listener);
    }

    /**
     * Listener that will be notified if a user selects a variable from the menu.
     */
    public static abstract class VariableSelectionListener implements EventListener {

        public abstract void variableSelected(Action.ConvertibleVariable variable);

    }
}
