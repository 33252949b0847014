// Stand-in of the host platform's kd.bos.form class: OpenStyle.
package kd.bos.form;

/** How a form is shown. */
public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
