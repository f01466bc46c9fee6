/*
 * Parses period strings such as "3d", "2 weeks" or "-1y" into a count and a Calendar field, and
 * applies them to dates or calendars. The constructor checks the text against the pattern, maps
 * the unit to a field and builds a readable description like "3 days". addTo then moves a date by
 * that amount, and a leading minus moves it backwards. LIST holds preset periods built at class
 * load.
 */
package com.dorsatec.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimePeriod implements Serializable {
   private static final long serialVersionUID = -2566160471592586449L;

   /**
    * Presets run from one day to fifty years in ascending order; here lowercase m means month.
    */
   public static List<TimePeriod> LIST = new ArrayList<>();
   /**
    * Units are case-sensitive: lowercase m is month and uppercase M is minute. matches() requires
    * the whole string, so "3d " or "d" is rejected, while whitespace between number and unit is
    * allowed.
    */
   private static Pattern pattern = Pattern.compile("(\\d+)\\s*(d|w|y|s|m|h|M|minute|minutes|hour|hours|second|seconds|day|days|week|weeks|month|months|year|years)");
   static {
      LIST.add(new TimePeriod("1d"));
      LIST.add(new TimePeriod("2d"));
      LIST.add(new TimePeriod("3d"));
      LIST.add(new TimePeriod("1w"));
      LIST.add(new TimePeriod("2w"));
      LIST.add(new TimePeriod("1m"));
      LIST.add(new TimePeriod("2m"));
      LIST.add(new TimePeriod("3m"));
      LIST.add(new TimePeriod("6m"));
      LIST.add(new TimePeriod("1y"));
      LIST.add(new TimePeriod("2y"));
      LIST.add(new TimePeriod("3y"));
      LIST.add(new TimePeriod("5y"));
      LIST.add(new TimePeriod("10y"));
      LIST.add(new TimePeriod("15y"));
      LIST.add(new TimePeriod("20y"));
      LIST.add(new TimePeriod("25y"));
      LIST.add(new TimePeriod("50y"));
   }

   private int count;
   private int field;
   private String description;
   private String period;
   private boolean negative;

   public TimePeriod(String period) {

      // Only one leading minus is stripped, and the stored period text leaves it out, so "-2d"
      // stores "2d" with negative set.
      if(period.startsWith("-")) {
         this.negative = true;
         period = period.substring(1);
      }

      Matcher matcher = pattern.matcher(period);

      if(!matcher.matches())
         throw new IllegalArgumentException("invalid format:" + period);

      // A digit run too long for int throws NumberFormatException, which isValid reports as false.
      count = Integer.valueOf(matcher.group(1));

      String type = matcher.group(2);
      // Single-letter codes are compared exactly before the prefix tests, which keeps "m" and "M"
      // apart; every unit the pattern accepts reaches exactly one branch.
      if("s".equals(type) || type.startsWith("second")) {
         field = Calendar.SECOND;
         description = "second";
      }
      else if("M".equals(type) || type.startsWith("minute")) {
         field = Calendar.MINUTE;
         description = "minute";
      }
      else if("h".equals(type) || type.startsWith("hour")) {
         field = Calendar.HOUR;
         description = "hour";
      }
      else if("d".equals(type) || type.startsWith("day")) {
         field = Calendar.DAY_OF_YEAR;
         description = "day";
      }
      else if("w".equals(type) || type.startsWith("week")) {
         field = Calendar.WEEK_OF_YEAR;
         description = "week";
      }
      else if("m".equals(type) || type.startsWith("month")) {
         field = Calendar.MONTH;
         description = "month";
      }
      else if("y".equals(type) || type.startsWith("year")) {
         field = Calendar.YEAR;
         description = "year";
      }

      // The plural is used only for counts above one, so "0d" gives "0 day" and "2w" gives "2
      // weeks".
      if(count > 1)
         description += "s";

      description = count + " " + description;
      this.period = period;
   }

   public static boolean isValid(String period) {
      try{
         new TimePeriod(period);
         return true;
      }catch (Exception e) {
         return false;
      }
   }

   public int getCount() {
      return count;
   }

   /**
    * Approximates the length by adding the period to the current time and subtracting, so one
    * month measured now reflects that month's real length.
    */
   public long getPsuedoMillis() {
      Date now = DateUtils.now();
      Date date = new Date(now.getTime());
      return addTo(date).getTime() - now.getTime();
   }

   public int getField() {
      return field;
   }


   public String getDescription() {
      return description;
   }

   public Date addTo(Date date) {
      // Uses a Calendar in the default time zone, so days and larger units follow calendar dates
      // rather than fixed 24-hour steps.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(date.getTime());
      addTo(cal);
      return new Date(cal.getTimeInMillis());
   }

   public Calendar addTo(Calendar calendar) {
      // Changes and returns the given calendar itself.
      calendar.add(field, negative ? count * -1 : count);
      return calendar;
   }

   public String getPeriod() {
      return period;
   }

   @Override
   public String toString() {
      return description;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TimePeriod)) return false;

      TimePeriod period = (TimePeriod) o;

      // Equality and hashCode ignore the sign and the text, so "-1d" equals "1d", while "7d"
      // differs from "1w" because their fields differ.
      if (count != period.count) return false;
      return field == period.field;

   }

   @Override
   public int hashCode() {
      int result = count;
      result = 31 * result + field;
      return result;
   }
}
