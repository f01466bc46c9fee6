/*
 * An exception whose one message is passed to LocalException as both of its string arguments.
 */
package com.dorsatec.utils;

public class UserException extends LocalException {
   public UserException(String s) {
      super(s, s);
   }
}
