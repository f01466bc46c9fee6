/*
 * Round-trip tests for SerializeUtils, the JSON map view and XML parsing. The first test fills a
 * Holder with typed fields, a bounded buffer and a mixed map of values. It serializes the Holder
 * to a JSON string and deserializes a copy, checking that each value comes back with its type and
 * that each annotated hook ran once on its side. The second test reads a JSON array whose entries
 * mix a class-tagged object, a plain string and null. The third reads values through the JSON
 * getters, then reads elements and attributes from parsed XML, including a namespaced root.
 */
package com.dorsatec.utils.serialize;

import static org.junit.Assert.*;

import com.dorsatec.utils.JSON;
import com.dorsatec.utils.OnDeserialize;
import com.dorsatec.utils.OnSerialize;
import com.dorsatec.utils.XML;
import com.dorsatec.utils.collections.SynchronizedBuffer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import groovy.util.slurpersupport.GPathResult;
import org.junit.Test;

public class SerializeTest {

    /**
     * Plain data with a public no-argument constructor beside the package-private one the tests
     * fill it with.
     */
    public static class Item {
        public String name;
        public int count;

        public Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Holds one field of each kind the round trip checks; the two transient counters record how
     * many times each annotated hook ran on this instance.
     */
    public static class Holder {
        Map<String, Item> items = new HashMap<>();
        Map<String, Object> values = new HashMap<>();
        List<Item> list = new ArrayList<>();
        Color color;
        Date when;
        /**
         * Capped at two entries, so the three adds below leave only the last two.
         */
        SynchronizedBuffer recent = new SynchronizedBuffer(2);
        transient int serialized;
        transient int deserialized;

        @OnSerialize
        public void beforeWrite() {
            serialized++;
        }

        @OnDeserialize
        public void afterRead() {
            deserialized++;
        }
    }

    @Test
    public void typedObjectsRoundTrip() {
        Holder holder = new Holder();
        holder.items.put("a", new Item("apple", 3));
        holder.list.add(new Item("pear", 1));
        holder.color = new Color(10, 20, 30);
        // Compared later only to the whole second.
        holder.when = new Date(1700000000000L);
        holder.recent.add("one");
        holder.recent.add("two");
        holder.recent.add("three");
        holder.values.put("list", new ArrayList<>(Arrays.asList("x", "y")));
        // 3000000000 is above Integer.MAX_VALUE, so the check below needs it to come back as a
        // Long rather than an int.
        holder.values.put("big", 3000000000L);
        holder.values.put("half", 0.5);
        holder.values.put("item", new Item("kiwi", 2));
        holder.values.put("map", Collections.singletonMap("k", "v"));

        String json = SerializeUtils.serialize(holder);
        // The OnSerialize hook runs on the original object, and the copy's OnDeserialize hook is
        // checked the same way next.
        assertEquals(1, holder.serialized);
        Holder copy = SerializeUtils.deserialize(Holder.class, json);
        assertEquals(1, copy.deserialized);
        assertEquals("apple", copy.items.get("a").name);
        assertEquals(3, copy.items.get("a").count);
        assertEquals("pear", copy.list.get(0).name);
        assertEquals(holder.color, copy.color);
        assertEquals(holder.when.getTime() / 1000, copy.when.getTime() / 1000);
        // Only "two" and "three" of the three adds remain, and the copy keeps the capacity of 2.
        assertEquals(Arrays.asList("two", "three"), new ArrayList<>(copy.recent));
        assertEquals(2, copy.recent.getMaxSize());
        assertEquals(Arrays.asList("x", "y"), copy.values.get("list"));
        assertEquals(3000000000L, copy.values.get("big"));
        assertEquals(0.5, copy.values.get("half"));
        assertEquals("kiwi", ((Item) copy.values.get("item")).name);
        assertEquals("v", ((Map) copy.values.get("map")).get("k"));
        // a nested map that only has an "entity" key is plain data
        Map map = SerializeUtils.deserialize(Map.class, "{\"n\": {\"entity\": \"x\"}}");
        assertEquals("x", ((Map) map.get("n")).get("entity"));
    }

    @Test
    public void listsDeserializeByItemType() {
        // Each element is read by its own form: the class/value wrapper gives an Item, the bare
        // string stays a String and null stays null, so the list's contents need not match its
        // declared item type.
        List<Item> items = SerializeUtils.deserializeList(Item.class,
                "[{\"class\":\"" + Item.class.getName() + "\",\"value\":{\"name\":\"fig\",\"count\":2}}, \"plain\", null]");
        assertEquals("fig", items.get(0).name);
        assertEquals("plain", items.get(1));
        assertNull(items.get(2));
    }

    @Test
    public void jsonMapViewAndXml() {
        JSON json = JSON.parse("{\"a\":1,\"o\":{\"b\":\"x\"},\"n\":null}");
        // get returns the number as the string "1"; getInt converts it to an Integer.
        assertEquals("1", json.get("a"));
        assertEquals(Integer.valueOf(1), json.getInt("a"));
        assertEquals("x", ((JSON) json.get("o")).getString("b"));
        assertNull(json.get("n"));
        // A plain Map put into the view can be read back through getObject.
        json.put("m", java.util.Collections.singletonMap("k", "v"));
        assertEquals("v", json.getObject("m").get("k"));
        assertTrue(json.containsKey("m"));

        GPathResult xml = XML.parse("<?xml version=\"1.0\"?>\n<root><item id=\"7\">text</item></root>");
        assertEquals("text", xml.getProperty("item").toString());
        assertEquals("a", XML.parse("<?xml version=\"1.0\"?><list><item>a</item></list>").getProperty("item").toString());
        // A prefixed root with an xmlns declaration; its attribute is read by the name with an @
        // in front.
        xml = XML.parse("<ns1:invoice xmlns:ns1=\"urn:x\" number=\"INV-9\"><ns1:total>5</ns1:total></ns1:invoice>");
        assertEquals("INV-9", xml.getProperty("@number").toString());
    }
}
