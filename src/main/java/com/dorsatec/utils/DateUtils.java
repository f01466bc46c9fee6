/*
 * Formats, parses and classifies dates, mostly through shared ConcurrentDateFormat constants. Four
 * formats come from a configurable date pattern: the static block reads it through Utils.prop and
 * setDateFormat rebuilds DATE, DATE_TIME, DATE_TIME2 and DATE_TIME3, so a later call to
 * setDateFormat changes how the methods using them parse and format. getDateTime picks one of
 * these parsers by input length, and validateDateTime relies on its null result. now, timestamp,
 * epoch and getCommonDate take the time from Joda's clock, while today, tomorrow, yesterday and
 * getPseduoDate read Calendar.getInstance().
 */
package com.dorsatec.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class DateUtils {

    public static final ConcurrentDateFormat ISO = new ConcurrentDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final ConcurrentDateFormat ISO_DATE = new ConcurrentDateFormat("yyyy-MM-dd");
    public static final ConcurrentDateFormat MONTH = new ConcurrentDateFormat("MM");
    public static final ConcurrentDateFormat YEAR = new ConcurrentDateFormat("yyyy");
    public static final ConcurrentDateFormat DATE2 = new ConcurrentDateFormat("dd/MM/yyyy");
    public static final ConcurrentDateFormat TIME = new ConcurrentDateFormat(" HH:mm:ss");
    public static final ConcurrentDateFormat TIMESTAMP = new ConcurrentDateFormat("yyyy-MM-dd, HH:mm:ss");
    /**
     * These three are public and non-final so setDateFormat can replace them; each is the
     * configured date pattern followed by a time part.
     */
    public static ConcurrentDateFormat DATE_TIME;
    public static ConcurrentDateFormat DATE_TIME2;
    public static ConcurrentDateFormat DATE_TIME3;
    private static ConcurrentDateFormat DATE;

    private DateUtils() {
    }

    static {
        // Runs once when the class loads, so the derived formats exist before any static method
        // uses them.
        String dateFormat = Utils.prop("yyyy-MM-dd", "date.format");
        setDateFormat(dateFormat);
    }

    /**
     * Builds new formatter objects rather than changing the existing ones; with the pattern
     * "yyyy-MM-dd", DATE_TIME3 becomes "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static void setDateFormat(String dateFormat) {
        DATE_TIME = new ConcurrentDateFormat(dateFormat + " HH:mm");
        DATE_TIME2 = new ConcurrentDateFormat(dateFormat + " HH:mm:ss");
        DATE_TIME3 = new ConcurrentDateFormat(dateFormat + " HH:mm:ss.SSS");
        DATE = new ConcurrentDateFormat(dateFormat);
    }

    /**
     * Splits whole seconds into days, hours and minutes and drops leftover seconds. For example,
     * 90061 gives 1 day, leaving 3661, then 1 hour, leaving 61, then 1 minute, so the result is
     * "1d 1h 1m". Zero days or hours are left out, but minutes always appear, so 0 gives "0m".
     */
    public static String getDurationString(long seconds) { // duration = seconds

        long days = seconds / (60l * 60l * 24l);
        seconds -= days * 86400l;
        long hours = seconds / (60l * 60l);
        seconds -= hours * 3600l;
        long mins = seconds / 60l;
        StringBuilder buf = new StringBuilder();
        if (days > 0) {
            buf.append(days).append("d ");
        }
        if (hours > 0) {
            buf.append(hours).append("h ");
        }
        buf.append(mins).append("m");
        return buf.toString();
    }

    /**
     * Pads values below ten with a leading zero, so 7 gives "07" and 12 gives "12".
     */
    public static String getTwoDigits(long digits) {
        if (digits == 0) {
            return "00";
        }
        Long digit = new Long(digits);
        if (digit.intValue() < 10) {
            return "0" + digit;
        }
        return digit.toString();
    }

    public static String getTimestamp() {
        return TIMESTAMP.format(new Date());
    }

    public static Timestamp getTimestamp(String string) throws ParseException {
        if (Utils.isEmpty(string)) {
            return null;
        }
        return getTimestamp(string, false);
    }

    /**
     * With the time included, the string must match DATE_TIME, which has minutes but no seconds.
     * Otherwise it must match DATE alone, so the time of day is whatever DATE sets when no time is
     * given.
     */
    public static Timestamp getTimestamp(String string, boolean timeIncluded) throws ParseException {
        if (Utils.isEmpty(string)) {
            return null;
        }
        if (timeIncluded) {
            return new Timestamp(DATE_TIME.parse(string).getTime());
        }
        return new Timestamp(DATE.parse(string).getTime());
    }

    /**
     * Unlike getTimestamp, a bad string comes back as an unchecked IllegalArgumentException. Empty
     * input returns null.
     */
    public static Date getDate(String string) {
        if (Utils.isEmpty(string)) {
            return null;
        }
        try {
            return DATE.parse(string);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid Date: " + string);
        }
    }

    public static String getDate(Date date) {
        return DATE.format(date);
    }

    public static String getMonth() {
        return MONTH.format(now());
    }

    public static String getYear() {
        return YEAR.format(now());
    }

    /**
     * The TIME pattern starts with a space, so the result is " HH:mm:ss" and can be appended
     * straight after a date.
     */
    public static String getTime(Date date) {
        if (date == null) {
            return "";
        }
        return TIME.format(date);
    }

    /**
     * Returns a relative label for the calendar's moment. Each boundary is built from the current
     * time.
     */
    public static String getPseduoDate(Calendar calendar) {
        Calendar now = Calendar.getInstance();

        // This changes the caller's Calendar itself, not a copy.
        if (calendar.get(Calendar.MILLISECOND) == 0) {
            // shift a value with zero milliseconds forward by one millisecond
            calendar.add(Calendar.MILLISECOND, 1);
        }

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DATE, 1);

        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DATE, 1);

        Calendar twoMonths = Calendar.getInstance();
        twoMonths.add(Calendar.MONTH, 2);
        twoMonths.set(Calendar.DATE, 1);

        Calendar thisWeek = Calendar.getInstance();
        thisWeek.set(Calendar.MILLISECOND, 0);
        thisWeek.set(Calendar.SECOND, 0);
        thisWeek.set(Calendar.MINUTE, 0);
        thisWeek.set(Calendar.HOUR_OF_DAY, 0);
        // Goes back to midnight on the first day of the week. DAY_OF_WEEK runs from 1 (Sunday), so
        // on a Wednesday (4) it moves back 3 days.
        thisWeek.add(Calendar.DATE, -1 * (now.get(Calendar.DAY_OF_WEEK) - 1));

        Calendar lastWeek = Calendar.getInstance();
        lastWeek.setTime(thisWeek.getTime());
        lastWeek.add(Calendar.DATE, -7);

        Calendar nextWeek = Calendar.getInstance();
        nextWeek.setTime(thisWeek.getTime());
        nextWeek.add(Calendar.DATE, 7);

        Calendar twoWeeksAgo = Calendar.getInstance();
        twoWeeksAgo.setTime(lastWeek.getTime());
        twoWeeksAgo.add(Calendar.DATE, -7);

        Calendar threeWeeksAgo = Calendar.getInstance();
        threeWeeksAgo.setTime(twoWeeksAgo.getTime());
        threeWeeksAgo.add(Calendar.DATE, -7);


        // The order of the checks matters. Today and Yesterday are tested before the week bounds,
        // so a date from yesterday inside this week gets "Yesterday". Each week bound is an
        // exclusive after() check on a midnight that is a further 7 days back.
        if (calendar.after(now)) {
            return "Future";
        } else if (isSameDay(now, calendar)) {
            return "Today";
        } else if (isSameDay(yesterday, calendar)) {
            return "Yesterday";
        } else if (calendar.after(thisWeek)) {
            return "This Week";
        } else if (calendar.after(lastWeek)) {
            return "Last Week";
        } else if (calendar.after(twoWeeksAgo)) {
            return "Two Weeks Ago";
        } else if (calendar.after(threeWeeksAgo)) {
            return "Three Weeks Ago";
        } else if (isSameMonth(calendar,lastMonth)) {
            return "Last Month";
        } else {
            return "Older";
        }
    }
    
    /**
     * Compares calendar fields, not instants, so the time of day is ignored.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }
    
    public static boolean isSameMonth(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) 
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    public static String getPseduoDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getPseduoDate(calendar);
    }

    /**
     * Midnight at the start of the current day in the default time zone.
     */
    public static Date today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        return today.getTime();
    }

    public static Date tomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.getTime();
    }

    public static Date yesterday() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.MILLISECOND, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.add(Calendar.DATE, -1);
        return yesterday.getTime();
    }

    /**
     * dateTime must not be null. The parser is chosen by comparing the string's length with each
     * format's getFormat() length. With "yyyy-MM-dd", a 23-character string goes to DATE_TIME3, 19
     * characters to DATE_TIME2, 10 to DATE, and any other length to DATE_TIME. A parse failure
     * gives null.
     */
    public static Date getDateTime(String dateTime) {
        try {
            if (dateTime.length() == DATE_TIME3.getFormat().length()) {
                return DATE_TIME3.parse(dateTime);
            }
            if (dateTime.length() == DATE_TIME2.getFormat().length()) {
                return DATE_TIME2.parse(dateTime);
            }
            if (dateTime.length() == DATE.getFormat().length()) {
                return DATE.parse(dateTime);
            }
            return DATE_TIME.parse(dateTime);
        }
        catch (ParseException e) {
            return null;
        }
    }

    public static String getDateTime(Date date) {
        return DATE_TIME.format(date);
    }

    /**
     * Any exception from formatting, a null date included, gives an empty string.
     */
    public static String safeGetDateTime(Date date) {
        try {
            return DATE_TIME.format(date);
        }
        catch (Exception e) {
            // ignore
        }
        return "";
    }

    public static String getDateTimeFull(Date date) {
        return DATE_TIME2.format(date);
    }

    public static String getISO(Date date) {
        return ISO.format(date);
    }

    /**
     * A parse failure is rethrown unchecked, wrapping the ParseException.
     */
    public static Date getISO(String date) {
        try {
            return ISO.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getISODate(Date date) {
        return ISO_DATE.format(date);
    }

    public static Date getISODate(String date) {
        try {
            return ISO_DATE.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean validateDateTime(String dateTime) {
        if (Utils.isEmpty(dateTime)) {
            return false;
        }
        return getDateTime(dateTime) != null;
    }

    public static boolean validateDate(String date) {
        // Only digits, '-' and '/' pass the character check, so a value containing letters or
        // spaces fails before DATE is tried. Any exception from parsing also gives false.
        if (Utils.isEmpty(date) || !StringUtils.containsOnly(date, "01234567890-/")) {
            return false;
        }
        try {
            DATE.parse(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads Joda's DateTimeUtils clock, so a fixed millis set there also changes the result.
     */
    public static Date now() {
        return new Date(DateTimeUtils.currentTimeMillis());
    }

    public static Timestamp timestamp() {
        return new Timestamp(DateTimeUtils.currentTimeMillis());
    }
    
    /**
     * Null counts as the smaller value. If both are null, null is returned. If the dates are
     * equal, date1 is returned.
     */
    public static Date max(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        if (date1.before(date2)) {
            return date2;
        }
        return date1;
    }

    /**
     * Unlike the Date version, equal values return the second argument.
     */
    public static Timestamp max(Timestamp stamp1, Timestamp stamp2) {
        if (stamp1 == null) {
            return stamp2;
        }
        if (stamp2 == null) {
            return stamp1;
        }
        if (stamp1.getTime() > stamp2.getTime()) {
            return stamp1;
        }
        return stamp2;
    }

    /**
     * Uses Joda in the default zone. Start names give midnight, and end names give the last
     * millisecond of the month's last day. Any other name gives null.
     */
    public static Date getCommonDate(String name) {
        if ("startOfMonth".equals(name)) {
            return new DateTime().withDayOfMonth(1).withMillisOfDay(0).toDate();
        }
        if ("endOfMonth".equals(name)) {
            return new DateTime().dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().toDate();
        }
        if ("startOfLastMonth".equals(name)) {
            return new DateTime().plusMonths(-1).withDayOfMonth(1).withMillisOfDay(0).toDate();
        }
        if ("endOfLastMonth".equals(name)) {
            return new DateTime().plusMonths(-1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().toDate();
        }
        if ("yesterday".equals(name)) {
            return new DateTime().plusDays(-1).withMillisOfDay(0).toDate();
        }
        if ("startOfYear".equals(name)) {
            return new DateTime().withDayOfMonth(1).withMonthOfYear(1).withMillisOfDay(0).toDate();
        }
        return null;
    }

    /**
     * Resolves variable names through getCommonDate, so an unknown key resolves to null.
     */
    public static ValueResolver getValueResolver() {
        return new ValueResolver() {
            @Override
            public Object resolveVariable(String key) {
                return getCommonDate(key);
            }
        };
    }

    public static long epoch() {
        return DateTimeUtils.currentTimeMillis();
    }

    /**
     * Uses the largest unit below its limit, truncated by integer division. For example, 59999
     * gives "59s", and 5400000 (90 minutes) gives "1h".
     */
    public static String formatMillis(long time) {
        if (time < 1000) {
            return time + "ms";
        }
        if (time < 1000 * 60) {
            return (time / 1000) + "s";
        }
        if (time < 1000 * 60 * 60) {
            return ((time / 60) / 1000) + "m";
        }
        return ((time / 60) / 60) / 1000 + "h";
    }

}
