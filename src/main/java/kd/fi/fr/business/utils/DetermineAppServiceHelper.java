/*
 * Static checks on an IFormView's show parameters that tell how a form was opened, plus a helper
 * that toggles the right panel of the hasrecordorder split container.
 */
package kd.fi.fr.business.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;

import org.apache.commons.lang.StringUtils;

public class DetermineAppServiceHelper {

    public static boolean isSSC(IFormView view){
        if (view != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            String formId = parameter.getParentFormId();
            // A null view, or a parent form id without the substring task_, yields false.
            if (formId != null && formId.contains("task_")) {
                //共享服务
                return true;
            }
        }
        return false;
    }

    public static boolean isSCENE(IFormView view) {
        if (view == null) return false;

        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter == null) return false;

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String sceneSign = "SCENE";
        if (customParams != null && customParams.size() >= 1 && customParams.get(sceneSign) != null) {
            // Matches case-insensitively, so a SCENE value of "auditflow" also returns true; any
            // other value, or no SCENE entry, returns false.
            return StringUtils.equalsIgnoreCase("AUDITFLOW", customParams.get(sceneSign).toString());
        }

        return false;
    }

    /**
     *  隐藏审批记录
     * @param view
     * @param flag 右侧面板的展开状态
     */
    public static void isHiddenApprovalFlex(IFormView view,Boolean flag){
        SplitContainer splitContainer = view.getControl("hasrecordorder");
        if(null !=splitContainer){
            // flag is passed straight through as the right-side expand state; a view without this
            // control is left unchanged.
            splitContainer.changeFlexStatus(SplitDirection.right,flag);
        }
    }
}
