/*
 * Turns a type name into a Type: plain names load through Class.forName, while generic names or
 * unknown classes get a Type that reports only that name.
 */
package de.welribex.ttd.type;

import java.lang.reflect.Type;

public class TypeUtil {
	
	public static Type getTypeFromString(String typeString) {
		try {
			if(typeString.indexOf("<") == -1 && typeString.indexOf(">") == -1) {
				return Class.forName(typeString);
			}
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new Type() {
			
			@Override
			public String getTypeName() {
				return typeString;
			}
			
		};
	}
	
}
