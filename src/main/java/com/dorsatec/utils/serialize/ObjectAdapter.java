/*
 * Registered for the declared type Object. It writes each value as {"class": runtime class name,
 * "value": json} and reads that wrapper back by loading the named class and deserializing "value"
 * as it. Unlike CollectionAdapter, it names the runtime class directly, ignoring CLASS_NAMER and
 * enum declaring classes.
 */
package com.dorsatec.utils.serialize;

import com.dorsatec.utils.Reflection;
import com.google.gson17.JsonDeserializationContext;
import com.google.gson17.JsonDeserializer;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonObject;
import com.google.gson17.JsonParseException;
import com.google.gson17.JsonSerializationContext;
import com.google.gson17.JsonSerializer;

import java.lang.reflect.Type;

public class ObjectAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        JsonObject e = (JsonObject) element;
        // A missing "class" property makes getClass fail, because a wrapper is required here.
        return ctx.deserialize(e.get("value"), getClass(e));
    }

    public JsonElement serialize(Object o, Type type, JsonSerializationContext ctx) {
        JsonObject e = new JsonObject();
        e.addProperty("class", getClassName(o));
        e.add("value", ctx.serialize(o));
        return e;
    }


    private Class getClass(JsonObject e) {
        String clz = e.get("class").getAsString();
        return Reflection.forName(clz);
    }

    private String getClassName(Object value) {
        return value.getClass().getName();
    }
}
