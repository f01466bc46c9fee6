/*
 * Holds one lazily built Gson configured with this package's adapters plus any added through
 * registerAdapter. serialize first runs the object's OnSerialize methods. deserialize afterwards
 * unwraps nested "clazz" maps and runs OnDeserialize methods. unwrap turns a "clazz" map into an
 * instance of that class by serializing the rest of the map and reading it back as that class.
 */
package com.dorsatec.utils.serialize;

import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.OnSerialize;
import com.dorsatec.utils.Reflection;
import com.google.gson17.Gson;
import com.google.gson17.GsonBuilder;
import com.google.gson17.JsonElement;
import com.google.gson17.JsonParser;

import java.awt.Color;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.Buffer;

public class SerializeUtils {

    private static Gson gson;


    /**
     * Extra adapters by type. They are applied after the built-in ones on every rebuild, and a
     * second registration for the same class replaces the first.
     */
    private static Map<Class, Object> adapters = new ConcurrentHashMap<>();

    private static Gson gson() {
        if (gson != null)
            return gson;
        init();
        return gson;
    }

    private static void init() {
        // Lowers the logging of the bundled Gson to severe messages only.
        Logger.getLogger("com.google.gson17").setLevel(Level.SEVERE);

        GsonBuilder builder = new GsonBuilder()
                .registerTypeHierarchyAdapter(Map.class, new MapAdapter())
                .registerTypeAdapter(Color.class, new ColorAdapter())
                .registerTypeAdapter(Object.class, new ObjectAdapter())
                .registerTypeHierarchyAdapter(List.class, new ListAdapter())
                .registerTypeHierarchyAdapter(Buffer.class, new SynchronizedBufferAdapter())
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                .setDateFormat(DateFormat.FULL, DateFormat.FULL)
                .setPrettyPrinting();
        adapters.forEach(builder::registerTypeAdapter);
        gson = builder.create();
    }

    public static void registerAdapter(Class clz, Object adapter) {
        adapters.put(clz, adapter);
        // The Gson is rebuilt on each registration, so the adapter applies to all later calls.
        init();
    }



    public static String serialize(Object object) {
        Reflection.invokeMethods(object, OnSerialize.class);
        return gson().toJson(object);
    }

    public static String serialize(Object object, Class clazz) {
        Reflection.invokeMethods(object, OnSerialize.class);
        return gson().toJson(object, clazz);
    }

    public static JsonElement _serialize(Object o) {
        return gson().toJsonTree(o);
    }

    public static  <T> List<T> deserializeList(Class<T> item, String json) {
        // The item class is not a ParameterizedType, so elements are read as in an untyped list,
        // needing class wrappers for objects. This path runs neither unwrapTypes nor OnDeserialize
        // methods.
        return new ListAdapter().deserialize(new JsonParser().parse(json), item, gson()::fromJson);
    }


    public static <T> T deserialize(Type clz, String msg) {
        T object = gson().fromJson(msg, clz);
        // Only a top-level Map is scanned for wrapped values, and other results are returned as
        // Gson built them.
        if (object instanceof Map) {
            unwrapTypes((Map) object);
        }
        if (object != null) {
            Reflection.invokeMethods(object, OnDeserialize.class);
        }
        return object;
    }

    public  static <T> T unwrap(Map map) {
        // Example: {"clazz":"example.Point","x":1} loses its "clazz" entry, which also changes the
        // caller's map. The remainder {"x":1} is then serialized and read as example.Point. A map
        // marked only with "entity" falls through to the exception.
        if (map.containsKey("clazz")) {
            Class clazz = Reflection.forName(map.get("clazz").toString());
            map.remove("clazz");
            String json = serialize(map);
            return deserialize(clazz, json);
        }
        throw new  IllegalArgumentException("Only objects implementing Identifiable or wrapped using TypeWrapper can be unwrapped");
    }

    public static boolean isWrapped(Object map) {
        return map instanceof Map && (((Map) map).containsKey("clazz") || ((Map) map).containsKey("entity"));
    }

    public static void unwrapTypes(Map map) {
        // Replacing values with setValue while iterating is allowed because it adds or removes no
        // entries. Lists inside the map are not searched.
        Iterator<Map.Entry> iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            // Only a map with a "clazz" can be unwrapped here; other maps are walked as plain data.
            if (isWrapped(entry.getValue()) && ((Map) entry.getValue()).containsKey("clazz")) {
                entry.setValue(unwrap((Map) entry.getValue()));
            } else if (entry.getValue() instanceof Map) {
                unwrapTypes((Map)entry.getValue());
            }
        }
    }
}
