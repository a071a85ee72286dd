/*
 * Formats a Date, or a List of Dates, as a String or a List of Strings in a style picked by a
 * configuration key. getOptions offers the keys for a given source and target type, each with a
 * localized label and a sample made from a fixed example date. supports decides which type pairs
 * apply. convert reads the key back, strips the ":to stringlist" suffix that getOptions appends
 * for list targets, and picks a DateFormat for the rest of the key. Styles other than the
 * timestamp and Unix forms follow the JVM's default locale.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.defaultActions.constant.DatetimeConstants;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Converts Date instances to String representations. This class is localized, the String representations are executed using the user`s default Locale.
 */
public class DateConverter extends AbstractLocalizedTypeConverter {

    /**
     * Configuration keys: each is handed out by getOptions and matched verbatim in convert; the
     * prefix names the family (date and time, date, time) and the part after the colon names the
     * style.
     */
    private static final String SHORT_DATE_TIME = "datetime:short";
    private static final String TIMESTAMP = "datetime:timestamp";

    private static final String SHORT_DATE = "date:short";
    private static final String MEDIUM_DATE = "date:medium";
    private static final String LONG_DATE = "date:long";

    private static final String SHORT_TIME = "time:short";
    private static final String MEDIUM_TIME = "time:medium";
    private static final String LONG_TIME = "time:long";
    private static final String UNIX_TIMESTAMP = "time:unix";

    /**
     * Suffix appended to a key when the target is a list; convert removes it before matching, so
     * "date:short:to stringlist" is read as "date:short" with a list target.
     */
    private static final String TO_STRINGLIST = ":to stringlist";

    /**
     * Fixed instant, in milliseconds since the epoch, used only to render sample outputs in
     * getOptions; its Unix-time sample is 336578112000 / 1000 = 336578112.
     */
    private static final Date EXAMPLE_DATE = new Date(336578112000L);
    /**
     * Shared formatter for the timestamp sample in getOptions; convert builds its own timestamp
     * formatter on each call.
     */
    private static final DateFormat EXAMPLE_DATEFORMAT = new SimpleDateFormat(DatetimeConstants.TIMESTAMP_FORMAT);

    @Override
    public Object convert(Object source, String configuration) {

        if (source != null) {
            boolean sourceIsList = source instanceof List;
            // Starts false and becomes true only when the configuration carries the list suffix.
            boolean targetIsList = false;

            DateFormat dateFormat = null;

            // The suffix is stripped before the key comparisons below, which would otherwise all
            // fail for list targets.
            if (configuration != null && configuration.endsWith(TO_STRINGLIST)) {
                configuration = configuration.substring(0, configuration.length() - TO_STRINGLIST.length());
                targetIsList = true;
            }

            // A null or unknown key leaves dateFormat null; list results then fall back to
            // Date.toString, and a single result becomes null.
            if (SHORT_DATE_TIME.equals(configuration)) {
                // Locale-dependent styles come from the DateFormat factories, which use the
                // default locale.
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            } else if (TIMESTAMP.equals(configuration)) {
                dateFormat = new SimpleDateFormat(DatetimeConstants.TIMESTAMP_FORMAT);
            } else if (SHORT_DATE.equals(configuration)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            } else if (MEDIUM_DATE.equals(configuration)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            } else if (LONG_DATE.equals(configuration)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            } else if (SHORT_TIME.equals(configuration)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else if (MEDIUM_TIME.equals(configuration)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            } else if (LONG_TIME.equals(configuration)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.LONG);
            } else if (UNIX_TIMESTAMP.equals(configuration)) {
                // Anonymous DateFormat that prints whole seconds since the epoch instead of
                // calendar fields.
                dateFormat = new DateFormat() {

                    @Override
                    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                        // Milliseconds are divided by 1000, dropping the fraction, then cast to
                        // int; 336578112000 ms prints as "336578112".
                        return toAppendTo.append(String.valueOf((int) (date.getTime() / 1000)));
                    }

                    @Override
                    public Date parse(String source, ParsePosition pos) {
                        // Only formatting is used here; parsing through this format always throws.
                        throw new UnsupportedOperationException();
                    }
                };
            }

            // The branch follows the two flags: a single Date with a list target is wrapped in a
            // one-element list.
            if (!sourceIsList && targetIsList) {
                // single date to stringlist
                Date date = (Date) source;
                List<String> list = new ArrayList<>();

                if (dateFormat != null) {
                    list.add(dateFormat.format(date));

                } else {
                    // Without a recognised key the list gets Date.toString output, not null.
                    list.add(date.toString());
                }

                return list;
            } else if (sourceIsList && targetIsList) {
                // multiple dates to stringlist
                List<Date> dates = (List<Date>) source;
                // A new list is built; the source list is left unchanged.
                List<String> formattedDates = new ArrayList<>();

                // Order is kept: the i-th string formats the i-th date.
                for (Date date : dates) {
                    if (dateFormat != null) {
                        formattedDates.add(dateFormat.format(date));

                    } else {
                        formattedDates.add(date.toString());
                    }
                }

                return formattedDates;
            } else {
                // single date to single string
                Date date = (Date) source;
                // The remaining case treats the source as one Date; with no format chosen it falls
                // through to return null.
                if (dateFormat != null) {
                    return dateFormat.format(date);
                }
            }
        }

