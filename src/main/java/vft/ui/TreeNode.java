/*
 * A node whose left, right and parent links all start out pointing at the node itself, and which
 * carries an expanded flag, initially false, and an arbitrary payload.
 */
package vft.ui;

final class TreeNode {
    boolean expanded;
    TreeNode left = this;
    TreeNode right = this;
    TreeNode parent = this;
    Object payload;

    public TreeNode() {
        this.expanded = false;
    }
}
