/*
 * Turns a Date into a String by choosing a java.text.DateFormat from a filter key such as
 * "date:short" or "time:unix". The host asks supports whether a source and target type pair fits,
 * calls getOptions to learn which filters it can offer, and then passes the value and the chosen
 * key to convert. getOptions and convert build the same formats, so the preview shown for each
 * option matches what convert returns for that key. No state is kept between calls, because each
 * format object is created fresh.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.util.TypeUtil;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link DateConverter} is a {@link TypeConverter} implementation to convert a {@link Date} object to a {@link String}.
 */
public class DateConverter extends AbstractLocalizedTypeConverter {

    //Predefined filters.
    private static final String SHORT_DATE_TIME = "datetime:short";
    private static final String TIMESTAMP = "datetime:timestamp";
    private static final String SHORT_DATE = "date:short";
    private static final String MEDIUM_DATE = "date:medium";
    private static final String LONG_DATE = "date:long";
    private static final String SHORT_TIME = "time:short";
    private static final String MEDIUM_TIME = "time:medium";
    private static final String LONG_TIME = "time:long";
    /**
     * This is the only filter not backed by a pattern or a style; convert handles it with an
     * anonymous DateFormat that prints whole seconds.
     */
    private static final String UNIX_TIMESTAMP = "time:unix";
    private static final String DAY = "date:day";
    private static final String MONTH = "date:month";
    private static final String YEAR = "date:year";
    private static final String HOUR = "time:hour";
    private static final String MINUTE = "time:minute";
    private static final String SECOND = "time:second";
    private static final String DAY_NAME = "date:dayname";
    private static final String MONTH_NAME = "date:monthname";

