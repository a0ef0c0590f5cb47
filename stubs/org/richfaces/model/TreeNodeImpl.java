// Stand-in for org.richfaces.model.TreeNodeImpl (RichFaces 3): a tree node keeping its children in insertion order.
package org.richfaces.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TreeNodeImpl<T> implements TreeNode<T> {

    private static final long serialVersionUID = 1L;

    private T data;
    private TreeNode<T> parent;
    private Map<Object, TreeNode<T>> childrenMap = new LinkedHashMap<Object, TreeNode<T>>();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isLeaf() {
        return childrenMap.isEmpty();
    }

    public Iterator<Map.Entry<Object, TreeNode<T>>> getChildren() {
        return childrenMap.entrySet().iterator();
    }

    public TreeNode<T> getChild(Object identifier) {
        return childrenMap.get(identifier);
    }

    public void addChild(Object identifier, TreeNode<T> child) {
        childrenMap.put(identifier, child);
        child.setParent(this);
    }

    public void removeChild(Object identifier) {
        TreeNode<T> child = childrenMap.remove(identifier);
        if (child != null) {
            child.setParent(null);
        }
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }
}
