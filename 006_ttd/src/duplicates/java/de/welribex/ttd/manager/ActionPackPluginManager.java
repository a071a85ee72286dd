/*
 * Declares the contract for loading and unloading plugin jar files and for looking up what they
 * contain: action classes, their configurator classes, localized strings, icons, generic input and
 * output types, and type converter instances. Lookups by name or by class throw a checked
 * exception when nothing matches, while the list methods return every registered item.
 */
package de.welribex.ttd.manager;

import de.welribex.ttd.manager.exception.UnknownActionConfiguratorException;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import javax.swing.ImageIcon;

public interface ActionPackPluginManager {

	void loadActionPack(File jarFile);
	
	void unloadActionPack(File jarFile);
	
	Class<? extends Action<?, ?, ?>> getActionClassForName(String name) throws UnknownActionException;
	
	Class<Action<?, ?, ?>> getActionClassForConfiguratorClass(Class<? extends ActionConfigurator> configuratorClass) throws UnknownActionException;
	
	List<Class<Action<?, ?, ?>>> listActionClasses();
	
	Class<ActionConfigurator> getConfiguratorClassForActionClass(Class<? extends Action<?, ?, ?>> actionClass) throws UnknownActionConfiguratorException;
	
	Class<ActionConfigurator> getConfiguratorClassForName(String name) throws UnknownActionConfiguratorException; 
	
	List<Class<ActionConfigurator>> listConfiguratorClasses();

	String getLocalizedStringForActionClass(Class<? extends Action<?, ?, ?>> actionClass, String key, String defaultValue);

	ImageIcon getIconForActionClass(Class<? extends Action<?, ?, ?>> actionClass);

	/**
	 * Returns the generic type arguments declared for an action class; the jar-backed
	 * implementation always returns exactly three entries, filling gaps with Void.
	 */
	Type[] getInputOutputTypesForActionClass(Class<? extends Action<?, ?, ?>> actionClass);

	TypeConverter getTypeConverterForName(String name) throws UnknownTypeConverterException;

	List<TypeConverter> listTypeConverters();
}
