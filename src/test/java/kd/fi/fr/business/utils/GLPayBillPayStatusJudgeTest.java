/*
 * Tests the static status and limit checks for general-ledger pay bills. It covers the pay status
 * of a plan row and of a whole bill, computed from settled, locked and unlocked amounts, and the
 * excess checks for each operation code. It also covers the upstream audit and payee-change checks
 * and the normalization of operation codes. The helpers build amounts from strings through
 * Bills.dec. The thrown helper turns a KDException into its message, so messages that are returned
 * and messages that are thrown can be compared the same way.
 */
package kd.fi.fr.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;
import kd.fi.fr.enums.BillStatusEnum;

public class GLPayBillPayStatusJudgeTest {

    /**
     * The %s is filled with the pay bill's billno before comparing.
     */
    private static final String OVER = "整单“付款金额”反写上游%s付款计划分录“付款金额”合计值超额，无法保存/提交。";

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static BigDecimal d(String value) {
        return Bills.dec(value);
    }

    /**
     * planbillstatus is first set to the marker "X", so a case where the judge leaves the status
     * unchanged shows up as "X".
     */
    private static String entry(String pay, String locked, String unlock, String settled) {
        DynamicObject plan = Bills.payBill("1").getDynamicObjectCollection("paymentplan").get(0);
        plan.set("planbillstatus", "X");
        return GLPayBillPayStatusJudge.entryPayStatusJudge(plan, d(pay), d(locked), d(unlock), d(settled))
                .getString("planbillstatus");
    }

    private static String bill(String settled, String locked, String total) {
        return GLPayBillPayStatusJudge.billPayStatusJudge(Bills.payBill("1"), d(settled), d(locked), d(total))
                .getString("billstatus");
    }

    private static String excess(String pay, String locked, String unlock, String settled, String unsettle, String op) {
        return GLPayBillPayStatusJudge.GLPayBillExcessVerify(d(pay), d(locked), d(unlock), d(settled), d(unsettle), op);
    }

    /**
     * Only KDException is caught. Any other exception escapes and fails the test, and a call that
     * does not throw gives null.
     */
    private static String thrown(Runnable call) {
        try {
            call.run();
        } catch (KDException e) {
            return e.getMessage();
        }
        return null;
    }

