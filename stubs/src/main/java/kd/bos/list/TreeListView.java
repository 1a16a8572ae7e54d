// Stand-in for the host's tree part of a list view: holds the tree control.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public class TreeListView {

    private final TreeView treeView = new TreeView();

    public TreeView getTreeView() {
        return treeView;
    }
}
