/*
 * Derives payment statuses for general-ledger pay bill entries and whole bills from their payment,
 * locked, unlocked and settled amounts, and checks operations against upstream bills. The status
 * methods write planbillstatus on a payment plan row or billstatus on a bill, then return that
 * same object. The verify methods return a message string when the operation is blocked and null
 * when it may go on; the excess checks also throw for several validation operations. Both payee
 * checks gather upstream bill and entry ids and pass them to one query over fr_glreim_paybill.
 * checkTotalAmtExcess relies on convertOp to normalise the operation code before it decides
 * whether to throw.
 */
package kd.fi.fr.business.utils;

import static kd.fi.fr.enums.BillStatusEnum.COMITTED_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.DISCARD_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.DRAFT_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.INREVIEW_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.NOPAY_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.PARTPAY_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.PASS_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.PAYED_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.UNPASS_STATUS;
import static kd.fi.fr.enums.BillStatusEnum.WAITPAY_STATUS;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;

/**
 * 总账付款单、代发单的付款状态判断及校验
 *
 */
public class GLPayBillPayStatusJudge {

    /**
     * Logger for the status recalculation traces; the class holds no other state.
     */
    private final static Log log = LogFactory.getLog(GLPayBillPayStatusJudge.class);

    /**
     * Sets planbillstatus from the supplied amounts. The branches are tested in order and the
     * first match wins: paid when settled equals a non-zero payment amount; part paid when settled
     * is non-zero but differs; waiting for payment when nothing is settled but something is
     * locked; unpaid when the unlocked amount equals the payment amount. If no branch matches, the
     * status is left as it was. compareTo ignores scale, so 100.00 equals 100. Example: pay 100,
     * settled 40 gives part paid; pay 100, settled 0, locked 30 gives waiting.
     */
    public static DynamicObject entryPayStatusJudge(DynamicObject payPlan, BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt) {
        // A zero payment amount never counts as paid, so pay 0 with settled 0 falls through to the
        // later branches.
        if (settledAmt.compareTo(payAmount) == 0 && payAmount.compareTo(BigDecimal.ZERO) != 0) {
            payPlan.set("planbillstatus", PAYED_STATUS.getType());
        } else if (settledAmt.compareTo(BigDecimal.ZERO) != 0 && settledAmt.compareTo(payAmount) != 0) {
            payPlan.set("planbillstatus", PARTPAY_STATUS.getType());
        } else if (settledAmt.compareTo(BigDecimal.ZERO) == 0 && lockedAmt.compareTo(BigDecimal.ZERO) != 0) {
            payPlan.set("planbillstatus", WAITPAY_STATUS.getType());
        } else if (unlockAmt.compareTo(payAmount) == 0) {
            payPlan.set("planbillstatus", NOPAY_STATUS.getType());
        }
        return payPlan;
    }

    /**
     * Same decision as the five-argument overload, but it reads the amounts from the row's own
     * payamount, lockedamt, unlockamt and settledamt fields, then logs the result.
     */
    public static DynamicObject entryPayStatusJudge(DynamicObject payPlan) {
        BigDecimal payAmount = payPlan.getBigDecimal("payamount");
        BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
        BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
        BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
        BigDecimal unsettleamt = payPlan.getBigDecimal("unsettleamt");
        if (settledAmt.compareTo(payAmount) == 0 && payAmount.compareTo(BigDecimal.ZERO) != 0) {
            payPlan.set("planbillstatus", PAYED_STATUS.getType());
        } else if (settledAmt.compareTo(BigDecimal.ZERO) != 0 && settledAmt.compareTo(payAmount) != 0) {
            payPlan.set("planbillstatus", PARTPAY_STATUS.getType());
        } else if (settledAmt.compareTo(BigDecimal.ZERO) == 0 && lockedAmt.compareTo(BigDecimal.ZERO) != 0) {
            payPlan.set("planbillstatus", WAITPAY_STATUS.getType());
        } else if (unlockAmt.compareTo(payAmount) == 0) {
            payPlan.set("planbillstatus", NOPAY_STATUS.getType());
        }
        // Logs the status after the write-back recalculation, so each entry's outcome can be
        // traced by its id.
        log.info("反写后计算分录付款状态， entryid = " + payPlan.get("id") + "， 状态= " + payPlan.get("planbillstatus"));
        return payPlan;
    }

