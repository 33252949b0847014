/*
 * Tests how the form helpers decide whether a pay bill view needs no approval, whether a view came
 * from a task parent or the audit-flow scene, and how the approval panel and approval record
 * control are changed. It runs against in-memory stores that are reset before each test. Bill
 * views come from a show parameter that carries the bill's primary key and operation status. Data
 * models read fields from the stored copy of a bill, and workflow state is set by marking a bill's
 * primary key as in process.
 */
package kd.fi.fr.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class FormHelpersTest {

    /**
     * Both stores are cleared so that bills and in-process marks from one test cannot change the
     * result of the next. Every test assumes it starts empty.
     */
    @Before
    public void setUp() {
        DataStore.clear();
        WorkflowServiceHelper.clear();
    }

    /**
     * Builds a view for form fr_glreim_paybill with the given operation status. A null bill gives
     * a null primary key, as an unsaved new bill has.
     */
    private static FormView billView(DynamicObject bill, BillOperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fr_glreim_paybill");
        parameter.setBillStatus(status);
        parameter.setPkId(bill == null ? null : bill.getPkValue());
        return new FormView(parameter);
    }

    private static IDataModel model(DynamicObject bill) {
        // Every field read reloads the bill from the store, so the model shows the saved state. A
        // change made to the object after its last save is not seen.
        return key -> Bills.reload(bill).get(key);
    }

    /** isNoApproval for non-bill forms, new, draft, in-workflow, task_ parent and audit-flow scene views. */
    @Test
    public void noApprovalByFormBillStatusWorkflowParentAndScene() {
        // The draft status is saved again after it is set, because reads through the model come
        // from the stored copy.
        DynamicObject draft = Bills.payBill("100", "50");
        draft.set("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        Bills.save(draft);
        DynamicObject saved = Bills.payBill("30", "20");
        IDataModel draftModel = model(draft);
        IDataModel savedModel = model(saved);

        // A plain FormView without a bill show parameter gives true whatever the bill holds.
        assertTrue(FrDailyWorkFlowService.isNoApproval(savedModel, new FormView()));
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("fr_glreim_paybill");
        fresh.set("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        // The unsaved new bill has nothing stored to reload, so this model reads the in-memory
        // object directly, paired with a view whose primary key is null.
        assertTrue(FrDailyWorkFlowService.isNoApproval(key -> fresh.get(key), billView(null, BillOperationStatus.ADDNEW)));
        // With no workflow running, the bill status decides the edit case: the draft gives true
        // and the other bill gives false.
        assertTrue(FrDailyWorkFlowService.isNoApproval(draftModel, billView(draft, BillOperationStatus.EDIT)));
        assertFalse(FrDailyWorkFlowService.isNoApproval(savedModel, billView(saved, BillOperationStatus.EDIT)));

        // Once both bills are marked in process, even the draft gives false, so a running workflow
        // outweighs draft status.
        WorkflowServiceHelper.markInProcess(draft.getPkValue().toString());
        WorkflowServiceHelper.markInProcess(saved.getPkValue().toString());
        assertFalse(FrDailyWorkFlowService.isNoApproval(draftModel, billView(draft, BillOperationStatus.EDIT)));
        assertFalse(FrDailyWorkFlowService.isNoApproval(savedModel, billView(saved, BillOperationStatus.VIEW)));

        // The parent form id wf_task_approve and the SCENE value AuditFlow each give true here,
        // even though the workflow is in process.
        FormView fromTask = billView(saved, BillOperationStatus.VIEW);
        fromTask.getFormShowParameter().setParentFormId("wf_task_approve");
        assertTrue(FrDailyWorkFlowService.isNoApproval(savedModel, fromTask));
        FormView auditFlow = billView(saved, BillOperationStatus.VIEW);
        auditFlow.getFormShowParameter().getCustomParams().put("SCENE", "AuditFlow");
        assertTrue(FrDailyWorkFlowService.isNoApproval(savedModel, auditFlow));
    }

    /** isSSC reads the parent form id and isSCENE the SCENE custom param; null views give false. */
    @Test
    public void sharedServiceAndAuditFlowScene() {
        // One parameter object is changed step by step, and the view holds that same object, so
        // each change is seen by the next assertion.
        FormShowParameter parameter = new FormShowParameter();
        FormView view = new FormView(parameter);
        assertFalse(DetermineAppServiceHelper.isSSC(view));
        parameter.setParentFormId("fr_glreim_paybill");
        // A bill form as parent gives false and task_approvebill gives true, so not every parent
        // id counts.
        assertFalse(DetermineAppServiceHelper.isSSC(view));
        parameter.setParentFormId("task_approvebill");
        assertTrue(DetermineAppServiceHelper.isSSC(view));
        // A null view returns false rather than throwing, and the same holds for isSCENE below.
        assertFalse(DetermineAppServiceHelper.isSSC(null));

        assertFalse(DetermineAppServiceHelper.isSCENE(view));
        parameter.getCustomParams().put("SCENE", "other");
        assertFalse(DetermineAppServiceHelper.isSCENE(view));
        // Lowercase auditflow counts here, while the first test used AuditFlow, so these two
        // spellings match alike.
        parameter.getCustomParams().put("SCENE", "auditflow");
        assertTrue(DetermineAppServiceHelper.isSCENE(view));
        assertFalse(DetermineAppServiceHelper.isSCENE(null));
    }

    /** the approval panel and the approval record control change only on forms that have them. */
    @Test
    public void approvalPanelAndRecordControl() {
        SplitContainer splitter = new SplitContainer();
        ApprovalRecord record = new ApprovalRecord();
        // The controls are registered under hasrecordorder and approvalrecordap, the keys the
        // helpers look them up by.
        FormView view = new FormView().addControl("hasrecordorder", splitter).addControl("approvalrecordap", record);
        DetermineAppServiceHelper.isHiddenApprovalFlex(view, false);
        FrDailyWorkFlowService.noApprovel(view);
        // With false, only the right side's flex status is set to FALSE. The left side stays unset
        // (null).
        assertEquals(Boolean.FALSE, splitter.getFlexStatus(SplitDirection.right));
        assertNull(splitter.getFlexStatus(SplitDirection.left));
        assertEquals("noAutoFillData", record.getParameters().get("noAutoFillData"));

        // A view without those keys must not throw, and its other controls stay untouched, even
        // with true.
        FormView bare = new FormView().addControl("other", new SplitContainer());
        DetermineAppServiceHelper.isHiddenApprovalFlex(bare, true);
        FrDailyWorkFlowService.noApprovel(bare);
        assertNull(((SplitContainer) bare.getControl("other")).getFlexStatus(SplitDirection.right));
    }
}
