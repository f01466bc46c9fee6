/*
 * Gives access to the element that owns a part, such as a border.
 */
package com.dorsatec.utils.report.parts;

public interface Child<T> {
    T getOwner();
}
