/*
 * Tests GlreimReceiptBillNoInitTask and its click handler. Each test starts from a cleared
 * DataStore and TaskScheduler holding four receipt requests and five cas_recbill receipts. The run
 * test checks that recbillno is rebuilt only from received receipts whose core bill type is
 * fr_glreim_recbill, and only on audited requests. The other tests cover a stopped run, a run with
 * no ids, and what a click shows before and after the task ends.
 */
package kd.fi.fr.business.task;

import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskScheduler;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;

public class GlreimReceiptBillNoInitTaskTest {

    private DynamicObject g1;
    private DynamicObject g2;
    private DynamicObject g3;
    private DynamicObject g4;

    @Before
    public void setUp() {
        DataStore.clear();
        TaskScheduler.clear();
        // g1, g2 and g4 are audited ("F"); g3 is only submitted ("B"), so none of its receipts
        // should count. Each bill starts with a non-empty recbillno, so a blanked value shows the
        // task wrote it.
        g1 = glBill("F", "OLD");
        g2 = glBill("F", "X");
        g3 = glBill("B", "Y");
        g4 = glBill("F", "Z");
        // R2 has two entry rows pointing at g1, so the expected "R1,R2" also shows that each
        // number appears once.
        casRecBill("R2", "D", "fr_glreim_recbill", g1, g1);
        casRecBill("R1", "D", "fr_glreim_recbill", g1);
        // R9 is at status "C", not the received "D", so it must be left out of g1's numbers.
        casRecBill("R9", "C", "fr_glreim_recbill", g1);
        casRecBill("R3", "D", "fr_glreim_recbill", g3);
        // R4 is received, but its core type is not fr_glreim_recbill, so g4 ends blank.
        casRecBill("R4", "D", "fr_other", g4);
    }

    private static DynamicObject glBill(String status, String recBillNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fr_glreim_recbill");
        bill.set("billno", "SKSQ-" + System.nanoTime());
        bill.set("billstatus", status);
        bill.set("recbillno", recBillNo);
        return Bills.save(bill);
    }

