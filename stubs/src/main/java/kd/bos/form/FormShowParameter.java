// Stand-in of the host platform's kd.bos.form class: FormShowParameter.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** How a form is opened: which form, from which parent, how, with which custom params. */
public class FormShowParameter {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String parentFormId;
    private String caption;
    private CloseCallBack closeCallBack;

    public FormShowParameter() {
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** The custom params; the map itself is changed to add one. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The id of the page this parameter opens, unique per parameter. */
    public String getPageId() {
        return pageId;
    }
}
