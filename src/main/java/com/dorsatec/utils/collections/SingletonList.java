/*
 * A list view holding at most one element and keeping only the greatest value offered to it. Every
 * index reads that same element, and size reports one even while nothing is held.
 */
package com.dorsatec.utils.collections;

import java.util.AbstractList;

public class SingletonList<V extends Comparable> extends AbstractList<V> {

    private V delegate;

    public SingletonList() {
    }

    public SingletonList(V delegate) {
        this.delegate = delegate;
    }

    @Override
    public V get(int index) {
        // The index is ignored.
        return delegate;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public V set(int index, V element) {
        set(element);
        return delegate;
    }

    @Override
    public void add(int index, V element) {
        set(element);
    }

    public V get() {
        return delegate;
    }

    @Override
    public void clear() {
        this.delegate = null;
    }

    public void set(V element) {
        // The value is replaced only when the list is empty or the new element compares greater.
        // For example, while holding 5, set(3) is ignored and set(7) stores 7. A null never
        // replaces a held value.
        if (this.delegate == null || (element != null && element.compareTo(this.delegate) > 0)) {
            this.delegate = element;
        }
    }
}
