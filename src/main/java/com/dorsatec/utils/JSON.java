/*
 * Presents a Gson JsonObject as a raw Map. Nested objects come back as JSON wrappers sharing the
 * same tree, arrays come back as raw JsonArray, and other values come back as strings. Writes
 * store every scalar as a JSON string and copy nested maps into new child objects, so numbers and
 * booleans do not keep their JSON type through put. keySet, values and entrySet build fresh
 * collections on each call, and only entrySet's setValue writes back into the tree.
 */
package com.dorsatec.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class JSON implements Map {

    private JsonObject json;

    public JSON() {
        this("{}");
    }

    public JSON(String s) {
        // The input must be a JSON object; an array or a primitive fails the cast with
        // ClassCastException.
        json = (JsonObject) new JsonParser().parse(s);
    }

    public JSON(InputStream is) {
        try {
            // The whole stream is read with the default charset, and IOUtils.toString leaves it
            // open for the caller to close.
            json = (JsonObject) new JsonParser().parse(IOUtils.toString(is));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps an existing node without copying, so changes through this wrapper show up in the
     * parent tree.
     */
    private JSON(JsonObject json) {
        this.json = json;
    }

    public static JSON parse(String json) {
        return new JSON(json);
    }

    @Override
    public int size() {
        // Counts top-level members only.
        return json.entrySet().size();
    }

    @Override
    public boolean isEmpty() {
        return json.entrySet().isEmpty();
    }

    @Override
    public boolean containsKey(Object o) {
        // Keys are compared by their toString, so a non-String key matches the member with the
        // same text.
        return json.has(o.toString());
    }

    @Override
    public boolean containsValue(Object o) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * For {"a":{"b":1},"c":[1],"d":2,"e":null} the results are a JSON wrapper for "a", the
     * JsonArray for "c", the string "2" for "d", and null for both "e" and a missing key.
     */
    @Override
    public Object get(Object o) {
        JsonElement el = json.get(o.toString());
        if (el instanceof JsonObject){
            return new JSON((JsonObject) el);
        }
        if (el instanceof JsonArray){
            return el;
        }
        if (o.toString() == null) return null;

        if (el == null || el.isJsonNull()) return null;
        // getAsString renders numbers and booleans as text, so 2 becomes "2" and true becomes
        // "true".
        return el.getAsString();
    }

    /**
     * Both a missing key and a JSON null give null; a value that is not numeric makes getAsInt
     * throw.
     */
    public Integer getInt(String key) {
        JsonElement el = json.get(key);
        if (el instanceof JsonNull) return null;
        return el == null ? null : el.getAsInt();
    }

    public Float getFloat(String key) {
        JsonElement el = json.get(key);
        if (el instanceof JsonNull) return null;
        return el == null ? null : el.getAsFloat();
    }

    /**
     * Goes through get, so a nested object or an array comes back as its JSON text.
     */
    public String getString(String key) {
        Object o = get(key);
        if (o == null) return null;
        return o.toString();
    }

    @Override
    public Object put(Object key, Object value) {
        // A null key stores nothing.
        if (key == null) return null;
        // A nested map becomes a fresh child object that replaces any existing member, and its
        // entries are put recursively under the same rules.
        if (value instanceof Map){
            addObject(key.toString()).putAll((Map) value);
        } else {
            // Scalars are stored as strings and null becomes "", so get then returns "" rather
            // than null; put("n", 5) followed by getInt("n") still gives 5 because Gson parses the
            // string.
            json.addProperty(key.toString(), value == null ? "" : value.toString());
        }
        return value;
    }

    /**
     * Replaces any member of that name with an empty object and returns a wrapper that writes into
     * it.
     */
    public JSON addObject(String name) {
        JsonObject object = new JsonObject();
        json.add(name, object);
        return new JSON(object);
    }

    public JSON getObject(String name) {
        // Expects the member to be a JSON object; the returned wrapper shares that node with this
        // tree.
        return new JSON((JsonObject) json.get(name));
    }

    @Override
    public Object remove(Object o) {
        // Returns the key it was given, not the removed element.
        json.remove(o.toString());
        return o;
    }

    @Override
    public void putAll(Map map) {
        for (Object o : map.entrySet()) {
            Map.Entry key = (Map.Entry) o;
            put(key.getKey(), key.getValue());
        }
    }

    @Override
    public void clear() {
        // Swaps in a new node. A wrapper obtained from get or addObject that is cleared detaches
        // from its parent instead of emptying the member there.
        json = new JsonObject();
    }

    @Override
    public Set keySet() {
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, JsonElement> element : json.entrySet()) {
            keys.add(element.getKey());
        }
        return keys;
    }

    @Override
    public Collection values() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> element : json.entrySet()) {
            // Each value passes through get, so nested objects appear as JSON wrappers and scalars
            // as strings.
            list.add(get(element.getKey()));
        }
        return list;
    }

    @Override
    public Set entrySet() {
        Set<Map.Entry> keys = new HashSet<>();

        final JSON ref = this;
        for (final Map.Entry<String, JsonElement> element : json.entrySet()) {
            // The anonymous entries do not override equals or hashCode, so the HashSet holds them
            // by identity; setValue writes through put with its string conversion.
            keys.add(new Map.Entry() {
                @Override
                public Object getKey() {
                    return element.getKey();
                }

                @Override
                public Object getValue() {
                    return ref.get(getKey());
                }

                @Override
                public Object setValue(Object o) {
                    return ref.put(getKey(), o);
                }
            });
        }
        return keys;
    }

    public String toString(){
        // Gson's compact serialization of the current tree.
        return json.toString();
    }
}
