/*
 * Contract for a map from each key to a list of values, with removal by single value or by whole
 * key.
 */
package com.dorsatec.utils.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface MapList<K, V> {

    Set<K> keySet();

    int size();

    Collection<List<V>> values();

    void put(K key, V value);

    List<V> get(K key);

    void clear();

    void remove(K key, V value);

    void removeAll(K key);
}
