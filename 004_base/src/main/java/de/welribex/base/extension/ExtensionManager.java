package de.welribex.base.extension;

import de.welribex.base.extension.exception.ExtensionLoadException;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * get creates new instances on every call. Classes lacking a matching constructor are left out
 * instead of failing the call, so the list may be shorter than the number of implementations.
 */
public interface ExtensionManager {

    /**
     * Loads a new extension at the specified path.
     * @param extensionPath the path of the extension to be loaded.
     */
	void loadExtension(Path extensionPath) throws ExtensionLoadException;

	/**
     * Get a set of all currently loaded extensions
     * @return the set of all extensions.
     */
    Set<Path> getLoadedExtensions();

    /**
     * Returns a list of new instances of classes which implement the specified interface.
     * The underlying method requires every class used as implementation to have at least
     * one constructor with the passed in parameter list.
     *
     * @param implementedInterface the interface the classes must implement
     * @param constructorParameters the parameters for instantiation. Constructors which do not match are skipped.
     * @param <T> the type of the implemented interface
     * @return a list containing all instantiated implementations.
     */
    <T> List<T> get(Class<T> implementedInterface, Object... constructorParameters);
	
}
