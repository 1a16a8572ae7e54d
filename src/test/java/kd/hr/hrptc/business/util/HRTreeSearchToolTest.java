/*
 * Checks the tree search helper against a three-level tree: root with children sales and hr, and
 * east under sales. Repeated searches with the same text on the same page cache are expected to
 * step the focus through the matches in order and wrap around. A new text is expected to start a
 * new cycle, while blank or unmatched text leaves no node focused. The child lookup is expected to
 * take the model's current node unless an id is passed.
 */
package kd.hr.hrptc.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListView;

class HRTreeSearchToolTest {

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets a fresh
     * tree.
     */
    private final TreeNode root = new TreeNode(null, "root", "Root");
    private final TreeNode sales = new TreeNode("root", "sales", "Sales");
    private final TreeNode east = new TreeNode("sales", "east", "Sales East");

    /**
     * The child order (sales, then hr) is the order the assertion at 60 expects back.
     */
    HRTreeSearchToolTest() {
        root.addChild(sales);
        root.addChild(new TreeNode("root", "hr", "HR"));
        sales.addChild(east);
    }

    @Test
    void searchCyclesThroughMatches() {
        ListView view = new ListView("page1");
        PageCache cache = new PageCache();
        TreeView tree = view.getTreeListView().getTreeView();
        HRTreeSearchTool.doSearchNode(view, root, cache, "");
        assertNull(tree.getFocusedNode());

        // Two nodes carry "Sales" in their text. The first match, sales, is expected to be focused
        // and clicked, with its parent root as the shown node.
        HRTreeSearchTool.doSearchNode(view, root, cache, "Sales");
        assertEquals("sales", tree.getFocusedNode().getId());
        assertEquals("sales", tree.getClickedNodeId());
        assertEquals("root", tree.getShownNodeId());
        // The same text and cache are expected to advance to the next match, east, and expand its
        // ancestors root and sales.
        HRTreeSearchTool.doSearchNode(view, root, cache, "Sales");
        assertEquals("east", tree.getFocusedNode().getId());
        assertEquals(Arrays.asList("root", "sales"), tree.getExpandedNodeIds());
        // There are just two matches, so the third search wraps back to sales.
        HRTreeSearchTool.doSearchNode(view, root, cache, "Sales");
        assertEquals("sales", tree.getFocusedNode().getId());

        // A different text is expected to focus its own match, whatever position the cache held
        // for "Sales".
        HRTreeSearchTool.doSearchNode(view, root, cache, "HR");
        assertEquals("hr", tree.getFocusedNode().getId());
        // A separate page with a fresh cache is used, and the text matches no node, so nothing is
        // focused.
        ListView other = new ListView("page2");
        HRTreeSearchTool.doSearchNode(other, root, new PageCache(), "Finance");
        assertNull(other.getTreeListView().getTreeView().getFocusedNode());
    }

    @Test
    void childrenOfTheCurrentOrGivenNode() {
        TreeModel model = new TreeModel(root);
        model.setCurrentNodeId("root");
        assertEquals(Arrays.asList("sales", "hr"),
                HRTreeSearchTool.getChildrenNodes(model).stream().map(TreeNode::getId).collect(Collectors.toList()));
        // An explicit id is expected to take precedence over the model's current node.
        assertEquals(Arrays.asList("east"),
                HRTreeSearchTool.getChildrenNodes(model, "sales").stream().map(TreeNode::getId).collect(Collectors.toList()));
        // a node id another tree lacks does not give the node found before
        assertTrue(HRTreeSearchTool.getChildrenNodes(new TreeModel(new TreeNode(null, "other", "Other")), "sales").isEmpty());
    }
}
