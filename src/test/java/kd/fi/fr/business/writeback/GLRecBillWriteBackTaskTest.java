/*
 * Drives GLRecBillWriteBackTask.writeBackRecAmount on two saved fr_glreim_recbill bills: a
 * (castorecamount 100, claimamount 40, recbillno SK-0) and b (50, 30, no recbillno). It then
 * reloads them to check amounts, recbillno and the caswritebackentry log. Each param row names a
 * target bill, the core bill it hits, an operation and a signed amount, and rows for one core bill
 * are summed before they count. submit and unsubmit move money between castorecamount and
 * claimamount, receive and cancelReceive move it between claimamount and casrecamount, and
 * submitValidate only checks. Failures arrive as an unsuccessful OperationResult, not an
 * exception.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.business.helper.GLRecBillHelper;

public class GLRecBillWriteBackTaskTest {

    private DynamicObject a;
    private DynamicObject b;

    @Before
    public void setUp() {
        DataStore.clear();
        a = recBill("F", "100", "40", "SK-0");
        b = recBill("F", "50", "30", null);
    }

    /**
     * nanoTime keeps billnos distinct, which matters because failure messages begin with the
     * billno.
     */
    private static DynamicObject recBill(String status, String toRec, String claim, String recBillNo) {
        DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("fr_glreim_recbill");
        bill.set("billno", "SKSQ-" + System.nanoTime());
        bill.set("billstatus", status);
        bill.set("castorecamount", dec(toRec));
        bill.set("claimamount", dec(claim));
        bill.set("recbillno", recBillNo);
        return Bills.save(bill);
    }

    /**
     * targetentrypk is always targetPk + 1, and the core bill id and billno come from the stored
     * bill.
     */
    private static Map<String, Object> p(DynamicObject bill, String type, long targetPk, String targetNo,
                                         String operation, String amount) {
        Map<String, Object> param = new HashMap<>();
        param.put("targetpk", targetPk);
        param.put("targetentrypk", targetPk + 1);
        param.put("targetbilltype", type);
        param.put("targetbillno", targetNo);
        param.put("corebilltype", "fr_glreim_recbill");
        param.put("corebillid", bill.getLong("id"));
        param.put("corebillno", bill.getString("billno"));
        param.put("operation", operation);
        param.put("amount", dec(amount));
        return param;
    }

    @SafeVarargs
    private static OperationResult run(Map<String, Object>... params) {
        return new GLRecBillWriteBackTask(new ArrayList<>(Arrays.asList(params))).writeBackRecAmount();
    }

    /**
     * Reads the stored bill so it sees what the task persisted; compareTo ignores scale.
     */
    private static void assertAmounts(DynamicObject bill, String toRec, String claim, String rec) {
        DynamicObject stored = reload(bill);
        assertEquals(0, dec(toRec).compareTo(stored.getBigDecimal("castorecamount")));
        assertEquals(0, dec(claim).compareTo(stored.getBigDecimal("claimamount")));
        assertEquals(0, dec(rec).compareTo(stored.getBigDecimal("casrecamount")));
    }

    /** submitValidate: rows merged per core bill, status reported before amount, message per target type. */
    @Test
    public void submitValidate() {
        // a's 60 + 40 = 100 equals its castorecamount and b's 50 equals its 50, so reaching the
        // limit exactly still passes.
        OperationResult ok = run(p(a, "cas_recbill", 1L, "SK-1", "submitValidate", "60"),
                p(a, "cas_recbill", 2L, "SK-2", "submitValidate", "40"), p(b, "cas_recbill", 3L, "SK-3", "submitValidate", "50"));
        assertTrue(ok.isSuccess());
        assertEquals("提交校验通过", ok.getMessage());

        // a's 60 + 50 = 110 exceeds 100, and the message starts with a's billno.
        OperationResult over = run(p(a, "cas_recbill", 1L, "SK-1", "submitValidate", "60"),
                p(a, "cas_recbill", 2L, "SK-2", "submitValidate", "50"));
        assertFalse(over.isSuccess());
        assertEquals(a.getString("billno") + ",关联核心单据总账收款申请单的收款明细，所收款的金额合计大于总账收款申请单待收款金额，不允许提交。",
                over.getMessage());
        // 51 against b's 50, with a cas_claimbill target, gets the claim wording instead.
        OperationResult claimOver = run(p(b, "cas_claimbill", 1L, null, "submitValidate", "51"));
        assertEquals(b.getString("billno") + ",关联核心单据总账收款申请单的认领明细，所认领的金额合计大于总账收款申请单待收款金额，不允许提交。",
                claimOver.getMessage());

        DynamicObject draft = recBill("B", "10", "0", null);
        // a's 500 would exceed its 100 and comes first, yet the message ends with the failure of
        // the draft, which was saved with status B rather than F.
        OperationResult status = run(p(a, "cas_recbill", 1L, "SK-1", "submitValidate", "500"),
                p(draft, "cas_recbill", 2L, "SK-2", "submitValidate", "1"));
        assertFalse(status.isSuccess());
        assertTrue(status.getMessage().endsWith(draft.getString("billno") + ",关联核心单据总账收款申请单不是审核通过状态，不允许提交。"));
        assertAmounts(a, "100", "40", "0");
    }

    /** submit and unsubmit: the amount moves between castorecamount and claimamount, one log row per bill/type/op. */
    @Test
    public void submitAndUnsubmit() {
        // a's rows merge to 50: castorecamount 100 - 50 = 50 and claimamount 40 + 50 = 90; b's 10
        // gives 40 and 40.
        assertTrue(run(p(a, "cas_claimbill", 7L, null, "submit", "30"), p(a, "cas_claimbill", 7L, null, "submit", "20"),
                p(b, "cas_claimbill", 7L, null, "submit", "10")).isSuccess());
        assertAmounts(a, "50", "90", "0");
        assertAmounts(b, "40", "40", "0");
        // This repeat still moves 5, so a becomes 45 and 95, which the unsubmit below relies on,
        // yet it adds no log row.
        OperationResult again = run(p(a, "cas_claimbill", 7L, null, "submit", "5"));
        assertEquals("操作：submit，反写执行成功。", again.getMessage());
        DynamicObjectCollection log = reload(a).getDynamicObjectCollection("caswritebackentry");
        assertEquals(1, log.size());
        assertEquals(7L, log.get(0).getLong("writebackbillid"));
        assertEquals("cas_claimbill", log.get(0).getString("writebackbill"));
        assertEquals("submit", log.get(0).getString("writebackop"));

        // Amounts are negative here: a's -55 undoes 50 + 5, back to 100 and 40; b's -10 gives 50
        // and 30.
        assertTrue(run(p(a, "cas_claimbill", 7L, null, "unsubmit", "-55"), p(b, "cas_claimbill", 7L, null, "unsubmit", "-10")).isSuccess());
        assertAmounts(a, "100", "40", "0");
        assertAmounts(b, "50", "30", "0");
        // Unsubmit is a new operation, so each bill gains a second log row.
        assertEquals(2, reload(a).getDynamicObjectCollection("caswritebackentry").size());
        assertEquals(2, reload(b).getDynamicObjectCollection("caswritebackentry").size());
    }

    /** receive and cancelReceive: claimamount to casrecamount, recbillno appended and removed without repeats. */
    @Test
    public void receiveAndCancelReceive() {
        // a's 10 + 15 + 5 = 30 leaves claimamount 40 - 30 = 10 and raises casrecamount to 30; b's
        // 30 empties its claim.
        OperationResult r = run(p(a, "cas_recbill", 9L, "SK-2", "receive", "10"), p(a, "cas_recbill", 9L, "SK-1", "receive", "15"),
                p(a, "cas_recbill", 9L, "SK-1", "receive", "5"), p(b, "cas_recbill", 9L, "SK-3", "receive", "30"));
        assertEquals("操作：receive，反写执行成功。", r.getMessage());
        assertAmounts(a, "100", "10", "30");
        assertAmounts(b, "50", "0", "30");
        // SK-2 was named before SK-1, yet the list reads SK-1 then SK-2 after SK-0; b, which had
        // no recbillno, gets SK-3 with no leading comma.
        assertEquals("SK-0,SK-1,SK-2", reload(a).getString("recbillno"));
        assertEquals("SK-3", reload(b).getString("recbillno"));
        // Three rows on one bill, type and operation still make one log row.
        assertEquals(1, reload(a).getDynamicObjectCollection("caswritebackentry").size());

        assertTrue(run(p(a, "cas_recbill", 9L, "SK-0", "receive", "0")).isSuccess());
        assertEquals("SK-0,SK-1,SK-2", reload(a).getString("recbillno"));

        // -20 on a gives claimamount 10 + 20 = 30 and casrecamount 30 - 20 = 10, and drops SK-1
        // from the list.
        assertTrue(run(p(a, "cas_recbill", 9L, "SK-1", "cancelReceive", "-20"),
                p(b, "cas_recbill", 9L, "SK-3", "cancelReceive", "-30")).isSuccess());
        assertAmounts(a, "100", "30", "10");
        assertEquals("SK-0,SK-2", reload(a).getString("recbillno"));
        // Removing b's only billno leaves an empty string, not null.
        assertEquals("", reload(b).getString("recbillno"));
        assertEquals(2, reload(b).getDynamicObjectCollection("caswritebackentry").size());
    }

    /** anything thrown inside the receive transaction rolls back every bill and gives a failed result. */
    @Test
    public void receiveRollsBackWhole() {
        final String bId = String.valueOf(b.getLong("id"));
        Logger logger = Logger.getLogger(GLRecBillHelper.class.getName());
        // Throws when GLRecBillHelper logs its recbillno write for b; Logger passes records to
        // handlers synchronously, so the exception is raised inside the helper's logging call.
        Handler failing = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("GLRecBillHelper writeBackRecBillNOs, id:" + bId + ",")) {
                    throw new IllegalStateException("store down");
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(failing);
        try {
            OperationResult r = run(p(a, "cas_recbill", 9L, "SK-1", "receive", "10"), p(b, "cas_recbill", 9L, "SK-3", "receive", "30"));
            assertFalse(r.isSuccess());
            assertEquals("操作：receive，反写执行失败。", r.getMessage());
        } finally {
            // The logger is JVM-wide, so the handler is removed even when an assertion fails;
            // otherwise it would break later tests.
            logger.removeHandler(failing);
        }
        // a's rows were in the same run, so a's unchanged amounts, its SK-0 and its empty log show
        // that a was undone along with b.
        assertAmounts(a, "100", "40", "0");
        assertAmounts(b, "50", "30", "0");
        assertEquals("SK-0", reload(a).getString("recbillno"));
        assertEquals(0, reload(a).getDynamicObjectCollection("caswritebackentry").size());
    }

    /** unusable params give a failed result and change no bill. */
    @Test
    public void badParams() {
        // An empty list fails with the parse-error message.
        OperationResult empty = new GLRecBillWriteBackTask(Collections.<Map<String, Object>>emptyList()).writeBackRecAmount();
        assertFalse(empty.isSuccess());
        assertEquals("接口入参解析异常。", empty.getMessage());
        // A row whose corebilltype is not fr_glreim_recbill fails the whole run, a's valid row
        // included.
        Map<String, Object> wrongCore = p(b, "cas_recbill", 9L, "SK-3", "receive", "30");
        wrongCore.put("corebilltype", "fr_glreim_paybill");
        List<Map<String, Object>> rows = Arrays.asList(p(a, "cas_recbill", 9L, "SK-1", "receive", "10"), wrongCore);
        assertFalse(new GLRecBillWriteBackTask(rows).writeBackRecAmount().isSuccess());
        // An empty target billno on receive fails, and so does an empty operation.
        assertFalse(run(p(a, "cas_recbill", 9L, "", "receive", "10")).isSuccess());
        assertFalse(run(p(a, "cas_recbill", 9L, "SK-1", "", "10")).isSuccess());
        assertAmounts(a, "100", "40", "0");
        assertAmounts(b, "50", "30", "0");
        assertEquals("SK-0", reload(a).getString("recbillno"));
    }

    /** Two tasks made before either runs each write back their own rows. */
    @Test
    public void tasksKeepTheirOwnRows() {
        // Both tasks are built before either runs, so building the second must not replace the
        // rows of the first.
        GLRecBillWriteBackTask first = new GLRecBillWriteBackTask(Arrays.asList(p(a, "cas_claimbill", 7L, null, "submit", "30")));
        GLRecBillWriteBackTask second = new GLRecBillWriteBackTask(Arrays.asList(p(b, "cas_claimbill", 8L, null, "submit", "10")));
        assertTrue(first.writeBackRecAmount().isSuccess());
        // Only a moved, by 30, to 70 and 70; b stays at 50 and 30 until second runs.
        assertAmounts(a, "70", "70", "0");
        assertAmounts(b, "50", "30", "0");
        assertTrue(second.writeBackRecAmount().isSuccess());
        assertAmounts(b, "40", "40", "0");
    }
}
