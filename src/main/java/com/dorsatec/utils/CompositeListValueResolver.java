package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Composite ValueResolver that resolves a given key from an ordered list of ValueResolvers.
 */
public class CompositeListValueResolver implements ValueResolver {
    // The first resolver to return a non-null value wins.
    private List<ValueResolver> list = new ArrayList<>();

    public CompositeListValueResolver(ValueResolver... list) {
        this.list.addAll(Arrays.asList(list));
    }

    @Override
    public Object resolveVariable(String key) {
        // Resolvers are tried in constructor order, so an earlier resolver hides later ones for
        // the same key.
        for (ValueResolver resolver : list) {
            Object val = resolver.resolveVariable(key);
            if (val != null) {
                return val;
            }
        }

        return null;
    }

    public Object propertyMissing(String name) {
        return resolveVariable(name);
    }
}
