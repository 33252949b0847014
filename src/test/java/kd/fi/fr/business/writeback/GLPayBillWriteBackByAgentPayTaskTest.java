/*
 * Tests write-back from agent-pay bills onto the plan rows of a general-ledger pay bill for each
 * operation code. It reuses lockedBill, assertAmounts and live from GLPayBillWriteBackTaskTest.
 * agentPay stores an agent-pay bill whose entry row i points at plan row i. run wraps that bill
 * into an operate/info map and calls writeBackPayPlan. In these tests, a non-validate operation
 * returns a success message naming the operation or a message on failure. A validate operation
 * either returns null, returns a message, or throws.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.plan;
import static kd.fi.fr.business.Bills.planId;
import static kd.fi.fr.business.Bills.reload;
import static kd.fi.fr.business.writeback.GLPayBillWriteBackTaskTest.assertAmounts;
import static kd.fi.fr.business.writeback.GLPayBillWriteBackTaskTest.live;
import static kd.fi.fr.business.writeback.GLPayBillWriteBackTaskTest.lockedBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillWriteBackByAgentPayTaskTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** A stored agent-pay bill with one entry row per amount, row i pointing at plan row i. */
    static DynamicObject agentPay(DynamicObject payBill, String... amounts) {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        // billno uses System.nanoTime so that bills stored in one test get distinct numbers. The
        // reason is later copied into rebackdesc by chargeback.
        agent.set("billno", "DF-" + System.nanoTime());
        agent.set("sourcebilltype", "fr_glreim_paybill");
        agent.set("reason", "account closed");
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject row = agent.getDynamicObjectCollection("entry").addNew();
            row.set("seq", i + 1);
            row.set("sourcebillid", payBill.getLong("id"));
            row.set("sourceentryid", planId(payBill, i));
            row.set("e_amount", dec(amounts[i]));
            // The refund amount starts equal to the entry amount. repeatedRefundIsSkipped changes
            // it.
            row.set("e_refundamt", dec(amounts[i]));
        }
        // The bill is saved so its entry rows get ids, which write-back records as targetentryid.
        return Bills.save(agent);
    }

    private static String run(DynamicObject agent, String operate) {
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        param.put("info", new Object[]{agent});
        return new GLPayBillWriteBackByAgentPayTask(param).writeBackPayPlan();
    }

    /** pay from an agent-pay bill settles both rows and logs them; a repeat changes nothing. */
    @Test
    public void payThenRepeat() {
        DynamicObject bill = lockedBill("100", "50");
        DynamicObject agent = agentPay(bill, "100", "50");
        assertEquals("操作：pay，反写执行成功。", run(agent, "pay"));
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertAmounts(plan(bill, 1), "0", "0", "50", "0");
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), reload(bill).getString("billstatus"));
        // Each written row gets a payplanwriteback log naming the agent-pay entity, its id and the
        // entry row id.
        DynamicObject wb = plan(bill, 1).getDynamicObjectCollection("payplanwriteback").get(0);
        assertEquals("cas_agentpaybill", wb.getString("targetentity"));
        assertEquals(agent.getLong("id"), wb.getLong("targetid"));
        assertEquals(agent.getDynamicObjectCollection("entry").get(1).getLong("id"), wb.getLong("targetentryid"));

        // Paying again from the same bill leaves the amounts and the log count unchanged.
        run(agent, "pay");
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertEquals(1, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());
    }

    /** Cancel pay, renote, refund, their cancels and chargeback move the amounts and flags. */
    @Test
    public void otherOperations() {
        DynamicObject bill = lockedBill("100", "50");
        DynamicObject agent = agentPay(bill, "40", "50");
        run(agent, "pay");
        // Pay 40 then cancelPay returns row 0 to the amounts lockedBill starts with, leaves no
        // live pay log, and puts the bill back to waiting.
        run(agent, "cancelPay");
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
        assertEquals(0, live(plan(bill, 0), "pay"));
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), reload(bill).getString("billstatus"));

        DynamicObject payAll = agentPay(bill, "100", "50");
        run(payAll, "pay");
        DynamicObject back = agentPay(bill, "30", "20");
        // After everything is paid, a renote of 30 moves 30 out of row 0's settled 100. It sets
        // renote on the row and refundornote on the bill, and cancelRenote undoes both.
        assertEquals("操作：renote，反写执行成功。", run(back, "renote"));
        assertAmounts(plan(bill, 0), "0", "30", "70", "30");
        assertTrue(plan(bill, 0).getBoolean("renote"));
        assertTrue(reload(bill).getBoolean("refundornote"));
        run(back, "cancelRenote");
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertFalse(plan(bill, 0).getBoolean("renote"));
        assertFalse(reload(bill).getBoolean("refundornote"));

        // A refund of 20 on row 1 works the same way. cancelRefund clears both flags and leaves no
        // live refund log.
        run(back, "refund");
        assertAmounts(plan(bill, 1), "0", "20", "30", "20");
        assertTrue(plan(bill, 1).getBoolean("refund"));
        run(back, "cancelRefund");
        assertAmounts(plan(bill, 1), "0", "0", "50", "0");
        assertFalse(plan(bill, 1).getBoolean("refund"));
        assertFalse(reload(bill).getBoolean("refundornote"));
        assertEquals(0, live(plan(bill, 1), "refund"));

        DynamicObject other = lockedBill("80", "20");
        // A chargeback on a fresh locked bill moves 80 on row 0, flags row 1 as reback, and copies
        // the reason.
        run(agentPay(other, "80", "20"), "chargeback");
        assertAmounts(plan(other, 0), "0", "80", "0", "80");
        assertTrue(plan(other, 1).getBoolean("reback"));
        assertEquals("account closed", plan(other, 1).getString("rebackdesc"));
    }

    /** Validate ops only check: in range nothing is saved, an excess throws or (chargeback) returns a message. */
    @Test
    public void validateOpsSaveNothing() {
        DynamicObject bill = lockedBill("100", "50");
        DynamicObject agent = agentPay(bill, "100", "50");
        // Amounts exactly equal to the plan rows pass. Nothing is saved, and no log is written.
        assertNull(run(agent, "payValidate"));
        assertNull(run(agent, "chargebackValidate"));
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
        assertTrue(plan(bill, 0).getDynamicObjectCollection("payplanwriteback").isEmpty());

        // Row 1 asks for 60 against 50. chargebackValidate returns its message, while payValidate
        // throws.
        DynamicObject tooMuch = agentPay(bill, "10", "60");
        assertEquals("金额超过原单分录金额，无法退单。", run(tooMuch, "chargebackValidate"));
        try {
            run(tooMuch, "payValidate");
            fail();
        } catch (KDException e) {
            assertEquals("金额超过原单分录金额，无法确认付款。", e.getMessage());
        }
        try {
            // Nothing has been paid yet, so renoteValidate on the full amounts throws.
            run(agent, "renoteValidate");
            fail();
        } catch (KDException e) {
            assertEquals("金额超过原单分录金额，无法退票。", e.getMessage());
        }
        assertAmounts(plan(bill, 1), "50", "0", "0", "50");
    }

    /** An agent-pay row pointing at a missing source bill stops the call with a message. */
    @Test
    public void missingSourceBill() {
        DynamicObject bill = lockedBill("100", "50");
        DynamicObject agent = agentPay(bill, "100", "50");
        // Only row 1 points at a missing bill, yet row 0 is not written either, so the call stops
        // before any write.
        agent.getDynamicObjectCollection("entry").get(1).set("sourcebillid", 424242L);
        assertEquals("源单数据不存在。", run(agent, "pay"));
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
    }

    /** Every agent-pay bill of one call is paid, two of them on the same plan row too. */
    @Test
    public void payOfSeveralAgentPayBills() {
        DynamicObject bill = lockedBill("100", "50");
        Map<String, Object> param = new HashMap<>();
        param.put("operate", "pay");
        // Two agent-pay bills of 40 and 60 land on row 0 in one call and settle its full 100.
        param.put("info", new Object[]{agentPay(bill, "40"), agentPay(bill, "60", "50")});
        assertEquals("操作：pay，反写执行成功。", new GLPayBillWriteBackByAgentPayTask(param).writeBackPayPlan());
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertAmounts(plan(bill, 1), "0", "0", "50", "0");
    }

    /** A repeated refund whose refund amount differs from the entry amount is skipped. */
    @Test
    public void repeatedRefundIsSkipped() {
        DynamicObject bill = lockedBill("100");
        run(agentPay(bill, "100"), "pay");
        DynamicObject back = agentPay(bill, "100");
        // The refund amount 30 differs from the entry amount 100. The first refund moves 30, and
        // the repeat changes nothing.
        back.getDynamicObjectCollection("entry").get(0).set("e_refundamt", dec("30"));
        run(back, "refund");
        run(back, "refund");
        assertAmounts(plan(bill, 0), "0", "30", "70", "30");
    }

    /** Pays of several agent-pay bills that land at once on one payment request all count. */
    @Test
    public void concurrentPaysAllCount() throws Exception {
        DynamicObject bill = lockedBill("1000");
        // The lambda makes 2 × 25 = 50 pays of 1 on a row of 1000. 50 settled and 950 in the other
        // two amounts show that no pay was lost.
        Bills.inParallel(2, 25, (thread, round) -> run(agentPay(bill, "1"), "pay"));
        assertAmounts(plan(bill, 0), "950", "0", "50", "950");
    }
}
