/*
 * Keeps each key's value list in the values' natural order by re-sorting the whole list after
 * every put.
 */
package com.dorsatec.utils.collections;

import java.util.Collections;

public class SortedValueMapList<K, V extends Comparable> extends LinkedMapList<K, V> {
    @Override
    public void put(K key, V value) {
        super.put(key, value);
        Collections.sort(map.get(key));
    }
}
