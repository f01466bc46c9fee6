/*
 * Contract for a named template that renders text from a map of parameters.
 */
package com.dorsatec.utils;

import java.util.Map;

public interface Template {
   String render(Map params);
   String getName();
}
