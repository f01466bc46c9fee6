/*
 * A multimap that keeps keys in insertion order, each holding an ArrayList of its values in the
 * order they were put. put creates a key's list on first use. remove takes out one value but keeps
 * the key, even when its list ends up empty.
 */
package com.dorsatec.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys are kept in insertion order, each with its values in a list in the order they were put.
 */
public class LinkedMapList<K, V> implements MapList<K, V> {

    /**
     * The LinkedHashMap keeps the order keys were first added, and keySet() and values() return
     * its live views.
     */
    protected Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    public Set<K> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public Collection<List<V>> values() {
        return map.values();
    }

    public void put(K key, V value) {
        // A missing key, or one mapped to null, gets a fresh list before the value is added.
        if (map.get(key) == null) {
            map.put(key, new ArrayList<V>());
        }
        map.get(key).add(value);
    }

    public List<V> get(K key) {
        // The method returns null for a key that was never put, not an empty list.
        return map.get(key);
    }

    public void clear() {
        map.clear();
    }

    public void remove(K key, V value) {
        if (map.get(key) == null) {
            return;
        }
        // List.remove drops only the first equal value; the key stays, so size() still counts it.
        map.get(key).remove(value);
    }

    public void removeAll(K key) {
        map.remove(key);
    }
}
