package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This class converts between generic lists and object lists. It is a "stub": the list is passed through unchanged,
 * so it only serves to convert between List<Object> and List<parameter-out-type>.
 */
public class GenericListToObjectListConverter implements TypeConverter {

    /**
     * Returns the same list instance, without copying or checking its element types.
     */
    @Override
    public Object convert(Object source, String configuration) {
        return source;
    }

    @Override
    public boolean supports(Type source, Type target) {
        // Accepts any List source when the target is List<Object>, whatever the source element
        // type.
        if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && Object.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        return null;
    }
}
