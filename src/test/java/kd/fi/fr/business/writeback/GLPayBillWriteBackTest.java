/*
 * Covers the validate entry points that a stored payment bill or agent-pay bill calls to write
 * back onto a payment request. It also covers the receipt bill pushed once a salary or insurance
 * request is fully paid. casPayBill stores a payment bill whose entries point at plan rows, and
 * validate passes it with an operate to GLPayBillWriteBackTask.writeBackValidate. assertLock then
 * reads the plan rows' locked and unlocked amounts. Agent-pay bills come from
 * GLPayBillWriteBackByAgentPayTaskTest, and fully locked requests come from
 * GLPayBillWriteBackTaskTest.lockedBill.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.plan;
import static kd.fi.fr.business.Bills.planId;
import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class GLPayBillWriteBackTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** A stored cas_paybill whose entry row i writes amounts[i] back onto plan row i. */
    private static DynamicObject casPayBill(DynamicObject payBill, String... amounts) {
        DynamicObject cas = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        // The nanoTime suffix makes the several bills stored in one test carry different numbers.
        cas.set("billno", "FK-" + System.nanoTime());
        cas.set("sourcebillid", payBill.getLong("id"));
        cas.set("payeebanknum", "6222 0000 1111");
        for (int i = 0; i < amounts.length; i++) {
            // A null amount skips plan row i, so casPayBill(bill, null, "20") yields one entry
            // that points at plan row 1.
            if (amounts[i] != null) {
                DynamicObject row = cas.getDynamicObjectCollection("entry").addNew();
                row.set("e_sourcebillentryid", planId(payBill, i));
                row.set("e_actamt", dec(amounts[i]));
            }
        }
        return Bills.save(cas);
    }

    /**
     * Wraps a single bill in the parameter list. writeBackValidate returns null on success and
     * throws KDBizException for the refusals tested here.
     */
    private static String validate(DynamicObject cas, String operate) {
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        param.put("info", cas);
        param.put("targetentity", "cas_paybill");
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(param);
        return new GLPayBillWriteBackTask(params).writeBackValidate();
    }

    private static void assertLock(DynamicObject row, String locked, String unlock) {
        assertEquals(0, dec(locked).compareTo(row.getBigDecimal("lockedamt")));
        assertEquals(0, dec(unlock).compareTo(row.getBigDecimal("unlockamt")));
    }

    /** cas_paybill: submit locks, a repeat changes nothing, a changed amount updates, a dropped row is released. */
    @Test
    public void saveIsIdempotentAndUpdates() {
        DynamicObject bill = Bills.payBill("100", "50");
        DynamicObject cas = casPayBill(bill, "40", "50");
        // Submit locks 40 of plan row 0's 100 and the whole 50 of row 1.
        assertNull(validate(cas, "submit"));
        assertLock(plan(bill, 0), "40", "60");
        assertLock(plan(bill, 1), "50", "0");

        // Submitting the unchanged bill again adds neither a lock nor a log record.
        validate(cas, "submit");
        assertLock(plan(bill, 0), "40", "60");
        assertEquals(1, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        cas.getDynamicObjectCollection("entry").get(0).set("e_actamt", dec("70"));
        cas.getDynamicObjectCollection("entry").remove(1);
        Bills.save(cas);
        // After the change, row 0 goes from 40 to 70 locked. Row 1, whose entry was removed, is
        // released to 0 locked and the no-pay status.
        validate(cas, "save");
        assertLock(plan(bill, 0), "70", "30");
        assertLock(plan(bill, 1), "0", "50");
        assertEquals(BillStatusEnum.NOPAY_STATUS.getType(), plan(bill, 1).getString("planbillstatus"));

        // Saving the same content once more changes nothing.
        validate(cas, "save");
        assertLock(plan(bill, 0), "70", "30");
        assertLock(plan(bill, 1), "0", "50");
    }

    /** An excess save is refused with the excess message and leaves the stored bill as it was. */
    @Test
    public void excessSaveIsRefused() {
        DynamicObject bill = Bills.payBill("100", "30");
        DynamicObject cas = casPayBill(bill, null, "20");
        validate(cas, "save");
        // Entry 0 now asks for 60 against plan row 1's 30, so the save is refused.
        cas.getDynamicObjectCollection("entry").get(0).set("e_actamt", dec("60"));
        Bills.save(cas);
        try {
            validate(cas, "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("付款单超额，无法保存/提交。", e.getMessage());
        }
        // The earlier lock of 20 and its single live log record survive the refused save.
        assertLock(plan(bill, 1), "20", "10");
        assertEquals(1, plan(bill, 1).getDynamicObjectCollection("payplanwriteback").size());
        assertFalse(plan(bill, 1).getDynamicObjectCollection("payplanwriteback").get(0).getBoolean("tombstone"));
    }

    /** A *Validate op runs the same rules but saves nothing. */
    @Test
    public void validateOpSavesNothing() {
        DynamicObject bill = Bills.payBill("100", "50");
        // saveValidate returns null like a save, but it locks nothing and writes no log record.
        assertNull(validate(casPayBill(bill, "40", "50"), "saveValidate"));
        assertLock(plan(bill, 0), "0", "100");
        assertTrue(plan(bill, 0).getDynamicObjectCollection("payplanwriteback").isEmpty());
    }

    /** After a payee change (receiptstatus 2) a different account blocks a cas_paybill; a wrong sign, bad op or empty entry is refused. */
    @Test
    public void payeeMismatchBlocksPayBill() {
        DynamicObject bill = Bills.payBill("100", "50");
        // With receipt status "2", each payment bill's account is compared with this payee
        // account. "62220000 1111" and the bill's "6222 0000 1111" differ only in spaces, and they
        // pass.
        bill.set("receiptstatus", "2");
        bill.set("payeeaccount", "62220000 1111");
        Bills.save(bill);
        validate(casPayBill(bill, "40", "50"), "save");
        assertLock(plan(bill, 0), "40", "60");

        // This bill would lock 10 more on each plan row, but its account 9999 differs, so the save
        // is refused and row 0 keeps 40.
        DynamicObject other = casPayBill(bill, "10", "10");
        other.set("payeebanknum", "9999");
        try {
            validate(other, "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。", e.getMessage());
        }
        assertLock(plan(bill, 0), "40", "60");
        try {
            // A negative amount on one entry beside a positive one is refused because of its sign.
            validate(casPayBill(bill, "-10", "10"), "save");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("仅允许同方向金额修改"));
        }
        try {
            // An unknown operate is refused with the operate-code message.
            validate(casPayBill(bill, "10", "10"), "bogus");
            fail();
        } catch (KDBizException e) {
            assertEquals("下游单据反写总账付款单异常，操作编码不正确。", e.getMessage());
        }
        try {
            // No amounts means no entries, and that is refused before any write.
            validate(casPayBill(bill), "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("付款明细分录不能为空。", e.getMessage());
        }
        // Plan row 1 is still fully locked at 50 after all the refused calls.
        assertLock(plan(bill, 1), "50", "0");
    }

    /**
     * The agent-pay task takes its bills as an Object array under "info".
     */
    private static String agentValidate(DynamicObject agent, String operate) {
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        param.put("info", new Object[]{agent});
        return new GLPayBillWriteBackByAgentPayTask(param).writeBackValidate();
    }

    /** cas_agentpaybill: save locks and repeats are ignored; after a payee change mismatching rows are listed. */
    @Test
    public void agentPayValidate() {
        DynamicObject bill = Bills.payBill("100", "50");
        DynamicObject agent = GLPayBillWriteBackByAgentPayTaskTest.agentPay(bill, "40", "40");
        assertNull(agentValidate(agent, "save"));
        // The repeated save leaves the locks as they were: row 0 holds 40 of 100 and row 1 holds
        // 40 of 50.
        agentValidate(agent, "save");
        assertLock(plan(bill, 0), "40", "60");
        assertLock(plan(bill, 1), "40", "10");

        bill = reload(bill);
        bill.set("receiptstatus", "2");
        bill.set("payeeaccount", "111");
        Bills.save(bill);
        DynamicObject other = GLPayBillWriteBackByAgentPayTaskTest.agentPay(bill, "10", "10");
        for (DynamicObject row : other.getDynamicObjectCollection("entry")) {
            // Every row gets an account that differs from the request's "111", so the error lists
            // each row on its own line, each ending with a newline.
            row.set("payeeacctbank", "222");
        }
        try {
            agentValidate(other, "save");
            fail();
        } catch (KDBizException e) {
            assertEquals("第1行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。\n"
                    + "第2行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。\n", e.getMessage());
        }
        // The refused bill locked nothing extra.
        assertLock(plan(bill, 0), "40", "60");
    }

    /**
     * Returns a fully locked request with plan rows of 100 and 50 and the given request bill type.
     */
    private static DynamicObject lockedRequest(String requestBillType) {
        DynamicObject bill = GLPayBillWriteBackTaskTest.lockedBill("100", "50");
        bill.set("requestbilltype", requestBillType);
        return Bills.save(bill);
    }

    /**
     * Pays amounts[i] onto plan row i from payment bill 9001.
     */
    private static String pay(DynamicObject bill, String... amounts) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            params.add(Bills.param(bill, i, "cas_paybill", 9001L, 100L + i, "pay", amounts[i]));
        }
        return new GLPayBillWriteBackTask(params).writeBack();
    }

    /** a salary or insurance request paid in full pushes one fr_glreim_recbill; a part payment or a plain request pushes none. */
    @Test
    public void paidRequestPushesReceiptBill() {
        DynamicObject salary = lockedRequest(RequestBillTypeEnum.SALARYREQUEST.getValue());
        // Only plan row 0 is paid, so the salary request is not fully paid and no receipt bill
        // exists yet.
        pay(salary, "100");
        assertTrue(DataStore.all("fr_glreim_recbill").isEmpty());
        List<Map<String, Object>> rest = new ArrayList<>();
        rest.add(Bills.param(salary, 1, "cas_paybill", 9002L, 200L, "pay", "50"));
        // Paying row 1 from another payment bill completes the request. One receipt bill follows,
        // sourced from the request, with castorecamount 150, the sum of both rows.
        new GLPayBillWriteBackTask(rest).writeBack();
        List<DynamicObject> recs = DataStore.all("fr_glreim_recbill");
        assertEquals(1, recs.size());
        assertEquals(salary.getLong("id"), recs.get(0).getLong("sourcebillid"));
        assertEquals(0, dec("150").compareTo(recs.get(0).getBigDecimal("castorecamount")));

        // A request with an empty request bill type pushes nothing, even when it is fully paid.
        pay(lockedRequest(""), "100", "50");
        assertEquals(1, DataStore.all("fr_glreim_recbill").size());

        DynamicObject insurance = lockedRequest(RequestBillTypeEnum.INSURANCEREQUEST.getValue());
        Map<String, Object> param = new HashMap<>();
        param.put("operate", "pay");
        param.put("info", new Object[]{GLPayBillWriteBackByAgentPayTaskTest.agentPay(insurance, "100", "50")});
        // The insurance request is paid through the agent-pay task's writeBackPayPlan, and that
        // path also pushes a receipt bill.
        new GLPayBillWriteBackByAgentPayTask(param).writeBackPayPlan();
        assertEquals(2, DataStore.all("fr_glreim_recbill").size());
    }

    /** invokeWrite saving a salary request whose plan rows are all settled pushes it. */
    @Test
    public void validatePointPushesPaidRequest() {
        // The request's rows are settled in full before validate runs, so a "pay" through the
        // validate entry point is enough to mark it paid and push its receipt bill.
        DynamicObject bill = Bills.payBill("100", "50");
        bill.set("requestbilltype", RequestBillTypeEnum.SALARYREQUEST.getValue());
        for (DynamicObject row : bill.getDynamicObjectCollection("paymentplan")) {
            row.set("settledamt", row.getBigDecimal("payamount"));
            row.set("unsettleamt", BigDecimal.ZERO);
            row.set("unlockamt", BigDecimal.ZERO);
        }
        Bills.save(bill);
        validate(casPayBill(bill, "100", "50"), "pay");
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), reload(bill).getString("billstatus"));
        assertEquals(1, DataStore.all("fr_glreim_recbill").size());
    }
}
