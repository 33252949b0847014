/*
 * Exercises the refund and renote writeback from payment bills back onto a fully paid payment
 * request. setUp stores a request with plan rows of 100 and 50, each settled in full with nothing
 * unsettled or unlocked, and marks both rows and the bill paid. run wraps the entries into two
 * payment bills and calls GLPayBillWriteBackRefundRenote. The result map carries "code", which is
 * "0" on success and "00" on refusal, plus "errorInfo". assertPlan reloads a plan row and checks
 * every amount column and its status.
 */
package kd.fi.fr.business.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DataStore;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillWriteBackRefundRenoteTest {

    /**
     * The paid payment request; every entry built by entry points its source at it.
     */
    private DynamicObject bill;

    @Before
    public void setUp() {
        DataStore.clear();
        bill = Bills.payBill("100", "50");
        for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
            plan.set("settledamt", plan.getBigDecimal("payamount"));
            plan.set("unsettleamt", BigDecimal.ZERO);
            plan.set("unlockamt", BigDecimal.ZERO);
            plan.set("planbillstatus", BillStatusEnum.PAYED_STATUS.getType());
        }
        bill.set("billstatus", BillStatusEnum.PAYED_STATUS.getType());
        Bills.save(bill);
    }

    /**
     * Builds one payment-bill entry that refunds or renotes amount against the given plan-row ids
     * of bill. The ids go into a set, so repeating an id counts once. The entry's already-refunded
     * amount always starts at zero.
     */
    private RefundEntryInfo entry(long targetEntryPk, String amount, Long... sourceEntryPks) {
        SourceBillInfo source = new SourceBillInfo();
        source.setSourcePk(bill.getLong("id"));
        source.setSourceEntity("fr_glreim_paybill");
        source.setSourceEntryPks(new HashSet<>(Arrays.asList(sourceEntryPks)));
        RefundEntryInfo entry = new RefundEntryInfo();
        entry.setTargetEntryPk(targetEntryPk);
        entry.setRefundAmt(Bills.dec(amount));
        entry.setEntryRefundedAmt(BigDecimal.ZERO);
        entry.setSourceInfos(new ArrayList<>(Arrays.asList(source)));
        return entry;
    }

    /**
     * entries[0] goes to payment bill targetPk and every remaining entry goes to targetPk + 1, so
     * at least one entry is required. With exactly one entry, the second bill carries an empty
     * entry list.
     */
    private Map<String, String> run(String operate, long targetPk, RefundEntryInfo... entries) {
        RefundPayBillInfo first = new RefundPayBillInfo();
        first.setTargetPk(targetPk);
        first.setTargetBillType("cas_paybill");
        first.setEntryInfos(Arrays.asList(entries[0]));
        RefundPayBillInfo second = new RefundPayBillInfo();
        second.setTargetPk(targetPk + 1);
        second.setTargetBillType("cas_paybill");
        second.setEntryInfos(Arrays.asList(Arrays.copyOfRange(entries, 1, entries.length)));
        RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
        param.setRecId(7L);
        param.setOperate(operate);
        param.setRefundPayInfos(new ArrayList<>(Arrays.asList(first, second)));
        return new GLPayBillWriteBackRefundRenote(param).writeBack();
    }

    private void assertPlan(int row, String settled, String unsettled, String refund, String renote, String status) {
        DynamicObject plan = Bills.plan(bill, row);
        assertEquals(0, plan.getBigDecimal("settledamt").compareTo(Bills.dec(settled)));
        assertEquals(0, plan.getBigDecimal("unsettleamt").compareTo(Bills.dec(unsettled)));
        // unlockamt is checked against the unsettled value too, because these operations are
        // expected to keep the two equal on every plan row.
        assertEquals(0, plan.getBigDecimal("unlockamt").compareTo(Bills.dec(unsettled)));
        assertEquals(0, plan.getBigDecimal("refundamt").compareTo(Bills.dec(refund)));
        assertEquals(0, plan.getBigDecimal("renoteamt").compareTo(Bills.dec(renote)));
        assertEquals(status, plan.getString("planbillstatus"));
    }

    /** refund on two plan rows from two payment bills, a repeat changes nothing, the cancel restores the paid bill. */
    @Test
    public void refundThenCancelRefund() {
        long row0 = Bills.planId(bill, 0);
        long row1 = Bills.planId(bill, 1);
        // Refunding 30 on row 0 moves 100 settled to 70 settled and 30 unsettled. Refunding the
        // whole 50 on row 1 leaves nothing settled, hence no-pay, and the bill becomes part-paid.
        Map<String, String> result = run("refund", 900L, entry(901L, "30", row0), entry(903L, "50", row1));
        assertEquals("0", result.get("code"));
        assertPlan(0, "70", "30", "30", "0", BillStatusEnum.PARTPAY_STATUS.getType());
        assertPlan(1, "0", "50", "50", "0", BillStatusEnum.NOPAY_STATUS.getType());
        DynamicObject stored = Bills.reload(bill);
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), stored.getString("billstatus"));
        assertTrue(stored.getBoolean("refundornote"));
        assertTrue(Bills.plan(bill, 0).getBoolean("refund"));
        // The refund leaves exactly one log record on the plan row.
        assertEquals(1, Bills.plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        // The same refund again returns success but leaves the amounts as they were, so it is not
        // counted twice.
        assertEquals("0", run("refund", 900L, entry(901L, "30", row0), entry(903L, "50", row1)).get("code"));
        assertPlan(0, "70", "30", "30", "0", BillStatusEnum.PARTPAY_STATUS.getType());

        // The cancel carries negative amounts and brings both rows back to fully settled and paid.
        assertEquals("0", run("cancelRefund", 900L, entry(901L, "-30", row0), entry(903L, "-50", row1)).get("code"));
        assertPlan(0, "100", "0", "0", "0", BillStatusEnum.PAYED_STATUS.getType());
        assertPlan(1, "50", "0", "0", "0", BillStatusEnum.PAYED_STATUS.getType());
        stored = Bills.reload(bill);
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), stored.getString("billstatus"));
        assertFalse(stored.getBoolean("refundornote"));
        DynamicObject plan = stored.getDynamicObjectCollection("paymentplan").get(0);
        assertFalse(plan.getBoolean("refund"));
        // The cancel tombstones the refund's log record and adds its own live record after it.
        assertTrue(plan.getDynamicObjectCollection("payplanwriteback").get(0).getBoolean("tombstone"));
        assertFalse(plan.getDynamicObjectCollection("payplanwriteback").get(1).getBoolean("tombstone"));

        // With the old refund tombstoned, the same refund counts once more.
        assertEquals("0", run("refund", 900L, entry(901L, "30", row0), entry(903L, "50", row1)).get("code"));
        assertPlan(0, "70", "30", "30", "0", BillStatusEnum.PARTPAY_STATUS.getType());
    }

    /** renote sets renoteamt and the renote flag, and the validate ops only check: excess throws, nothing is stored. */
    @Test
    public void renoteAndValidateOps() {
        long row0 = Bills.planId(bill, 0);
        long row1 = Bills.planId(bill, 1);
        // renoteValidate with in-range amounts succeeds but stores nothing, so row 0 is still
        // fully settled.
        assertEquals("0", run("renoteValidate", 800L, entry(801L, "40", row0), entry(803L, "10", row1)).get("code"));
        assertPlan(0, "100", "0", "0", "0", BillStatusEnum.PAYED_STATUS.getType());
        try {
            // 60 against row 1's 50 is an excess, so the validate op throws instead of returning a
            // code.
            run("refundValidate", 800L, entry(801L, "40", row0), entry(803L, "60", row1));
            fail();
        } catch (KDException e) {
            assertEquals("金额超过原单分录金额，无法退款。", e.getMessage());
        }
        assertEquals("0", run("renote", 800L, entry(801L, "40", row0), entry(803L, "10", row1)).get("code"));
        // A renote of 40 on row 0 moves settled from 100 to 60 and sets unsettled and renoteamt to
        // 40, while refundamt stays 0.
        assertPlan(0, "60", "40", "0", "40", BillStatusEnum.PARTPAY_STATUS.getType());
        assertPlan(1, "40", "10", "0", "10", BillStatusEnum.PARTPAY_STATUS.getType());
        assertTrue(Bills.plan(bill, 1).getBoolean("renote"));
        assertFalse(Bills.plan(bill, 1).getBoolean("refund"));
        assertTrue(Bills.reload(bill).getBoolean("refundornote"));
    }

    /** a merged source entry or a bad parameter returns "00" with its message and writes nothing. */
    @Test
    public void mergedEntryOrBadParamIsRefused() {
        long row0 = Bills.planId(bill, 0);
        long row1 = Bills.planId(bill, 1);
        // The second entry names two plan rows at once, which counts as a merged entry. The error
        // message embeds the request's bill number.
        Map<String, String> merged = run("refund", 700L, entry(701L, "10", row0), entry(703L, "10", row0, row1));
        assertEquals("00", merged.get("code"));
        assertEquals("单据编号" + bill.getString("billno") + "存在合并分录行，不允许退款退票。", merged.get("errorInfo"));
        // A target entry id of 0 is treated as unparseable input.
        Map<String, String> bad = run("refund", 700L, entry(701L, "10", row0), entry(0L, "10", row1));
        assertEquals("00", bad.get("code"));
        assertEquals("接口入参解析异常。", bad.get("errorInfo"));
        // An entry with no source entry ids at all is refused the same way.
        assertEquals("接口入参解析异常。", run("refund", 700L, entry(701L, "10", row0), entry(705L, "10")).get("errorInfo"));
        // None of the three refused calls changed row 0 or the bill status.
        assertPlan(0, "100", "0", "0", "0", BillStatusEnum.PAYED_STATUS.getType());
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), Bills.reload(bill).getString("billstatus"));
    }

    /** Refunds that land at once on one payment request all count. */
    @Test
    public void concurrentRefundsAllCount() throws Exception {
        long row0 = Bills.planId(bill, 0);
        // Fifty refunds of 1 each, from payment bills numbered 9000 + thread*100 + round, all
        // reach plan row 0 through target entry 901. Row 0 ends at 50 settled and 50 refunded only
        // if every refund is counted.
        Bills.inParallel(2, 25, (thread, round) -> {
            // One payment bill per call is built here, because run always builds two.
            RefundPayBillInfo payBill = new RefundPayBillInfo();
            payBill.setTargetPk(9000L + thread * 100 + round);
            payBill.setTargetBillType("cas_paybill");
            payBill.setEntryInfos(Arrays.asList(entry(901L, "1", row0)));
            RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
            param.setRecId(7L);
            param.setOperate("refund");
            param.setRefundPayInfos(Arrays.asList(payBill));
            new GLPayBillWriteBackRefundRenote(param).writeBack();
        });
        assertPlan(0, "50", "50", "50", "0", BillStatusEnum.PARTPAY_STATUS.getType());
    }
}
