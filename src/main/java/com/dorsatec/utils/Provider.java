package com.dorsatec.utils;

/**
 * A Provider is an interface that produces objects.
 * The Null Provider should be used when there is no provider
 * and it will always return null.
 */
public interface Provider<T> {
    /**
     * A shared raw-typed provider that always returns null, for use when no real provider exists.
     */
    Provider NULL = new Provider() {
        @Override
        public Object get() {
            return null;
        }
    };

    T get();
}
