package com.dorsatec.utils;

import static org.junit.Assert.*;

import com.dorsatec.utils.collections.SortedValueMapList;
import com.dorsatec.utils.collections.SortedValueMapSet;
import com.dorsatec.utils.reflection.ClassWrapper;
import com.dorsatec.utils.reflection.FieldWrapper;
import com.dorsatec.utils.reflection.Reflection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CollectionsAndReflectionTest {

    public static class Bean {
        private String name;
        private int size;
        private Integer hidden;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        /**
         * Sets -1, so reading 12 after safeSet("12") proves this String overload was not chosen.
         */
        public void setSize(String size) { this.size = -1; }
        /** a property with a setter and getter but no field of that name */
        public void setAlias(String alias) { this.name = alias; }
        public String getAlias() { return name; }
    }

    @Test
    public void mapListsKeepOrderAndSort() {
        SortedValueMapList<String, Integer> sorted = new SortedValueMapList<>();
        sorted.put("k", 3);
        // The list keeps duplicates and sorts the values under each key; the set version keeps one
        // of equal values.
        sorted.put("k", 1);
        sorted.put("k", 3);
        assertEquals(Arrays.asList(1, 3, 3), sorted.get("k"));

        SortedValueMapSet<String, Integer> set = new SortedValueMapSet<>();
        set.put("k", 3);
        set.put("k", 3);
        assertEquals(1, set.get("k").size());
    }

    @Test
    public void collectionUtilsParseAndBuild() {
        // Only the first = splits key from value, and a part with no = maps to itself.
        Map<String, String> map = CollectionUtils.parseMap("a=b=c; d", ";");
        assertEquals("b=c", map.get("a"));
        assertEquals("d", map.get("d"));
        // The empty item between two commas is kept.
        assertEquals(Arrays.asList("x", "", "y"), CollectionUtils.parseList("x,,y"));
        // The first occurrence of each value stays, in the order seen.
        assertEquals(Arrays.asList(1, 2), CollectionUtils.dedupe(Arrays.asList(1, 2, 1)));
        try {
            // An odd number of arguments cannot pair keys with values.
            CollectionUtils.toMap("odd");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void beanUtilsLoadAndReadProperties() {
        // keys without the prefix are not the bean's, and the prefix is no pattern
        Bean bean = BeanUtils.load(new Bean(), "x.", CollectionUtils.toMap("x.name", "jo", "x.size", "3", "name", "other", "xyname", "ab"));
        assertEquals("jo", bean.getName());
        assertEquals(3, bean.getSize());
        // Keys get the p. prefix, and the class property from getClass is left out.
        Map<String, String> strings = BeanUtils.getStringMap("p.", bean);
        assertEquals("3", strings.get("p.size"));
        assertFalse(strings.containsKey("p.class"));
    }

    @Test
    public void reflectionReachesFieldsAndVirtualProperties() throws Exception {
        Bean bean = new Bean();
        // Field names match regardless of case, and the text is converted to the int field.
        FieldWrapper size = Reflection.getField(Bean.class, "SIZE");
        size.safeSet(bean, "12");
        assertEquals(12, bean.getSize());
        assertTrue(size.isPrimitive());

        // alias has no field, yet its setter and getter make it reachable as one.
        FieldWrapper alias = Reflection.getField(Bean.class, "alias");
        assertEquals("alias", alias.getName());
        alias.safeSet(bean, "al");
        assertEquals("al", alias.get(bean));
        assertEquals(String.class, alias.getType());

        // An unknown name gives null, not an exception.
        assertNull(Reflection.getField(Bean.class, "nothing"));
        // primitive parameters take boxed arguments
        assertEquals(new java.awt.Point(3, 4), Reflection.create(java.awt.Point.class, 3, 4));
        assertEquals(new java.awt.Point(3, 4), new ClassWrapper(java.awt.Point.class).create(3, 4));
        // The boxed Integer finds the method that takes a primitive int.
        assertNotNull(new ClassWrapper(Bean.class).getMethod("setSize", Integer.class));
        // an overload is wrapped as itself, and a null argument fits any reference parameter
        java.lang.reflect.Method setSize = Bean.class.getMethod("setSize", int.class);
        assertEquals(setSize, Reflection.getMethod(setSize).getMethod());
        assertNull(Reflection.create(RuntimeException.class, (Object) null).getMessage());
        assertNull(((RuntimeException) new ClassWrapper(RuntimeException.class).create((Object) null)).getMessage());
        // A null among the values hashes without throwing.
        assertEquals(Utils.allHashCode("a", null), Utils.allHashCode("a", null));
        assertEquals(Bean.class, Reflection.forName(Bean.class.getName()));
    }

    @Test
    public void treeFindsNodesByPath() {
        TreeNodeImpl<String> root = new TreeNodeImpl<>(ArrayList::new);
        root.addValue("/a/b", "leaf");
        // The leading slash is optional: "a" is the same node as "/a".
        root.addValue("a", "branch");
        TreeNode<String> leaf = root.findNode("/a/b");
        assertEquals(Arrays.asList("leaf"), leaf.getValues());
        assertEquals("/a/b", ((TreeNodeImpl) leaf).getPath());
        assertSame(leaf, root.findNode(((TreeNodeImpl) leaf).getPath()));
        // a path that goes deeper than the tree stops at the deepest node that exists
        assertSame(leaf, root.findNode("a/b/c"));
        // A missing last segment returns its parent.
        assertEquals("branch", root.findNode("a/missing").getValue());
    }
}
