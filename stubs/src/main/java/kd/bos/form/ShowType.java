// Stand-in of the host platform's kd.bos.form class: ShowType.
package kd.bos.form;

/** The ways a form can be shown. */
public enum ShowType {
    Modal,
    NonModal,
    MainNewTabPage
}
