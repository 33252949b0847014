/*
 * Drives the agent-pay save writeback end to end against an in-memory store. Each test builds
 * cas_agentpaybill objects that point at plan rows of one payment request and passes them through
 * run to GLPayBillWriteBackByAgentPayWhenSave. It then reloads the request to check the locked and
 * unlocked amounts, the plan and bill status and the writeback log. DataStore.clear in setUp gives
 * every test a fresh request whose plan rows hold 100 and 200, as the unlocked totals in the
 * assertions show. Steps inside a test build on the state left by the step before, so their order
 * matters.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.plan;
import static kd.fi.fr.business.Bills.planId;
import static kd.fi.fr.business.Bills.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillWriteBackByAgentPayWhenSaveTest {

    /**
     * The payment request that every agentPay row points at; it is rebuilt before each test.
     */
    private DynamicObject bill;

    @Before
    public void setUp() {
        DataStore.clear();
        bill = Bills.payBill("100", "200");
    }

    /**
     * Takes rows as flat triples of entry id, plan row index and amount string, so (21L, 0, "30",
     * 22L, 1, "50") makes two rows with seq 1 and 2. A length not divisible by three, or a wrong
     * type in a slot, fails with an index or cast exception.
     */
    private DynamicObject agentPay(long id, Object... rows) {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        agent.set("id", id);
        agent.set("sourcebilltype", "fr_glreim_paybill");
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = agent.getDynamicObjectCollection("entry").addNew();
            row.set("id", rows[i]);
            row.set("seq", i / 3 + 1);
            row.set("sourcebillid", bill.getLong("id"));
            // Links the row to a plan row by that row's id, so the writeback finds the plan row
            // through sourceentryid rather than by position.
            row.set("sourceentryid", planId(bill, (Integer) rows[i + 1]));
            row.set("e_amount", dec((String) rows[i + 2]));
        }
        return agent;
    }

    /**
     * The agent bills go in as an array under "info". writeBack returns the result message as a
     * string, and refusals such as the excess message also arrive as a return value rather than an
     * exception.
     */
    private static String run(String operate, DynamicObject... agents) {
        Map<String, Object> param = new HashMap<>();
        param.put("info", agents);
        param.put("operate", operate);
        return new GLPayBillWriteBackByAgentPayWhenSave(param).writeBack();
    }

    private static void assertAmounts(DynamicObject plan, String locked, String unlock, BillStatusEnum status) {
        // compareTo is used instead of equals so that scale differences such as 30 and 30.00 still
        // match.
        assertEquals(0, dec(locked).compareTo(plan.getBigDecimal("lockedamt")));
        assertEquals(0, dec(unlock).compareTo(plan.getBigDecimal("unlockamt")));
        assertEquals(status.getType(), plan.getString("planbillstatus"));
    }

    /** Save locks, resave replaces, a repeat is skipped, a dropped row is released, delete gives back. */
    @Test
    public void saveResaveRepeatReleaseDelete() {
        String ok = "操作：save，反写执行成功。";
        assertEquals(ok, run("save", agentPay(7001L, 21L, 0, "30", 22L, 1, "50")));
        assertAmounts(plan(bill, 0), "30", "70", BillStatusEnum.WAITPAY_STATUS);
        assertAmounts(plan(bill, 1), "50", "150", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), reload(bill).getString("billstatus"));

        // This resends bill id 7001 with only row 0, now at 40. The earlier lock of 30 is
        // replaced, so row 0 holds 40 and 60 stays unlocked. Plan row 1 is no longer present, so
        // it goes back to 0 locked, 200 unlocked and the no-pay status.
        assertEquals(ok, run("save", agentPay(7001L, 21L, 0, "40")));
        assertAmounts(plan(bill, 0), "40", "60", BillStatusEnum.WAITPAY_STATUS);
        assertAmounts(plan(bill, 1), "0", "200", BillStatusEnum.NOPAY_STATUS);
        int rows = plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size();

        // Sending the same content again under submit changes neither the amounts nor the number
        // of log records.
        assertEquals("操作：submit，反写执行成功。", run("submit", agentPay(7001L, 21L, 0, "40")));
        assertAmounts(plan(bill, 0), "40", "60", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(rows, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        // Deleting releases the last 40, and with nothing locked anywhere the bill drops back to
        // the passed status.
        assertEquals("操作：delete，反写执行成功。", run("delete", agentPay(7001L, 21L, 0, "40")));
        assertAmounts(plan(bill, 0), "0", "100", BillStatusEnum.NOPAY_STATUS);
        assertEquals(BillStatusEnum.PASS_STATUS.getType(), reload(bill).getString("billstatus"));
    }

    /** An excess is refused and nothing is stored; a changed payee throws with the row; a missing source bill is named. */
    @Test
    public void mistakes() {
        // 250 exceeds plan row 1's 200, so the whole call is refused. Row 0's 30 is not kept
        // either, and no log record is written.
        assertEquals("付款单超额，无法保存/提交。", run("save", agentPay(7001L, 21L, 0, "30", 22L, 1, "250")));
        assertAmounts(plan(bill, 0), "0", "100", BillStatusEnum.WAITPAY_STATUS);
        assertEquals(0, plan(bill, 0).getDynamicObjectCollection("payplanwriteback").size());

        // After this payee change every row carries bank 5 and an account compared against "6222
        // 0212". Row 1's "62220212" passes, so the space does not count in the check.
        Bills.payeeChanged(bill, 5L, "6222 0212");
        DynamicObject agent = agentPay(7001L, 21L, 0, "30", 22L, 1, "50");
        for (DynamicObject row : agent.getDynamicObjectCollection("entry")) {
            row.set("payeebank", 5L);
            row.set("payeeacctbank", "62220212");
        }
        // Only the second row differs, and the exception names it as row 2, counting from one.
        agent.getDynamicObjectCollection("entry").get(1).set("payeeacctbank", "62220213");
        try {
            run("save", agent);
            fail();
        } catch (KDBizException e) {
            assertEquals("第2行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。", e.getMessage());
        }
        agent.getDynamicObjectCollection("entry").get(1).set("payeeacctbank", "6222 0212");
        assertEquals("操作：save，反写执行成功。", run("save", agent));
        assertAmounts(plan(bill, 1), "50", "150", BillStatusEnum.WAITPAY_STATUS);

        DynamicObject stored = reload(bill);
        // A receipt status of "1" on the stored request makes the next call return the blocking
        // message instead of writing back.
        stored.set("receiptstatus", "1");
        Bills.save(stored);
        assertEquals("上游存在\"变更中\"的收款信息变更单，不允许操作。", run("submit", agent));
        // Emptying the store removes the source request, so the same bill now gets the
        // missing-source message.
        DataStore.clear();
        assertEquals("源单数据不存在。", run("save", agent));
    }

    /** Every agent-pay bill of one call locks, two of them on the same plan row too. */
    @Test
    public void severalAgentPayBills() {
        // Bills 7001 and 7002 both lock plan row 0, 30 plus 20, which gives 50 locked and 50
        // unlocked out of 100.
        assertEquals("操作：save，反写执行成功。", run("save", agentPay(7001L, 21L, 0, "30"),
                agentPay(7002L, 31L, 0, "20", 32L, 1, "50")));
        assertAmounts(plan(bill, 0), "50", "50", BillStatusEnum.WAITPAY_STATUS);
        assertAmounts(plan(bill, 1), "50", "150", BillStatusEnum.WAITPAY_STATUS);
    }

    /** Saves of several agent-pay bills that land at once on one payment request all lock. */
    @Test
    public void concurrentSavesAllLock() throws Exception {
        // Each task builds a bill with its own id, 8000 + thread*100 + round, and locks 1 on row
        // 0. The 2 × 25 bills give the expected 50, so a lost update would show as less.
        Bills.inParallel(2, 25, (thread, round) -> run("save", agentPay(8000L + thread * 100 + round, 1L, 0, "1")));
        assertAmounts(plan(bill, 0), "50", "50", BillStatusEnum.WAITPAY_STATUS);
    }
}
