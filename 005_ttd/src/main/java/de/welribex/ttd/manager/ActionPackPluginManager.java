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

/**
 * Interface for the manager for action pack plugins.
 * 
 */
public interface ActionPackPluginManager {

  /**
   * Load given actionpack.
   * @param jar jar file of the actionpack
   */
  public void loadActionPack(File jar);

  /**
   * Unload given jar.
   * @param jar The jar to unload.
   */
  public void unloadActionPack(File jar);

  /**
   * List all loaded actionpacks.
   * @return list of all loaded actionpack jar files
   */
  public List<File> listLoadedActionPacks();

  /**
   * Get the action class for a plugin given by its classname.
   * @param actionClassName The classname of a plugin.
   * @return <code>Action</code> class of the given plugin.
   * @throws UnknownActionException if no action class could be found for the given action name.
   */
  public Class<? extends Action<?, ?, ?>> getActionClassForName(String actionClassName) throws UnknownActionException;

  /**
   * Get the action class for a configurator class.
   * @param configuratorClass The configurator class. A class that implements <code>ActionConfigurator</code>.
   * @return The action class for the given configurator class.
   */
  public Class<Action<?, ?, ?>> getActionClassForConfiguratorClass(Class<? extends ActionConfigurator> configuratorClass) throws UnknownActionException;

  /**
   * List all available action classes.
   * @return list of all action classes
   */
  public List<Class<Action<?, ?, ?>>> listActionClasses();

  /**
   * Get the <code>ActionConfigurator</code> class for an action class.
   * @param actionClass The action class, for which to retrieve the configurator class.
   * @return The configurator class for given action class.
   */
  public Class<ActionConfigurator> getConfiguratorClassForActionClass(Class<? extends Action<?, ?, ?>> actionClass) throws UnknownActionConfiguratorException;

  /**
   * Get the configurator class for a configurator given by its classname.
   * @param actionConfiguratorClassName The classname of a configurator.
   * @return The configurator class.
   */
  public Class<ActionConfigurator> getConfiguratorClassForName(String actionConfiguratorClassName) throws UnknownActionConfiguratorException;

  /**
   * List all available action configurator classes.
   * @return list of all action configurator classes
   */
  public List<Class<ActionConfigurator>> listConfiguratorClasses();

  /**
   * Get the localized <code>String</code> for a given key from an action class.
   * @param actionClass The action class, from which to get the key from.
   * @param key The localization key to look up.
   * @param locale The locale in which to resolve the key. <code>null</code> to use the default locale.
   * @return The <code>String</code> for given key in given locale.
   */
  public String getLocalizedStringForActionClass(Class<? extends Action<?, ?, ?>> actionClass, String key, String locale);

  /**
   * Get the <code>ImageIcon</code> for a given plugin.
   * @param actionClass The action whose icon to read.
   * @return The icon of the given action class.
   */
  public ImageIcon getIconForActionClass(Class<? extends Action<?, ?, ?>> actionClass);

  /**
   * Get the input output types for an action class.
   * @param actionClass The action class, for which to read in and output types.
   * @return List of types; index 0 is input type, index 1 is output type; returns null if unable to detect input or output type.
   */
  public Type[] getInputOutputTypesForActionClass(Class<? extends Action<?, ?, ?>> actionClass);

  /**
   * Get the type converter for the given classname.
   * @param typeConverterName The classname of a type converter.
   * @return The typeconverter for given classname.
   */
  public TypeConverter getTypeConverterForName(String typeConverterName) throws UnknownTypeConverterException;

  /**
   * List all available type converters.
   * @return List of all type converters.
   */
  public List<TypeConverter> listTypeConverters();

}
