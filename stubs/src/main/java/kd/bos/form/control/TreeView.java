// Stand-in for the host's tree control: remembers what was expanded, shown, focused, clicked and updated.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Unlike the host's tree control, which sends these calls on to the client page, this stub only
 * records them so they can be read back.
 */
public class TreeView {

    private final List<String> expandedNodeIds = new ArrayList<>();
    private final List<TreeNode> updatedNodes = new ArrayList<>();
    private String shownNodeId;
    private TreeNode focusedNode;
    private String clickedParentId;
    private String clickedNodeId;

    /**
     * Each expanded id is recorded once, in the order first expanded.
     */
    public void expand(String nodeId) {
        if (!expandedNodeIds.contains(nodeId)) {
            expandedNodeIds.add(nodeId);
        }
    }

    public void showNode(String nodeId) {
        this.shownNodeId = nodeId;
    }

    public void focusNode(TreeNode node) {
        this.focusedNode = node;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        this.clickedParentId = parentId;
        this.clickedNodeId = nodeId;
    }

    public void updateNode(TreeNode node) {
        updatedNodes.add(node);
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public String getShownNodeId() {
        return shownNodeId;
    }

    public TreeNode getFocusedNode() {
        return focusedNode;
    }

    public String getClickedNodeId() {
        return clickedNodeId;
    }
}
