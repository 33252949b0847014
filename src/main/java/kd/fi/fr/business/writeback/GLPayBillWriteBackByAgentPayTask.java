/*
 * Writes the results of downstream payment bills, passed as DynamicObjects in the info array of a
 * parameter map, back to the payment-plan rows of the general-ledger payment request bills
 * (fr_glreim_paybill) they came from, and checks such write-backs before they happen.
 * writeBackPayPlan takes each info bill in turn, loads every referenced source bill once, and
 * works under locks on the source bills. For a validation operation it projects amounts and asks
 * GLPayBillPayStatusJudge for an excess message; for the pay, cancel-pay, refund, renote,
 * chargeback and cancel variants it changes the plan rows and queues the bill in savePayBill,
 * which is saved in one call at the end. Each change is recorded as a payplanwriteback sub-entry
 * row, which hasWritedBack uses to skip rows already written, and which opposite operations
 * tombstone. writeBackValidate instead groups the entry rows into DTOs per source bill and hands
 * them to GLPayBillWriteBack.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.business.dto.GLPayBillPayPlanWriteBackDTO;
import kd.fi.fr.business.dto.GLPayBillWriteBackDTO;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;

/**
 * agentpaybill
 */
public class GLPayBillWriteBackByAgentPayTask {

    private final static Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayTask.class);
    /**
     * Caller input read by parseParams and formatParam: "operate" is the operation string and
     * "info" is an Object[] whose elements are cast to DynamicObject, each holding an "entry"
     * collection of rows that point back to source bills.
     */
    private Map<String, Object> param = null;
    private Object[] info = null;
    private DynamicObjectCollection infoEntry = null;
    private String sourceEntity = null;
    /**
     * Id of the source bill now being processed; writeBackPayPlan sets it before each lock, and
     * hasWritedBack filters its query on it.
     */
    private Long sourceId = 0L;
    private Long sourceEntryId = 0L;
    /**
     * Entity name and primary key of the downstream bill now being processed, both refreshed by
     * parseParams for each info element. They are written into new write-back records and compared
     * by isNeedRemove and hasWritedBack.
     */
    private String targetEntity = null;
    private Long targetId = 0L;
    private Long targetEntryId = 0L;
    /**
     * Operation string for the whole call; the branches in writeBackPayPlan, checkIsExcessive and
     * isNeedRemove all dispatch on it, and it is stored on every new write-back record.
     */
    private String operate = null;
    private boolean isSuccess = false;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * "0" marks a write-back record as active. New records are written with this value and
     * hasWritedBack only looks for records that still carry it, so a record set to "1" by
     * setPayPlanSubEntry no longer counts as already done.
     */
    private String tombstone = "0";
    private String reason = null;

    /**
     * Only keeps the map; nothing is read until writeBackPayPlan or writeBackValidate runs. The
     * savePayBill set belongs to the instance and collects bills across the whole writeBackPayPlan
     * call.
     */
    public GLPayBillWriteBackByAgentPayTask(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 要保存的总账付款申请单集合
     */
    private Set<DynamicObject> savePayBill = new LinkedHashSet<>(16);

    /**
     * 解析参数
     */
    private void parseParams(int infoIndex) {
        // info[infoIndex] supplies the entry rows, source entity, target id and reason, so info
        // must hold at least one DynamicObject.
        info = (Object[]) param.get("info");
        operate = (String) param.get("operate");
        // The cast fails with ClassCastException if an info element is not a DynamicObject, and an
        // index beyond the array fails with ArrayIndexOutOfBoundsException.
        DynamicObject infoDyo = (DynamicObject) info[infoIndex];
        DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
        infoEntry = entry;
        sourceEntity = (String) infoDyo.get("sourcebilltype");
        // The target entity comes from the entity type of the info object, not from a field, so
        // records carry whatever entity the caller passed.
        targetEntity = infoDyo.getDataEntityType().getName();
        targetId = (Long) infoDyo.getPkValue();
        // The reason is read for every operation but only invokeReback writes it to the plan rows.
        reason = infoDyo.getString("reason");
    }

    /**
     * Returns null when every step passes without saving, a failure message from a check or a
     * missing source bill, or the save message from afterSaveData; source bills are saved once,
     * after all info bills are handled.
     */
    public String writeBackPayPlan() {
        // Called with index 0 before locking because the lock list below needs info, and operate,
        // which does not change between info elements, must be set before the loop.
        parseParams(0);
        String opResult = null;
        // Every agent-pay bill in info is written back. The source bills of all of them are locked
        // before any is loaded and stay locked until they are saved.
        List<DLock> payBillLocks = GLReimPayBillCommonHelper.lockPayBills(Arrays.stream(info)
                .flatMap(infoObj -> ((DynamicObject) infoObj).getDynamicObjectCollection("entry").stream())
                .map(row -> row.getLong("sourcebillid")).collect(Collectors.toList()));
        // Everything after the bill locks are taken is inside this try, so the finally block
        // releases them on a normal return, an early return or an exception.
        try {
            // A source bill named by several agent-pay bills is loaded once, so the write-back of
            // each builds on the ones before.
            Map<Long, DynamicObject> payBills = new HashMap<>(16);
            // Each pass reloads the fields from one info element, so the invoke methods below see
            // the entry rows, target id and reason of that element only.
            for (int infoIndex = 0; infoIndex < info.length; infoIndex++) {
                parseParams(infoIndex);
                // The capacity is only a sizing hint; the map grows as needed for the entry rows.
                LinkedHashMap<Long, DynamicObject> sourceHeadParams = new LinkedHashMap<>(info.length);
                for (DynamicObject targetEntryRow : infoEntry) {
                    // Keyed by source bill id, so each source bill is processed once for this agent-pay
                    // bill. LinkedHashMap keeps the order in which the bills first appear.
                    sourceHeadParams.put(targetEntryRow.getLong("sourcebillid"), targetEntryRow);
                }

                // 按源单逐个处理
                for (Map.Entry<Long, DynamicObject> headParam : sourceHeadParams.entrySet()) {
                    // Only the source bill id is taken from the stored row; the invoke methods
                    // read the full infoEntry of the current info bill, not this row.
                    DynamicObject paramRow = headParam.getValue();
                    sourceId = paramRow.getLong("sourcebillid");
                    // A missing source bill ends the whole call with a message, and any bills
                    // already processed are not saved.
                    DynamicObject payBill = payBills.computeIfAbsent(sourceId,
                            id -> BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill"));
                    // computeIfAbsent stores no mapping when the loader yields null, so this null
                    // check is the only place a missing bill is caught.
                    if (payBill == null) {
                        opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2",
                                "fi-fr-business", new Object[0]);
                        return opResult;
                    }

                    // The list is rebuilt on every pass; membership decides whether this operation
                    // is a pre-check or a real write-back.
                    List<String> verifyOperates = verifyOperate();
                    // The text is passed to DLock.create as the lock description and is not shown
                    // to the caller.
                    String desc =
                            String.format(ResManager.loadKDString("反写总账付款申请单：%s。", "GLPayBillWriteBackTask_5",
                                    "fi-fr-business", new Object[0]), sourceId);
                    // 1.校验单据是否可操作
                    if (verifyOperates.contains(operate)) {
                        // 加锁并发处理
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            // This per-bill lock is taken inside the bill locks from lockPayBills
                            // and is released by try-with-resources as soon as this operation on
                            // this source bill ends.
                            dLock.lock();
                            log.info(String.format(ResManager.loadKDString(
                                    "总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                    "GLPayBillWriteBackTask_7", "fi-fr-business", new Object[0]), sourceId,
                                    targetEntity, targetId, operate));
                            // Checks change no amounts and never add the bill to savePayBill, so a
                            // call that only checks saves nothing and returns null when all rows
                            // pass.
                            opResult = checkIsExcessive(payBill);
                        }
                    } else if (WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                        // 付款
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            // Each invoke method returns null, so after a real write-back the loop
                            // always goes on to the next source bill.
                            opResult = invokePaySuccess(payBill);
                        }
                    } else if (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                        // 取消付款
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeCancelPay(payBill);
                        }
                    } else if (WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                        // 冲单
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeRenote(payBill);
                        }
                    } else if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                        // 退款
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeRefund(payBill);
                        }
                    } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                        // 取消冲单
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeCancelRenote(payBill);
                        }
                    } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                        // 取消退款
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeCancelRefund(payBill);
                        }
                    } else if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(operate)) {
                        // 退票
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                                desc);) {
                            dLock.lock();
                            opResult = invokeReback(payBill);
                        }
                    }
                    // Only checkIsExcessive or a missing source bill can make opResult non-null
                    // here; the first message stops the whole call, and nothing queued earlier is
                    // saved.
                    if (opResult != null) {
                        return opResult;
                    }
                }
            }
            // Stays empty when operate is a check or matches no branch; in that case no save
            // happens and the method returns null.
            if (savePayBill.size() > 0) {
                // 执行保存并返回结果
                Object[] result = SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
                // The message depends only on whether the save returned anything, not on which
                // bills were saved.
                opResult = afterSaveData(result);

                // 申请类型为薪酬或社保的付款申请单，付款后状态为“已付款”时，下推总账收款申请单
                for (DynamicObject reimPayBill : savePayBill) {
                    // The receipt push runs on the saved in-memory objects, so billstatus here is
                    // the value set by billPayStatusJudge during this call.
                    String requestBillType = reimPayBill.getString("requestbilltype");
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                            || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                        String billStatus = reimPayBill.getString("billstatus");
                        // Both conditions must hold: the bill must now be in the paid status and
                        // the operation must be a pay, so a refund or cancel never triggers a
                        // push.
                        if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType())
                                && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                            log.info("总账付款申请单【下推总账收款申请单开始】，sourceId= " + sourceId);
                            // Runs once for each qualifying bill after the save, so a failure
                            // inside the push happens after the payment bills are already stored.
                            GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill, "pay");
                            log.info("总账付款申请单【下推总账收款申请单结束】，sourceId= " + sourceId);
                        }
                    }
                }

            }
            // Null when nothing was saved, otherwise the afterSaveData message.
            return opResult;
        } finally {
            // Releases every lock from lockPayBills, including on the early returns above.
            payBillLocks.forEach(DLock::close);
        }
    }

    /**
     * 校验单据是否可操作
     *
     * @return 需要做校验的操作
     */
    public List<String> verifyOperate() {
        // writeBackPayPlan checks operate against this list first; any value in it goes to
        // checkIsExcessive and none of the write-back branches runs.
        ArrayList<String> operates = new ArrayList<>();
        operates.add(WriteBackOperateEnum.UNSUBMITVALIDATE.getValue());// 单据可否撤销提交校验
        operates.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());// 单据可否审核校验
        operates.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());// 单据可否反审核校验
        operates.add(WriteBackOperateEnum.PAYVALIDATE.getValue());// 付款反写之前校验
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());// 取消付款反写之前校验
        operates.add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());// 退款反写之前校验
        operates.add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());// 冲单反写之前校验
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());// 取消付款反写之前校验
        operates.add(WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue());// 取消退款反写之前校验
        operates.add(WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());// 取消冲单反写之前校验
        operates.add(WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue());// 退票反写之前校验
        operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());// 作废反写之前校验
        return operates;
    }

    /**
     * 方法描述 检查 起源字段 当前 已付，锁付，未锁付 + 反写金额 是否超过 源单付款金额
     *
     * @param payBill 总账付款申请单
     * @return 校验不通过的提示，通过返回 null
     */
    private String checkIsExcessive(DynamicObject payBill) {
        // Works on the same plan rows as the write-back methods but writes nothing back to them;
        // all changed amounts stay in local variables.
        String opResult = null;
        // 初始化总账付款申请单的付款计划分录
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

        // 从入参中获取下游分录id与反写金额
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                        .collect(Collectors.toSet());
        // 过滤入参 入参中的源单分录id是否重复执行同一个操作
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        // Keyed by source entry id, so when two entry rows name the same plan row the later one
        // wins. Rows for other source bills of the same info bill also land here but match no plan
        // row id of this bill.
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                // 如果没有过滤,放入map
                map.put(sourceEntryId, row);
            }
        }

        // Plan rows not named by any remaining entry row are skipped, and the first row that fails
        // the check ends the method.
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            // The key is the payment-plan row id, which entry rows carry as sourceentryid.
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                // Pay, cancel-pay, chargeback and delete checks use e_amount; refund, renote and
                // their cancel checks use e_refundamt.
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal refundamt = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 根据操作修改已付、锁付、未锁付、未付的金额进行判定
                if (WriteBackOperateEnum.PAYVALIDATE.getValue().equals(operate)) {
                    // A pay check moves the amount from locked to settled. Example: payamount 100,
                    // lockedamt 60, settledamt 20, unsettleamt 80, e_amount 30 gives locked 30,
                    // settled 50, unsettled 50, which are then passed to the verifier.
                    lockedAmt = lockedAmt.subtract(amount);
                    settledAmt = settledAmt.add(amount);
                    unsettleAmt = unsettleAmt.subtract(amount);
                } else if (WriteBackOperateEnum.CANCELPAYVALIDATE.getValue().equals(operate)) {
                    lockedAmt = lockedAmt.add(amount);
                    settledAmt = settledAmt.subtract(amount);
                    unsettleAmt = unsettleAmt.add(amount);
                } else if (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)) {
                    // Renote and refund checks take the amount back from settled into both
                    // unsettled and unlocked. Example: settled 100, unsettled 0, unlocked 0,
                    // e_refundamt 40 gives settled 60, unsettled 40, unlocked 40.
                    settledAmt = settledAmt.subtract(refundamt);
                    unsettleAmt = unsettleAmt.add(refundamt);
                    unlockAmt = unlockAmt.add(refundamt);
                } else if (WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.subtract(refundamt);
                    unsettleAmt = unsettleAmt.add(refundamt);
                    unlockAmt = unlockAmt.add(refundamt);
                } else if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.add(refundamt);
                    unsettleAmt = unsettleAmt.subtract(refundamt);
                    unlockAmt = unlockAmt.subtract(refundamt);
                } else if (WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)) {
                    settledAmt = settledAmt.add(refundamt);
                    unsettleAmt = unsettleAmt.subtract(refundamt);
                    unlockAmt = unlockAmt.subtract(refundamt);
                } else if (WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue().equals(operate)) {// 退票
                    // Chargeback and delete checks release the amount from locked to unlocked and
                    // leave settled and unsettled as they were.
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);
                } else if (WriteBackOperateEnum.DELETEVALIDATE.getValue().equals(operate)) {// 作废
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);
                }

                // An operate not handled above reaches the verifier with the stored amounts
                // unchanged; the verifier also receives operate and returns a message or null.
                opResult =
                        GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt,
                                unsettleAmt, operate);
                if (opResult != null) {
                    return opResult;
                }
            }
        }
        // Reached when no matched row fails, including when every entry row was filtered out as
        // already written back.
        return null;
    }

    /**
     * 方法描述 调用付款成功的操作 锁付减金额，已付加金额，未付减金额
     *
     * @param payBill 总账付款申请单
     */
    private String invokePaySuccess(DynamicObject payBill) {
        // 初始化总账付款申请单的付款计划分录
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Bill totals start at zero and are summed over every plan row, changed or not, after its
        // update.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // The already-done test pairs each entry row id with its e_amount, so the same entry sent
        // again with a different amount is not treated as done.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                        .collect(Collectors.toSet());
        // Returns ids of plan rows that already hold an active pay record for the same downstream
        // bill, entry and amount; those rows are left out so repeating a call does not add the
        // amount twice.
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        // Rows are changed in place on the loaded bill, which is why the same object must be
        // reused for every info bill naming it.
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 付款成功动作 ，锁付改已付，未付减金额
                lockedAmt = lockedAmt.subtract(amount);
                // Pay moves the amount from locked to settled and lowers unsettled; unlocked is
                // unchanged. Example: locked 100, settled 0, unsettled 100, amount 100 gives
                // locked 0, settled 100, unsettled 0.
                payPlan.set("lockedamt", lockedAmt);
                settledAmt = settledAmt.add(amount);
                payPlan.set("settledamt", settledAmt);
                // Unsettled is only stored, not passed on; entry and bill status are judged from
                // locked, unlocked, settled and the planned amount.
                payPlan.set("unsettleamt", unsettleAmt.subtract(amount));

                // Row status is judged from the new values before the next row is read, so the
                // sums below use the updated amounts.
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

            }
            // Example: rows with payamount 100 and 50, after paying the first in full from above
            // and with the second already settled at 50, give settled 150, locked 0, payment 150
            // for the bill status.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        // The bill-level status is recomputed from the totals of all rows after every write-back.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The set keeps one element per loaded bill, so a bill written by several info bills is
        // saved once.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 方法描述 调用 取消付款操作 锁付加金额，已付减金额，未付加金额
     *
     * @param payBill 总账付款申请单
     */
    private String invokeCancelPay(DynamicObject payBill) {
        // 初始化总账付款申请单的付款计划分录
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Same flow as invokePaySuccess with the amount movements reversed.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Already-done rows are those with an active cancel-pay record for the same downstream
        // entry and amount.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 取消付款 ，锁付，未付加金额，已付减金额
                lockedAmt = lockedAmt.add(amount);
                // Cancel-pay moves the amount from settled back to locked and raises unsettled.
                // Example: locked 0, settled 100, unsettled 0, amount 100 gives locked 100,
                // settled 0, unsettled 100.
                payPlan.set("lockedamt", lockedAmt);
                settledAmt = settledAmt.subtract(amount);
                payPlan.set("settledamt", settledAmt);
                payPlan.set("unsettleamt", unsettleAmt.add(amount));

                // setPayPlanSubEntry below tombstones the earlier pay record for this downstream
                // entry, so a later pay of the same amount is no longer reported as already done.
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        // The bill status is restated from the new totals, so a fully paid bill can drop back
        // after a cancel.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 方法描述 调用 冲单操作 已付减金额，未付加金额，未锁付加金额，已冲标识置为1
     *
     * @param payBill 总账付款申请单
     */
    private String invokeRenote(DynamicObject payBill) {
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Renote reads e_refundamt instead of e_amount, both for the already-done test and for the
        // amount applied.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_refundamt")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }
        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                // A null e_refundamt fails at the first arithmetic call below.
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 冲单 ，减已付，加未付，加未锁付
                settledAmt = settledAmt.subtract(amount);
                // Renote takes the amount out of settled and adds it to unsettled and unlocked;
                // locked is unchanged. Example: settled 100, unsettled 0, unlocked 0, amount 30
                // gives settled 70, unsettled 30, unlocked 30.
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.add(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockAmt", unlockAmt);

                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

                // 冲单金额不为零则已冲标识为1
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // A zero amount still changes nothing and still gets a record, but does not
                    // set the row flag; the bill flag below is set either way.
                    payPlan.set("renote", "1");
                }
            }
            // Totals include locked so bill status sees money still locked on rows this operation
            // did not touch.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        // Bill status comes first; the refund-or-renote flag is set afterwards and does not feed
        // into it.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // 总单冲项单选/退款标识-是
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * @param payBill 总账付款申请单
     * @description 调用 退票操作 锁付减金额，未锁付加金额
     */
    private String invokeReback(DynamicObject payBill) {
        // 初始化总账付款申请单的付款计划分录
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Chargeback uses e_amount; already-done rows are those with an active chargeback record
        // for the same downstream entry and amount.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 退票，减锁付，加未锁付
                lockedAmt = lockedAmt.subtract(amount);
                // Chargeback releases the amount from locked to unlocked; settled and unsettled
                // stay. Example: locked 80, unlocked 20, amount 80 gives locked 0, unlocked 100.
                payPlan.set("lockedamt", lockedAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockAmt", unlockAmt);

                // The reback flag and the reason of this agent-pay bill are written to every matched row,
                // whatever the amount.
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

                // 已退票标识要打勾
                payPlan.set("reback", "1");
                // 退票原因要记录到付款申请单的付款计划行上
                payPlan.set("rebackdesc", reason);
            }
            // No opposite operation tombstones chargeback records in isNeedRemove, so they stay
            // active.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        // No bill-level flag is set for chargeback; only the row flags and totals change.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 方法描述 调用 退款操作 已付减金额，未付加金额，未锁付加金额，已退款标识置为1
     *
     * @param payBill 总账付款申请单
     */
    private String invokeRefund(DynamicObject payBill) {
        // 初始化总账付款申请单的付款计划分录
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Refund follows the same amount movement as invokeRenote and differs only in the flag it
        // sets.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_refundamt")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 退款 ，减已付，加未付，加未锁付
                settledAmt = settledAmt.subtract(amount);
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.add(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.add(amount);
                payPlan.set("unlockAmt", unlockAmt);

                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

                // 退款金额不为零则已退款标识为1
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: amount 25 sets the flag; amount 0 leaves it as it was.
                    payPlan.set("refund", "1");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The bill flag is set even when every matched refund amount is zero.
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 方法描述 调用 取消冲单操作 已付加金额，未付减金额，未锁付减金额，无有效冲单记录时已冲标识置为0
     *
     * @param payBill 总账付款申请单
     */
    private String invokeCancelRenote(DynamicObject payBill) {
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Cancel-renote reverses invokeRenote; already-done rows are those with an active
        // cancel-renote record for the same downstream entry and refund amount.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_refundamt")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 取消冲单 ，加已付，减未付，减未锁付
                settledAmt = settledAmt.add(amount);
                // Example: after a renote of 30 on a row with settled 70, unsettled 30, unlocked
                // 30, cancelling 30 gives back settled 100, unsettled 0, unlocked 0.
                payPlan.set("settledamt", settledAmt);
                unsettleAmt = unsettleAmt.subtract(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.subtract(amount);
                payPlan.set("unlockAmt", unlockAmt);

                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

                // 中间表已无有效冲单记录时，已冲标识置为0
                if (!isRenote(payPlan)) {
                    // isRenote runs after setPayPlanSubEntry has tombstoned the matching renote
                    // record, so the flag is cleared only when no other active non-zero renote
                    // record remains on the row.
                    payPlan.set("renote", "0");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        // Status is restated before the flags are cleared, matching the order used in the other
        // write-back methods.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // 总单冲项单选标识根据分录枚举值回填（要查分录值）
        if (!isRefundOrRenote(payPlanEntry)) {
            // The bill flag is cleared only when no plan row, matched or not, still has its refund
            // or renote flag set.
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 方法描述 调用 取消退款操作 已付加金额，未付减金额，未锁付减金额，无有效退款记录时已退款标识置为0
     *
     * @param payBill 总账付款申请单
     */
    private String invokeCancelRefund(DynamicObject payBill) {
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        // Cancel-refund reverses invokeRefund with the same already-done test on e_refundamt.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts =
                infoEntry.stream().map(row -> new Tuple2<>((Long) row.getPkValue(), (BigDecimal) row.get("e_refundamt")))
                        .collect(Collectors.toSet());
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        for (DynamicObject row : infoEntry) {
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();
            if (map.containsKey(entryId)) {
                Long targetEntryId = (Long) map.get(entryId).getPkValue();
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_refundamt");
                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                // 取消退款 ，加已付，减未付，减未锁付
                settledAmt = settledAmt.add(amount);
                payPlan.set("settledamt", settledAmt);
                // Example: a row with settled 75, unsettled 25, unlocked 25 after a refund of 25
                // returns to settled 100, unsettled 0, unlocked 0.
                unsettleAmt = unsettleAmt.subtract(amount);
                payPlan.set("unsettleamt", unsettleAmt);
                unlockAmt = unlockAmt.subtract(amount);
                payPlan.set("unlockAmt", unlockAmt);

                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);

                // 下游与源单分录关联的中间表 需要单独维护
                setPayPlanSubEntry(payPlan, targetEntryId, amount);

                // 中间表已无有效退款记录时，已退款标识置为0
                if (!isRefund(payPlan)) {
                    // As in cancel-renote, the flag clears only when no active non-zero refund
                    // record is left after the opposite record was tombstoned.
                    payPlan.set("refund", "0");
                }
            }
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));

        }

        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // 总单冲项单选标识根据分录枚举值回填（要查分录值）
        if (!isRefundOrRenote(payPlanEntry)) {
            // A row still flagged for renote keeps the bill flag at "1" even after all refunds are
            // cancelled.
            payBill.set("refundornote", "0");
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 计划反写情况表新增一行
     *
     * @param payPlan  总账付款申请单的付款计划分录
     * @param targetEntryId 入参参数中拿取的分录id
     * @param amount   金额
     */
    private void setPayPlanSubEntry(DynamicObject payPlan, Long targetEntryId, BigDecimal amount) {
        // Appends one record per matched plan row and operation, after tombstoning the earlier
        // records that this operation cancels out.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            // Old records are compared with the current downstream bill, entry and operation
            // through isNeedRemove; rows of other downstream bills are never touched.
            if (isNeedRemove(dynObj.getString("targetentity"),
                    dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"),
                    targetEntryId)) {
                // Tombstoned records stay in the collection and are saved with the bill; they are
                // only ignored by hasWritedBack, isRenote and isRefund.
                dynObj.set("tombstone", "1");
            }
        }
        // The new record is appended after the scan, so it is never compared with itself.
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        // The time comes from the server clock when the record is built, not from the downstream
        // bill.
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        // Always written as active, so the next identical call finds this record and skips the
        // row.
        payPlanSub.set("tombstone", tombstone);

    }

    private void setPayPlanSubEntry(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            if (isNeedRemove(dynObj.getString("targetentity"),
                    dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"),
                    targetEntryId)) {
                dynObj.set("tombstone", "1");
            }
        }
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        payPlanSub.set("tombstone", tombstone);
    }

    /**
     * 判断中间表中的旧记录是否需要置为作废
     *
     * @param targetEntity,
     *            targetId, targetEntryid, operate, inputTargetEntryid
     * @return boolean
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate,
                                 Long inputTargetEntryid) {
        // 下游单据及分录一致，且当前操作与旧记录操作相抵时作废旧记录
        boolean firstCompare =
                (this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId)) && inputTargetEntryid.equals(
                        targetEntryid);
        // All three of entity, id and entry must match; the entry id comes from the current entry
        // row, so records from other entries of the same downstream bill are kept.
        if (firstCompare) {
            // The pairs are symmetric: cancel-pay cancels an earlier pay and a new pay cancels an
            // earlier cancel-pay, so only the latest of the two stays active. The same holds for
            // renote and refund with their cancels.
            if (WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate) && WriteBackOperateEnum.PAY.getValue()
                    .equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELPAY
                    .getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "save".equals(operate)
                    || WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "submit".equals(operate)) {
                // A pay also tombstones records whose operation is the string save or submit for
                // the same downstream entry.
                return true;
            } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.RENOTE
                    .getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate) && WriteBackOperateEnum.REFUND
                    .getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.RENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELRENOTE
                    .getValue().equals(operate)) {
                return true;
            } else if (WriteBackOperateEnum.REFUND.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELREFUND
                    .getValue().equals(operate)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 判断源单是否已执行过，即源单目标字段已存在数据
     *
     * @return boolean
     */
    private boolean hasWritedBack() {
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
        return QueryServiceHelper.exists("fr_glreim_paybill",
                new QFilter[]{idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil});
    }

    /**
     * 判断源单是否已执行过，即源单目标字段已存在数据
     *
     * @param set 下游分录id与反写金额
     * @return 已反写过的付款计划分录id
     */
    private Set<Long> hasWritedBack(Set<Tuple2<Long, BigDecimal>> set) {
        // Returns payment-plan row ids, not downstream ids, so callers compare it with each entry
        // row's sourceentryid. An empty input gives no chunks and no query, and the result is
        // empty.
        Set<Long> returnSet = new HashSet<>(set.size());

        // Chunks of at most 1000 pairs keep each OR condition bounded; 2500 pairs are queried in
        // three passes of 1000, 1000 and 500.
        List<Set<Tuple2<Long, BigDecimal>>> sets = splitSet(set, 1000);
        for (Set<Tuple2<Long, BigDecimal>> chunk : sets) {
            QFilter idFil = new QFilter("id", "=", sourceId);
            QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
            QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
            QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
            QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
            // Starts from a condition that is always false so the OR of the pairs below alone
            // decides the match.
            QFilter filter = new QFilter("1", "!=", 1);
            for (Tuple2<Long, BigDecimal> targetEntryAmount : chunk) {
                QFilter targetEntryFil =
                        new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryAmount.t1);
                QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", targetEntryAmount.t2);
                // The pair conditions are combined through and/or calls on the filter objects
                // themselves, giving (1 != 1) OR (entry 11 AND amount 30) OR (entry 12 AND amount
                // 20) for two entry rows.
                targetEntryFil.and(amountFil);
                filter.or(targetEntryFil);
            }
            // The id, target entity, target id, operation and tombstone conditions apply to every
            // chunk; only the entry-and-amount pairs differ between passes.
            try (DataSet dataSet =
                    QueryServiceHelper.queryDataSet("hasWritedBack", "fr_glreim_paybill",
                            "paymentplan.id", new QFilter[]{idFil, targetEntityFil, targetIdFil, filter, operateFil,
                                    tombstoneFil}, null)) {
                for (Row row : dataSet) {
                    // Ids found in several chunks go into the set once.
                    Long entryid = row.getLong("paymentplan.id");
                    returnSet.add(entryid);
                }
            }
        }
        return returnSet;
    }

    /**
     * Chunks are filled in the order the set iterates; for a HashSet that order is not defined.
     */
    private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
        List<Set<T>> chunks = new ArrayList<>();
        int count = 0;
        Set<T> currentChunk = new HashSet<>(chunkSize);

        for (T element : originalSet) {
            currentChunk.add(element);
            count++;

            // The count is checked after adding, so exactly 2000 elements give two full chunks and
            // no empty third one.
            if (count % chunkSize == 0) {
                chunks.add(currentChunk);
                // A chunk is closed once it holds chunkSize elements; the next one starts empty.
                currentChunk = new HashSet<>();
            }
        }

        // 处理剩余未满足 chunkSize 的元素
        if (!currentChunk.isEmpty()) {
            // A partial last chunk is kept; an empty input returns an empty list.
            chunks.add(currentChunk);
        }

        return chunks;
    }

    /**
     * 判断源单分录已退款或已冲单标识是否被选择
     *
     * @param payPlanEntry
     * @return boolean
     */
    private boolean isRefundOrRenote(DynamicObjectCollection payPlanEntry) {
        // Reads the row flags as booleans, so the "1" and "0" values set by the write-back methods
        // count as true and false.
        for (DynamicObject payPlan : payPlanEntry) {
            // Stops at the first flagged row; an empty plan collection gives false.
            if (payPlan.getBoolean("refund") || payPlan.getBoolean("renote")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断源单分录是否还存在中间单据为已冲操作
     *
     * @param payPlan
     * @return boolean
     */
    private boolean isRenote(DynamicObject payPlan) {
        // Looks only at records already on the in-memory row, including the ones tombstoned and
        // added during this call.
        DynamicObjectCollection payPlanSubEntry =
                payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            // The operation is compared with the literal string renote, and zero or null amounts
            // do not count as an active renote.
            if (StringUtils.equals("renote", subEntry.getString("operate")) && !subEntry.getBoolean("tombstone")
                    && subEntry.get("amount") != null
                    && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断源单分录是否还存在中间单据为退款操作
     *
     * @param payPlan
     * @return boolean
     */
    private boolean isRefund(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry =
                payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            // Same rule as isRenote, with the literal string refund.
            if (StringUtils.equals("refund", subEntry.getString("operate")) && !subEntry.getBoolean("tombstone")
                    && subEntry.get("amount") != null
                    && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 方法描述 根据保存结果，给出操作后的消息字样
     *
     * @param saveResult
     * @return java.lang.String
     */
    private String afterSaveData(Object[] saveResult) {
        // A null or empty save result gives the failure message; both messages include the
        // operation string.
        if (saveResult != null && saveResult.length > 0) {
            return String.format(
                    ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business",
                            new Object[0]), operate);

        } else {
            String msg = String.format(
                    ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business",
                            new Object[0]), operate);
            return msg;
        }
    }

    /**
     * 提供走校验点的校验方法
     */
    public String writeBackValidate() {
        // opResult is never assigned, so the method returns null; bad input shows up as a
        // KDBizException from formatParam.
        String opResult = null;
        List<GLPayBillWriteBackDTO> paramList = formatParam();
        GLPayBillWriteBack glPayBillWriteBack = new GLPayBillWriteBack();
        // Checking is left to GLPayBillWriteBack.invokeWrite, which receives one DTO per source
        // bill.
        glPayBillWriteBack.invokeWrite(paramList);
        return opResult;
    }

    /**
     * 格式化参数
     *
     * @return 按源单汇总的反写参数
     */
    private List<GLPayBillWriteBackDTO> formatParam() {
        // Throws on null param, empty operate, empty info, or any entry row with missing data, and
        // otherwise returns one DTO per source bill id.
        List<GLPayBillWriteBackDTO> list = new ArrayList<>(10);
        if (param == null) {
            log.error(GLPayBillWriteBackRefundRenote.class + ".writeBackPayPlan4RefundRenote() exception" + ", "
                    + "param == null");
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，接口入参为空。",
                    "GLPayBillWriteBackByAgentPayTask_1", "fi-fr-business", new Object[]{}));
        }
        // The whole parameter map is serialized to JSON only for the log line.
        String paramStr = SerializationUtils.toJsonString(param);
        log.info("下游单据反写总账付款申请单，入参param：" + paramStr);

        // Missing values in single rows are collected here so one exception reports every bad row,
        // one message per line.
        StringBuilder errorBuilder = new StringBuilder();
        // Keyed by the source bill id as a string; entry rows from several info bills that name
        // the same source bill are merged into one DTO.
        Map<String, GLPayBillWriteBackDTO> map = new HashMap<>(16);

        String operate = (String) param.get("operate");
        Object[] info = (Object[]) param.get("info");
        if (!StringUtils.isEmpty(operate) && !(info == null || info.length == 0)) {
            for (Object infoObj : info) {
                DynamicObject agentPay = (DynamicObject) infoObj;
                // Read before the entry check, so a bill with no rows still fails with the
                // empty-entry message, not a missing-id error.
                long agentPayId = agentPay.getLong("id");
                DynamicObjectCollection entrys = agentPay.getDynamicObjectCollection("entry");
                // Unlike the row checks below, an empty entry stops processing at once.
                if (CollectionUtils.isEmpty(entrys)) {
                    throw new KDBizException(ResManager.loadKDString("分录不能为空。", "GLPayBillWriteBackTask_10",
                            "fi-fr-business", new Object[0]));
                }
                // 可以取分录
                for (DynamicObject entry : entrys) {
                    long entryid = entry.getLong("id");
                    long sourceentryid = entry.getLong("sourceentryid");
                    BigDecimal amount = entry.getBigDecimal("e_amount");
                    long sourcebillid = entry.getLong("sourcebillid");
                    String payeeacctbank = entry.getString("payeeacctbank");
                    int seq = entry.getInt("seq");

                    // Stays 0 when the row has no payee bank.
                    long payeeBankId = 0;
                    DynamicObject payeebank = entry.getDynamicObject("payeebank");
                    if (payeebank != null) {
                        payeeBankId = payeebank.getLong("id");
                    }
                    // A row with source entry id 0 or a null amount still goes into a DTO, but the
                    // collected message makes the method throw after the loop.
                    if (sourceentryid == 0) {
                        errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款申请单异常，源单分录id为空。",
                                "GLPayBillWriteBackByAgentPayTask_2", "fi-fr-business",
                                new Object[0])).append("\n");
                    }
                    if (amount == null) {
                        errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款申请单异常，金额为空。",
                                "GLPayBillWriteBackByAgentPayTask_3", "fi-fr-business",
                                new Object[0])).append("\n");
                    }
                    // Without a source bill id the row cannot be grouped, so it is skipped after
                    // its error is recorded.
                    if (sourcebillid == 0) {
                        errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款申请单异常，源单id为空。",
                                "GLPayBillWriteBackByAgentPayTask_4", "fi-fr-business",
                                new Object[0])).append("\n");
                        continue;
                    }
                    GLPayBillWriteBackDTO billWriteBackDTO = map.get(String.valueOf(sourcebillid));
                    if (billWriteBackDTO == null) {
                        // The DTO takes the id of the first info bill that names this source bill.
                        // Example: bill 1 with rows for sources 100 and 200, then bill 2 with a
                        // row for source 100, gives two DTOs, both with target id 1, source 100
                        // holding two plan rows.
                        billWriteBackDTO = new GLPayBillWriteBackDTO();
                        billWriteBackDTO.setOperate(operate);
                        billWriteBackDTO.setSourceId(sourcebillid);
                        billWriteBackDTO.setTargetId(agentPayId);
                        // The target entity is fixed here, unlike writeBackPayPlan, which takes it
                        // from the entity type of the info object.
                        billWriteBackDTO.setTargetEntity("cas_agentpaybill");

                        List<GLPayBillPayPlanWriteBackDTO> payPlans = new ArrayList<>(10);
                        GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();

                        payPlanWriteBackVo.setAmount(amount);
                        payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                        payPlanWriteBackVo.setTargetEntryId(entryid);
                        payPlanWriteBackVo.setPayeebank(payeeBankId);
                        payPlanWriteBackVo.setPayeebanknum(payeeacctbank);
                        // The row sequence is stored as a string.
                        payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));

                        payPlans.add(payPlanWriteBackVo);
                        billWriteBackDTO.setPayplans(payPlans);
                        map.put(String.valueOf(sourcebillid), billWriteBackDTO);
                    } else {
                        GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = new GLPayBillPayPlanWriteBackDTO();

                        payPlanWriteBackVo.setAmount(amount);
                        payPlanWriteBackVo.setSourceEntryId(sourceentryid);
                        payPlanWriteBackVo.setTargetEntryId(entryid);
                        payPlanWriteBackVo.setPayeebank(payeeBankId);
                        payPlanWriteBackVo.setPayeebanknum(payeeacctbank);
                        payPlanWriteBackVo.setTargetEntrySeq(String.valueOf(seq));

                        // Later rows for an existing source bill are appended to the same plan
                        // list, keeping their input order.
                        billWriteBackDTO.getPayplans().add(payPlanWriteBackVo);
                    }
                }
            }
            // Thrown only after every row of every info bill has been examined.
            if (errorBuilder.length() > 0) {
                throw new KDBizException(errorBuilder.toString());
            }
            // Built from HashMap values, so the order of the DTOs does not follow the input.
            list.addAll(map.values());
            return list;
        } else {
            // Covers an empty operate as well as a null or empty info array.
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，接口入参为空。",
                    "GLPayBillWriteBackByAgentPayTask_1", "fi-fr-business", new Object[]{}));
        }
    }
}
