/*
 * Reads and writes any Map as a JSON object using CollectionAdapter's element rules. Keys are
 * written with toString and always come back as strings in a new HashMap. Reading handles
 * primitives, nested arrays as Lists, plain nested objects as Maps, and class-wrapped values.
 */
package com.dorsatec.utils.serialize;

import com.google.gson17.JsonDeserializationContext;
import com.google.gson17.JsonDeserializer;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonNull;
import com.google.gson17.JsonObject;
import com.google.gson17.JsonParseException;
import com.google.gson17.JsonPrimitive;
import com.google.gson17.JsonSerializationContext;
import com.google.gson17.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapAdapter extends CollectionAdapter implements JsonSerializer<Map>, JsonDeserializer<Map> {
    @Override
    public Map deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        JsonObject json = (JsonObject) jsonElement;
        Map map = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getValue() instanceof JsonPrimitive) {
                map.put(entry.getKey(), getValue(((JsonPrimitive) entry.getValue())));
            } else {
                JsonElement element = entry.getValue();
                // A null value is skipped, so its key is absent from the result. ListAdapter
                // instead keeps nulls.
                if (element instanceof JsonNull)
                    continue;
                // A generic map's list value is written as a plain array.
                if (element.isJsonArray()) {
                    // The raw List.class means ListAdapter sees no element type, so the array's
                    // objects must carry class wrappers or be plain maps.
                    map.put(entry.getKey(), ctx.deserialize(element, List.class));
                    continue;
                }
                JsonObject e = (JsonObject) entry.getValue();

                Type clz = getClass(e, type);
                if (clz == Map.class) {
                    map.put(entry.getKey(), ctx.deserialize(e, Map.class));
                } else if (isTyped(type)) {
                    map.put(entry.getKey(), ctx.deserialize(e, clz));
                } else {
                    map.put(entry.getKey(), ctx.deserialize(e.get("value"), getClass(e, type)));
                }
            }
        }
        return map;
    }


    @Override
    public JsonElement serialize(Map map, Type type, JsonSerializationContext ctx) {
        JsonObject json = new JsonObject();
        for (Object o: map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Each value is written against the map's declared type. For Map<String, Object>,
            // every non-Integer, non-String, non-Boolean, non-Map value gets a class wrapper.
            json.add(entry.getKey().toString(), getValue(entry.getValue(), type, ctx));
        }
        return json;
    }



}
