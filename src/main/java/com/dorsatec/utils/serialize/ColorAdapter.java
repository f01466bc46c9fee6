/*
 * Writes a java.awt.Color as a single JSON string and reads it back through the matching Utils
 * string conversions. deserialize expects a JSON primitive holding that string.
 */
package com.dorsatec.utils.serialize;

import com.dorsatec.utils.Utils;
import com.google.gson17.JsonDeserializationContext;
import com.google.gson17.JsonDeserializer;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonParseException;
import com.google.gson17.JsonPrimitive;
import com.google.gson17.JsonSerializationContext;
import com.google.gson17.JsonSerializer;

import java.awt.Color;
import java.lang.reflect.Type;

public class ColorAdapter implements JsonSerializer<Color>, JsonDeserializer<Color> {
    @Override
    public Color deserialize(JsonElement el, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return Utils.colorFromString(el.getAsString());
    }

    @Override
    public JsonElement serialize(Color color, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(Utils.colorToString(color));
    }
}
