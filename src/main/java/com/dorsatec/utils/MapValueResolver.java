/*
 * Resolves variable names by map lookup, and a null map resolves every name to null.
 * propertyMissing performs the same lookup under another name.
 */
package com.dorsatec.utils;

import java.util.Map;

public class MapValueResolver implements ValueResolver {

    private Map map;

    public MapValueResolver(Map map){
        this.map = map;
    }

    public Object resolveVariable(String key){
        if (map == null) return null;
        return map.get(key);
    }

    public Object propertyMissing(String name){
        return resolveVariable(name);
    }

    public Map getMap() {
        return map;
    }
}
