/*
 * Loads extension JARs into one shared class loader and, on request, finds and instantiates every
 * concrete class from those JARs that is assignable to a requested type. loadExtension registers a
 * path, adds it and the JARs nested inside it to the loader, and clears the per-type class cache;
 * get fills that cache lazily by scanning the loaded JARs, builds instances through a constructor
 * matching the given arguments and sorts them by Extension priority. The mutex guards the loaded
 * set, the cache and loader additions, while instantiation and sorting run outside it.
 */
package de.welribex.base.extension;

import de.welribex.base.classloader.JarClassLoader;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.extension.exception.ExtensionLoadException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultExtensionManager implements ExtensionManager {


    private final Logger logger;
    /**
     * Single loader for every extension, parented to this class's loader, so extension classes see
     * each other and the host's classes.
     */
    private JarClassLoader classLoader;
    /**
     * Paths registered by loadExtension; Path equality is textual, so two spellings of the same
     * file count as two extensions.
     */
    private Set<Path> loadedExtensions;
    /**
     * Per requested type, the concrete classes found in the loaded JARs; emptied after each
     * successful load so the next lookup rescans.
     */
    private Map<Class<?>, Set<Class<?>>> cachedClasses;
    /**
     * Lock for loadedExtensions, cachedClasses and additions to classLoader.
     */
    private Object mutex = new Object();

    public DefaultExtensionManager() {
        this.logger = Logger.getLogger(DefaultExtensionManager.class.getName());
        // Starts with no URLs; JARs are added later by loadExtension.
        this.classLoader = new JarClassLoader(new URL[0], getClass().getClassLoader());
        this.loadedExtensions = new HashSet<>();
        this.cachedClasses = new HashMap<>();
    }


    @Override
    public void loadExtension(Path extensionPath) throws ExtensionLoadException {
        try {
            synchronized (mutex) {
                // add returns false for a path already registered, which skips all work.
                if(loadedExtensions.add(extensionPath)) {
                    try {
                        classLoader.addURL(extensionPath.toUri().toURL());
                        extractLibrariesFromJar(extensionPath);
                    } catch (MalformedURLException | UncheckedIOException e) {
                        // Undoes the registration so a later call with the same path retries
                        // instead of being skipped.
                        loadedExtensions.remove(extensionPath);
                        throw e;
                    }
                    // Cleared only after a successful load, since cached lookups would miss
                    // classes from the new JAR.
                    cachedClasses.clear();
                }
            }
        } catch (MalformedURLException e) {
            throw new ExtensionLoadException(
                    MessageFormat.format("Failed to load extension \"{0}\".", extensionPath),
                    e
            );
        } catch (UncheckedIOException e) {
            // Unwraps the IOException raised in extractLibrariesFromJar so the cause is the
            // original I/O error.
            throw new ExtensionLoadException(
                    MessageFormat.format("Failed to load extension \"{0}\".", extensionPath),
                    e.getCause()
            );
        }
    }

    @Override
    public Set<Path> getLoadedExtensions() {
        synchronized (mutex) {
            // Returns a copy so callers never iterate the live set outside the lock.
            return new HashSet<>(this.loadedExtensions);
        }
    }

    @Override
    public <T> List<T> get(Class<T> type, Object... constructorParameters) {
        // Find all classes which can be used as instances for the given type
        Set<Class<?>> extensionClasses;
        synchronized (mutex) {
            // The first call per type after a load scans every loaded JAR while holding the lock;
            // later calls reuse the cached set.
            if(!cachedClasses.containsKey(type)) {
                cachedClasses.put(type, findClassesImplementing(type));
            }
            extensionClasses = cachedClasses.get(type);
        }

        // Instantiate classes
        List<T> extensions = new ArrayList<>();
        if(extensionClasses != null && !extensionClasses.isEmpty()) {
            for(Class<?> clazz : extensionClasses) {
                try {
                    // Each call creates fresh instances; only classes are cached, not objects.
                    T instance = instantiateClass(clazz, constructorParameters);
                    extensions.add(instance);
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // A class without a fitting constructor is logged and skipped instead of
                    // failing the whole call.
                    logger.log(Level.WARNING, MessageFormat.format("Failed to instantiate extension \"{0}\".", type.getCanonicalName()), e);
                }
            }
        }
        sortInstances(extensions);

        return extensions;
    }


    /**
     * Invokes the first public constructor, in the unspecified order getConstructors returns,
     * whose parameter count matches and whose declared types accept the runtime classes of the
     * arguments. Example: arguments ("x", 5) match (String, Number) because Integer is assignable
     * to Number, but not (String, int), since int.class is not assignable from Integer.class.
     */
    @SuppressWarnings("unchecked")
    private <T> T instantiateClass(Class<?> clazz, Object... constructorParameters) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        for(Constructor<?> constr : clazz.getConstructors()) {
            if(constr.getParameterCount() == constructorParameters.length) {
                boolean matching = true;

                Class<?>[] parameterTypes = constr.getParameterTypes();
                for(int j = 0; j < constructorParameters.length; j++) {
                    if(!parameterTypes[j].isAssignableFrom(constructorParameters[j].getClass())) {
                        matching = false;
                        break;
                    }
                }

                if(matching) {
                    return (T)constr.newInstance(constructorParameters);
                }
            }
        }
        // Reached when no public constructor fits, including a class with none.
        throw new InstantiationException("No constructor exists with parameters " + constructorParameters);
    }

    /**
     * Sorts by descending Extension priority, annotated classes before unannotated ones, and ties
     * by ascending simple class name. Example: priorities 5, 0 and no annotation sort as 5, then
     * 0, then the unannotated class.
     */
    private <T> void sortInstances(List<T> extensions) {
        Collections.sort(extensions, (e1, e2) -> {
            int priority = 0;
            Extension e1Info = (Extension)(e1.getClass().getAnnotation(Extension.class));
            Extension e2Info = (Extension)(e2.getClass().getAnnotation(Extension.class));
            if(e1Info != null && e2Info != null) {
                // Negated so higher priority sorts first: 5 against 0 compares to 1, which becomes
                // -1.
                priority = Integer.compare(e1Info.priority(), e2Info.priority()) * -1;
            } else if(e1Info == null && e2Info != null) {
                priority = 1;
            } else if(e1Info != null) {
                priority = -1;
            }

            if(priority == 0) {
                priority = e1.getClass().getSimpleName().compareTo(e2.getClass().getSimpleName());
            }

            return priority;
        });
    }

    /**
     * Called with mutex held. Loads every class entry of each loaded JAR through the shared loader
     * and keeps concrete, non-synthetic, non-anonymous classes assignable to type; nested library
     * JARs are on the loader but never scanned here.
     */
    private Set<Class<?>> findClassesImplementing(Class<?> type) {
        Set<Class<?>> classes = new HashSet<>();
        for(Path extension : loadedExtensions) {
            List<String> classNames = collectClassNamesFromJar(extension);
            for(String className : classNames) {
                try {
                    // A missing dependency surfaces as NoClassDefFoundError, caught below.
                    Class<?> loadedClass = classLoader.loadClass(className);
                    if(!loadedClass.isInterface() && !loadedClass.isSynthetic() && !loadedClass.isAnonymousClass() &&
                            !Modifier.isAbstract(loadedClass.getModifiers()) && type.isAssignableFrom(loadedClass)) {
                        classes.add(loadedClass);

                        // Check if class is annotated correctly as extension
                        Extension[] annotations = loadedClass.getAnnotationsByType(Extension.class);
                        // Unannotated classes are still used; they only get a warning and sort
                        // after annotated ones.
                        if(annotations.length == 0) {
                            logger.log(
                                    Level.WARNING,
                                    "Using class \"{0}\" as extension without appropriate annotation.",
                                    loadedClass.getCanonicalName()
                            );
                        }
                    }
                } catch (NoClassDefFoundError | ClassNotFoundException e) {
                    // A class that fails to load is skipped so one broken entry does not hide the
                    // rest.
                    logger.log(
                            Level.WARNING,
                            MessageFormat.format("Failed to load extension class \"{0}\".", type.getCanonicalName()),
                            e
                    );
                }
            }
        }
        return classes;
    }

    /**
     * Turns JAR entry names into binary class names, for example com/x/A$B.class into com.x.A$B.
     */
    private List<String> collectClassNamesFromJar(Path extensionFile) {
        List<String> classNames = new ArrayList<>();
        try(JarFile jar = new JarFile(extensionFile.toFile())) {
            Enumeration<JarEntry> jarEntries = jar.entries();
            while(jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                String entryName = jarEntry.getName();
                if(entryName.endsWith(".class")) {
                    String className = entryName.replaceAll("/", ".").replaceAll("\\\\", ".")
                            .substring(0, entryName.lastIndexOf('.'));
                    classNames.add(className);
                }
            }
        } catch (IOException e) {
            // An unreadable JAR yields an empty or partial list instead of an exception.
            e.printStackTrace();
        }
        return classNames;
    }

    /**
     * Copies each non-directory .jar entry into a temp folder beside the extension and adds every
     * copy to the class loader, so extension classes can use bundled libraries. Entries are
     * flattened to their file name: lib/a.jar and other/a.jar both map to temp/a.jar.
     */
    private void extractLibrariesFromJar(Path extensionFile) {
        // The folder where the libraries from the extension JARs will be extracted to
        File librariesPath;
        if(extensionFile.getParent() != null) {
            // Example: /opt/app/ext/foo.jar gives /opt/app/ext/temp.
            librariesPath = extensionFile.getParent().resolve(AppConstants.TEMP_EXTENSION_DIRECTORY_NAME).toFile();
        } else {
            // Relative path is parent
            librariesPath = Paths.get(AppConstants.TEMP_EXTENSION_DIRECTORY_NAME).toFile();
        }

        // mkdirs returns false when the folder already exists, hence the second check; if it
        // cannot be made, nothing is extracted and no error is raised.
        boolean created = librariesPath.mkdirs();
        if(created || (librariesPath.exists() && librariesPath.isDirectory())) {
            try(JarFile jarFile = new JarFile(extensionFile.toFile())){
                // Extract libraries and add to class loader
                Enumeration<JarEntry> entries = jarFile.entries();
                while(entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if(!entry.isDirectory() && entry.getName().endsWith(".jar")) {
                        String jarFileName = entry.getName().indexOf('/') != -1 ? entry.getName()
                                .substring(entry.getName().lastIndexOf('/') + 1) : entry.getName();
                        File outputJar = new File(librariesPath.getPath() + File.separator + jarFileName);

                        // A file of the same name already in the folder is reused as is, not
                        // overwritten.
                        if(!outputJar.exists()) {
                            try(InputStream inputStream = jarFile.getInputStream(entry);
                                FileOutputStream outputStream = new FileOutputStream(outputJar);
                                BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream)){

                                while(inputStream.available() > 0) {
                                    bufferedStream.write(inputStream.read());
                                }
                            }
                        }


                        // Add library to class path
                        classLoader.addURL(outputJar.toURI().toURL());
                    }
                }
            } catch (IOException e) {
                // Unchecked so loadExtension can catch it and rethrow it as
                // ExtensionLoadException.
                throw new UncheckedIOException(e);
            }
        }
    }

}
