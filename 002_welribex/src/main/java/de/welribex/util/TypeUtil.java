/*
 * Splits a type's name text at its angle brackets into an outer part and an inner part. It also
 * turns a name back into a Type: a loaded Class for a plain name, or a name-only Type otherwise.
 */
package de.welribex.util;

import java.lang.reflect.Type;

public class TypeUtil {

    private TypeUtil() {
    }

    private static boolean isGeneric(Type type) {
        return type.getTypeName().indexOf('<') != -1 && type.getTypeName().indexOf('>') != -1;
    }

    public static String getMainType(Type type) {
        String tmp = type.getTypeName();
        if (isGeneric(type)) {
            return tmp.substring(0, tmp.indexOf('<'));
        } else {
            return tmp;
        }
    }

    public static String getInnerType(Type type) {
        String tmp = type.getTypeName();
        if (isGeneric(type)) {
            // The first "<" and the last ">" are used, so "java.util.Map<java.lang.String,
            // java.util.List<java.lang.Integer>>" yields "java.lang.String,
            // java.util.List<java.lang.Integer>".
            return tmp.substring(tmp.indexOf('<') + 1, tmp.lastIndexOf('>'));
        } else {
            return null;
        }
    }

    public static Type getTypeFromString(final String typeName) {
        try {
            if (typeName.indexOf('<') == -1 && typeName.indexOf('>') == -1) {
                return Class.forName(typeName);
            }
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        // Reached for generic names and for plain names whose class cannot be loaded; the returned
        // Type carries only the name.
        return new Type() {
            @Override
            public String getTypeName() {
                return typeName;
            }
        };
    }
}
