/*
 * An immutable two-value holder whose equality and hash code come from its key and value only. It
 * is built through the constructor or of(), and it prints as "(key, value)".
 */
package com.dorsatec.utils;

import java.util.Objects;

/**
 * An immutable key and value, equal to any other pair holding equal values.
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<K, V>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // The raw instanceof check ignores type arguments, so two pairs with equal contents are
        // equal whatever they were declared as. A null argument gives false.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields as equals, and null keys or values are
        // allowed.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
