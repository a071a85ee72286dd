package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.util.TypeUtil;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link BigIntegerConverter} is a {@link TypeConverter} implementation to convert a {@link BigInteger} to a {@link String}.
 */
public class BigIntegerConverter extends AbstractLocalizedTypeConverter {

    //Filter of the conversion of a single BigInteger into a list of strings.
    private static final String TO_STRINGLIST = ":to stringlist";

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convert(Object value, String filter) {
	if (value != null) {
	    //Check whether both input and output are of same type (List or not).
	    final boolean sourceIsList = (value instanceof List);
	    final boolean targetIsList = sourceIsList || TO_STRINGLIST.equals(filter);
	    if (!sourceIsList && !targetIsList) {
		//Return BigInteger to String conversion.
		return ((BigInteger) value).toString();
	    } else if (!sourceIsList && targetIsList) {
		final List<String> intList = new ArrayList<>();
		intList.add(((BigInteger) value).toString());
		return intList;
	    } else if (sourceIsList && targetIsList) {
		final List<BigInteger> sourceList = (List<BigInteger>) value;
		final List<String> intList = new ArrayList<>();
		for (BigInteger i : sourceList) {
		    intList.add(i.toString());
		}
		return intList;
	    }
	}

	//No conversion possible.
	return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(Type sourceType, Type targetType) {
	//If BigInteger is source type check whether String is target type (includes List or single String).
	if (BigInteger.class.getCanonicalName().equals(sourceType.getTypeName())) {
	    //Support if target type is String.
	    if (String.class.getCanonicalName().equals(targetType.getTypeName())) {
		return true;
	    } else {
		//Check whether list with inner type String is provided.
		if (List.class.getCanonicalName().equals(TypeUtil.getMainType(targetType))
		    && String.class.getCanonicalName().equals(TypeUtil.getInnerType(targetType))) {
		    //Support if target type is List with inner type String.
		    return true;
		}
	    }
	} else {
	    //Check whether list with inner type BigInteger is provided.
	    if (List.class.getCanonicalName().equals(TypeUtil.getMainType(sourceType))
		&& BigInteger.class.getCanonicalName().equals(TypeUtil.getInnerType(sourceType))) {
		//Check whether list with inner type String is provided.
		if (List.class.getCanonicalName().equals(TypeUtil.getMainType(targetType))
		    && String.class.getCanonicalName().equals(TypeUtil.getInnerType(targetType))) {
		    //Support if target type is List with inner type String.
		    return true;
		}
	    }
	}

	//If method gets here, nothing useful was found.
	return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TypeConverter.Option> getOptions(Type sourceType, Type targetType) {
	//A single BigInteger into a list of strings needs an option to tell it from the conversion into a String.
	if (BigInteger.class.getCanonicalName().equals(sourceType.getTypeName())
	    && List.class.getCanonicalName().equals(TypeUtil.getMainType(targetType))) {
	    final List<TypeConverter.Option> options = new ArrayList<>();
	    options.add(new Option(getLocalizedString("converter.BigIntegerConverter.number"), TO_STRINGLIST));
	    return options;
	}

	//No other options supported.
	return null;
    }

}
