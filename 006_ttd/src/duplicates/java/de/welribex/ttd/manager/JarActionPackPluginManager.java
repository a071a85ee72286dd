/*
 * Scans jar files for plugin classes and keeps them in lists that share one class loader.
 * loadActionPack opens each jar, loads every class entry through a JarClassLoader that is extended
 * with each new jar, and sorts concrete classes into action classes, configurator classes and
 * instantiated type converters. unloadActionPack discards the loader and all lists, then reloads
 * the remaining jars into a fresh loader. Lookups compare canonical class names against copies of
 * the lists taken under the mutex. The ActionMetadata annotation links each action to its
 * configurator, its resource bundle and its icon.
 */
package de.welribex.ttd.manager;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.ttd.classloader.JarClassLoader;
import de.welribex.ttd.manager.exception.UnknownActionConfiguratorException;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;

public class JarActionPackPluginManager implements ActionPackPluginManager {
	
	/**
	 * Created on the first loadActionPack and extended with addURL for later jars, and set back to
	 * null by unloadActionPack so the next load builds a new one. Resource bundles are also loaded
	 * through it; it is null before any jar is loaded.
	 */
	private JarClassLoader jarClassLoader;
	/**
	 * Jars registered so far, in load order; unloadActionPack reloads from this list.
	 */
	private List<File> loadedActionPacks;
	private List<Class<Action<?, ?, ?>>> loadedActionClasses;
	private List<Class<ActionConfigurator>> loadedActionConfiguratorClasses;
	/**
	 * Holds one instance per converter class, created with the no-argument constructor when the
	 * jar is loaded.
	 */
	private List<TypeConverter> typeConverters;
	/**
	 * Guards the loader and all lists; the list getters return copies, so callers can iterate them
	 * without holding the lock.
	 */
	private Object mutex = new Object();
	/**
	 * Selects the platform-specific key suffix in getLocalizedStringForActionClass.
	 */
	private AbstractApplication.Platform platform;
	
	public JarActionPackPluginManager(AbstractApplication.Platform platform) {
		this.platform = platform;
		
		loadedActionPacks = new ArrayList<>();
		loadedActionClasses = new ArrayList<>();
		loadedActionConfiguratorClasses = new ArrayList<>();
		typeConverters = new ArrayList<>();
	}
	
