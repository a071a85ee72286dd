/*
 * Wraps one non-list value in a new list. supports allows this when the source is not a List and
 * the target is a List whose inner type is the source's type name or Object, e.g. String to List
 * of String.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps an object into a list.
 */
public class SingleObjectToListConverter implements TypeConverter {

    @Override
    public Object convert(Object source, String configuration) {
        // A null source yields an empty list rather than a list holding null.
        if (source != null) {
            List<Object> wrappedObject = new ArrayList<>();

            wrappedObject.add(source);

            return wrappedObject;
        }

        return new ArrayList<>();
    }

    @Override
    public boolean supports(Type source, Type target) {
        if (!List.class.getCanonicalName().equals(TypeUtil.getMainType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
                if (source.getTypeName().equals(TypeUtil.getInnerType(target)) || Object.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        return null;
    }
}
