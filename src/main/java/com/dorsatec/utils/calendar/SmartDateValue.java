/*
 * Turns short relative-date expressions into a Date. It accepts the words today, yesterday,
 * tomorrow, first and last, the forms "last/this week|month|year" and "week|month|year to date",
 * and signed offsets such as "+3 bd". Any input that does not match the whole pattern is passed to
 * DateUtils.getDateTime. Offsets and period starts are computed from the DateTime passed in, or
 * from now. The plain words always read the current clock instead. Business units are delegated to
 * one shared BusinessCalendar.
 */
package com.dorsatec.utils.calendar;

import com.dorsatec.utils.DateUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class SmartDateValue {

    private static final String PATTERN_PART = "(?:(?:bh|business\\s*hours?)|(?:bd|business\\s*days?)|(?:bw|business\\s*weeks?)|(?:h|hours?)|(?:d|days?)|(?:w|weeks?)|(?:m|months?)|(?:y|years?))";
    private static final String PATTERN_TO_DATE = "(?<toDatePart>(?:w|week)|(?:m|month)|(?:y|year))\\s*(?:td|\\s+to\\s*date)";
    private static final String PATTERN_LAST = "(?<lastDateType>last|this)\\s+(?<lastDatePart>(?:w|week)|(?:m|month)|(?:y|year))";
    private static final String SPECIAL_VALUES = "(?:today|yesterday|tomorrow|first|last)";
    /**
     * Matching is case-insensitive, and matches() later requires the whole string to fit, so
     * surrounding spaces make it fall through to DateUtils. A lone "m" means months, not minutes,
     * so "+2 m" adds two months.
     */
    private static final Pattern FORMAT = Pattern.compile(MessageFormat.format(
            "({0}|{1}|{2}|(?<sign>[+-])\\s*(?<number>\\d+)\\s*(?<part>{3}))",
            SPECIAL_VALUES,
            PATTERN_TO_DATE,
            PATTERN_LAST,
            PATTERN_PART
    ), Pattern.CASE_INSENSITIVE);
    /**
     * A single static instance is shared by every call.
     */
    private static final BusinessCalendar businessCal = new BusinessCalendar();

    public static Date getDate(String format) {
        return getDate(format, DateTime.now());
    }

    public static Date getDate(String format, final DateTime value) {
        Matcher m = FORMAT.matcher(format);
        if (!m.matches()) {
            return DateUtils.getDateTime(format);
        }

        // Only the alternative that matched fills its named groups, so these checks come first.
        // That is why "last week" is handled here and never reaches the plain "last" case below.
        if (m.group("lastDatePart") != null) {
            return getLastDate(m.group("lastDatePart"), m.group("lastDateType"), value).toDate();
        }
        if (m.group("toDatePart") != null) {
            return getToDate(m.group("toDatePart"), value).toDate();
        }

        // With matches(), group(0) is the whole input. Only signed offsets reach the default
        // branch, because the other alternatives returned above.
        switch (m.group(0).toLowerCase()) {
            case "today":
                // Uses DateTime.now() rather than the value argument and zeroes the time to
                // midnight in the default zone.
                return DateTime.now().withTime(0, 0, 0, 0).toDate();
            case "yesterday":
                return DateTime.now().minusDays(1).withTime(0, 0, 0, 0).toDate();
            case "tomorrow":
                return DateTime.now().plusDays(1).withTime(0, 0, 0, 0).toDate();
            case "first":
                return DateTime.now().withTime(0, 0, 0, 0).withDayOfMonth(1).toDate();
            case "last":
                // Gives the last day of the current month: from day 15 of a 30-day month, it goes
                // to day 1, then day 1 of the next month, then back one day to day 30.
                return DateTime.now().withTime(0, 0, 0, 0).withDayOfMonth(1).plusMonths(1).minusDays(1).toDate();
            default:
                // Here the sign group is always set. For example, "-3 d" gives an increment of -3.
                int sign = m.group("sign").equals("-") ? -1 : 1;
                int number = Integer.valueOf(m.group("number"));
                int increment = number * sign;

                return expandSmartValue(m.group("part"), increment, value).toDate();
        }
    }

    /**
     * "last" steps back one unit before snapping to the first day of the period, while "this"
     * stays in the current period. The time of day is kept, not zeroed, and day-of-week 1 is
     * Monday in Joda's ISO calendar.
     */
    private static DateTime getLastDate(String datePart, String type, DateTime date) {
        switch (datePart.toLowerCase()) {
            case "w":
            case "week":
                return (type.equalsIgnoreCase("last") ? date.minusWeeks(1) : date).withDayOfWeek(1);
            case "m":
            case "month":
                return (type.equalsIgnoreCase("last") ? date.minusMonths(1) : date).withDayOfMonth(1);
            case "y":
            case "year":
                return (type.equalsIgnoreCase("last") ? date.minusYears(1) : date).withDayOfYear(1);
            default:
                throw new Error("Unknown date part: " + datePart);
        }
    }

    /**
     * Returns the start of the current week, month or year, keeping the time of day of the given
     * date.
     */
    private static DateTime getToDate(String datePart, DateTime date) {
        switch (datePart.toLowerCase()) {
            case "w":
            case "week":
                return date.withDayOfWeek(1);
            case "m":
            case "month":
                return date.withDayOfMonth(1);
            case "y":
            case "year":
                return date.withDayOfYear(1);
            default:
                throw new Error("Unknown date part: " + datePart);
        }
    }

    /**
     * The regex allows any whitespace inside "business hours"; it is read as a single space.
     */
    private static DateTime expandSmartValue(String datePart, int increment, DateTime date) {
        // Lowercasing comes first, so "BusinessDays" becomes "businessdays" and then "business
        // days", which matches a case below.
        switch (datePart.toLowerCase().replaceAll("business\\s*", "business ")) {
            case "bh":
            case "business hour":
            case "business hours":
                // The signed count is sent as text, e.g. "-2 business hours", and the resulting
                // Date is wrapped back into a DateTime.
                return new DateTime(businessCal.add(date.toDate(), increment + " business hours"));
            case "bd":
            case "business day":
            case "business days":
                return new DateTime(businessCal.add(date.toDate(), increment + " business days"));
            case "bw":
            case "business week":
            case "business weeks":
                return new DateTime(businessCal.add(date.toDate(), increment + " business weeks"));
            case "h":
            case "hour":
            case "hours":
                return date.plusHours(increment);
            case "d":
            case "day":
            case "days":
                return date.plusDays(increment);
            case "w":
            case "week":
            case "weeks":
                return date.plusWeeks(increment);
            case "m":
            case "month":
            case "months":
                return date.plusMonths(increment);
            case "y":
            case "year":
            case "years":
                return date.plusYears(increment);
            default:
                throw new Error("Unknown date part: " + datePart);
        }
    }

}