    private static void casRecBill(String billNo, String status, String coreType, DynamicObject... cores) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        for (DynamicObject core : cores) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_corebillid", core.getLong("id"));
            row.set("e_corebillno", core.getString("billno"));
            row.set("e_corebilltype", coreType);
        }
        Bills.save(bill);
    }

    private TaskInfo runTask(String taskId) {
        Map<String, Object> params = new HashMap<>();
        // All four ids are passed, including the unaudited g3, so the task itself must pass over
        // the non-audited bill.
        params.put("selectedIds", Arrays.asList(g1.getLong("id"), g2.getLong("id"), g3.getLong("id"), g4.getLong("id")));
        return TaskScheduler.run(taskId, new GlreimReceiptBillNoInitTask(), new RequestContext(), params);
    }

    private static JSONObject data(TaskInfo info) {
        return JSONObject.parseObject(info.getData());
    }

    /** recbillno rebuilt from the received receipts of audited bills, blanked elsewhere, progress and counts fed back. */
    @Test
    public void executeRebuildsRecBillNo() {
        TaskInfo info = runTask("t1");
        assertTrue(info.isTaskEnd());
        // R1 comes before R2 although R2 was saved first, so the expected value is sorted by
        // number.
        assertEquals("R1,R2", reload(g1).getString("recbillno"));
        assertEquals("", reload(g2).getString("recbillno"));
        assertEquals("", reload(g3).getString("recbillno"));
        assertEquals("", reload(g4).getString("recbillno"));
        // 75 together with "4 / 4" fits a report made as the fourth bill starts, with 3 of 4 done:
        // 3 × 100 / 4 = 75.
        assertEquals(75, info.getProgress());
        assertEquals("开始进行第4 / 4次同步。", info.getDesc());
        assertEquals(4, data(info).getIntValue("successCount"));
        assertEquals(0, data(info).getIntValue("failureCount"));
    }

    /** a stop before the first bill syncs nothing and counts every bill as failed; no ids count nothing. */
    @Test
    public void executeStoppedAndWithoutIds() {
        // The stop is requested before the run starts, so no bill is reached and all four are
        // expected as failures.
        TaskScheduler.requestStop("t2");
        TaskInfo stopped = runTask("t2");
        assertEquals("OLD", reload(g1).getString("recbillno"));
        assertEquals(0, data(stopped).getIntValue("successCount"));
        assertEquals(4, data(stopped).getIntValue("failureCount"));

        // With no selectedIds key at all, both counts are 0 and g2 keeps "X".
        TaskInfo none = TaskScheduler.run("t3", new GlreimReceiptBillNoInitTask(), new RequestContext(),
                Collections.<String, Object>emptyMap());
        assertEquals(0, data(none).getIntValue("successCount"));
        assertEquals(0, data(none).getIntValue("failureCount"));
        assertEquals("X", reload(g2).getString("recbillno"));
    }

    /**
     * The job's appId "fr" and the caption are what later appear in the progress form parameters
     * and in the end message.
     */
    private static GlreimReceiptBillNoInitTaskClick click(String taskId, FormView main, FormView parent) {
        GlreimReceiptBillNoInitTaskClick click = new GlreimReceiptBillNoInitTaskClick();
        JobInfo job = new JobInfo();
        job.setAppId("fr");
        JobFormInfo form = new JobFormInfo();
        form.setCaption("收款处理单据号同步");
        form.setJobInfo(job);
        click.setMainView(main);
        click.setParentView(parent);
        click.setJobFormInfo(form);
        click.setTaskId(taskId);
        return click;
    }

    /** counts shown and task cleared once ended; progress form on the parent view before; closed-page message without one. */
    @Test
    public void clickShowsResultOrProgress() {
        runTask("t4");
        FormView main = new FormView();
        ClickEventArgs ended = new ClickEventArgs();
        click("t4", main, new FormView()).click(ended);
        assertTrue(ended.isClearTask());
        // The message combines the caption with the success and failure counts from the task's
        // data.
        assertEquals(Collections.singletonList("收款处理单据号同步完成，成功4条，失败0条。"), main.getMessages());

        // The click runs inside an overridden execute, so the task is still unfinished when it is
        // clicked.
        TaskInfo running = TaskScheduler.run("t5", new GlreimReceiptBillNoInitTask() {
            @Override
            public void execute(RequestContext ctx, Map<String, Object> params) {
                FormView parent = new FormView();
                FormView runningMain = new FormView();
                ClickEventArgs e = new ClickEventArgs();
                click("t5", runningMain, parent).click(e);
                assertFalse(e.isClearTask());
                assertEquals(1, parent.getShownForms().size());
                FormShowParameter shown = parent.getShownForms().get(0);
                assertEquals("sch_taskprogress", shown.getFormId());
                assertEquals("fr", shown.getCustomParams().get("ServiceAppId"));
                assertEquals("t5", shown.getCustomParams().get("sch_taskid"));
                assertEquals("fr", JSONObject.parseObject((String) shown.getCustomParams().get("sch_clientjobinfo"))
                        .getJSONObject("jobInfo").getString("appId"));
                // The main view sends its actions to the parent view, where the progress form was
                // shown.
                assertEquals(Collections.singletonList(parent), runningMain.getSentActions());

                FormView orphanMain = new FormView();
                // Without a parent view there is nowhere to open the progress form, so only the
                // closed-page message is shown.
                click("t5", orphanMain, null).click(new ClickEventArgs());
                assertEquals(Collections.singletonList("任务页面已关闭，无法打开进度界面。"), orphanMain.getMessages());
            }
        }, new RequestContext(), new HashMap<String, Object>());
        // The overridden execute writes no result data, so the task's data stays null.
        assertNull(running.getData());
    }
}
