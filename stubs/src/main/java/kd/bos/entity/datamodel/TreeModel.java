// Stand-in for the host's tree model: holds a root node and the current node id.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {

    private final TreeNode root;
    private Object currentNodeId;

    public TreeModel(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
