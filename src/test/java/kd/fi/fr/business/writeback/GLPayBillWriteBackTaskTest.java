/*
 * Tests the general writeback task that payment bills send back to a payment request. It covers
 * pay, cancelPay, renote, refund, chargeback and their validate forms. Most tests start from
 * lockedBill, whose plan rows are fully locked, and call run with one amount per plan row. They
 * then check the locked, unlocked, settled and unsettled amounts, the flags and statuses, and how
 * many live log records each operate left. DataStore.clear in setUp keeps the tests apart.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.param;
import static kd.fi.fr.business.Bills.plan;
import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillWriteBackTaskTest {

    private static final String PAYBILL = "cas_paybill";

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Stores a payment request whose every plan row has its whole payamount locked and nothing
     * unlocked. GLPayBillWriteBackTest reuses it.
     */
    static DynamicObject lockedBill(String... amounts) {
        DynamicObject bill = Bills.payBill(amounts);
        for (DynamicObject row : bill.getDynamicObjectCollection("paymentplan")) {
            row.set("lockedamt", row.getBigDecimal("payamount"));
            row.set("unlockamt", BigDecimal.ZERO);
        }
        return Bills.save(bill);
    }

    /**
     * amounts[i] goes to plan row i through Bills.param. Each map also carries that value as
     * refundamt and the reason "bank refused", which the chargeback test reads back as rebackdesc.
     * writeBack returns the result message, or null for the repeat and in-range validate cases
     * below.
     */
    private static String run(DynamicObject bill, String operate, String... amounts) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            Map<String, Object> p = param(bill, i, PAYBILL, 9001L, 100L + i, operate, amounts[i]);
            p.put("refundamt", dec(amounts[i]));
            p.put("reason", "bank refused");
            params.add(p);
        }
        return new GLPayBillWriteBackTask(params).writeBack();
    }

    static void assertAmounts(DynamicObject row, String locked, String unlock, String settled, String unsettle) {
        assertEquals(0, dec(locked).compareTo(row.getBigDecimal("lockedamt")));
        assertEquals(0, dec(unlock).compareTo(row.getBigDecimal("unlockamt")));
        assertEquals(0, dec(settled).compareTo(row.getBigDecimal("settledamt")));
        assertEquals(0, dec(unsettle).compareTo(row.getBigDecimal("unsettleamt")));
    }

    /**
     * Counts log records of the given operate that are not tombstoned, so an operation that was
     * reversed no longer counts.
     */
    static int live(DynamicObject row, String operate) {
        int n = 0;
        for (DynamicObject wb : row.getDynamicObjectCollection("payplanwriteback")) {
            if (operate.equals(wb.getString("operate")) && !wb.getBoolean("tombstone")) {
                n++;
            }
        }
        return n;
    }

    /** pay settles every plan row, marks the bill paid, logs one live record per row; a repeat changes nothing. */
    @Test
    public void payThenRepeat() {
        DynamicObject bill = lockedBill("100", "50");
        assertEquals("操作：pay，反写执行成功。", run(bill, "pay", "100", "50"));
        // Paying the full 100 turns locked 100 into settled 100 and leaves nothing locked,
        // unlocked or unsettled.
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertAmounts(plan(bill, 1), "0", "0", "50", "0");
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), plan(bill, 1).getString("planbillstatus"));
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), reload(bill).getString("billstatus"));
        assertEquals(1, live(plan(bill, 0), "pay"));

        // A repeat returns null and adds no log record.
        assertNull(run(bill, "pay", "100", "50"));
        assertAmounts(plan(bill, 0), "0", "0", "100", "0");
        assertEquals(1, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());
    }

    /** Cancel pay reverses the pay and tombstones its record; a new pay after it counts again. */
    @Test
    public void cancelPayTombstonesPay() {
        DynamicObject bill = lockedBill("100", "50");
        run(bill, "pay", "40", "50");
        // Paying 40 of 100 leaves row 0 part-paid.
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), plan(bill, 0).getString("planbillstatus"));
        assertEquals("操作：cancelPay，反写执行成功。", run(bill, "cancelPay", "40", "50"));
        // cancelPay undoes the pay, so row 0 returns to 100 locked and 100 unsettled, and row 1
        // returns to 50 of each.
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
        assertAmounts(plan(bill, 1), "50", "0", "0", "50");
        assertEquals(0, live(plan(bill, 0), "pay"));
        assertEquals(1, live(plan(bill, 0), "cancelPay"));
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), reload(bill).getString("billstatus"));

        run(bill, "pay", "40", "50");
        // The new pay of 40 settles 40 of the relocked 100, which leaves 60 locked and unsettled,
        // and it tombstones the cancelPay record.
        assertAmounts(plan(bill, 0), "60", "0", "40", "60");
        assertEquals(0, live(plan(bill, 0), "cancelPay"));
    }

    /** Renote and refund move settled back to unsettled/unlocked and set the flags; their cancels move it back and clear them. */
    @Test
    public void renoteRefundAndCancels() {
        DynamicObject bill = lockedBill("100", "50");
        run(bill, "pay", "100", "50");
        // From full payment, a renote of 30 on row 0 gives 70 settled, 30 unsettled and 30
        // unlocked, not relocked.
        assertEquals("操作：renote，反写执行成功。", run(bill, "renote", "30", "20"));
        DynamicObject row = plan(bill, 0);
        assertAmounts(row, "0", "30", "70", "30");
        assertTrue(row.getBoolean("renote"));
        assertTrue(reload(bill).getBoolean("refundornote"));
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), reload(bill).getString("billstatus"));

        run(bill, "refund", "10", "5");
        // After the renote of 20, row 1 had 30 settled. Refunding 5 more leaves 25 settled and 25
        // unsettled and unlocked.
        assertAmounts(plan(bill, 1), "0", "25", "25", "25");
        assertTrue(plan(bill, 1).getBoolean("refund"));

        // Reversing the renote returns its 30 on row 0. Only the earlier refund of 10 stays
        // unsettled, so the bill's refundornote flag stays set.
        run(bill, "cancelRenote", "30", "20");
        assertAmounts(plan(bill, 0), "0", "10", "90", "10");
        assertFalse(plan(bill, 0).getBoolean("renote"));
        assertEquals(0, live(plan(bill, 0), "renote"));
        assertTrue(reload(bill).getBoolean("refundornote"));

        // Once the last refund is reversed, both rows are fully settled again, the flag clears and
        // the bill returns to paid.
        run(bill, "cancelRefund", "10", "5");
        assertAmounts(plan(bill, 1), "0", "0", "50", "0");
        assertFalse(plan(bill, 1).getBoolean("refund"));
        assertFalse(reload(bill).getBoolean("refundornote"));
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), reload(bill).getString("billstatus"));
    }

    /** Chargeback releases the locked amount, sets the reback flag and reason. */
    @Test
    public void chargeback() {
        DynamicObject bill = lockedBill("100", "50");
        // A chargeback of the full locked amounts moves them to unlocked and unsettled without
        // settling anything.
        assertEquals("操作：chargeback，反写执行成功。", run(bill, "chargeback", "100", "50"));
        DynamicObject row = plan(bill, 0);
        assertAmounts(row, "0", "100", "0", "100");
        assertTrue(row.getBoolean("reback"));
        assertEquals("bank refused", row.getString("rebackdesc"));
        assertEquals(BillStatusEnum.NOPAY_STATUS.getType(), row.getString("planbillstatus"));
        assertEquals(BillStatusEnum.PASS_STATUS.getType(), reload(bill).getString("billstatus"));
    }

    /** Validate ops only check: in range they save nothing, an excess throws or (chargeback) returns a message. */
    @Test
    public void validateOpsSaveNothing() {
        DynamicObject bill = lockedBill("100", "50");
        for (String op : Arrays.asList("payValidate", "chargebackValidate", "auditValidate", "deleteValidate")) {
            // Each validate op within range returns null, and the assertions after the loop show
            // that nothing was stored.
            assertNull(op, run(bill, op, "100", "50"));
        }
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
        assertTrue(plan(bill, 0).getDynamicObjectCollection("payplanwriteback").isEmpty());

        // 60 exceeds row 1's 50, and chargebackValidate returns the message instead of throwing.
        assertEquals("金额超过原单分录金额，无法退单。", run(bill, "chargebackValidate", "100", "60"));
        for (String op : Arrays.asList("payValidate", "cancelPayValidate", "renoteValidate", "refundValidate")) {
            try {
                // The same excess on row 1 makes these four validate ops throw.
                run(bill, op, "10", "60");
                fail(op);
            } catch (KDException e) {
                assertTrue(e.getMessage().startsWith("金额超过原单分录金额"));
            }
        }
        // None of the refused calls touched row 1.
        assertAmounts(plan(bill, 1), "50", "0", "0", "50");
    }

    /** A missing source bill stops the call with a message and saves nothing. */
    @Test
    public void missingSourceBill() {
        DynamicObject bill = lockedBill("100", "50");
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(param(bill, 0, PAYBILL, 9001L, 100L, "pay", "100"));
        // The second map points at source id 424242, which is not stored. The whole call returns
        // the missing-source message, and even the valid first row is not applied.
        Map<String, Object> other = param(bill, 1, PAYBILL, 9002L, 101L, "pay", "50");
        other.put("sourcepk", 424242L);
        params.add(other);
        assertEquals("源单数据不存在。", new GLPayBillWriteBackTask(params).writeBack());
        assertAmounts(plan(bill, 0), "100", "0", "0", "100");
    }

    /** Pays that land at once on one payment request all count. */
    @Test
    public void concurrentPaysAllCount() throws Exception {
        DynamicObject bill = lockedBill("1000");
        // 2 × 25 concurrent pays of 1 on one row, each with its own target id, must settle 50 and
        // leave 950 of the 1000 locked.
        Bills.inParallel(2, 25, (thread, round) -> new GLPayBillWriteBackTask(Collections.singletonList(
                param(bill, 0, PAYBILL, 9000L + thread * 100 + round, 100L + round, "pay", "1"))).writeBack());
        assertAmounts(plan(bill, 0), "950", "0", "50", "950");
    }
}
