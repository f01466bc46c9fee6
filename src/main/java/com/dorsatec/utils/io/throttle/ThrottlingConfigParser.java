/*
 * Turns a text rate schedule such as "8:00-14:00 = 10 KiB; 22:00 - 8:00 = 15 KiB" into a map from
 * time periods to bytes per second. Entries are separated by semicolons or newlines. Each entry
 * holds a from-time, a to-time and either "unlimited" or a number with an optional unit.
 */
package com.dorsatec.utils.io.throttle;

import com.dorsatec.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ThrottlingConfigParser
{
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    private static final Map<String,Integer> multipliers;
    /**
     * Capture-group numbers in pattern: both times, the whole rate text, its digits and its unit
     * word.
     */
    private static final int TIME_FROM = 1,
                             TIME_TO = 2,
                             RATE = 3,
                             RATE_IN_BYTES = 4,
                             RATE_MULTIPLIER = 5;
    private static final Pattern separator;
    private static final String timePattern = "(\\d{1,2}:\\d{2}(?::\\d{2})?)";
    private static final String ratePattern = "(?:(unlimited|(\\d+)\\s*(\\w+)?))";
    private static final Pattern pattern;
    
    static
    {
        multipliers = new HashMap<>();
        multipliers.put("kbit", 125);
        multipliers.put("mbit", 125000);
        multipliers.put("gbit", 125000000);
        multipliers.put("kib", 1024);
        multipliers.put("mib", 1048576);
        multipliers.put("gib", 1073741824);
        multipliers.put("kb" , 1000);
        multipliers.put("mb" , 1000000);
        multipliers.put("gb" , 1000000000);

        separator = Pattern.compile("(;|\\n)");

        // CASE_INSENSITIVE lets "Unlimited" or "KIB" match. The unit is lowercased before the
        // multipliers lookup.
        pattern = Pattern.compile(timePattern+"\\s*-\\s*" + timePattern + "\\s*=\\s*"+ratePattern, Pattern.CASE_INSENSITIVE);
    }
    
    public static Map<Pair<LocalTime,LocalTime>,Integer> parse(String config)
    {
        Map<Pair<LocalTime,LocalTime>,Integer> result = new HashMap<>();
        for (String entry: separator.split(config))
        {
            Matcher m = pattern.matcher(entry);

            // A single entry that does not match makes the whole result null, discarding entries
            // already parsed.
            if (!m.find())
            {
                return null;
            }

            String rate = m.group(RATE);
            int rateInBytes;
            Pair<LocalTime,LocalTime> time = parseTime(m.group(TIME_FROM), m.group(TIME_TO));

            // Maps to UNLIMITED (-1), which FixedRateBucket treats as no throttling.
            if ("unlimited".equals(rate.toLowerCase()))
            {
                result.put(time, FixedRateBucket.UNLIMITED);
            }
            else
            {
                rateInBytes = Integer.parseInt(m.group(RATE_IN_BYTES), 10);
                String multiplier = m.group(RATE_MULTIPLIER);
                // A missing or unknown unit leaves the number as raw bytes. For example "15 KiB"
                // becomes 15 * 1024 = 15360, while "15" stays 15.
                Integer multiplierVal = multiplier != null ? multipliers.get(multiplier.toLowerCase()) : null;
                if (multiplierVal != null)
                {
                    rateInBytes *= multiplierVal;
                }
                // A time pair seen twice keeps the later rate.
                result.put(time, rateInBytes);
            }
        }
        return result;
    }

    private static Pair<LocalTime,LocalTime> parseTime(String from, String to)
    {
        return Pair.of(LocalTime.parse(from, TIME_FORMATTER), LocalTime.parse(to, TIME_FORMATTER));
    }
}
