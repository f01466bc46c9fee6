package com.dorsatec.utils;

/**
 * Invalid input from a user: the message is shown to the user as it is.
 */
public class ValidationException extends LocalException {
   public ValidationException(String s) {
      // Takes one message and passes it unchanged as both arguments.
      super(s, s);
   }
}