    /** plan row status from its amounts, given or read from the row's own fields. */
    @Test
    public void entryPayStatus() {
        // Settled "100.00" against pay "100" counts as paid, so the amounts are compared by value,
        // not by scale.
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), entry("100", "0", "0", "100.00"));
        // Some settled plus some locked gives part pay. Settled above pay (120 against 100) is
        // also part pay, not paid.
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), entry("100", "20", "0", "40"));
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), entry("100", "0", "0", "120"));
        // Nothing settled with 30 locked gives waiting. Unlocked equal to pay (100) with nothing
        // else gives no-pay.
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), entry("100", "30", "70", "0"));
        assertEquals(BillStatusEnum.NOPAY_STATUS.getType(), entry("100", "0", "100", "0"));
        // Unlocked 70 with nothing locked or settled matches no case, so the row keeps "X".
        assertEquals("X", entry("100", "0", "70", "0"));
        assertEquals(BillStatusEnum.NOPAY_STATUS.getType(), entry("0", "0", "0", "0"));

        // The one-argument overload reads the amounts from the row itself. Row 1 of this bill has
        // pay 50, so locked 20 gives waiting.
        DynamicObject plan = Bills.payBill("100", "50").getDynamicObjectCollection("paymentplan").get(1);
        plan.set("lockedamt", d("20"));
        plan.set("unlockamt", d("30"));
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(),
                GLPayBillPayStatusJudge.entryPayStatusJudge(plan).getString("planbillstatus"));
        plan.set("settledamt", d("50"));
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(),
                GLPayBillPayStatusJudge.entryPayStatusJudge(plan).getString("planbillstatus"));
    }

    /** bill status from the summed amounts: passed, waiting, partly paid, paid. */
    @Test
    public void billPayStatus() {
        // Nothing settled or locked gives pass status, also when the total is zero. Locked alone
        // gives waiting.
        assertEquals(BillStatusEnum.PASS_STATUS.getType(), bill("0", "0", "500"));
        assertEquals(BillStatusEnum.WAITPAY_STATUS.getType(), bill("0", "200", "500"));
        // Settled 300 of 500 is part pay. Settled 500 of 500 is paid.
        assertEquals(BillStatusEnum.PARTPAY_STATUS.getType(), bill("300", "200", "500"));
        assertEquals(BillStatusEnum.PAYED_STATUS.getType(), bill("500", "0", "500"));
        assertEquals(BillStatusEnum.PASS_STATUS.getType(), bill("0", "0", "0"));
    }

    /** an unaudited upstream bill blocks save and submit only, with the pay or agent-pay message. */
    @Test
    public void upstreamStatusVerify() {
        DynamicObject payBill = Bills.payBill("100");
        // The bill as built passes. After it is set to in-review, submit is blocked with a message
        // that carries upstream id 5.
        assertNull(GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDoc(payBill, 5L, "save"));
        payBill.set("billstatus", BillStatusEnum.INREVIEW_STATUS.getType());
        assertEquals("上游总账付款申请单5未审核，审核通过后才能保存/提交当前付款单。",
                GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDoc(payBill, 5L, "submit"));
        // Delete is not checked, so an unaudited upstream bill does not block it.
        assertNull(GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDoc(payBill, 5L, "delete"));
        payBill.set("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        // The agent-pay variant blocks a draft and ends its message with a different document
        // name. Pass status gives null.
        assertEquals("上游总账付款申请单6未审核，审核通过后才能保存/提交当前代发单。",
                GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDocByAgentPay(payBill, 6L, "save"));
        payBill.set("billstatus", BillStatusEnum.PASS_STATUS.getType());
        assertNull(GLPayBillPayStatusJudge.GLPayBillStatusVerifyUpDocByAgentPay(payBill, 6L, "submit"));
    }

    /** excess amounts give a message for save/submit/chargebackValidate and throw for the other validate ops. */
    @Test
    public void excessVerify() {
        // Pay 100 with locked 30, unlocked 20, settled 50 and unsettled 50 is in range.
        assertNull(excess("100", "30", "20", "50", "50", "save"));
        assertEquals("付款单超额，无法保存/提交。", excess("100", "0", "0", "120", "0", "submit"));
        // A negative locked amount against a positive pay is also an excess.
        assertEquals("付款单超额，无法保存/提交。", excess("100", "-5", "0", "0", "0", "save"));
        // chargebackValidate returns its message (unsettled 101 > 100), while payValidate and
        // cancelRenoteValidate throw theirs.
        assertEquals("金额超过原单分录金额，无法退单。", excess("100", "0", "0", "0", "101", "chargebackValidate"));
        assertEquals("金额超过原单分录金额，无法确认付款。", thrown(() -> excess("100", "101", "0", "0", "0", "payValidate")));
        assertEquals("金额超过原单分录金额，无法取消退票。", thrown(() -> excess("100", "0", "0", "-1", "0", "cancelRenoteValidate")));
        // The plain pay operation is not limit-checked, so settled 120 against 100 passes.
        assertNull(excess("100", "0", "0", "120", "0", "pay"));
        // For a negative pay, the limits mirror the positive case. All-negative amounts within
        // -100 pass, while settled +5 or unlocked -120 is an excess.
        assertNull(excess("-100", "-30", "-20", "-50", "-50", "save"));
        assertEquals("付款单超额，无法保存/提交。", excess("-100", "0", "0", "5", "0", "save"));
        assertEquals("付款单超额，无法保存/提交。", excess("-100", "0", "-120", "0", "0", "save"));
        assertEquals("代发单超额，不允许保存/提交。", GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(
                d("100"), d("0"), d("0"), d("120"), d("0"), "save"));
        // deleteValidate throws for the agent-pay variant, while save returns a message.
        assertEquals("金额超过原单分录金额，无法删除。", thrown(() -> GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(
                d("100"), d("0"), d("0"), d("120"), d("0"), "deleteValidate")));
        // Unlocked and unsettled both equal to pay (100) pass, so reaching the limit is allowed.
        assertNull(GLPayBillPayStatusJudge.GLPayBillExcessVerifyByAgentPay(d("100"), d("0"), d("100"), d("0"), d("100"), "save"));
    }

    /** a payee change in progress ("1") on the bill, or on the named plan row of a multi-payee bill, blocks the operation. */
    @Test
    public void payeeChangeInProgress() {
        // Bill multi is multi-payee, with requestbilltype "1", bill-level receiptstatus "1", and
        // only plan row 1 marked "1". Both bills are saved because the checks read the store.
        DynamicObject single = Bills.payBill("100", "50");
        DynamicObject multi = Bills.payBill("70", "30");
        multi.set("ismultipayee", true);
        multi.set("requestbilltype", "1");
        multi.set("receiptstatus", "1");
        multi.getDynamicObjectCollection("paymentplan").get(1).set("mutilreceiptstatus", "1");
        Bills.save(multi);
        List<Map<String, Object>> params = Arrays.asList(Bills.param(single, 0, "cas_paybill", 1L, 2L, "save", "10"),
                Bills.param(single, 1, "cas_paybill", 1L, 3L, "save", "10"),
                Bills.param(multi, 0, "cas_paybill", 1L, 4L, "save", "10"));
        // These params name only row 0 of multi. The bill-level "1" on a multi-payee bill does not
        // block, so only its row status counts.
        assertNull(GLPayBillPayStatusJudge.checkPayeeInfoPayBill("save", params));

        // Bill single is not multi-payee, so its bill-level "1" blocks. An empty list gives null.
        single.set("receiptstatus", "1");
        Bills.save(single);
        String blocked = "上游存在\"变更中\"的收款信息变更单，不允许操作。";
        assertEquals(blocked, GLPayBillPayStatusJudge.checkPayeeInfoPayBill("save", params));
        assertNull(GLPayBillPayStatusJudge.checkPayeeInfoPayBill("save", Collections.<Map<String, Object>>emptyList()));

        // The agent-pay rows point at rows 0 and 1 of multi. Row 1 is in change, and
        // requestbilltype "1" selects the other message wording.
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        for (int row = 0; row < 2; row++) {
            DynamicObject line = agent.getDynamicObjectCollection("entry").addNew();
            line.set("sourcebillid", multi.getLong("id"));
            line.set("sourceentryid", Bills.planId(multi, row));
        }
        assertEquals("上游薪酬申请单存在\"变更中\"的收款信息变更单，不允许操作。",
                GLPayBillPayStatusJudge.checkPayeeInfoAgentPay("save", new Object[]{agent}));
        // With only row 0 named, or no rows at all, multi passes. Its bill-level status is not
        // checked here.
        assertNull(GLPayBillPayStatusJudge.checkPayeeInfo("save", new HashSet<>(Arrays.asList(multi.getLong("id"))),
                new HashSet<>(Arrays.asList(Bills.planId(multi, 0)))));
        assertNull(GLPayBillPayStatusJudge.checkPayeeInfo("save", new HashSet<>(Arrays.asList(multi.getLong("id"))),
                Collections.<Long>emptySet()));
    }

    /** settled plus locked past the total stops save/submit/delete (in the total's direction) and nothing else. */
    @Test
    public void totalAmountExcess() {
        DynamicObject payBill = Bills.payBill("100");
        String over = String.format(OVER, payBill.getString("billno"));
        // Settled 60 plus locked 50 is 110, past the total of 100, so submitValidate,
        // deleteValidate and save (with all signs negative) throw OVER.
        assertEquals(over, thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "submitValidate", d("60"), d("50"), d("100"))));
        assertEquals(over, thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "deleteValidate", d("60"), d("50"), d("100"))));
        assertEquals(over, thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "save", d("-60"), d("-50"), d("-100"))));
        // 60 + 40 reaches exactly 100, and -60 + -20 stays within -100, so both pass.
        assertNull(thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "save", d("60"), d("40"), d("100"))));
        assertNull(thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "save", d("-60"), d("-20"), d("-100"))));
        // payValidate is not checked for this limit.
        assertNull(thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "payValidate", d("60"), d("50"), d("100"))));
        // An unknown code passes while the amounts fit. It throws only once there is an excess, so
        // the code is examined only after an excess is found.
        assertNull(thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "bogus", d("60"), d("40"), d("100"))));
        assertEquals("下游单据反写总账付款单异常，操作编码不正确。",
                thrown(() -> GLPayBillPayStatusJudge.checkTotalAmtExcess(payBill, "bogus", d("60"), d("50"), d("100"))));
    }

    /** save/submit and their validates collapse to save, deleteValidate to delete, others stay, unknown throws. */
    @Test
    public void convertOp() {
        // submit and the save/submit validate codes collapse to save, deleteValidate becomes
        // delete, and cancelPay stays as it is.
        assertEquals("save", GLPayBillPayStatusJudge.convertOp("submit"));
        assertEquals("save", GLPayBillPayStatusJudge.convertOp("saveValidate"));
        assertEquals("save", GLPayBillPayStatusJudge.convertOp("submitValidate"));
        assertEquals("delete", GLPayBillPayStatusJudge.convertOp("deleteValidate"));
        assertEquals("cancelPay", GLPayBillPayStatusJudge.convertOp("cancelPay"));
        try {
            // A null code throws KDBizException with the wrong-operation-code message.
            GLPayBillPayStatusJudge.convertOp(null);
            fail();
        } catch (KDBizException e) {
            assertEquals("下游单据反写总账付款单异常，操作编码不正确。", e.getMessage());
        }
    }
}
