// Stand-in for org.richfaces.component.html.HtmlTree (RichFaces 3): the HTML tree component (no rendering here).
package org.richfaces.component.html;

import org.richfaces.component.UITree;
import org.richfaces.model.TreeNode;

/**
 * Abstract here, so it cannot be created, unlike RichFaces' concrete HtmlTree.
 */
public abstract class HtmlTree extends UITree {

    public abstract Object getRowData();

    public abstract Object getRowKey();

    public abstract TreeNode getModelTreeNode(Object rowKey);

    public abstract boolean isLeaf();

    public abstract boolean isExpanded();
}
