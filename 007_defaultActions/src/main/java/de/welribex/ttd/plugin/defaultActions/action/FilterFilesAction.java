/*
 * Filters a list of files and folders, keeping those whose conditions match as the configured
 * relation demands. run reads the options from the configuration map, takes one shared current
 * time, and passes each file to isAccepted, which counts the conditions met through
 * isConditionMet. That method dispatches on the condition name to text, attribute, size or date
 * checks and their operator helpers. Read errors, bad numbers or dates, and unknown names,
 * operators or units all end as an ActionExecutionException with a localized message, unless read
 * errors are set to be ignored.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Filter files action implementation: keeps the files and folders that meet all, some or none of the
 * conditions configured by the FilterFilesActionConfigurator.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Sam Sample",
        version = 1.1f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.FilterFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.FilterFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_filter_files.png",
        categories = "filesAndFolders"
)
public class FilterFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

    @Override
    @SuppressWarnings("unchecked")
    public Action.ActionResult<List<File>> run(
            final ActionContext context,
            final Map<String, Object> configuration,
            final List<File> files
    ) throws InterruptedException, ActionExecutionException {
        final List<File> acceptedFiles = new ArrayList<File>();
        if (files != null) {
            // Only the string "true" turns this on; any other value, including a missing one,
            // leaves read errors fatal.
            final boolean ignoreErrors = "true".equals(configuration.get("ignoreErrors"));
            // Taken once so every file is compared with the same instant in the date conditions.
            final Date now = new Date();
            for (final File file : files) {
                // Checked before each file so a long list can be stopped between files;
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                try {
                    if (isAccepted(context, file, (List<Map<String, String>>) configuration.get("conditions"),
                            (String) configuration.get("relation"), now, ignoreErrors)) {
                        acceptedFiles.add(file);
                    }
                } catch (IOException error) {
                    // Reached only when ignoreErrors is off, since isAccepted otherwise turns a
                    // read error into a rejection. The whole run then fails and no list is
                    // returned.
                    throw new ActionExecutionException(getLocalizedString("action.FilterFilesAction.message.failedToReadFile", file.getPath()));
                } catch (NumberFormatException | ParseException error) {
                    // A size or day count that is not an integer, or a date or time text that does
                    // not parse, is reported as a bad configuration rather than a file problem.
                    throw new ActionExecutionException(getLocalizedString("action.common.message.invalidConfiguration"));
                }
            }
        }
        // A null input list yields an empty result.
        return new Action.ActionResult<List<File>>(acceptedFiles);
    }

    /**
     * Checks whether the file meets the conditions as the relation ("all", "some" or "none") demands. If a
     * condition cannot be checked because the file cannot be read, the file is not accepted when errors are
     * ignored; otherwise the {@link IOException} is thrown.
     */
    public boolean isAccepted(
            final ActionContext context,
            final File file,
            final List<Map<String, String>> conditions,
            final String relation,
            final Date now,
            final boolean ignoreErrors
    ) throws IOException, ParseException, InterruptedException, ActionExecutionException {
        int metConditions = 0;
        int conditionCount = 0;
        try {
            if (conditions != null) {
                for (final Map<String, String> condition : conditions) {
                    conditionCount++;
                    if (isConditionMet(context, file, condition, now)) {
                        metConditions++;
                    }
                }
            }
        } catch (IOException error) {
            // The first read error ends the check for this file. With ignoreErrors the file is
            // rejected whatever the relation, so even "none" does not keep it.
            if (ignoreErrors) {
                return false;
            }
            throw error;
        }
        if ("some".equals(relation)) {
            return metConditions > 0;
        } else if ("none".equals(relation)) {
            return metConditions == 0;
        }
        // Any relation other than "some" or "none", including null, means all. With no conditions,
        // "all" and "none" accept every file and "some" accepts none.
        return metConditions == conditionCount;
    }

    private boolean isConditionMet(final ActionContext context, final File file, final Map<String, String> condition, final Date now)
            throws IOException, ParseException, ActionExecutionException {
        final String conditionName = condition.get("condition");
        final String operator = condition.get("operator");
        final Path path = file.toPath();
        // String.valueOf turns a missing name into "null", so it reaches the default branch
        // instead of throwing NullPointerException.
        switch (String.valueOf(conditionName)) {
            case "filename":
                return CompareTextsAction.checkCondition(file.getName(), context.getActionToolbox().replaceTextVariables(condition.get("text")), operator, false);
            case "path":
                return CompareTextsAction.checkCondition(file.getAbsolutePath(), context.getActionToolbox().replaceTextVariables(condition.get("text")), operator, false);
            case "content":
                // Folders and other non-regular paths count as empty text. A regular file is read
                // whole into memory and decoded with the platform default charset.
                final String content = Files.isRegularFile(path) ? new String(Files.readAllBytes(path)) : "";
                return CompareTextsAction.checkCondition(content, context.getActionToolbox().replaceTextVariables(condition.get("text")), operator, false);
            case "type":
                // NOFOLLOW_LINKS reports a link as symbolic_link instead of as its target's type.
                // A folder that is not a link is folder, and everything else is file.
                final BasicFileAttributes typeAttributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                final String type = typeAttributes.isSymbolicLink() ? "symbolic_link" : (typeAttributes.isDirectory() ? "folder" : "file");
                return applyEquality(type.equals(condition.get("type")), operator, conditionName);
            case "visibility":
                return applyFlag(!Files.isHidden(path), operator, "visible", "invisible", conditionName);
            case "writability":
                return applyFlag(Files.isWritable(path), operator, "writable", "not_writable", conditionName);
            case "file":
                return applyFlag(file.exists(), operator, "exists", "exists_not", conditionName);
            case "size":
                // The number is scaled by the unit before comparing: text " 2 " with unit kib
                // gives 2 × 1024 = 2048 bytes. A non-integer text throws NumberFormatException.
                final BigInteger limit = new BigInteger(condition.get("text").trim()).multiply(getSizeUnitFactor(condition.get("unit"), conditionName));
                return compareNumbers(BigInteger.valueOf(Files.size(path)).compareTo(limit), operator, conditionName);
            case "creation_date":
            case "change_date":
            case "access_date":
                // Unlike the type check, these attributes follow symbolic links, so a link is
                // judged by its target's dates.
                final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                final FileTime time = "creation_date".equals(conditionName) ? attributes.creationTime()
                        : ("change_date".equals(conditionName) ? attributes.lastModifiedTime() : attributes.lastAccessTime());
                return compareDate(new Date(time.toMillis()), operator, condition.get("text"), condition.get("unit"), now, conditionName);
            default:
                throw invalidCondition(conditionName);
        }
    }

    private boolean applyEquality(final boolean equal, final String operator, final String conditionName) throws ActionExecutionException {
        return applyFlag(equal, operator, "equals", "not_equal", conditionName);
    }

    private boolean applyFlag(final boolean flag, final String operator, final String whenSet, final String whenNotSet, final String conditionName)
            throws ActionExecutionException {
        // An operator matching neither name is a configuration error, not a false result.
        if (whenSet.equals(operator)) {
            return flag;
        } else if (whenNotSet.equals(operator)) {
            return !flag;
        }
        throw invalidCondition(conditionName);
    }

    private boolean compareNumbers(final int comparison, final String operator, final String conditionName) throws ActionExecutionException {
        // Operators other than the four orderings go to applyEquality, so equals and not_equal
        // also work and anything else is invalid.
        switch (String.valueOf(operator)) {
            case "larger_than":
                return comparison > 0;
            case "larger_than_or_equal":
                return comparison >= 0;
            case "less_than":
                return comparison < 0;
            case "less_than_or_equal":
                return comparison <= 0;
            default:
                return applyEquality(comparison == 0, operator, conditionName);
        }
    }

    private BigInteger getSizeUnitFactor(final String unit, final String conditionName) throws ActionExecutionException {
        final String[] units = {"byte", "kb", "mb", "gb", "tb"};
        final String[] binaryUnits = {"byte", "kib", "mib", "gib", "tib"};
        // The array index is the power: "mb" gives 1000² = 1,000,000 and "mib" gives 1024² =
        // 1,048,576. "byte" sits at index 0 of both lists and gives 1. Names are case-sensitive,
        // and a null or unknown unit is invalid.
        for (int exponent = 0; exponent < units.length; exponent++) {
            if (units[exponent].equals(unit)) {
                return BigInteger.valueOf(1000).pow(exponent);
            } else if (binaryUnits[exponent].equals(unit)) {
                return BigInteger.valueOf(1024).pow(exponent);
            }
        }
        throw invalidCondition(conditionName);
    }

    private boolean compareDate(final Date date, final String operator, final String text, final String unit, final Date now,
            final String conditionName) throws ParseException, ActionExecutionException {
        switch (String.valueOf(operator)) {
            case "today":
                return isSameDay(date, now);
            case "during_last":
            case "not_during_last":
                // A date at or after now minus the amount counts as during the last span. With now
                // on a Monday at 12:00 and 3 days, the cut-off is the Friday before at 12:00, and
                // a date exactly at it is during. not_during_last inverts the result.
                final boolean duringLast = !date.before(subtract(now, Integer.parseInt(text.trim()), unit, conditionName));
                return duringLast == "during_last".equals(operator);
            case "on":
            case "not_on":
                return isSameDay(date, parseDay(text)) == "on".equals(operator);
            case "before_date":
                // parseDay yields midnight at the start of the given day, so before_date means
                // strictly before that day.
                return date.before(parseDay(text));
            case "after_date":
                final Calendar followingDay = Calendar.getInstance();
                followingDay.setTime(parseDay(text));
                followingDay.add(Calendar.DAY_OF_MONTH, 1);
                // Comparing with midnight of the next day means after_date matches only from the
                // day after the given one onward.
                return !date.before(followingDay.getTime());
            case "before_time":
            case "after_time":
                final int minuteOfDay = getMinuteOfDay(date);
                final int specifiedMinuteOfDay = getMinuteOfDay(parseFormat("HH:mm", text));
                // Only hour and minute are compared and both tests are strict, so a date in the
                // specified minute matches neither before_time nor after_time.
                return "before_time".equals(operator) ? minuteOfDay < specifiedMinuteOfDay : minuteOfDay > specifiedMinuteOfDay;
            default:
                throw invalidCondition(conditionName);
        }
    }

    private Date subtract(final Date date, final int amount, final String unit, final String conditionName) throws ActionExecutionException {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (String.valueOf(unit)) {
            case "seconds":
                calendar.add(Calendar.SECOND, -amount);
                break;
            case "minutes":
                calendar.add(Calendar.MINUTE, -amount);
                break;
            case "hours":
                calendar.add(Calendar.HOUR_OF_DAY, -amount);
                break;
            case "days":
                calendar.add(Calendar.DAY_OF_MONTH, -amount);
                break;
            case "weeks":
                // Adding weeks moves the time in whole seven-day steps.
                calendar.add(Calendar.WEEK_OF_YEAR, -amount);
                break;
            case "years":
                calendar.add(Calendar.YEAR, -amount);
                break;
            default:
                throw invalidCondition(conditionName);
        }
        return calendar.getTime();
    }

    private boolean isSameDay(final Date date, final Date otherDate) {
        // Two dates are the same day when their year, month and day in the default time zone
        // match. Creating a new formatter per call means no formatter is shared between calls.
        final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        return dayFormat.format(date).equals(dayFormat.format(otherDate));
    }

    private Date parseDay(final String text) throws ParseException {
        return parseFormat("dd.MM.yyyy", text);
    }

    private Date parseFormat(final String pattern, final String text) throws ParseException {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields, such as day 31 in a 30-day month, with a
        // ParseException instead of rolling into the next month. String.valueOf makes a missing
        // text "null", which also fails to parse.
        format.setLenient(false);
        return format.parse(String.valueOf(text).trim());
    }

    private int getMinuteOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalidCondition(...)
     * and the compiler sees the branch end.
     */
    private ActionExecutionException invalidCondition(final String conditionName) {
        return new ActionExecutionException(getLocalizedString("action.FilterFilesAction.message.invalidCondition", conditionName));
    }
}
