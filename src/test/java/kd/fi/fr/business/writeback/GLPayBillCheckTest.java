/*
 * Tests the checks that downstream pay bills and agent-pay bills run against the general-ledger
 * pay bill they draw from. Each test starts from a cleared store and an upstream bill whose plan
 * rows pay 100 and 200. params builds one map for each plan row for a cas_paybill target, and
 * checkAgent wraps an agent-pay bill into an info/operate map. The checks return null when the
 * operation may go ahead and a message otherwise.
 */
package kd.fi.fr.business.writeback;

import static kd.fi.fr.business.Bills.dec;
import static kd.fi.fr.business.Bills.param;
import static kd.fi.fr.business.Bills.planId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillCheckTest {

    private static final String PAY = "cas_paybill";
    private static final String EXCESS = "付款单超额，无法保存/提交。";
    private static final String CHANGING = "上游存在\"变更中\"的收款信息变更单，不允许操作。";

    private DynamicObject bill;

    @Before
    public void setUp() {
        DataStore.clear();
        bill = Bills.payBill("100", "200");
    }

    /**
     * Rows 0 and 1 get target entry ids 11 and 12 under one target id, so passing another target
     * id acts as a different downstream bill.
     */
    private List<Map<String, Object>> params(String operate, long targetId, String amount0, String amount1) {
        return Arrays.asList(param(bill, 0, PAY, targetId, 11L, operate, amount0),
                param(bill, 1, PAY, targetId, 12L, operate, amount1));
    }

    private static String check(List<Map<String, Object>> params) {
        return new GLPayBillCheck(params).check();
    }

    /**
     * The agent-pay bill is not saved. It has fixed id 7001, and row i points at plan row i.
     */
    private DynamicObject agentPay(String amount0, String amount1) {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        agent.set("id", 7001L);
        String[] amounts = {amount0, amount1};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = agent.getDynamicObjectCollection("entry").addNew();
            row.set("id", 21L + i);
            row.set("seq", i + 1);
            row.set("sourcebillid", bill.getLong("id"));
            row.set("sourceentryid", planId(bill, i));
            row.set("e_amount", dec(amounts[i]));
        }
        return agent;
    }

    private static String checkAgent(String operate, DynamicObject agent) {
        Map<String, Object> param = new HashMap<>();
        param.put("info", new Object[]{agent});
        param.put("operate", operate);
        return new GLPayBillCheckByAgentPay(param).check();
    }

    /** A good save/submit passes; one over the plan row, or over what other bills locked, is stopped. */
    @Test
    public void checkPassesGoodAndStopsExcess() {
        assertNull(check(params("save", 9001L, "100", "200")));
        // Row 1 asks for 201 against 200, so it is stopped even though row 0 is under its limit.
        assertEquals(EXCESS, check(params("submit", 9001L, "30", "201")));
        // A save write-back for target 9001 locks 80 on row 0 and 50 on row 1.
        assertNull(new GLPayBillWriteBackWhenSave(params("save", 9001L, "80", "50")).writeBack());
        // Target 9001 may submit 100/200 again, so its own earlier lock is not counted against it.
        assertNull(check(params("submit", 9001L, "100", "200")));
        // For target 9002, 80 already locked plus 30 is 110, over 100. Then 80 + 20 = 100 and 50 +
        // 150 = 200 fit exactly.
        assertEquals(EXCESS, check(params("save", 9002L, "30", "10")));
        assertNull(check(params("save", 9002L, "20", "150")));
    }

    /** Unaudited upstream bill, payee change in progress, wrong direction and a missing bill give their messages. */
    @Test
    public void checkMessages() {
        // Positive and negative amounts mixed in one call give the same-direction message.
        assertEquals("金额有误，仅允许同方向金额修改。总账付款申请单为正数金额时，付款处理仅支持修改为正数金额；总账付款申请单为负数金额时，付款处理仅支持修改为负数金额。",
                check(params("save", 9001L, "10", "-10")));
        // The stored copy is edited and saved again, because the check reads the upstream bill
        // from the store.
        DynamicObject stored = Bills.reload(bill);
        stored.set("receiptstatus", "1");
        stored.set("requestbilltype", "1");
        Bills.save(stored);
        // With requestbilltype "1", the blocked message uses the other wording. Cleared to "", it
        // gives CHANGING.
        assertEquals("上游薪酬申请单存在\"变更中\"的收款信息变更单，不允许操作。", check(params("save", 9001L, "10", "10")));
        // The bill-level status is moved off "1", so the block at 449 comes from plan row 1 of the
        // now multi-payee bill.
        stored.set("receiptstatus", "2");
        stored.set("ismultipayee", true);
        stored.getDynamicObjectCollection("paymentplan").get(1).set("mutilreceiptstatus", "1");
        stored.set("requestbilltype", "");
        Bills.save(stored);
        assertEquals(CHANGING, check(params("submit", 9001L, "10", "10")));
        // Committed status gives the unaudited message with the upstream id. The audit operation
        // is not checked.
        stored.set("billstatus", BillStatusEnum.COMITTED_STATUS.getType());
        Bills.save(stored);
        assertEquals("上游总账付款申请单" + bill.getLong("id") + "未审核，审核通过后才能保存/提交当前付款单。",
                check(params("save", 9001L, "10", "10")));
        assertNull(check(params("audit", 9001L, "10", "10")));
        // With the store cleared, the source bill is missing, and both check and checkNew report
        // it.
        DataStore.clear();
        assertEquals("源单数据不存在。", check(params("save", 9001L, "10", "10")));
        assertEquals("源单数据不存在。", new GLPayBillCheck(params("cancelRefund", 9001L, "10", "10")).checkNew());
    }

    /** The agent-pay check passes a good bill and names an excess, an unaudited upstream bill and a payee change. */
    @Test
    public void checkByAgentPay() {
        assertNull(checkAgent("save", agentPay("100", "200")));
        // Row 1 asks for 201 against 200.
        assertEquals("代发单超额，不允许保存/提交。", checkAgent("submit", agentPay("100", "201")));
        DynamicObject stored = Bills.reload(bill);
        // The bill-level receiptstatus "1", with requestbilltype never set, gives the CHANGING
        // wording.
        stored.set("receiptstatus", "1");
        Bills.save(stored);
        assertEquals(CHANGING, checkAgent("save", agentPay("10", "10")));
        stored.set("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        Bills.save(stored);
        assertEquals("上游总账付款申请单" + bill.getLong("id") + "未审核，审核通过后才能保存/提交当前代发单。",
                checkAgent("submit", agentPay("10", "10")));
        DataStore.clear();
        assertEquals("源单数据不存在。", checkAgent("save", agentPay("10", "10")));
    }
}
