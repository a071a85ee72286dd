package de.welribex.ttd.plugin.defaultActions.converter;

import java.lang.reflect.Type;

/**
 * Utilities for Java types.
 */
public class TypeUtil {

	/**
	 * Both brackets must be present. A name with only one of them counts as non-generic, so the
	 * substring calls below never see a missing index.
	 */
	private static boolean isGeneric(final Type type) {
		if (type.getTypeName().indexOf("<") != -1 && type.getTypeName().indexOf(">") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the main type of the given <code>Type</code>.
	 * E.g List&lt;String&gt; gets converted into List.
	 * 
	 * @param type
	 * @return name of the type without its generic part
	 */
	public static String getMainType(final Type type) {

		final String typeName = type.getTypeName();
		if (isGeneric(type)) {
			// Example: "java.util.List<java.lang.String>" gives "java.util.List".
			return typeName.substring(0, typeName.indexOf("<"));
		} else {
			return typeName;
		}
	}

	/**
	 * Gets the inner type of the given <code>Type</code>.
	 * E.g List&lt;Task&gt; gets converted into Task.
	 * 
	 * @param type
	 * @return name of the inner type, or null if the type is not generic
	 */
	public static String getInnerType(final Type type) {
		final String typeName = type.getTypeName();

		if (isGeneric(type)) {
			// Uses lastIndexOf, so nested or multiple arguments come back whole: "Map<String,
			// List<Integer>>" gives "String, List<Integer>".
			return typeName.substring(typeName.indexOf("<") + 1, typeName.lastIndexOf(">"));
		} else {
			return null;
		}
	}
}
