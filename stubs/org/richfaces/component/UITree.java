// Stand-in for org.richfaces.component.UITree (RichFaces 3): a tree component (no rendering here).
package org.richfaces.component;

import javax.faces.component.UIComponentBase;

import org.richfaces.model.TreeNode;

public abstract class UITree extends UIComponentBase {

    /** The model node of the current row. */
    public abstract TreeNode getTreeNode();
}
