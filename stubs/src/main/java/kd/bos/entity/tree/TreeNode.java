// Stand-in for the host's tree node: id, parent id, text and children, round-tripping as JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A node knows its parent only by id, so a tree serializes as plain nested JSON.
 */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /**
     * Adds the child under this node and sets its parent id to this node's id.
     */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    /**
     * Depth-first from this node (itself first, then its children in order): adds to out every
     * node whose text contains searchText, hands each to consumer, and returns out. maxDepth
     * bounds how many levels below this node are searched.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> out, String searchText, Consumer<TreeNode> consumer, int maxDepth) {
        if (searchText == null) {
            return out;
        }
        if (text != null && text.contains(searchText)) {
            out.add(this);
            if (consumer != null) {
                consumer.accept(this);
            }
        }
        if (maxDepth > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(out, searchText, consumer, maxDepth - 1);
            }
        }
        return out;
    }

    /**
     * The first node, depth-first, with this id among this node and its descendants at most
     * maxDepth levels down; null when there is none.
     */
    public TreeNode getTreeNode(String nodeId, int maxDepth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxDepth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxDepth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
