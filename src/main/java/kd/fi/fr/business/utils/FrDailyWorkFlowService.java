/*
 * Workflow helpers for bill forms: one stops the approval record control from filling its own
 * data, and the other decides whether the form should be treated as having no approval to show.
 */
package kd.fi.fr.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * 描述:工作流服务
 *
 */
public class FrDailyWorkFlowService {
    private static final Log logger = LogFactory.getLog(FrDailyWorkFlowService.class);
    public static final String APPROVAL_RECORD_CONTROL = "approvalrecordap";

    public static void noApprovel(IFormView view) {
        ApprovalRecord record = view.getControl(APPROVAL_RECORD_CONTROL);
        if (record != null) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("noAutoFillData", "noAutoFillData");
            record.setParameters(parameters);
        }
    }

    public static boolean isNoApproval(IDataModel model, IFormView view) {
        // Forms not opened as bills are always treated as having no approval.
        if (!(view.getFormShowParameter() instanceof BillShowParameter)) {
            return true;
        }
        BillOperationStatus status = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
        BillShowParameter billShow = (BillShowParameter) view.getFormShowParameter();
        Object businessKey = billShow.getPkId();
        boolean isInProcess = true;
        String billStatus = (String) model.getValue("billstatus");
        if (businessKey != null) {
            logger.info("开始调用工作流inProcess");
            isInProcess = WorkflowServiceHelper.inProcess(businessKey.toString());
            logger.info("结束调用工作流inProcess");
        }
        // Returns true when the bill is in status A and outside any workflow process, when it is
        // opened as a new bill, or when DetermineAppServiceHelper reports an SSC or audit-flow
        // scene. Without a pk id, isInProcess stays true, so the status-A clause cannot apply.
        return ("A".equals(billStatus) && isInProcess == false) || BillOperationStatus.ADDNEW.compareTo(status) == 0
                || DetermineAppServiceHelper.isSSC(view)
                || DetermineAppServiceHelper.isSCENE(view);
    }
}
