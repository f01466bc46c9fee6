/*
 * Maps each key to a TreeSet, so each key's values stay in natural order without duplicates. As a
 * result, the values must be mutually Comparable for a TreeSet built without a comparator.
 */
package com.dorsatec.utils.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SortedValueMapSet<K,V> implements MapSet<K,V>{

    private Map<K,Set<V>> map = new HashMap<K, Set<V>>();

    public Set<K> keySet(){
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public Collection<Set<V>> values() {
        return map.values();
    }

    public void put(K key, V value) {
        // The set for a key is created lazily on the first put for that key.
        if(map.get(key) == null){
            map.put(key, new TreeSet<V>());
        }
        map.get(key).add(value);
    }

    public Set<V> get(K key){
        return map.get(key);
    }

    /**
     * Removing under an absent key does nothing. A set emptied by removal stays mapped under its
     * key, so keySet and size still count that key.
     */
    public void remove(K key,V value){
        if(map.get(key) == null){
            return;
        }
        map.get(key).remove(value);
    }

    public void clear() {
        map.clear();
    }
}
