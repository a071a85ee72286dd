/*
 * Turns a BigInteger, or a list of BigIntegers, into a String or a list of Strings using each
 * number's toString. supports decides which type pairs are accepted by comparing canonical type
 * names. getOptions offers the ":to stringlist" choice only when a single number may go to a list.
 * convert reads that configuration to pick the shape of its result.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts BigInteger objects to their string representation.
 */
public class BigIntegerConverter extends AbstractLocalizedTypeConverter {

    private static final String TO_STRINGLIST = ":to stringlist";

    @Override
    public Object convert(Object source, String configuration) {
        if (source != null) {
            boolean sourceIsList = source instanceof List;
            // A list source always gives a list, but a single number gives a list only when the
            // configuration equals TO_STRINGLIST.
            boolean targetIsList = sourceIsList || TO_STRINGLIST.equals(configuration);

            // single number to single string
            if (!sourceIsList && !targetIsList) {
                // For example, BigInteger 42 with any other configuration returns "42".
                return ((BigInteger) source).toString();
            } else if (!sourceIsList && targetIsList) {
                // single number to stringlist
                List<String> intList = new ArrayList<>();

                intList.add(((BigInteger) source).toString());

                return intList;
            } else if (sourceIsList && targetIsList) {
                // numberlist to stringlist
                List<BigInteger> sourceList = (List<BigInteger>) source;
                List<String> intList = new ArrayList<>();

                // Keeps the source order, and an empty source list yields an empty result list.
                for (BigInteger i: sourceList) {
                    intList.add(i.toString());
                }

                return intList;
            }

        }

        // Reached only for a null source, since every non-null case returns above.
        return null;
    }

    @Override
    public boolean supports(Type source, Type target) {
        if (BigInteger.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                return true;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }

        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && BigInteger.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            // A list of BigInteger may go only to a list of String, never to a single String.
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        // a single number to stringlist needs an option to tell it from a single number to single string
        if (BigInteger.class.getCanonicalName().equals(source.getTypeName()) && List.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
            List<Option> options = new ArrayList<>();
            // The option value equals the string convert checks, so choosing it sends a single
            // number down the list branch.
            options.add(new Option(getLocalizedString("converter.BigIntegerConverter.number"), TO_STRINGLIST));
            return options;
        }

        // Returns null rather than an empty list when no option applies.
        return null;
    }
}
