// Stand-in for the host's list view: a form view with a tree beside the list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    TreeListView getTreeListView();
}
