/*
 * Loads action pack jars into one shared class loader and scans them for plugin classes. A
 * concrete class is recorded when it implements Action and carries ActionMetadata, or when it
 * implements ActionConfigurator or TypeConverter; converters are instantiated right away. Jars
 * nested in a pack are first copied into a temp folder beside it and added to the same loader, so
 * plugin classes can resolve their libraries. All changes and listings run under one mutex, and
 * the lookup methods search copies returned by the list methods, matching on canonical names.
 * Unloading a pack throws away the loader and all results, then reloads the remaining packs in
 * their original order.
 */
package de.welribex.ttd.manager;

import de.welribex.base.classloader.JarClassLoader;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.system.Platform;
import de.welribex.ttd.manager.exception.UnknownActionConfiguratorException;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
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
     * Created by the first loadActionPack and shared by every later pack. It is null until then,
     * and null again for a moment during unloadActionPack.
     */
    private JarClassLoader jarClassLoader;
    /**
     * Pack files in load order. unloadActionPack relies on this order when it reloads the
     * remaining packs.
     */
    private List<File> loadedActionPacks;
    private List<Class<Action<?, ?, ?>>> loadedActionClasses;
    private List<Class<ActionConfigurator>> loadedActionConfiguratorClasses;
    private List<TypeConverter> typeConverters;
    /**
     * Guards the loader and the four lists. Reads return copies taken under the lock, so callers
     * can iterate them without holding it.
     */
    private Object mutex = new Object();
    private Platform platform;

    public JarActionPackPluginManager(Platform platform) {
        this.platform = platform;
        this.loadedActionPacks = new ArrayList<>();
        this.loadedActionClasses = new ArrayList<>();
        this.loadedActionConfiguratorClasses = new ArrayList<>();
        this.typeConverters = new ArrayList<>();
    }

    @Override
    public void loadActionPack(File file) {
        synchronized (mutex) {
            URL url;
            try {
                url = file.toURI().toURL();

                // The first pack creates the loader with this class's loader as its parent. Later
                // packs are appended, so classes in different packs can see one another.
                if (jarClassLoader == null) {
                    this.jarClassLoader = new JarClassLoader(new URL[]{url},
                            getClass().getClassLoader());
                } else {
                    this.jarClassLoader.addURL(url);
                }

                // Nested libraries are added before any class is loaded, so dependencies resolve
                // during the scan below.
                extractLibrariesFromJar(file.toPath());

                for (String foundClassName : getClassNamesFromJar(url)) {
                    try {
                        Class c = jarClassLoader.loadClass(foundClassName);
                        // Only instantiable classes qualify: interfaces, abstract classes,
                        // anonymous classes and synthetic classes are skipped. A class that
                        // implements more than one plugin type lands in several lists.
                        if (!c.isInterface() && !c.isSynthetic() && !c.isAnonymousClass()
                                && !Modifier.isAbstract(c.getModifiers())) {

                            if (Action.class.isAssignableFrom(c)) {
                                // Actions without ActionMetadata are ignored, because the lookups
                                // below read its configurator, properties and icon.
                                if (c.getAnnotation(ActionMetadata.class) != null) {
                                    loadedActionClasses.add((Class<Action<?, ?, ?>>) c);
                                }
                            }

                            if (ActionConfigurator.class.isAssignableFrom(c)) {
                                loadedActionConfiguratorClasses.add((Class<ActionConfigurator>) c);
                            }

                            if (TypeConverter.class.isAssignableFrom(c)) {
                                try {
                                    // Converters are instantiated once, here, through the no-arg
                                    // constructor. If that fails, the error is printed and the
                                    // converter is left out.
                                    this.typeConverters.add((TypeConverter) c.newInstance());
                                } catch (IllegalAccessException | InstantiationException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (NoClassDefFoundError | ClassNotFoundException e) {
                        // A class whose dependency cannot be found is skipped, and scanning goes
                        // on with the next entry.
                        e.printStackTrace();
                    }
                }
                // The pack is recorded only after its scan, so a file whose URL could not be built
                // is never listed.
                loadedActionPacks.add(file);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    // Copies jars nested in the action pack into a "temp" folder next to it and adds them to the class loader
    private void extractLibrariesFromJar(Path path) {
        File tempDirectory;

        // A pack path with no parent, such as a bare relative name, uses a temp folder under the
        // working directory.
        if (path.getParent() != null) {
            tempDirectory = path.getParent().resolve("temp").toFile();
        } else {
            tempDirectory = Paths.get("temp").toFile();
        }

        // mkdirs returns false when the folder already exists, so the second check accepts an
        // existing directory.
        if (tempDirectory.mkdirs() || (tempDirectory.exists() && tempDirectory.isDirectory())) {
            try (JarFile jar = new JarFile(path.toFile())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();

                    if (!entry.isDirectory() && entry.getName().endsWith(".jar")) {
                        final String fileName;
                        // Only the last path segment is kept: "lib/util/a.jar" becomes "a.jar".
                        // Nested jars with the same name therefore map to one file.
                        if (entry.getName().indexOf('/') != -1) {
                            fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                        } else {
                            fileName = entry.getName();
                        }

                        File file = new File(tempDirectory.getPath() + File.separator + fileName);
                        // An existing file is reused as it is, so a library extracted by an
                        // earlier load or by another pack is not written again.
                        if (!file.exists()) {
                            try (InputStream is = jar.getInputStream(entry);
                                 FileOutputStream fos = new FileOutputStream(file);
                                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                                while (is.available() > 0) {
                                    bos.write(is.read());
                                }
                            }
                        }

                        // The URL is added even when the copy already existed, so every load
                        // registers its libraries with the current loader.
                        jarClassLoader.addURL(file.toURI().toURL());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unloadActionPack(File file) {
        synchronized (mutex) {
            // An unknown file changes nothing. Otherwise everything is rebuilt from scratch,
            // because a class loader cannot drop a single jar.
            if (loadedActionPacks.remove(file)) {
                // The copy is taken before clearing and keeps the load order for the reload.
                List<File> reloadPaths = new ArrayList<>(loadedActionPacks);
                loadedActionPacks.clear();
                loadedActionClasses.clear();
                loadedActionConfiguratorClasses.clear();
                typeConverters.clear();
                try {
                    // Errors on close are ignored, since the loader is discarded either way.
                    jarClassLoader.close();
                } catch (IOException ignored) {
                }
                jarClassLoader = null;
                // Each reload calls loadActionPack, which reenters the mutex this thread already
                // holds. The first reloaded pack creates a fresh loader.
                for (File fileToReload : reloadPaths) {
                    loadActionPack(fileToReload);
                }
            }
        }
    }

    @Override
    public List<File> listLoadedActionPacks() {
        synchronized (mutex) {
            return new ArrayList<>(loadedActionPacks);
        }
    }

    @Override
    public Class<Action<?, ?, ?>> getActionClassForName(String actionClassName) throws UnknownActionException {
        for (Class<Action<?, ?, ?>> actionClass : listActionClasses()) {
            // Matches on canonical names, so nested classes are looked up with dots, e.g.
            // "a.b.Outer.Inner", not with '$'.
            if (actionClass.getCanonicalName().equals(actionClassName)) {
                return actionClass;
            }
        }
        throw new UnknownActionException("Unknown action of type \"" + actionClassName + "\"!");
    }

    @Override
    public Class<Action<?, ?, ?>> getActionClassForConfiguratorClass(Class<? extends ActionConfigurator> aClass)
            throws UnknownActionException {

        for (Class<Action<?, ?, ?>> actionClass : listActionClasses()) {
            ActionMetadata metadata = actionClass.getAnnotation(ActionMetadata.class);
            if (metadata != null) {
                // The configurator named in ActionMetadata is a canonical class name string. The
                // first loaded action that names aClass is returned.
                if (metadata.configurator().equals(aClass.getCanonicalName())) {
                    return actionClass;
                }
            }
        }
        throw new UnknownActionException("Failed to find action for configurator \""
                + (aClass != null ? aClass.getCanonicalName() : null) + "\"!");
    }

    @Override
    public List<Class<Action<?, ?, ?>>> listActionClasses() {
        synchronized (mutex) {
            return new ArrayList<>(loadedActionClasses);
        }
    }

    @Override
    public Class<ActionConfigurator> getConfiguratorClassForActionClass(Class<? extends Action<?, ?, ?>> aClass)
            throws UnknownActionConfiguratorException {

        ActionMetadata metadata = aClass.getAnnotation(ActionMetadata.class);
        if (metadata != null) {
            // The name is resolved against the loaded configurator list, so the configurator must
            // also come from a loaded pack.
            return getConfiguratorClassForName(metadata.configurator());
        }
        throw new UnknownActionConfiguratorException("Failed to find action configurator for action \""
                + aClass.getCanonicalName() + "\"!");
    }

    @Override
    public Class<ActionConfigurator> getConfiguratorClassForName(String configuratorClassName)
            throws UnknownActionConfiguratorException {

        for (Class<ActionConfigurator> configuratorClass : listConfiguratorClasses()) {
            if (configuratorClass.getCanonicalName().equals(configuratorClassName)) {
                return configuratorClass;
            }
        }
        throw new UnknownActionConfiguratorException("Unknown action configurator for action \""
                + configuratorClassName + "\"!");
    }

    @Override
    public List<Class<ActionConfigurator>> listConfiguratorClasses() {
        synchronized (mutex) {
            return new ArrayList<>(loadedActionConfiguratorClasses);
        }
    }

    @Override
    public String getLocalizedStringForActionClass(Class<? extends Action<?, ?, ?>> aClass,
                                                   String key, String fallback) {
        if (aClass != null && key != null) {
            ResourceBundle bundle = null;

            ActionMetadata metadata = aClass.getAnnotation(ActionMetadata.class);
            // An empty properties value means there is no bundle, and the fallback is returned.
            if (metadata != null && !metadata.properties().equals("")) {
                try {
                    // ResourceBundle.getBundle throws NullPointerException for a null loader,
                    // which is the case before any pack is loaded. The bundle is then looked up
                    // without the pack loader.
                    bundle = ResourceBundle.getBundle(metadata.properties(), Locale.getDefault(), jarClassLoader);
                } catch (NullPointerException e) {
                    bundle = ResourceBundle.getBundle(metadata.properties(), Locale.getDefault());
                }
            }

            // Only the base key is checked here, so a platform variant is used only when the base
            // key exists too.
            if (bundle != null && bundle.containsKey(key)) {
                // A platform-specific variant of the key takes precedence if present
                String suffix = "_win";
                // Every platform other than MACOS uses the _win suffix. For example, key "open" on
                // MACOS reads "open_mac" if present, else "open".
                if (platform == Platform.MACOS) {
                    suffix = "_mac";
                }

                String value;
                if (bundle.containsKey(key + suffix)) {
                    value = bundle.getString(key + suffix);
                } else {
                    value = bundle.getString(key);
                }

                // MessageFormat resolves quote escapes and fills {0} with an empty string, so the
                // value "It''s {0}done" yields "It's done".
                return MessageFormat.format(value, "");
            }
        }
        return fallback;
    }

    @Override
    public ImageIcon getIconForActionClass(Class<? extends Action<?, ?, ?>> aClass) {
        ActionMetadata metadata = aClass.getAnnotation(ActionMetadata.class);
        // An empty icon value means no icon. Otherwise the icon path is resolved relative to the
        // action class.
        if (metadata != null && !metadata.icon().equals("")) {
            return ImageBuilder.buildFor(aClass, metadata.icon());
        }
        return null;
    }

    private List<String> getClassNamesFromJar(URL jarURL) {
        List<String> listOfClasses = new ArrayList<>();
        try (JarFile jarFile = new JarFile(new File(jarURL.toURI()))) {
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                String entryName = e.nextElement().getName();
                if (entryName.endsWith(".class")) {
                    // Path separators become dots and the ".class" suffix is cut:
                    // "com/x/Foo$Bar.class" gives "com.x.Foo$Bar". Each replacement swaps one
                    // character, so the index taken from the original name still fits.
                    listOfClasses.add(
                            entryName.replaceAll("/", ".")
                                    .replaceAll("\\\\", ".")
                                    .substring(0, entryName.lastIndexOf('.'))
                    );
                }
            }
        } catch (IOException | URISyntaxException e) {
            // An unreadable jar yields whatever names were collected before the error, possibly
            // none.
            e.printStackTrace();
        }
        return listOfClasses;
    }

    @Override
    public Type[] getInputOutputTypesForActionClass(Class<? extends Action<?, ?, ?>> aClass) {
        Type[] inOutClasses = null;
        if (aClass != null) {
            Type[] genericInterfaces = aClass.getGenericInterfaces();

            if (genericInterfaces.length > 0) {
                // When several interfaces are parameterized, the last one in declaration order
                // wins.
                for (Type type : genericInterfaces) {
                    if (type instanceof ParameterizedType) {
                        inOutClasses = ((ParameterizedType) type).getActualTypeArguments();
                    }
                }
            }

            // Falls back to the generic superclass, which covers actions that extend a
            // parameterized base class.
            if (inOutClasses == null) {
                if (aClass.getGenericSuperclass() instanceof ParameterizedType) {
                    inOutClasses = ((ParameterizedType) aClass.getGenericSuperclass()).getActualTypeArguments();
                }
            }
        }

        // The result is normalized to three entries. Two arguments, e.g. <String, Integer>, become
        // [String, Void, Integer]; any count other than two or three, or no arguments at all,
        // gives three Void entries.
        if (inOutClasses == null || (inOutClasses.length != 2 && inOutClasses.length != 3)) {
            inOutClasses = new Type[]{Void.class, Void.class, Void.class};
        } else {
            if (inOutClasses.length == 2) {
                inOutClasses = new Type[]{inOutClasses[0], Void.class, inOutClasses[1]};
            }
        }

        return inOutClasses;
    }

    @Override
    public TypeConverter getTypeConverterForName(String name) throws UnknownTypeConverterException {
        for (TypeConverter converter : listTypeConverters()) {
            // Matches the converter's canonical class name, and the first loaded instance with
            // that name is returned.
            if (converter.getClass().getCanonicalName().equals(name)) {
                return converter;
            }
        }
        throw new UnknownTypeConverterException("Unknown type converter \"" + name + "\"!");
    }

    @Override
    public List<TypeConverter> listTypeConverters() {
        synchronized (mutex) {
            return new ArrayList<>(typeConverters);
        }
    }

}
