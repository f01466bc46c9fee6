/*
 * Classifies HTTP clients by substring checks on the User-Agent header, and guesses the user and
 * document folder names for the client's operating system. The request overloads turn a null
 * request or a missing header into an empty string and pass it to the string overloads.
 */
package com.dorsatec.utils;

import javax.servlet.http.HttpServletRequest;

public class UserAgent {
   private static final String[] mobileAgents;

   static {
      // Read once at class load from the comma-separated web.mobile.devices property; entries are
      // not trimmed, so a space after a comma becomes part of the marker.
      String mobileDevices = Utils.prop("Android,BlackBerry,iPad,iPhone", "web.mobile.devices");
      mobileAgents = mobileDevices.split(",");
   }

   public static boolean isBrowser(HttpServletRequest request) {
      return isBrowser(getUserAgent(request));
   }

   public static boolean isMobile(HttpServletRequest request) {
      // Reads the header directly instead of through getUserAgent, so the string overload may
      // receive null.
      return isMobile(request.getHeader("User-Agent"));
   }

   public static boolean isScanner(HttpServletRequest request) {
      return isScanner(getUserAgent(request));
   }

   public static boolean isDesktop(HttpServletRequest request) {
      return isDesktop(getUserAgent(request));
   }

   public static boolean isOffice(HttpServletRequest request) {
      return isOffice(getUserAgent(request));
   }

   public static String getUserAgent(HttpServletRequest request) {
      if(request == null)
         return "";
      String ua = request.getHeader("User-Agent");
      return ua == null ? "" : ua;
   }

   public static boolean isBrowser(String agent) {
      if (Utils.isEmpty(agent))
         return false;
      return agent.toLowerCase().contains("mozilla");
   }

   public static boolean isMobile(String agent) {
      if (Utils.isEmpty(agent))
         return false;
      for(int i = 0; i < mobileAgents.length; i++) {
         // Matching is case-sensitive, unlike the other checks, so "iphone" does not match the
         // default "iPhone".
         if(agent.contains(mobileAgents[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * This check and the two after it have no empty check and expect a non-null agent, which the
    * request overloads ensure.
    */
   public static boolean isScanner(String agent) {
      return agent.toLowerCase().contains("nessus");
   }

   public static boolean isDesktop(String agent) {
      return agent.toLowerCase().contains("desktop-agent");
   }

   public static boolean isOffice(String agent) {
      return agent.toLowerCase().contains("office add-in");
   }

   public static String getUserDirectory(String agent) {
      agent = agent.toLowerCase();
      // "nt 5" is checked before "macintosh"; every other agent gets the Windows path.
      if(agent.contains("nt 5")) {
         return "C:\\Documents and Settings";
      } else if(agent.contains("macintosh")) {
         return "/Users/";
      } else {
         return "C:\\Users";
      }
   }

   public static String getDocumentDirectory(String agent) {
      if(agent.toLowerCase().contains("macintosh")) {
         return "Documents";
      } else {
         return "My Documents";
      }
   }
}
