/*
 * Serializable type that exposes a serializable identifier through getId.
 */
package com.dorsatec.utils;

import java.io.Serializable;

public interface Identifiable extends Serializable {

    Serializable getId();

}
