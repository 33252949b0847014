/*
 * Drives GLPayBillWriteBackWhenSave against one payment bill whose two plan rows hold 100 and 200,
 * then reads back how each call splits them between lockedamt and unlockamt. Every call goes
 * through run, where null means accepted and a string is the refusal; a payee mismatch throws
 * KDBizException instead. DataStore is the only shared state: setUp clears it and builds a fresh
 * bill, and plan, reload and live read stored results back. Steps within a test depend on their
 * order, because each call replaces or releases what earlier calls locked.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.param;
import static kd.fi.fr.business.Bills.plan;
import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillWriteBackWhenSaveTest {

    private static final String PAY = "cas_paybill";

    private DynamicObject bill;

    @Before
    public void setUp() {
        // Clearing first keeps bills and locks of earlier tests out; mistakes clears it again
        // later to make the source bill vanish.
        DataStore.clear();
        bill = Bills.payBill("100", "200");
    }

    private String run(List<Map<String, Object>> params) {
        return new GLPayBillWriteBackWhenSave(params).writeBack();
    }

    /**
     * compareTo ignores scale, so a stored 30.00 still matches 30.
     */
    private static void assertAmounts(DynamicObject plan, String locked, String unlock, BillStatusEnum status) {
        assertEquals(0, dec(locked).compareTo(plan.getBigDecimal("lockedamt")));
        assertEquals(0, dec(unlock).compareTo(plan.getBigDecimal("unlockamt")));
        assertEquals(status.getType(), plan.getString("planbillstatus"));
    }

    /**
     * Rows flagged tombstone are skipped, so only the others count as live locks.
     */
    private static long live(DynamicObject plan) {
        return plan.getDynamicObjectCollection("payplanwriteback").stream().filter(r -> !r.getBoolean("tombstone")).count();
    }

    /** Save locks, resave replaces, a repeat is skipped, a dropped row is released, delete gives back. */
    @Test
    public void saveResaveRepeatReleaseDelete() {
        // Target 9001 locks 30 on plan 0 and 50 on plan 1, which leaves 100 - 30 = 70 and 200 - 50
        // = 150 unlocked.
        assertNull(run(Arrays.asList(param(bill, 0, PAY, 9001L, 11L, "save", "30"),
                param(bill, 1, PAY, 9001L, 12L, "save", "50"))));
        assertAmounts(plan(bill, 0), "30", "70", BillStatusEnum.WAITPAY_STATUS);
        assertAmounts(plan(bill, 1), "50", "150", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(1, live(plan(bill, 0)));
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), reload(bill).getString("billstatus"));

        // Naming only entry 11, this submit replaces 30 with 40 (unlock 60) and releases plan 1,
        // which is no longer named, back to 0 and 200.
        assertNull(run(Collections.singletonList(param(bill, 0, PAY, 9001L, 11L, "submit", "40"))));
        assertAmounts(plan(bill, 0), "40", "60", BillStatusEnum.WAITPAY_STATUS);
        assertAmounts(plan(bill, 1), "0", "200", BillStatusEnum.NOPAY_STATUS);
        assertEquals(1, live(plan(bill, 0)));
        // Counting all rows, tombstones included, lets the repeat below show that it stores
        // nothing new.
        int rows = plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size();

        assertNull(run(Collections.singletonList(param(bill, 0, PAY, 9001L, 11L, "submit", "40"))));
        assertAmounts(plan(bill, 0), "40", "60", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(rows, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        assertNull(run(Collections.singletonList(param(bill, 0, PAY, 9001L, 11L, "delete", "40"))));
        assertAmounts(plan(bill, 0), "0", "100", BillStatusEnum.NOPAY_STATUS);
        assertEquals(BillStatusEnum.PASS_STATUS.getType(), reload(bill).getString("billstatus"));
    }

    /** An excess is refused and nothing is stored; a changed payee throws; a missing source bill is named. */
    @Test
    public void mistakes() {
        // 250 exceeds plan 1's 200, and plan 0's valid 30 is not kept either.
        assertEquals("付款单超额，无法保存/提交。", run(Arrays.asList(param(bill, 0, PAY, 9001L, 11L, "save", "30"),
                param(bill, 1, PAY, 9001L, 12L, "save", "250"))));
        assertAmounts(plan(bill, 0), "0", "100", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(0, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        // The source gets bank 5 and a number with a space that the params lack; the later success
        // shows the space is not taken as a difference.
        Bills.payeeChanged(bill, 5L, "6222 0212");
        Map<String, Object> good = param(bill, 0, PAY, 9001L, 11L, "save", "30");
        good.put("payeebank", 5L);
        good.put("payeebanknum", "62220212");
        Map<String, Object> other = param(bill, 1, PAY, 9001L, 12L, "save", "50");
        other.put("payeebank", 6L);
        other.put("payeebanknum", "62220212");
        // Bank 6 on one row throws rather than returning a message, unlike the excess and
        // missing-source cases.
        try {
            run(Arrays.asList(good, other));
            fail();
        } catch (KDBizException e) {
            assertEquals("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。", e.getMessage());
        }
        other.put("payeebank", 5L);
        assertNull(run(Arrays.asList(good, other)));
        assertAmounts(plan(bill, 1), "50", "150", BillStatusEnum.WAITPAY_STATUS);

        // Clearing the store removes the source bill, and that comes back as a returned message,
        // not an exception.
        DataStore.clear();
        assertEquals("源单数据不存在。", run(Arrays.asList(good, other)));
    }

    /** A delete that also names a row released earlier still gives back the other rows. */
    @Test
    public void deleteSkipsReleasedRow() {
        Map<String, Object> first = param(bill, 0, PAY, 9001L, 11L, "save", "30");
        Map<String, Object> second = param(bill, 1, PAY, 9001L, 12L, "save", "20");
        run(Arrays.asList(first, second));
        // Rerunning the first row alone releases plan 1, as a resave does.
        run(Collections.singletonList(first));
        // The maps are reused with operate switched, so the deletes name the same targets and
        // entries as the saves.
        first.put("operate", "delete");
        second.put("operate", "delete");
        assertNull(run(Arrays.asList(first, second)));
        assertAmounts(plan(bill, 0), "0", "100", BillStatusEnum.NOPAY_STATUS);
        assertAmounts(plan(bill, 1), "0", "200", BillStatusEnum.NOPAY_STATUS);
    }

    /** Saves of several downstream bills that land at once on one payment request all lock. */
    @Test
    public void concurrentSavesAllLock() throws Exception {
        // Thread and round form each target pk, so no save replaces another and all of them lock
        // on plan 0.
        Bills.inParallel(2, 25, (thread, round) -> run(Collections.singletonList(
                param(bill, 0, PAY, 9000L + thread * 100 + round, 11L, "save", "1"))));
        // 2 × 25 saves of 1 make 50 locked; a lost concurrent update would show as less.
        assertAmounts(plan(bill, 0), "50", "50", BillStatusEnum.WAITPAY_STATUS);
    }
}