	/**
	 * The mutex is held for the whole scan, so concurrent loads, unloads and list copies wait
	 * until every class of the jar is registered.
	 */
	public void loadActionPack(File jarFile) {
		synchronized(mutex) {
			try {
				URL url = jarFile.toURI().toURL();
				
				if (jarClassLoader == null) {
					jarClassLoader = new JarClassLoader(new URL[]{url}, getClass().getClassLoader());
				} else {
					jarClassLoader.addURL(url);
				}
				
				for (String className : getClassNamesFromJar(url)) {
					try {
						Class<?> loadedClass = jarClassLoader.loadClass(className);
						
						// Only concrete classes qualify. A class that implements several plugin
						// types is added to each matching list.
						if (!loadedClass.isInterface() && !loadedClass.isSynthetic() && !loadedClass.isAnonymousClass() && !Modifier.isAbstract(loadedClass.getModifiers())) {
							// Action implementations without ActionMetadata are skipped, because
							// the lookups below read that annotation.
							if (Action.class.isAssignableFrom(loadedClass) && loadedClass.getAnnotation(ActionMetadata.class) != null) {
								loadedActionClasses.add((Class<Action<?, ?, ?>>) loadedClass);
							}
							
							if (ActionConfigurator.class.isAssignableFrom(loadedClass)) {
								loadedActionConfiguratorClasses.add((Class<ActionConfigurator>) loadedClass);
							}
							
							if (TypeConverter.class.isAssignableFrom(loadedClass)) {
								try {
									// A converter without an accessible no-argument constructor is
									// printed and skipped, and the rest of the jar still loads.
									typeConverters.add((TypeConverter) loadedClass.newInstance());	
								} catch (IllegalAccessException | InstantiationException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (NoClassDefFoundError | ClassNotFoundException e) {
						// A class whose dependencies cannot be resolved skips only that class.
						e.printStackTrace();
					}
				}
				
				// The jar is recorded even when some or all of its classes failed to load, so
				// unloadActionPack still reloads it.
				loadedActionPacks.add(jarFile);
			} catch (MalformedURLException e) {
				// A file whose path cannot form a URL is not recorded.
				e.printStackTrace();
			}
		}
	}
	
	public void unloadActionPack(File jarFile) {
		synchronized(mutex) {
			// Unknown files leave everything untouched. Example: with packs A, B and C loaded,
			// unloading B clears all state, then reloads A and C in that order through a new
			// loader.
			if (loadedActionPacks.remove(jarFile)) {
				List<File> packsToReload = new ArrayList<>(loadedActionPacks);
				
				loadedActionPacks.clear();
				loadedActionClasses.clear();
				loadedActionConfiguratorClasses.clear();
				typeConverters.clear();
				jarClassLoader = null;
				
				for (File file : packsToReload) {
					// Calling loadActionPack while already holding the mutex works because Java
					// monitors are reentrant.
					loadActionPack(file);
				}
			}
		}
	}
	
	/**
	 * Matches on getCanonicalName, so nested classes are named with dots, for example
	 * pkg.Outer.Inner and not pkg.Outer$Inner.
	 */
	public Class<Action<?, ?, ?>> getActionClassForName(String name) throws UnknownActionException {
		for (Class<Action<?, ?, ?>> actionClass : listActionClasses()) {
			if (actionClass.getCanonicalName().equals(name)) {
				return actionClass;
			}
		}
		
		throw new UnknownActionException("Unknown action of type \"" + name + "\"!");
	}
	
	/**
	 * Finds the action whose ActionMetadata.configurator string equals the given class's canonical
	 * name; the first match in load order wins.
	 */
	public Class<Action<?, ?, ?>> getActionClassForConfiguratorClass(Class<? extends ActionConfigurator> configuratorClass) throws UnknownActionException {
		for (Class<Action<?, ?, ?>> actionClass : listActionClasses()) {
			ActionMetadata annotation = actionClass.getAnnotation(ActionMetadata.class);
			
			if (annotation != null) {
				if (annotation.configurator().equals(configuratorClass.getCanonicalName())) {
					return actionClass;
				}
			}
		}
		
		throw new UnknownActionException("Failed to find action for configurator \"" + (configuratorClass != null ? configuratorClass.getCanonicalName() : null) + "\"!");
	}

	public List<Class<Action<?, ?, ?>>> listActionClasses() {
		synchronized(mutex) {
			return new ArrayList<>(loadedActionClasses);
		}
	}
	
	/**
	 * Resolves in two steps: the annotation supplies a configurator name, then
	 * getConfiguratorClassForName looks that name up. An annotated action whose configurator was
	 * never loaded therefore throws from the second call.
	 */
	public Class<ActionConfigurator> getConfiguratorClassForActionClass(Class<? extends Action<?, ?, ?>> actionClass) throws UnknownActionConfiguratorException {
		ActionMetadata annotation = actionClass.getAnnotation(ActionMetadata.class);
		
		if (annotation != null) {
			return getConfiguratorClassForName(annotation.configurator());
		}
		
		throw new UnknownActionConfiguratorException("Failed to find action configurator for action \"" + actionClass.getCanonicalName() + "\"!");
	}
	
	public Class<ActionConfigurator> getConfiguratorClassForName(String name) throws UnknownActionConfiguratorException {
		for (Class<ActionConfigurator> configuratorClass : listConfiguratorClasses()) {
			if (configuratorClass.getCanonicalName().equals(name)) {
				return configuratorClass;
			}
		}
		
		throw new UnknownActionConfiguratorException("Unknown action configurator for action \"" + name + "\"!");
	}

	public List<Class<ActionConfigurator>> listConfiguratorClasses() {
		synchronized(mutex) {
			return new ArrayList<>(loadedActionConfiguratorClasses);
		}
	}
	
	/**
	 * Returns defaultValue when the class or key is null, when the annotation names no properties
	 * bundle, or when the key is absent.
	 */
	public String getLocalizedStringForActionClass(Class<? extends Action<?, ?, ?>> actionClass, String key, String defaultValue) {
		if (actionClass != null && key != null) {
			ResourceBundle resourceBundle = null;
			ActionMetadata annotation = actionClass.getAnnotation(ActionMetadata.class);
			
			if (annotation != null && !annotation.properties().equals("")) {
				try {
					// The plugin loader is tried first; ResourceBundle.getBundle throws
					// NullPointerException for a null loader, so before any jar is loaded the
					// lookup falls back to the default loader.
					resourceBundle = ResourceBundle.getBundle(annotation.properties(), Locale.getDefault(), jarClassLoader);
				} catch (NullPointerException e) {
					resourceBundle = ResourceBundle.getBundle(annotation.properties(), Locale.getDefault());
				}				
			}
			
			if (resourceBundle != null && resourceBundle.containsKey(key)) {
				// A platform override is consulted only when the base key exists. For example,
				// with key title, MACOS uses title_mac if present and otherwise title; every other
				// platform uses title_win in the same way.
				String platformSuffix = "_win";
				String localizedString;
				
				if (platform == AbstractApplication.Platform.MACOS) {
					platformSuffix = "_mac";
				}
				
				if (resourceBundle.containsKey(key + platformSuffix)) {
					localizedString = resourceBundle.getString(key + platformSuffix);
				} else {
					localizedString = resourceBundle.getString(key);
				}
				
				// Formatting with one empty argument replaces a {0} placeholder with nothing and
				// turns doubled single quotes into one.
				return MessageFormat.format(localizedString, "");
			}
		}
		
		return defaultValue;
	}

	/**
	 * Returns null when there is no annotation, the icon path is empty, or getResource cannot find
	 * the path relative to the action class.
	 */
	public ImageIcon getIconForActionClass(Class<? extends Action<?, ?, ?>> actionClass) {
		ActionMetadata annotation = actionClass.getAnnotation(ActionMetadata.class);
		
		if (annotation != null) {
			if (!annotation.icon().equals("") && actionClass.getResource(annotation.icon()) != null) {
				return ImageBuilder.buildFor(actionClass, annotation.icon());
			}
		}
		
		return null;
	}
	
	/**
	 * Converts each .class entry into a binary class name; if reading fails, the error is printed
	 * and the names gathered up to that point are returned.
	 */
	private List<String> getClassNamesFromJar(URL jarUrl) {
		List<String> classNames = new ArrayList<>();
		
		try {
			try(JarFile jar = new JarFile(new File(jarUrl.toURI()))) {
				Enumeration<? extends JarEntry> entries = jar.entries();
				
				while (entries.hasMoreElements()) {
					String entryName = entries.nextElement().getName();
					
					if (entryName.endsWith(".class")) {
						// Example: com/x/Foo$Bar.class becomes com.x.Foo$Bar. The replacements
						// swap one character for one, so the index taken from the unchanged
						// entryName still cuts off exactly .class.
						classNames.add(entryName.replaceAll("/", ".").replaceAll("\\\\", ".").substring(0, entryName.lastIndexOf(".")));
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
		
		return classNames;
	}
	
	/**
	 * Reads type arguments from a parameterized interface, or failing that from a parameterized
	 * superclass, then normalizes the result to input, middle and output.
	 */
	public Type[] getInputOutputTypesForActionClass(Class<? extends Action<?, ?, ?>> actionClass) {
		Type[] argumentTypes = null;
		
		if (actionClass != null) {
			Type[] interfaceTypes = actionClass.getGenericInterfaces();
			
			if (interfaceTypes.length > 0) {
				// Each parameterized interface overwrites the result of the one before, so the
				// last one in declaration order wins.
				for (Type type : interfaceTypes) {
					if (type instanceof ParameterizedType) {
						argumentTypes = ((ParameterizedType) type).getActualTypeArguments();
					}
				}
				
			}
			
			if (argumentTypes == null) {
				if (actionClass.getGenericSuperclass() instanceof ParameterizedType) {
					argumentTypes = ((ParameterizedType) actionClass.getGenericSuperclass()).getActualTypeArguments();
				}
			}
		}
		
		// Example: arguments <String, Integer> become {String, Void, Integer}; none, one, or four
		// or more become three Void entries.
		if (argumentTypes == null || (argumentTypes.length != 2 && argumentTypes.length != 3)) {
			argumentTypes = new Type[]{ Void.class, Void.class, Void.class };
		} else if (argumentTypes.length == 2) {
			argumentTypes = new Type[]{ argumentTypes[0], Void.class, argumentTypes[1] };
		}
		
		return argumentTypes;
	}

	/**
	 * Matches on the converter instance's class name and returns the shared instance created at
	 * load time.
	 */
	public TypeConverter getTypeConverterForName(String name) throws UnknownTypeConverterException {
		for (TypeConverter typeConverter : listTypeConverters()) {
			if (typeConverter.getClass().getCanonicalName().equals(name)) {
				return typeConverter;
			}
		}
		
		throw new UnknownTypeConverterException("Unknown type converter \"" + name + "\"!");
	}

	public List<TypeConverter> listTypeConverters() {
		synchronized(mutex) {
			return new ArrayList<>(typeConverters);
		}
	}
}
