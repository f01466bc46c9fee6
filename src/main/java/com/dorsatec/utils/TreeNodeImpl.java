/*
 * Stores values on nodes of a tree addressed by path, and creates intermediate nodes when a value
 * is added by path. Children live in a concurrent map. Each node creates its value list lazily
 * from a supplier that it passes on to the children it creates. getValue and getParentValues read
 * values inherited from ancestors, while getChildValues collects values from descendants. A root's
 * path is empty, and a child's path is its parent's path plus "/" and its name.
 */
package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

public class TreeNodeImpl<V> implements TreeNode<V> {

   private String name;
   private String path = "";
   private List<V> values;
   private Map<String, TreeNode<V>> children = new ConcurrentHashMap<>();
   private TreeNode parent;
   private Supplier<List<V>> listCreator;

   /**
    * A root whose value lists are synchronized ArrayLists.
    */
   public TreeNodeImpl() {
      this(null, null);
   }

   /**
    * Sets only the supplier, leaving name null, no parent and an empty path, so it builds a root
    * with a custom list type.
    */
   public TreeNodeImpl(Supplier<List<V>> listCreator) {
      this.listCreator = listCreator;
   }

   public TreeNodeImpl(String name, TreeNode parent) {
      this(name, parent, () -> Collections.synchronizedList(new ArrayList<>()));
   }

   public TreeNodeImpl(String name, TreeNode parent, Supplier<List<V>> listCreator) {
      this.name = name;
      // With the root path "", a child "a" of the root gets "/a" and its child "b" gets "/a/b".
      this.path = parent == null ? "" : parent.getPath() + '/' + name;
      this.parent = parent;
      this.listCreator = listCreator;
   }

   @Override
   public TreeNode findNode(String path) {
      TreeNode child = this;
      // Empty elements from leading, trailing or doubled slashes are skipped. The lookup stops at
      // the deepest existing node instead of failing, e.g. in a tree with only /a,
      // findNode("/a/b/c") returns the /a node.
      for (String element : path.split("/")) {
         if (Utils.isEmpty(element))
            continue;
         TreeNode newChild = (TreeNode) child.getChildren().get(element);
         if (newChild == null)
            return child;
         child = newChild;
      }
      return child;
   }

   @Override
   public void walkUp(Consumer<TreeNode<V>> collector) {
      // Visits ancestors nearest first up to the root, not this node itself.
      if(parent != null) {
         collector.accept(parent);
         parent.walkUp(collector);
      }
   }

   @Override
   public void walkDown(Consumer<TreeNode<V>> collector) {
      // Depth-first, each child before its own subtree, not this node itself; sibling order
      // follows the map's iteration.
      getChildren().values().forEach(child -> {
         collector.accept(child);
         child.walkDown(collector);
      });
   }

   public void addValue(String path, V value) {
      TreeNode currentNode = this;
      // Missing nodes are created, so addValue("a/b", v) on an empty root makes /a and /a/b and
      // puts v on /a/b; an empty or all-slash path adds the value to this node.
      for(String element : path.split("/")) {
         if (!Utils.isEmpty(element)) {
            TreeNode<V> child = (TreeNode) currentNode.getChildren().get(element);
            if(child == null)
               child = currentNode.addChild(element);
            currentNode = child;
         }
      }
      currentNode.addValue(value);
   }

   @Override
   public TreeNode<V> addChild(String key) {
      // A new child replaces any existing child under the same key, dropping its subtree, and
      // inherits this node's list supplier.
      TreeNode child = new TreeNodeImpl<>(key, this, listCreator);
      children.put(key, child);
      return child;
   }

   public void addValue(V value) {
      if(values == null)
         values = listCreator.get();
      values.add(value);
   }

   @Override
   public List<V> getValues() {
      // Returns the live list, so changes made by a caller affect the node; it is an immutable
      // empty list until a value is added.
      return values == null ? Collections.emptyList() : values;
   }

   /**
    * Returns this node's first value, otherwise the nearest ancestor's first value, found by
    * climbing toward the root; null if no node on the way has one.
    */
   public V getValue() {
      if(values != null && !values.isEmpty())
         return values.get(0);

      TreeNode<V> _parent = parent;
      while (_parent != null) {
         V value = _parent.getValue();
         if(value != null)
            return value;
         _parent = _parent.getParent();
      }
      return null;
   }

   /**
    * Collects this node's values, then each ancestor's in order toward the root, keeping
    * duplicates.
    */
   public List<V> getParentValues() {
      List<V> list = new LinkedList<>();
      list.addAll(getValues());
      TreeNode currentParent = parent;
      while(currentParent != null) {
         list.addAll(currentParent.getValues());
         currentParent = currentParent.getParent();
      }
      return list;
   }

   @Override
   public List<V> getChildValues() {
      // Combines the inherited getValue result with every value in this node's subtree, with
      // duplicates removed by a HashSet, so the result order is unspecified.
      Set<V> list = new HashSet<>();
      V value = getValue();
      if(value != null)
         list.add(getValue());
      _getChildValues(list, this);
      return new ArrayList<>(list);
   }

   private void _getChildValues(Set<V> list, TreeNode<V> node) {
      list.addAll(node.getValues());

      for(TreeNode<V> child : node.getChildren().values())
         _getChildValues(list, child);
   }

   public TreeNode getParent() {
      return parent;
   }

   @Override
   public Map<String, TreeNode<V>> getChildren() {
      return children;
   }

   public String getName() {
      return name;
   }

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public String toString() {
      return indent(this, 0);
   }

   /**
    * Each depth level adds five spaces of indentation.
    */
   private String indent(TreeNode node, int level) {
      if(node == null)
         return StringUtils.repeat(" ", level*5) + "NULL NODE\n";
      String s = StringUtils.repeat(" ", level*5) + node.getPath() + " -> " + node.getValues() + "\n";
      for(Object child : node.getChildren().values())
         s += indent((TreeNode) child, level+1);
      return s;
   }
}
