/*
 * Builds a Swing popup offering action variables for a value of a given target type. Variables are
 * sorted by name under a disabled header showing the type; a variable whose type name equals the
 * target's becomes a top-level item. For any other variable, each type converter that supports the
 * pair adds either entries for its options or a direct assignment entry to a submenu. Clicking an
 * entry sends a `ConvertibleVariable`, holding the variable, and the converter and option where
 * one applies, to every registered `VariableSelectionListener`.
 */
package de.welribex.ttd.ui.popupMenu;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.converter.TypeConverter.Option;
import de.welribex.ttd.scheduler.task.action.Action.ActionVariable;
import de.welribex.ttd.scheduler.task.action.Action.ConvertibleVariable;
import de.welribex.ttd.type.TypeUtil;
import de.welribex.ttd.ui.type.TypeInformationProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;

public class VariablePopupMenu extends JPopupMenu {

	private EventListenerList variableSelectionListeners = new EventListenerList();

	/**
	 * Counts top-level entries added after the header; zero leads to the disabled "no variables"
	 * item.
	 */
	private int elementCount = 0;

	public VariablePopupMenu(LocalizationProvider localizationProvider, ActionPackPluginManager actionpackPluginManager,
			final TypeInformationProvider typeInformationProvider, List<ActionVariable> actionVariableList, Type type,
			boolean genericListOnly) {
		initPopupMenu(localizationProvider, actionpackPluginManager, typeInformationProvider, actionVariableList, type,
				genericListOnly);
	}

	private void initPopupMenu(LocalizationProvider localizationProvider,
			ActionPackPluginManager actionpackPluginManager, final TypeInformationProvider typeInformationProvider,
			List<ActionVariable> actionVariableList, Type type, boolean genericListOnly) {
		JMenuItem headerItem = new JMenuItem(typeInformationProvider.getLocalizedTypeName(type) + ":");
		headerItem.setEnabled(false);
		add(headerItem);

		// Sorts the caller's list in place, so the caller sees the new order too.
		Collections.sort(actionVariableList, new Comparator<ActionVariable>() {

			@Override
			public int compare(ActionVariable o1, ActionVariable o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		for (final ActionVariable actionVariable : actionVariableList) {
			// The comparison is on type name strings, so only an exact match is shown without any
			// converter.
			if (type.getTypeName().equals(actionVariable.getType())) {
				elementCount++;
				addVariableMenuItem(this, localizationProvider, typeInformationProvider, actionVariable.getName(), null,
						true, new ConvertibleVariable(actionVariable.getName(), actionVariable.getType()));
			} else {

				JMenu variableSelectionMenu = new JMenu(actionVariable.getName());
				variableSelectionMenu.setIcon(typeInformationProvider
						.getIconForType(TypeUtil.getTypeFromString(actionVariable.getType())));
				int convertedVariableAddedCounter = 0;
				// Stays true only while no supporting converter has returned options;
				// `directConverter` keeps the last optionless converter seen.
				boolean directlyLegal = true;
				TypeConverter directConverter = null;

				for (TypeConverter converter : actionpackPluginManager.listTypeConverters()) {
					// With `genericListOnly`, every converter except the one with that exact class
					// name is skipped.
					if (genericListOnly && !converter.getClass().getCanonicalName()
							.equals("de.welribex.ttd.plugin.defaultActions.converter.GenericListToObjectListConverter"))
						continue;

					if (!converter.supports(TypeUtil.getTypeFromString(actionVariable.getType()), type))
						continue;

					List<Option> optionList = converter
							.getOptions(TypeUtil.getTypeFromString(actionVariable.getType()), type);
					if (optionList != null && optionList.size() > 0) {
						for (Option option : optionList) {
							directlyLegal = false;
							if (option != null) {
								addVariableMenuItem(variableSelectionMenu, localizationProvider, typeInformationProvider,
										option.getLocalizedDescription(), option.getLocalizedExample(), false,
										new ConvertibleVariable(actionVariable.getName(), actionVariable.getType(),
												converter.getClass().getCanonicalName(), option.getConfiguration()));
							} else {
								// A null option is drawn as a separator inside the submenu.
								variableSelectionMenu.addSeparator();
							}
						}
					} else {
						directConverter = converter;
						addVariableMenuItem(variableSelectionMenu, localizationProvider, typeInformationProvider,
								localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.directAssignment"),
								null, false,
								new ConvertibleVariable(actionVariable.getName(), actionVariable.getType(),
										converter.getClass().getCanonicalName(), null));
					}
					// Counts converters that support the pair, whether they added options or a
					// direct entry.
					convertedVariableAddedCounter++;
				}

				if (convertedVariableAddedCounter > 0) {
					// Only optionless converters matched, so no submenu is needed: the variable
					// becomes one top-level item using `directConverter`; with converters A then
					// B, B is used.
					if (directlyLegal) {
						elementCount++;
						addVariableMenuItem(this, localizationProvider, typeInformationProvider,
								actionVariable.getName(), null, true,
								new ConvertibleVariable(actionVariable.getName(), actionVariable.getType(),
										directConverter.getClass().getCanonicalName(), null));
					} else {
						elementCount++;
						add(variableSelectionMenu);
					}
				}

			}
		}

		if (elementCount == 0) {
			JMenuItem noVariableItem = new JMenuItem(
					localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.noVariablesAvailable"));
			noVariableItem.setEnabled(false);
			add(noVariableItem);
		}
	}

	/**
	 * The item text is the name, followed, when an example is given, by the localized example text
	 * in parentheses.
	 */
	private void addVariableMenuItem(JComponent parent, final LocalizationProvider localizationProvider,
			final TypeInformationProvider typeInformationProvider, String name, String example, boolean setIcon,
			final ConvertibleVariable convertedVariable) {
		StringBuilder menuItemText = new StringBuilder(name);
		if (example != null) {
			menuItemText.append(" (")
					.append(localizationProvider.getLocalizedString("popupMenu.VariablePopupMenu.example",
							new Object[] { example }))
					.append(")");
		}
		JMenuItem convertedVariableDirectAssignmentItem = new JMenuItem(menuItemText.toString());
		if (setIcon)
			convertedVariableDirectAssignmentItem
					.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(convertedVariable.getType())));
		parent.add(convertedVariableDirectAssignmentItem);
		// The listener array is read at click time, so listeners added after the menu was built
		// are still notified.
		convertedVariableDirectAssignmentItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				for (VariableSelectionListener listener : variableSelectionListeners
						.getListeners(VariableSelectionListener.class)) {
					listener.variableSelected(convertedVariable);
				}
			}
		});
	}

	// ****************************************************************************************
	// * Listener handling
	// ****************************************************************************************

	public void addVariableSelectionListener(VariableSelectionListener listener) {
		variableSelectionListeners.add(VariableSelectionListener.class, listener);
	}

	public void removeVariableSelectionListener(VariableSelectionListener listener) {
		variableSelectionListeners.remove(VariableSelectionListener.class, listener);
	}

	/**
	 * Abstract class so `EventListenerList` can hold it under its own key.
	 */
	public static abstract class VariableSelectionListener implements EventListener {

		public abstract void variableSelected(ConvertibleVariable convertedVariable);
	}
}
