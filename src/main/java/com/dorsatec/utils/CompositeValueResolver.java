package com.dorsatec.utils;

import java.util.HashMap;
import java.util.Map;

public class CompositeValueResolver implements ValueResolver {
    private Map<String, ValueResolver> resolvers = new HashMap<>();

    public void addResolver(String key, ValueResolver resolver) {
        resolvers.put(key, resolver);
    }

    @Override
    public Object resolveVariable(String key) {
        try {
            // If a resolver is registered under the full key, return the resolver itself.
            if (resolvers.containsKey(key)) {
                // A registered key returns the resolver object itself, not a resolved value, which
                // allows chained lookups.
                return resolvers.get(key);
            }

            // Extract out the prefix of the key that is used to map in the resolver. The second
            // part to this is just the value to resolve from that resolver.
            ValueResolver resolver = resolvers.get(key.split("\\.")[0]);

            // Only the first two dot-separated segments are used; "a.b.c" asks resolver a for "b".
            // A key with no dot throws, and that is rethrown as IllegalStateException.
            return (resolver == null) ? null : resolver.resolveVariable(key.split("\\.")[1]);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to resolve key: " + key, e);
        }
    }

    public Object propertyMissing(String name) {
        return resolveVariable(name);
    }
}
