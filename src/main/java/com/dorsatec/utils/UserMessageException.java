/*
 * Contract for exceptions that expose a separate message through getUserMessage.
 */
package com.dorsatec.utils;

public interface UserMessageException {
   // The message
   public String getUserMessage();
}
