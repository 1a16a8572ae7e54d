// Stand-in for the host's list view: a page id and a tree control that remembers what it was asked.
package kd.bos.list;

public class ListView implements IListView {

    private final String pageId;
    private final TreeListView treeListView = new TreeListView();

    public ListView(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public TreeListView getTreeListView() {
        return treeListView;
    }
}
