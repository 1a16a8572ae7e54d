// Stand-in for the host's form view: a page known by its id.
package kd.bos.form;

public interface IFormView {

    String getPageId();
}
