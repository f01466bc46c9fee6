/*
 * Groups values under a pair of keys using nested hash maps, and the inner lists keep insertion
 * order and duplicates.
 */
package com.dorsatec.utils.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiKeyMapList<K1, K2, V> {

    private Map<K1, Map<K2, List<V>>> map = new HashMap<>();

    /**
     * The inner map and list are created lazily, so the first add for a new key pair allocates
     * both.
     */
    public void add(K1 key1, K2 key2, V value) {
        if (!map.containsKey(key1)) {
            map.put(key1, new HashMap<>());
        }

        Map<K2, List<V>> mapList = map.get(key1);

        if (!mapList.containsKey(key2)) {
            mapList.put(key2, new ArrayList<>());
        }

        List<V> list = mapList.get(key2);

        list.add(value);
    }

    /**
     * Returns null when either key is absent, rather than an empty list.
     */
    public List<V> get(K1 key1, K2 key2) {
        Map<K2, List<V>> mapList = map.get(key1);
        if (mapList == null) {
            return null;
        }

        return mapList.get(key2);
    }

}
