/*
 * Reads and writes any List as a JSON array whose entries go through CollectionAdapter's rules.
 * The list's declared type decides whether elements carry class wrappers. Reading always builds a
 * new ArrayList, whatever List type was declared.
 */
package com.dorsatec.utils.serialize;

import com.google.gson17.JsonArray;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAdapter extends CollectionAdapter implements  JsonSerializer<List>, JsonDeserializer<List> {

    @Override
    public JsonElement serialize(List list, Type type, JsonSerializationContext ctx) {
        // Each element is written against the list's own declared type, so one List<Object> can
        // mix bare primitives with wrapped objects.
        JsonArray json = new JsonArray();
        for (Object o: list) {
            json.add(getValue(o, type, ctx));

        }
        return json;
    }
    @Override
    public List deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        JsonArray json = (JsonArray) jsonElement;
        List list = new ArrayList<>();
        for (JsonElement entry: json) {
            if (entry instanceof  JsonPrimitive) {
                // A primitive is rebuilt from its JSON form alone. A whole number that fits in an
                // int therefore comes back as Integer whatever the declared element type.
                list.add(getValue(((JsonPrimitive)entry)));
            } else if (entry instanceof JsonNull) {
                list.add(null);
            } else {
                JsonObject e = (JsonObject) entry;

                // Three cases: an object without "class" in a raw list becomes a Map. In a typed
                // list the object is the element itself. Otherwise, the "value" property is read
                // as the named class.
                Type clz = getClass(e, type);
                if (clz == Map.class) {
                    list.add(ctx.deserialize(e, Map.class));
                } else if (isTyped(type)) {
                    list.add(ctx.deserialize(e, clz));
                } else {
                    list.add(ctx.deserialize(e.get("value"), clz));
                }
            }
        }
        return list;
    }
}
