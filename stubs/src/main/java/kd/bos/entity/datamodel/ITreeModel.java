// Stand-in for the host's tree model: the tree a list shows and its current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    Object getCurrentNodeId();
}
