/*
 * Contract for a tree of named nodes reached by slash-separated paths, each holding values, with
 * lookups that inherit from ancestors or collect from descendants.
 */
package com.dorsatec.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface TreeNode<V> {

   Collection<V> getParentValues();

   Collection<V> getValues();

   V getValue();

   TreeNode getParent();

   Map<String, TreeNode<V>> getChildren();

   TreeNode<V> findNode(String path);

   TreeNode<V> addChild(String key);

   void addValue(V value);

   void walkUp(Consumer<TreeNode<V>> collector);

   void walkDown(Consumer<TreeNode<V>> collector);

   void addValue(String path, V value);

   String getPath();

   List<V> getChildValues();
}