    //Example date.
    private static final Date EXAMPLE_DATE = new Date(336578112000l);

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convert(Object value, String filter) {
	if (value != null) {
	    // Stays null when the filter is null or matches none of the seventeen keys, and convert
	    // then returns null.
	    DateFormat format = null;

	    //Select format matching the filter.
	    if (SHORT_DATE_TIME.equals(filter)) {
		// Style-based instances follow the JVM default locale and time zone, so the same Date can
		// render differently on another machine.
		format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	    } else if (TIMESTAMP.equals(filter)) {
		// There are no separators between hour, minute and second; 5 March 2019 at 14:25:30 yields
		// "2019-03-05 142530".
		format = new SimpleDateFormat("yyyy-MM-dd HHmmss");
	    } else if (SHORT_DATE.equals(filter)) {
		format = DateFormat.getDateInstance(DateFormat.SHORT);
	    } else if (MEDIUM_DATE.equals(filter)) {
		format = DateFormat.getDateInstance(DateFormat.MEDIUM);
	    } else if (LONG_DATE.equals(filter)) {
		format = DateFormat.getDateInstance(DateFormat.LONG);
	    } else if (SHORT_TIME.equals(filter)) {
		format = DateFormat.getTimeInstance(DateFormat.SHORT);
	    } else if (MEDIUM_TIME.equals(filter)) {
		format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	    } else if (LONG_TIME.equals(filter)) {
		format = DateFormat.getTimeInstance(DateFormat.LONG);
	    } else if (UNIX_TIMESTAMP.equals(filter)) {
		//Deliver timestamp in SECONDS.
		format = new DateFormat() {
		    @Override
		    public StringBuffer format(Date date, StringBuffer buffer, FieldPosition position) {
			// Milliseconds divided by 1000 are truncated toward zero and then narrowed to int. For
			// example, 1500000000123 ms gives "1500000000", while seconds above 2147483647 wrap to
			// a negative number through the cast.
			return buffer.append(String.valueOf((int) (date.getTime() / 1000l)));
		    }

		    @Override
		    public Date parse(String string, ParsePosition position) {
			// This format only prints, so any attempt to parse text through it throws.
			throw new UnsupportedOperationException();
		    }
		};
	    } else if (DAY.equals(filter)) {
		// Gives the two-digit, zero-padded day of the month, so the 7th prints as "07". The "MM",
		// "HH", "mm" and "ss" patterns below pad the same way.
		format = new SimpleDateFormat("dd");
	    } else if (MONTH.equals(filter)) {
		format = new SimpleDateFormat("MM");
	    } else if (YEAR.equals(filter)) {
		format = new SimpleDateFormat("yyyy");
	    } else if (DAY_NAME.equals(filter)) {
		// Full weekday and month names take their text from the default locale.
		format = new SimpleDateFormat("EEEE");
	    } else if (MONTH_NAME.equals(filter)) {
		format = new SimpleDateFormat("MMMM");
	    } else if (HOUR.equals(filter)) {
		// "HH" is the hour from 0 to 23, so 2 pm prints as "14".
		format = new SimpleDateFormat("HH");
	    } else if (MINUTE.equals(filter)) {
		format = new SimpleDateFormat("mm");
	    } else if (SECOND.equals(filter)) {
		format = new SimpleDateFormat("ss");
	    }

	    // The cast runs whatever filter was given, so value must be a Date whenever convert
	    // reaches this point.
	    final Date date = (Date) value;

	    // Each call builds its own format object, so no formatter instance is shared between calls
	    // or threads.
	    if (format != null) {
		return format.format(date);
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
	//If Date is source type check whether String is target type (includes List or single String).
	if (Date.class.getCanonicalName().equals(sourceType.getTypeName())) {
	    //Support if target type is String.
	    if (String.class.getCanonicalName().equals(targetType.getTypeName())) {
		// Three pairs are accepted: Date to String, Date to a List with inner type String, and a
		// List of Date to a List of String. Matching compares canonical class names with the names
		// returned by getTypeName and TypeUtil.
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
	    //Check whether list with inner type Date is provided.
	    if (List.class.getCanonicalName().equals(TypeUtil.getMainType(sourceType))
		&& Date.class.getCanonicalName().equals(TypeUtil.getInnerType(sourceType))) {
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
	//Options are only offered for single Date to String conversion.
	if (Date.class.getCanonicalName().equals(sourceType.getTypeName()) && String.class.getCanonicalName().equals(targetType.getTypeName())) {
	    //Create options list.
	    final List<Option> options = new ArrayList<>();

	    //Add options; null entries act as separators.
	    options.add(new Option(getLocalizedString("converter.DateConverter.shortDateAndTime"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE_TIME));
	    // Each option pairs a localized label, a preview made by formatting EXAMPLE_DATE with the
	    // pattern or style that convert uses, and the filter key that convert expects back. A
	    // label key missing from the bundle shows as "#key#".
	    options.add(new Option(getLocalizedString("converter.DateConverter.timestamp"), new SimpleDateFormat("yyyy-MM-dd HHmmss").format(EXAMPLE_DATE), TIMESTAMP));
	    options.add(null);
	    options.add(new Option(getLocalizedString("converter.DateConverter.shortDate"), DateFormat.getDateInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_DATE));
	    options.add(new Option(getLocalizedString("converter.DateConverter.mediumDate"), DateFormat.getDateInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_DATE));
	    options.add(new Option(getLocalizedString("converter.DateConverter.longDate"), DateFormat.getDateInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_DATE));
	    options.add(null);
	    options.add(new Option(getLocalizedString("converter.DateConverter.shortTime"), DateFormat.getTimeInstance(DateFormat.SHORT).format(EXAMPLE_DATE), SHORT_TIME));
	    options.add(new Option(getLocalizedString("converter.DateConverter.mediumTime"), DateFormat.getTimeInstance(DateFormat.MEDIUM).format(EXAMPLE_DATE), MEDIUM_TIME));
	    options.add(new Option(getLocalizedString("converter.DateConverter.longTime"), DateFormat.getTimeInstance(DateFormat.LONG).format(EXAMPLE_DATE), LONG_TIME));
	    options.add(null);
	    options.add(new Option(getLocalizedString("converter.DateConverter.day"), new SimpleDateFormat("dd").format(EXAMPLE_DATE), DAY));
	    options.add(new Option(getLocalizedString("converter.DateConverter.month"), new SimpleDateFormat("MM").format(EXAMPLE_DATE), MONTH));
	    options.add(new Option(getLocalizedString("converter.DateConverter.year"), new SimpleDateFormat("yyyy").format(EXAMPLE_DATE), YEAR));
	    options.add(null);
	    options.add(new Option(getLocalizedString("converter.DateConverter.day"), new SimpleDateFormat("EEEE").format(EXAMPLE_DATE), DAY_NAME));
	    options.add(new Option(getLocalizedString("converter.DateConverter.month"), new SimpleDateFormat("MMMM").format(EXAMPLE_DATE), MONTH_NAME));
	    options.add(null);
	    options.add(new Option(getLocalizedString("converter.DateConverter.hour"), new SimpleDateFormat("HH").format(EXAMPLE_DATE), HOUR));
	    options.add(new Option(getLocalizedString("converter.DateConverter.minute"), new SimpleDateFormat("mm").format(EXAMPLE_DATE), MINUTE));
	    options.add(new Option(getLocalizedString("converter.DateConverter.second"), new SimpleDateFormat("ss").format(EXAMPLE_DATE), SECOND));
	    options.add(null);
	    // The preview repeats the seconds arithmetic from convert, including the int cast, instead
	    // of going through a DateFormat.
	    options.add(new Option(getLocalizedString("converter.DateConverter.unixTime"), String.valueOf((int) (EXAMPLE_DATE.getTime() / 1000l)), UNIX_TIMESTAMP));

	    //Return list of options.
	    return options;
	} else {
	    //Return no options.
	    return null;
	}
    }

}
