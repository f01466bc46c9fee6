/*
 * Contract for a map from each key to a set of values, adding and removing one value per key at a
 * time.
 */
package com.dorsatec.utils.collections;

import java.util.Collection;
import java.util.Set;

public interface MapSet<K,V> {

    Set<K> keySet();

    int size();

    Collection<Set<V>> values();

    void put(K key, V value);

    void remove(K key, V value);

    Set<V> get(K key);

    void clear();
}
