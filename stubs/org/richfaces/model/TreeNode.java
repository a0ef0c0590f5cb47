// Stand-in for org.richfaces.model.TreeNode (RichFaces 3): a node of a tree model, children keyed by identifier.
package org.richfaces.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public interface TreeNode<T> extends Serializable {

    T getData();

    void setData(T data);

    boolean isLeaf();

    Iterator<Map.Entry<Object, TreeNode<T>>> getChildren();

    TreeNode<T> getChild(Object identifier);

    void addChild(Object identifier, TreeNode<T> child);

    void removeChild(Object identifier);

    TreeNode<T> getParent();

    void setParent(TreeNode<T> parent);
}
