package com.dorsatec.utils.calendar;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Adds working time to a date: days and weeks skip Saturdays and Sundays, and hours count only
 * office hours (08:00 to 17:00) on week days. Negative amounts go back in time.
 */
public class BusinessCalendar {

    private static final int OPEN_MINUTE = 8 * 60;
    private static final int CLOSE_MINUTE = 17 * 60;

    /**
     * @param amount "&lt;signed n&gt; business hours|days|weeks", for example "-3 business days"
     */
    public Date add(Date date, String amount) {
        // The first word is the signed count and the last word is the unit. Any unit that is
        // neither hours nor weeks is taken as days.
        String[] parts = amount.trim().split("\\s+");
        int n = Integer.parseInt(parts[0]);
        String unit = parts[parts.length - 1].toLowerCase();
        DateTime time = new DateTime(date);
        if (unit.startsWith("hour")) {
            return addMinutes(time, n * 60).toDate();
        } else if (unit.startsWith("week")) {
            // A business week is five business days.
            return addDays(time, n * 5).toDate();
        }
        return addDays(time, n).toDate();
    }

    private static boolean weekday(DateTime time) {
        // Joda numbers Monday 1 to Sunday 7, so this holds for Monday to Friday.
        return time.getDayOfWeek() < DateTimeConstants.SATURDAY;
    }

    private static DateTime addDays(DateTime time, int days) {
        int step = days < 0 ? -1 : 1;
        for (int left = Math.abs(days); left > 0; ) {
            // The date moves before it is checked, so one day added from a Saturday lands on
            // Monday. Zero days returns the date unchanged, even on a weekend.
            time = time.plusDays(step);
            if (weekday(time)) {
                left--;
            }
        }
        return time;
    }

    /** steps a minute at a time, counting only the minutes that fall within office hours */
    private static DateTime addMinutes(DateTime time, int minutes) {
        int step = minutes < 0 ? -1 : 1;
        for (int left = Math.abs(minutes); left > 0; ) {
            DateTime next = time.plusMinutes(step);
            // The minute counted is the one being crossed: going forward it starts at time, going
            // back it starts at next. Example: Friday 16:30 plus one hour gives 30 minutes to
            // 17:00, then Monday 08:30. The loop takes one step per calendar minute crossed.
            DateTime minute = step > 0 ? time : next;
            int minuteOfDay = minute.getMinuteOfDay();
            if (weekday(minute) && minuteOfDay >= OPEN_MINUTE && minuteOfDay < CLOSE_MINUTE) {
                left--;
            }
            time = next;
        }
        return time;
    }
}