    /**
     * Sets billstatus at bill level from totals over the entries. The branches split first on
     * whether settledAmtSum is zero, then on lockedAmtSum or on totalAmountLoc, so every input
     * sets exactly one status. Example: settled 0 and locked 0 gives approved; settled 0 and
     * locked 50 gives waiting; settled 30 of total 100 gives part paid; settled 100 of 100 gives
     * paid.
     */
    public static DynamicObject billPayStatusJudge(DynamicObject payBill, BigDecimal settledAmtSum, BigDecimal lockedAmtSum, BigDecimal totalAmountLoc) {
        log.info("billPayStatusJudge.payBill:" + payBill.getPkValue() + ",settledAmtSum=" + settledAmtSum + ",totalAmountLoc=" + totalAmountLoc + ",lockedAmtSum" + lockedAmtSum);
        if (lockedAmtSum.compareTo(BigDecimal.ZERO) == 0 && settledAmtSum.compareTo(BigDecimal.ZERO) == 0) {
            payBill.set("billstatus", PASS_STATUS.getType());
        } else if (settledAmtSum.compareTo(BigDecimal.ZERO) == 0 && lockedAmtSum.compareTo(BigDecimal.ZERO) != 0) {
            payBill.set("billstatus", WAITPAY_STATUS.getType());
        } else if (settledAmtSum.compareTo(BigDecimal.ZERO) != 0 && settledAmtSum.compareTo(totalAmountLoc) != 0) {
            payBill.set("billstatus", PARTPAY_STATUS.getType());
        } else if (settledAmtSum.compareTo(totalAmountLoc) == 0) {
            payBill.set("billstatus", PAYED_STATUS.getType());
        }

        return payBill;
    }

    /**
     * Returns a message when the upstream bill is in draft, committed, in review, not passed or
     * discarded status and the operation is save or submit. Any other status or operation returns
     * null, which lets the caller go on.
     */
    public static String GLPayBillStatusVerifyUpDoc(DynamicObject payBill, Long sourceId, String operate) {
        String opResult = null;
        String billStatus = (String) payBill.get("billstatus");
        ArrayList<String> statusList = new ArrayList<>();
        statusList.add(DRAFT_STATUS.getType());
        statusList.add(COMITTED_STATUS.getType());
        statusList.add(INREVIEW_STATUS.getType());
        statusList.add(UNPASS_STATUS.getType());
        statusList.add(DISCARD_STATUS.getType());
        // operate must be non-null here, since a switch on a null String throws
        // NullPointerException.
        if (statusList.contains(billStatus)) {
            switch(operate) {
                case "save":
                case "submit":
                    // The template uses only %1$s, filled with sourceId; String.format ignores the
                    // status name passed after it.
                    opResult = String.format(ResManager.loadKDString("上游总账付款申请单%1$s未审核，审核通过后才能保存/提交当前付款单。", "GLPayBillCheck_1",
                            "fi-fr-business", new Object[0]), sourceId, DRAFT_STATUS.getTypeName());
            }
        }

        return opResult;
    }

    /**
     * Same status gate as GLPayBillStatusVerifyUpDoc. Only the message resource differs: it names
     * the agent-pay bill as the blocked document.
     */
    public static String GLPayBillStatusVerifyUpDocByAgentPay(DynamicObject payBill, Long sourceId, String operate) {
        String opResult = null;
        String billStatus = (String) payBill.get("billstatus");
        ArrayList<String> statusList = new ArrayList<>();
        statusList.add(DRAFT_STATUS.getType());
        statusList.add(COMITTED_STATUS.getType());
        statusList.add(INREVIEW_STATUS.getType());
        statusList.add(UNPASS_STATUS.getType());
        statusList.add(DISCARD_STATUS.getType());
        if (statusList.contains(billStatus)) {
            switch(operate) {
                case "save":
                case "submit":
                    opResult = String.format(ResManager.loadKDString("上游总账付款申请单%1$s未审核，审核通过后才能保存/提交当前代发单。", "GLPayBillCheck_2",
                            "fi-fr-business", new Object[0]), sourceId, DRAFT_STATUS.getTypeName());
            }
        }

        return opResult;
    }

