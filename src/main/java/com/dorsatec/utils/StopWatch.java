/*
 * Measures milliseconds elapsed since construction with DateUtils.epoch and formats that span with
 * DateUtils.formatMillis.
 */
package com.dorsatec.utils;

public class StopWatch {
   private long start;

   public StopWatch() {
      start = DateUtils.epoch();
   }

   public long getTime() {
      return DateUtils.epoch() - start;
   }

   @Override
   public String toString() {
      return DateUtils.formatMillis(getTime());
   }
}
