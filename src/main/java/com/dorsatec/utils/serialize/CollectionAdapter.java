/*
 * Shared base of ListAdapter and MapAdapter for writing and reading collection elements. A string,
 * Integer, Boolean or null is written as a bare JSON value, and a Map as a plain object. Any other
 * value is wrapped as {"class": name, "value": json} unless the collection declares a non-Object
 * element type. On reading, that wrapper's class is looked up to rebuild the value.
 */
package com.dorsatec.utils.serialize;

import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.ResponseHandler;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonNull;
import com.google.gson17.JsonObject;
import com.google.gson17.JsonPrimitive;
import com.google.gson17.JsonSerializationContext;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Pattern;

public class CollectionAdapter {


    /**
     * Optional hook that, when set, names the class written for every non-enum value. Enums always
     * use their declaring class.
     */
    public static ResponseHandler<String, Object> CLASS_NAMER;

    private static final Pattern WHOLE_NUMBER = Pattern.compile("-?\\d+");

    /**
     * Example: for Map<String, Point> the result is Point, whatever the JSON holds. For a raw Map,
     * an object without a "class" property returns Map.class, which tells the caller to read it as
     * a plain nested map.
     */
    protected  Type getClass(JsonObject e, Type type) {
        if (isTyped(type)) {
            // the element type of a List, the value type of a Map
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            return args[args.length - 1];
        }
        if (e.get("class") == null)
            return Map.class;
        String clz = e.get("class").getAsString();
        return Reflection.forName(clz);
    }


    /**
     * A List or Map with a declared element or value type other than Object. Its values are written
     * plain; those of an Object type carry their class, as in a raw List or Map.
     */
    protected  boolean isTyped(Type type) {
        if (!(type instanceof ParameterizedType))
            return false;
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        return args[args.length - 1] != Object.class;
    }

    protected  String getClassName(Object value) {

        if (value instanceof Enum) {
            // The declaring class is used so that an enum constant with its own body is recorded
            // under its enum type rather than its anonymous subclass.
            return ((Enum<?>) value).getDeclaringClass().getName();
        }
        if (value == null) {
            return null;
        }
        if (CLASS_NAMER != null) {
            return CLASS_NAMER.handle(value);
        }
        return value.getClass().getName();
    }

    /**
     * Examples: "42" gives Integer 42, 3000000000 gives Long, 1.5 gives Double, and 1e3 fails the
     * pattern and gives Double 1000.0.
     */
    protected  Object getValue(JsonPrimitive primitive) {
        if (primitive.isString())
            return primitive.getAsString();
        if (primitive.isBoolean())
            return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            // Whole numbers are Integer where they fit and Long beyond; others are Double.
            if (WHOLE_NUMBER.matcher(primitive.getAsString()).matches()) {
                long number = primitive.getAsLong();
                return number == (int) number ? (Object) (int) number : (Object) number;
            }
            return primitive.getAsDouble();
        }
        throw new IllegalStateException("Unknown json primitive: " + primitive);
    }

    protected  JsonElement getValue(Object val, Type type, JsonSerializationContext ctx) {
        if (val == null)
            return new JsonNull();
        if (val instanceof String)
            return new JsonPrimitive((String)val);
        if (val instanceof Integer)
            return new JsonPrimitive((Integer)val);
        if (val instanceof Boolean)
            return new JsonPrimitive((Boolean)val);
        // A Map is written unwrapped because a reader treats an object without "class" as a Map. A
        // Long, Double or any other type gets the class wrapper, for example
        // {"class":"java.lang.Long","value":5}.
        if (val instanceof Map || isTyped(type))
            return ctx.serialize(val);
        JsonObject e = new JsonObject();
        e.addProperty("class", getClassName(val));
        e.add("value", ctx.serialize(val));
        return e;
    }
}