    /**
     * Checks one entry's amounts for excess. With a non-negative payment amount, every other
     * amount must lie between zero and payAmount; with a negative one, every amount must lie
     * between payAmount and zero. On a violation it returns a message for save, submit and
     * chargebackValidate, and throws KDException for the other listed validation operations. It
     * returns null when the amounts are in range or the operation is not listed.
     */
    public static String GLPayBillExcessVerify(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        String opResult = null;
        // && binds tighter than ||, so this reads (any amount outside [0, pay]) && pay >= 0, or
        // pay < 0 && (any amount outside [pay, 0]). Example: pay 100 with settled 120 fails; pay
        // -100 with settled -120 fails; pay -100 with settled -50 passes.
        if ((payAmount.compareTo(BigDecimal.ZERO) < 0 || lockedAmt.compareTo(BigDecimal.ZERO) < 0 || unlockAmt.compareTo(BigDecimal.ZERO) < 0 || settledAmt.compareTo(BigDecimal.ZERO) < 0 || unsettleAmt.compareTo(BigDecimal.ZERO) < 0 || lockedAmt.compareTo(payAmount) > 0 || unlockAmt.compareTo(payAmount) > 0 || settledAmt.compareTo(payAmount) > 0 || unsettleAmt.compareTo(payAmount) > 0) && payAmount.compareTo(BigDecimal.ZERO) >= 0 || payAmount.compareTo(BigDecimal.ZERO) < 0 && (lockedAmt.compareTo(BigDecimal.ZERO) > 0 || unlockAmt.compareTo(BigDecimal.ZERO) > 0 || settledAmt.compareTo(BigDecimal.ZERO) > 0 || unsettleAmt.compareTo(BigDecimal.ZERO) > 0 || lockedAmt.compareTo(payAmount) < 0 || unlockAmt.compareTo(payAmount) < 0 || settledAmt.compareTo(payAmount) < 0 || unsettleAmt.compareTo(payAmount) < 0)) {
            switch(operate) {
                case "save":
                case "submit":
                    opResult = ResManager.loadKDString("付款单超额，无法保存/提交。", "GLPayBillVerify_1",
                            "fi-fr-business", new Object[0]);
                    // The break keeps the save/submit message from falling into the throwing cases
                    // below.
                    break;
                case "cancelRefundValidate":
                    // Each throwing case builds an ErrorCode from its own
                    // fi.fr.GLPayBillExcessVerify code and the localised text, then repeats the
                    // text as the argument array.
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_0", ResManager.loadKDString("金额超过原单分录金额，无法取消退款。", "GLPayBillVerify_3", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消退款。", "GLPayBillVerify_3", "fi-fr-business", new Object[0])});
                case "cancelRenoteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_1", ResManager.loadKDString("金额超过原单分录金额，无法取消退票。", "GLPayBillVerify_4", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消退票。", "GLPayBillVerify_4", "fi-fr-business", new Object[0])});
                case "chargebackValidate":
                    // Unlike the other validation operations, chargeback only returns the message
                    // and leaves the blocking to the caller.
                    opResult = ResManager.loadKDString("金额超过原单分录金额，无法退单。", "GLPayBillVerify_5", "fi-fr-business", new Object[0]);
                    break;
                case "unsubmitValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_2", ResManager.loadKDString("金额超过原单分录金额，无法撤销。", "GLPayBillVerify_6", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法撤销。", "GLPayBillVerify_6", "fi-fr-business", new Object[0])});
                case "payValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_3", ResManager.loadKDString("金额超过原单分录金额，无法确认付款。", "GLPayBillVerify_7", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法确认付款。", "GLPayBillVerify_7", "fi-fr-business", new Object[0])});
                case "cancelPayValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_4", ResManager.loadKDString("金额超过原单分录金额，无法取消付款。", "GLPayBillVerify_8", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消付款。", "GLPayBillVerify_8", "fi-fr-business", new Object[0])});
                case "deleteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_5", ResManager.loadKDString("金额超过原单分录金额，无法删除。", "GLPayBillVerify_9", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法删除。", "GLPayBillVerify_9", "fi-fr-business", new Object[0])});
                case "auditValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_6", ResManager.loadKDString("金额超过原单分录金额，无法审核。", "GLPayBillVerify_10", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法审核。", "GLPayBillVerify_10", "fi-fr-business", new Object[0])});
                case "unauditValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_7", ResManager.loadKDString("金额超过原单分录金额，无法反审核。", "GLPayBillVerify_11", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法反审核。", "GLPayBillVerify_11", "fi-fr-business", new Object[0])});
                case "refundValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_8", ResManager.loadKDString("金额超过原单分录金额，无法退款。", "GLPayBillVerify_12", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法退款。", "GLPayBillVerify_12", "fi-fr-business", new Object[0])});
                case "renoteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_9", ResManager.loadKDString("金额超过原单分录金额，无法退票。", "GLPayBillVerify_13", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法退票。", "GLPayBillVerify_13", "fi-fr-business", new Object[0])});
            }
        }

        return opResult;
    }

    /**
     * Same range test and operation handling as GLPayBillExcessVerify. Only the save/submit
     * message differs; the thrown error codes and resource keys are the same as in the pay bill
     * version.
     */
    public static String GLPayBillExcessVerifyByAgentPay(BigDecimal payAmount, BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal settledAmt, BigDecimal unsettleAmt, String operate) {
        String opResult = null;
        if ((payAmount.compareTo(BigDecimal.ZERO) < 0 || lockedAmt.compareTo(BigDecimal.ZERO) < 0 || unlockAmt.compareTo(BigDecimal.ZERO) < 0 || settledAmt.compareTo(BigDecimal.ZERO) < 0 || unsettleAmt.compareTo(BigDecimal.ZERO) < 0 || lockedAmt.compareTo(payAmount) > 0 || unlockAmt.compareTo(payAmount) > 0 || settledAmt.compareTo(payAmount) > 0 || unsettleAmt.compareTo(payAmount) > 0) && payAmount.compareTo(BigDecimal.ZERO) >= 0 || payAmount.compareTo(BigDecimal.ZERO) < 0 && (lockedAmt.compareTo(BigDecimal.ZERO) > 0 || unlockAmt.compareTo(BigDecimal.ZERO) > 0 || settledAmt.compareTo(BigDecimal.ZERO) > 0 || unsettleAmt.compareTo(BigDecimal.ZERO) > 0 || lockedAmt.compareTo(payAmount) < 0 || unlockAmt.compareTo(payAmount) < 0 || settledAmt.compareTo(payAmount) < 0 || unsettleAmt.compareTo(payAmount) < 0)) {
            switch(operate) {
                case "save":
                case "submit":
                    opResult = ResManager.loadKDString("代发单超额，不允许保存/提交。", "GLPayBillVerify_2",
                            "fi-fr-business", new Object[0]);
                    break;
                case "cancelRefundValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_0", ResManager.loadKDString("金额超过原单分录金额，无法取消退款。", "GLPayBillVerify_3", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消退款。", "GLPayBillVerify_3", "fi-fr-business", new Object[0])});
                case "cancelRenoteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_1", ResManager.loadKDString("金额超过原单分录金额，无法取消退票。", "GLPayBillVerify_4", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消退票。", "GLPayBillVerify_4", "fi-fr-business", new Object[0])});
                case "chargebackValidate":
                    opResult = ResManager.loadKDString("金额超过原单分录金额，无法退单。", "GLPayBillVerify_5", "fi-fr-business", new Object[0]);
                    break;
                case "unsubmitValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_2", ResManager.loadKDString("金额超过原单分录金额，无法撤销。", "GLPayBillVerify_6", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法撤销。", "GLPayBillVerify_6", "fi-fr-business", new Object[0])});
                case "payValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_3", ResManager.loadKDString("金额超过原单分录金额，无法确认付款。", "GLPayBillVerify_7", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法确认付款。", "GLPayBillVerify_7", "fi-fr-business", new Object[0])});
                case "cancelPayValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_4", ResManager.loadKDString("金额超过原单分录金额，无法取消付款。", "GLPayBillVerify_8", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法取消付款。", "GLPayBillVerify_8", "fi-fr-business", new Object[0])});
                case "deleteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_5", ResManager.loadKDString("金额超过原单分录金额，无法删除。", "GLPayBillVerify_9", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法删除。", "GLPayBillVerify_9", "fi-fr-business", new Object[0])});
                case "auditValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_6", ResManager.loadKDString("金额超过原单分录金额，无法审核。", "GLPayBillVerify_10", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法审核。", "GLPayBillVerify_10", "fi-fr-business", new Object[0])});
                case "unauditValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_7", ResManager.loadKDString("金额超过原单分录金额，无法反审核。", "GLPayBillVerify_11", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法反审核。", "GLPayBillVerify_11", "fi-fr-business", new Object[0])});
                case "refundValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_8", ResManager.loadKDString("金额超过原单分录金额，无法退款。", "GLPayBillVerify_12", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法退款。", "GLPayBillVerify_12", "fi-fr-business", new Object[0])});
                case "renoteValidate":
                    throw new KDException(new ErrorCode("fi.fr.GLPayBillExcessVerify_9", ResManager.loadKDString("金额超过原单分录金额，无法退票。", "GLPayBillVerify_13", "fi-fr-business", new Object[0])),
                            new Object[]{ResManager.loadKDString("金额超过原单分录金额，无法退票。", "GLPayBillVerify_13", "fi-fr-business", new Object[0])});
            }
        }

        return opResult;
    }

    /**
     * Collects the distinct upstream bill ids (sourcepk) and payment plan entry ids
     * (sourceentrypk) from the request maps, skips null and zero, and hands both sets to
     * checkPayeeInfo. A null or empty list returns null without a query.
     */
    public static String checkPayeeInfoPayBill(String operate, List<Map<String, Object>> paramList) {
       if(paramList != null && !paramList.isEmpty()){
           Set<Long> sourceBillIds = new HashSet<>(16);
           Set<Long> sourceBillPlanIds = new HashSet<>(16);

           for (Map<String, Object> map : paramList) {
               // The values must be Long; the cast fails on any other boxed type, such as Integer.
               Long sourcepk = (Long)map.get("sourcepk");
               Long sourceentrypk = (Long)map.get("sourceentrypk");
               // Zero counts as no source, just like null; the sets also drop ids repeated across
               // maps.
               if (sourcepk != null && sourcepk != 0L) {
                   sourceBillIds.add(sourcepk);
               }

               if (sourceentrypk != null && sourceentrypk != 0L) {
                   sourceBillPlanIds.add(sourceentrypk);
               }
           }

           return checkPayeeInfo(operate, sourceBillIds, sourceBillPlanIds);
       }else {
           return null;
       }

    }

    /**
     * Agent-pay version of checkPayeeInfoPayBill. Each element of info must be a DynamicObject
     * whose entry rows carry sourcebillid and sourceentryid; these are collected with the same
     * null and zero filtering before checkPayeeInfo is called.
     */
    public static String checkPayeeInfoAgentPay(String operate, Object[] info) {
        Set<Long> sourceBillIds = new HashSet<>(16);
        Set<Long> sourceBillPlanIds = new HashSet<>(16);

        for (Object obj : info) {
            DynamicObject infoDyo = (DynamicObject)obj;
            DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");

            for (DynamicObject row : entry) {
                Long sourceId = (Long)row.get("sourcebillid");
                Long sourceEntryId = (Long)row.get("sourceentryid");
                if (sourceId != null && sourceId != 0L) {
                    sourceBillIds.add(sourceId);
                }

                if (sourceEntryId != null && sourceEntryId != 0L) {
                    sourceBillPlanIds.add(sourceEntryId);
                }
            }
        }

        return checkPayeeInfo(operate, sourceBillIds, sourceBillPlanIds);
    }

    /**
     * Returns a blocking message when a matched upstream fr_glreim_paybill row has a payee change
     * still in progress, or null otherwise. If either id set is empty it returns null at once, so
     * the query runs only when there is both a bill id and an entry id.
     */
    public static String checkPayeeInfo(String operate, Set<Long> sourceBillIds, Set<Long> sourceBillPlanIds) {
        if (sourceBillIds.isEmpty() || sourceBillPlanIds.isEmpty()) {
            return null;
        }
        QFilter sourceIdFilter = new QFilter("id", "in", sourceBillIds);
        QFilter sourcePlanIdFilter = new QFilter("paymentplan.id", "in", sourceBillPlanIds);
        // Both filters are passed together to limit results to the given bills and payment plan
        // entries; the plan-level change status is read from the same result rows.
        DynamicObjectCollection frGlreimPaybills = QueryServiceHelper.query("fr_glreim_paybill",
                "id, billno, ismultipayee, receiptstatus, paymentplan.mutilreceiptstatus,requestbilltype", new QFilter[]{sourceIdFilter, sourcePlanIdFilter});

        for (DynamicObject frGlreimPaybill:frGlreimPaybills) {
            String requestbilltype = frGlreimPaybill.getString("requestbilltype");
            String titleCopy = "";
            // An empty requestbilltype leaves the bill-type title blank in the message instead of
            // resolving it through RequestBillTypeEnum.
            if(StringUtils.isNotEmpty(requestbilltype)){
                titleCopy = RequestBillTypeEnum.getTypeByVal(requestbilltype).getName();

            }
            // Multi-payee bills are judged by the payment plan entry status and single-payee bills
            // by the bill-level receiptstatus; in both cases the value 1 blocks. The first
            // blocking row returns at once, so at most one message comes back.
            if (frGlreimPaybill.getBoolean("ismultipayee")) {
                if (StringUtils.equals("1",frGlreimPaybill.getString("paymentplan.mutilreceiptstatus"))) {
                    return ResManager.loadKDString("上游%1$s存在\"变更中\"的收款信息变更单，不允许操作。", "GLPayBillCheck_6", "fi-fr-business", new Object[]{titleCopy});
                }
            }else if(StringUtils.equals("1",frGlreimPaybill.getString("receiptstatus"))) {
                return ResManager.loadKDString("上游%1$s存在\"变更中\"的收款信息变更单，不允许操作。", "GLPayBillCheck_6", "fi-fr-business", new Object[]{titleCopy});
            }
        }
        return null;
    }

    /**
     * 总已付+总已锁款>总付款金额，抛错提示;单号
     *
     * @param payBill        付款单
     * @param operate        操作
     * @param settledAmtSum  总已付金额
     * @param lockedAmtSum   总已锁款金额
     * @param paymentAmtSum  总付款金额
     */
    public static void checkTotalAmtExcess(DynamicObject payBill, String operate, BigDecimal settledAmtSum,
                                           BigDecimal lockedAmtSum, BigDecimal paymentAmtSum) {
        // Excess means the settled plus locked total goes past the payment total in the direction
        // of the payment's sign. Example: pay 100, settled 60 and locked 50 sum to 110, which is
        // over 100, so it is excess. Pay -100 with -60 and -50 sums to -110, below -100, so also
        // excess. Pay -100 with a sum of -80 is fine.
        boolean excess = (paymentAmtSum.compareTo(BigDecimal.ZERO) >= 0 && (settledAmtSum.add(lockedAmtSum).compareTo(paymentAmtSum) > 0)) ||
                ((paymentAmtSum.compareTo(BigDecimal.ZERO) < 0) && (settledAmtSum.add(lockedAmtSum).compareTo(paymentAmtSum) < 0));
        if (excess) {
            // The code is converted only after excess is found, so an unknown operation code
            // throws from convertOp only in that case.
            String op = convertOp(operate);
            // Only converted codes that match the labels save, submit or delete throw
            // KDBizException with the bill number; any other code lets the excess pass without
            // error.
            switch (op) {
                case "save":
                case "submit":
                case "delete":
                    String desc = String.format(ResManager.loadKDString("整单“付款金额”反写上游%1$s付款计划分录“付款金额”合计值超额，无法保存/提交。", "GLPayBillPayStatusJudge_0", "fi-fr-business", new Object[0]),payBill.getString("billno"));
                    throw new KDBizException(desc);
            }
        }
    }

    /**
     * Normalises a write-back operation code. The save and submit codes and their validate forms
     * become the SAVE value, and delete validation becomes the DELETE value. Any other known code
     * comes back unchanged, while an unknown code throws KDBizException.
     */
    public static String convertOp(String operate) {
        WriteBackOperateEnum value = WriteBackOperateEnum.getTypeByVal(operate);
        if (value != null) {
            switch (value) {
                case SAVEVALIDATE:
                case SUBMITVALIDATE:
                case SAVE:
                case SUBMIT:
                    return WriteBackOperateEnum.SAVE.getValue();
                case DELETEVALIDATE:
                    return WriteBackOperateEnum.DELETE.getValue();
                default:
                    return operate;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，操作编码不正确。", "GLPayBillWriteBackTask_23", "fi-fr-business", new Object[0]));
        }
    }
}
