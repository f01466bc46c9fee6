package com.dorsatec.utils.calendar;

import static org.junit.Assert.*;

import com.dorsatec.utils.ConcurrentDateFormat;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.TimePeriod;
import com.dorsatec.utils.tests.MockTimeProvider;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class DatesTest {

    private static Date at(String iso) {
        return DateUtils.getISO(iso);
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void dateUtilsFormatsParsesAndLabels() throws Exception {
        MockTimeProvider clock = new MockTimeProvider(at("2024-01-05 10:00:00").getTime());
        DateTimeUtils.setCurrentMillisProvider(clock);
        assertEquals("2024-01-05 10:00:00", DateUtils.getISO(DateUtils.now()));
        clock.addHours(2);
        assertEquals("2024-01-05 12:00:00", DateUtils.getISO(DateUtils.now()));
        assertEquals("2024-01-05", DateUtils.getISODate(DateUtils.now()));
        assertEquals(at("2024-01-05 12:30:00"), DateUtils.getDateTime("2024-01-05 12:30"));
        assertEquals(at("2024-01-05 00:00:00"), DateUtils.getDateTime("2024-01-05"));
        assertNull(DateUtils.getDateTime("garbage here"));
        assertEquals("1d 1h 1m", DateUtils.getDurationString(90061));
        assertEquals("1m", DateUtils.formatMillis(90000));

        DateTimeUtils.setCurrentMillisSystem();
        assertEquals("Today", DateUtils.getPseduoDate(new Date(System.currentTimeMillis() - 1000)));
        assertEquals("Future", DateUtils.getPseduoDate(new Date(System.currentTimeMillis() + 86400000L)));
        assertEquals("Yesterday", DateUtils.getPseduoDate(new DateTime().minusDays(1).toDate()));
        assertEquals("Older", DateUtils.getPseduoDate(at("2000-01-01 00:00:00")));
    }

    @Test
    public void concurrentFormatAndTimePeriods() throws Exception {
        ConcurrentDateFormat format = new ConcurrentDateFormat("dd/MM/yyyy");
        assertEquals(at("2024-02-29 00:00:00"), format.parse("29/02/2024"));
        assertNull(format.parse(" "));
        assertEquals("", format.format((Date) null));

        TimePeriod period = new TimePeriod("2w");
        assertEquals("2 weeks", period.getDescription());
        assertEquals(at("2024-01-15 00:00:00"), period.addTo(at("2024-01-01 00:00:00")));
        assertEquals(at("2023-12-31 23:00:00"), new TimePeriod("-1h").addTo(at("2024-01-01 00:00:00")));
        assertFalse(TimePeriod.isValid("soon"));
    }

    @Test
    public void smartValuesMoveByCalendarAndBusinessTime() {
        DateTime friday = new DateTime(at("2024-01-05 10:00:00"));
        assertEquals(at("2024-01-03 10:00:00"), SmartDateValue.getDate("-2 d", friday));
        assertEquals(at("2024-01-01 10:00:00"), SmartDateValue.getDate("this week", friday));
        assertEquals(at("2024-01-08 10:00:00"), SmartDateValue.getDate("+1 bd", friday));
        assertEquals(at("2024-01-12 10:00:00"), SmartDateValue.getDate("+1 bw", friday));
        assertEquals(at("2024-01-04 10:00:00"), SmartDateValue.getDate("-1 business day", friday));
        assertEquals(at("2024-01-08 10:00:00"), SmartDateValue.getDate("+1 businessdays", friday));
        assertEquals(at("2024-01-01 10:00:00"), SmartDateValue.getDate("-1 bd", new DateTime(at("2024-01-02 10:00:00"))));
        // seven office hours from Friday 10:00 end at 17:00, one more is Monday 09:00
        assertEquals(at("2024-01-08 09:00:00"), SmartDateValue.getDate("+8 bh", friday));
        assertEquals(at("2024-01-05 16:30:00"), SmartDateValue.getDate("-1 bh", new DateTime(at("2024-01-08 08:30:00"))));
        assertEquals(at("2024-01-05 10:00:00"), SmartDateValue.getDate("2024-01-05 10:00", friday));
    }
}
