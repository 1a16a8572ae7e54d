/*
 * Steps through the tree nodes whose text matches a search string, one match per call, and finds
 * the children of a node by id. doSearchNode keeps its progress in the page cache under keys
 * prefixed with the page id: the full match list, the list being walked, the last search text and
 * the next index. Each call focuses one match by expanding its ancestors and clicking it.
 * getChildrenNodes walks the tree recursively and stores the hit in a shared static field.
 */
package kd.hr.hrptc.business.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 树搜索工具类
 *
 */
public class HRTreeSearchTool {

    /**
     * Not instantiable; every member is static.
     */
    private HRTreeSearchTool() {
    }

    /**
     * Cleared by each getChildrenNodes call and set by findNodeById on a match. It is static, so
     * getChildrenNodes and resetCurrentNode are synchronized.
     */
    private static TreeNode currentNode = null;

    /**
     * 按文本搜索树节点，依次定位到匹配的节点
     * 
     * @param view 树所在的的页面
     * @param rootNode 根节点
     * @param pageCache 页面缓存
     * @param searchText 搜索文本
     */
    public static void doSearchNode(IFormView view, TreeNode rootNode, IPageCache pageCache,
        String searchText) {
        // Empty text returns before any cache key is read or written, so the previous search state
        // stays as it was.
        if (HRStringUtils.isEmpty(searchText)) {
            return;
        }
        // 缓存搜索的树节点
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        // 缓存搜索文本匹配的全部节点
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        // 缓存上一次的搜索文本
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        // 缓存当前搜索到的节点索引
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";
        // 上一次的搜索文本
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // 缓存当前搜索文本
        pageCache.put(oldSearchTextCacheKey, searchText);
        // 当前搜索节点
        List<TreeNode> treeNodes = null;
        // 搜索文本匹配的全部节点缓存
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // 搜索文本没变且被搜索节点匹配节点未改变
        boolean sameSearch = (oldSearchText == null || oldSearchText.equals(searchText))
            && !StringUtils.isBlank(matchNodesCache);
        // A search counts as the same when a match list is cached and the text is unchanged or no
        // earlier text was cached; the walk then resumes from the cache instead of matching the
        // tree again. If the resulting list is empty, the tree is matched again and the index
        // reset to 0, and nothing is focused in this call.
        if (sameSearch) {
            // 如果搜索文本没变，则尝试取搜索节点缓存继续搜索
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // 当前匹配节点已全部搜索完
            if (StringUtils.isBlank(searchNodesCache)) {
                // 从被搜索的匹配节点重新开始搜索
                treeNodes =
                    SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                // 未搜索完时，从当前搜索结果继续搜索
                treeNodes =
                    SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            // 搜索文本改变后，重新从根节点匹配搜索文本（16为搜索控制标识）
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText,
                treeNode -> {
                }, 16);
            // 缓存全部被搜索的节点
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 缓存搜索中的节点
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 默认从当前节点的第一个开始搜索
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // 没有可搜索的节点时重新匹配，否则定位节点
        if (treeNodes.isEmpty()) {
            // 全部查询后，从根节点重新开始搜索之前的匹配节点
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText,
                treeNode -> {
                }, 16);
            // 缓存全部被搜索的节点
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 缓存搜索中的节点
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 默认从当前节点的第一个开始搜索
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // 开始搜索
            TreeView treeView = ((IListView) view).getTreeListView().getTreeView();
            // 已搜索到的节点索引
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached index is the position to focus next. With 3 matches and a cached 3,
                // the walk has passed the end, so it wraps to 0, focuses the first match and
                // stores 1.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // 搜索到底了，则重新从第一个开始搜索
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                // Storing the index plus one makes the next call with the same text focus the
                // following match.
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // 没有缓存的索引，从第一个节点开始搜索
                focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // Writing the list back keeps the walk list non-blank, so the next call's same-search
            // branch resumes from it.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Returns an empty list when no node has the current node id.
     */
    public static synchronized List<TreeNode> getChildrenNodes(ITreeModel treeModel) {
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        TreeNode rootNode = treeModel.getRoot();
        // findNodeById only assigns on a match, so without clearing first, a node from an earlier
        // lookup would be returned when the id is not found.
        resetCurrentNode();
        findNodeById(currentNodeId, rootNode);
        return currentNode == null ? new ArrayList<>() : currentNode.getChildren();
    }

    /**
     * Same lookup, with an explicit node id in place of the model's current one.
     */
    public static synchronized List<TreeNode> getChildrenNodes(ITreeModel treeModel, String currentNodeId) {
        TreeNode rootNode = treeModel.getRoot();
        resetCurrentNode();
        findNodeById(currentNodeId, rootNode);
        return currentNode == null ? new ArrayList<>() : currentNode.getChildren();
    }

    public static synchronized void resetCurrentNode() {
        currentNode = null;
    }

    /**
     * Depth-first search from node. The children of a matching node are not searched, but its
     * siblings still are, so a later match overwrites an earlier one. It is not synchronized
     * itself and is reached only through the synchronized getChildrenNodes.
     */
    private static void findNodeById(String nodeId, TreeNode node) {
        if (HRStringUtils.equals(node.getId(), nodeId)) {
            currentNode = node;
        } else {
            List<TreeNode> children = node.getChildren();
            if (children != null && children.size() != 0) {
                for (TreeNode child : node.getChildren()) {
                    findNodeById(nodeId, child);
                }
            }
        }
    }

    /**
     * Ancestors are expanded before the node is shown and focused, so it is visible; then a click
     * on it is simulated with its parent id and node id.
     */
    private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recurses up to the topmost ancestor found under rootNode before calling expand, so ancestors
     * open from the top down. updateNode runs for the node whose parent is the root, whose parent
     * id is not found, or which has no parent id.
     */
    private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode parentNode = rootNode.getTreeNode(parentid, 20);
            if (parentNode != null) {
                expandParents(treeView, rootNode, parentNode);
                treeView.expand(parentid);
                if (parentNode == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

}