        return null;
    }

    @Override
    public boolean supports(Type source, Type target) {
        // Matching works on type names: a Date source pairs with a String or List-of-String
        // target, and a Date-list source only with a List-of-String target; every other pair is
        // rejected.
        if (Date.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                return true;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Date.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        // Builds the choices for the same type pairs that supports accepts, and returns null for
        // any other pair.
        if (Date.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                List<Option> options = new ArrayList<>();

                // Each Option gets a localized label (a missing bundle key yields "#key#"), a
                // sample formatted from EXAMPLE_DATE in the default locale, and the key convert
                // expects; this branch uses the bare keys, so convert returns a single String.
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDateAndTime"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE_TIME));
                options.add(new Option(getLocalizedString("converter.DateConverter.timestamp"), EXAMPLE_DATEFORMAT.format(EXAMPLE_DATE), TIMESTAMP));
                // Null entries sit between the date-and-time, date-only, time-only and Unix-time
                // groups; the same layout repeats in the two list branches.
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDate"), DateFormat.getDateInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumDate"), DateFormat.getDateInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_DATE));
                options.add(new Option(getLocalizedString("converter.DateConverter.longDate"), DateFormat.getDateInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_DATE));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortTime"), DateFormat.getTimeInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_TIME));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumTime"), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_TIME));
                options.add(new Option(getLocalizedString("converter.DateConverter.longTime"), DateFormat.getTimeInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_TIME));
                options.add(null);
                // The Unix sample repeats the arithmetic of the anonymous format in convert rather
                // than calling it.
                options.add(new Option(getLocalizedString("converter.DateConverter.unixTime"), String.valueOf((int) (EXAMPLE_DATE.getTime() / 1000)), UNIX_TIMESTAMP));

                return options;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();

                // Same set for a single Date into a list: every key carries TO_STRINGLIST, so
                // convert wraps the result in a list.
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDateAndTime"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.timestamp"), EXAMPLE_DATEFORMAT.format(EXAMPLE_DATE), TIMESTAMP + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDate"), DateFormat.getDateInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumDate"), DateFormat.getDateInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_DATE + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.longDate"), DateFormat.getDateInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_DATE + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortTime"), DateFormat.getTimeInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumTime"), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.longTime"), DateFormat.getTimeInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_TIME + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.unixTime"), String.valueOf((int) (EXAMPLE_DATE.getTime() / 1000)), UNIX_TIMESTAMP + TO_STRINGLIST));

                return options;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && Date.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();

                // For a list of Dates the labels use the plural bundle keys, while the keys match
                // those of the single-Date-to-list branch.
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDatesAndTimes"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.timestamps"), EXAMPLE_DATEFORMAT.format(EXAMPLE_DATE), TIMESTAMP + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortDates"), DateFormat.getDateInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumDates"), DateFormat.getDateInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_DATE + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.longDates"), DateFormat.getDateInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_DATE + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.shortTimes"), DateFormat.getTimeInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.mediumTimes"), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_TIME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.DateConverter.longTimes"), DateFormat.getTimeInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_TIME + TO_STRINGLIST));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.DateConverter.unixTimes"), String.valueOf((int) (EXAMPLE_DATE.getTime() / 1000)), UNIX_TIMESTAMP + TO_STRINGLIST));

                return options;
            }
        }

        // Reached for a Date source whose target is neither String nor a List of String, or for
        // any other source type.
        return null;
    }
}
