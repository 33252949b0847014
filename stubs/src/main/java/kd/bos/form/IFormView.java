// Stand-in of the host platform's kd.bos.form class: IFormView.
package kd.bos.form;

/** A form on screen: its show parameter, its controls, and what it shows or sends. */
public interface IFormView {

    /** The control with this key, or null when the form has none. */
    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showMessage(String message);

    /** Opens another form from this one. */
    void showForm(FormShowParameter parameter);

    /** Sends the given view's pending actions to the client. */
    void sendFormAction(IFormView view);
}
