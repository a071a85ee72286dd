/*
 * Checked exception loadExtension throws when an extension JAR cannot be added or its libraries
 * cannot be extracted.
 */
package de.welribex.base.extension.exception;

public class ExtensionLoadException extends Exception {

    public ExtensionLoadException() {
        super();
    }

    public ExtensionLoadException(String message) {
        super(message);
    }

    public ExtensionLoadException(String message, Throwable cause) {
        super(message, cause);
    }

}
