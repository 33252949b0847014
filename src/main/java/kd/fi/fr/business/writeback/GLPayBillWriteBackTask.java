/*
 * Applies write-backs from downstream documents onto the payment plan entries of
 * "fr_glreim_paybill" bills, or only checks whether those write-backs would stay within the
 * planned amounts. writeBack locks the source bills, loads each one and picks a handler by the
 * operate value. Validation operations go to checkIsExcessive, which only computes and checks. The
 * other operations go to an invoke* method, which shifts amounts between the locked/unlocked and
 * settled/unsettled fields of each matching entry, appends a write-back record, recomputes entry
 * and bill payment status through GLPayBillPayStatusJudge and queues the bill in savePayBill,
 * which is saved once at the end. The per-item instance fields carry the current parameter into
 * hasWritedBack, setPayPlanSubEntry and isNeedRemove, so each of those must run only after the
 * fields are set. writeBackValidate is a separate path that folds the same parameter list into
 * DTOs grouped by source bill and hands them to GLPayBillWriteBack.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Holds per-call state in instance fields, and savePayBill is only ever added to, so each instance
 * serves the calls made on one parameter list.
 */
public class GLPayBillWriteBackTask {

    private static final Log log = LogFactory.getLog(GLPayBillWriteBackTask.class);

    /**
     * Each map describes one downstream entry, with the keys listed in the constructor doc; the
     * whole list is scanned again for every plan entry of every bill.
     */
    private List<Map<String, Object>> paramList = null;
    private String sourceEntity = null;
    /**
     * Set from the "sourcepk" of the head parameter being processed; read by hasWritedBack's id
     * filter and by every log line.
     */
    private Long sourceId = 0L;
    /**
     * Overwritten for each parameter map inside the nested loops and compared with the pk of each
     * plan entry to decide whether that entry is affected.
     */
    private Long sourceEntryId = 0L;
    /**
     * Taken only from the first map in parseParams, so one value is used for every duplicate check
     * and every new write-back record in the call.
     */
    private String targetEntity = null;
    /**
     * Taken from the first map by parseParams but not read anywhere in the shown code.
     */
    private Long targetId = 0L;
    /**
     * Overwritten for each parameter map together with sourceEntryId; it is part of the duplicate
     * key in hasWritedBack and of the match in isNeedRemove.
     */
    private Long targetEntryId = 0L;
    /**
     * Set per head parameter; after the loop it still holds the last head parameter's value, which
     * afterSaveData and the push-down check read.
     */
    private String operate = null;
    // 对应分录付款 退回 重申的金额，当操作是付款的时候，存放到付款明细的已付款金额属性中：settledamt
    // 当操作是退回或者重申，存放到付款明细的已付款金额、未付款金额属性中：settledamt unsettleamt
    private BigDecimal amount = BigDecimal.ZERO;
    // 是否作废，初始化为未作废
    private String tombstone = "0";

    /**
     * @param paramList
     *            参数格式： key="sourceentity" key="targetentity" key="sourcepk" key="targetpk"
     *            key="sourceentrypk" key="targetentrypk" key="operate" key="amount" key="refundamt"
     *            key="reason" key="info"
     */
    public GLPayBillWriteBackTask(List<Map<String, Object>> paramList) {
        // Stores the list without reading it; nothing is parsed until writeBack or
        // writeBackValidate runs.
        this.paramList = paramList;
    }

    // 保存单据
    private List<DynamicObject> savePayBill = new ArrayList<>(16);

    /**
     * 解析参数值
     */
    private void parseParams() {
        // Only the first map is read, so an empty list makes get(0) throw before any bill is
        // touched.
        Map<String, Object> paramMap = paramList.get(0);
        sourceEntity = (String)paramMap.get("sourceentity");
        targetEntity = (String)paramMap.get("targetentity");
    }

    /**
     * 处理参数
     * @return
     */
    public String writeBack() {
        // 先获取入参 赋值给sourceEntity、targetEntity
        parseParams();
        // 处理返回信息opResult
        String opResult = null;
        // 将paramList中的Map对象转换为一个LinkedHashMap，
        // 以sourcepk作为键值，同一源单只保留一条参数
        LinkedHashMap<String, Map<String, Object>> headParams = new LinkedHashMap<>(paramList.size());
        // Keying by sourcepk means later maps for the same bill replace the stored map but keep
        // its first position, e.g. maps for bills A, B, A give two iterations, A then B, with A's
        // operate and targetpk taken from the third map.
        for (Map<String, Object> map : paramList) {
            // A map without "sourcepk" makes toString throw, so every map must carry it.
            headParams.put(map.get("sourcepk").toString(), map);
        }
        // Every source bill is locked before it is loaded and stays locked until it is saved, so a
        // write-back that lands at the same time waits and then loads what this one saved.
        List<DLock> payBillLocks = GLReimPayBillCommonHelper.lockPayBills(
                paramList.stream().map(map -> (Long) map.get("sourcepk")).collect(Collectors.toList()));
        // The finally block releases every lock from lockPayBills, including when a bill is
        // missing or a validation returns early.
        try {
            // 遍历处理后的参数列表headParams，headParam表示一条参数（映射数据）
            for (Map.Entry<String, Map<String, Object>> headParam : headParams.entrySet()) {
                // 一条参数数据
                Map<String, Object> paramMap = headParam.getValue();
                // 将参数映射表数据（为了方便使用取对应属性值的方式）
                sourceId = (Long)paramMap.get("sourcepk");// 总账付款申请单id
                // Read per head parameter, so the target id used in duplicate checks and new
                // records is that of the last map kept for this bill.
                targetId = (Long)paramMap.get("targetpk");// 下游单据id
                // The operate of the kept map decides the branch below for every parameter of this
                // bill.
                operate = (String)paramMap.get("operate");// 操作
                // 根据总账付款申请单id加载单据
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
                // A missing bill ends the whole call with a message; bills queued in earlier
                // iterations are then not saved, because the save step is never reached.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2", "fi-fr-business");
                    return opResult;
                }
                // 总账付款申请单 校验
                List<String> verifyOperates = verifyOperate();
                // 分布式锁描述，按总账付款申请单sourceId加锁
                String desc = String.format(ResManager.loadKDString("反写总账付款申请单：%s。", "GLPayBillWriteBackTask_5", "fi-fr-business"), sourceId);
                // Validation operations never change the bill or queue it; each other operate
                // value matches at most one branch, and a value matching none leaves opResult as
                // it was and the bill untouched.
                if (verifyOperates.contains(operate)) {
                    // 校验类操作，加分布式锁
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        // 加锁
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // 校验超下推
                        opResult = checkIsExcessive(payBill);
                    }
                } else if (WriteBackOperateEnum.PAY.getValue().equals(operate)) {// 如果是总账付款单付款
                    // Every operation on the same source bill uses the same lock key, so validations
                    // and updates for one bill run one at a time. The lock taken above for the whole
                    // call is still held here, so the bill stays locked until it is saved.
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        // Blocks until this bill's lock is held; try-with-resources releases it
                        // when the branch ends, before the bill is saved at the end of writeBack.
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Moves the paid amount from locked to settled on each matching entry and
                        // queues the bill.
                        opResult = invokePaySuccess(payBill);
                    }
                } else if (WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Reverses pay: the amount goes from settled back to locked and unsettled
                        // rises again.
                        opResult = invokeCancelPay(payBill);
                    }
                } else if (WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Renote reads "refundamt" rather than "amount" and moves it from settled
                        // back to unsettled and unlocked.
                        opResult = invokeRenote(payBill);
                    }
                } else if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Refund does the same arithmetic as renote but marks the "refund" flag
                        // instead of "renote".
                        opResult = invokeRefund(payBill);
                    }
                } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Adds the renote amount back to settled and clears the entry flag once no
                        // live renote record remains.
                        opResult = invokeCancelRenote(payBill);
                    }
                } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Adds the refund amount back to settled and clears the entry flag once no
                        // live refund record remains.
                        opResult = invokeCancelRefund(payBill);
                    }
                } else if (WriteBackOperateEnum.CHARGEBACK.getValue().equals(operate)) {
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        log.info(String.format(ResManager
                                .loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始执行操作：" + operate,
                                        "GLPayBillWriteBackTask_7", "fi-fr-business"),
                                sourceId, targetEntity, targetId, operate));
                        // Chargeback goes to invokeReback, which moves the amount from locked to
                        // unlocked and leaves the settled figures unchanged.
                        opResult = invokeReback(payBill);
                    }
                }
                // 有错误信息则直接返回
                if (opResult != null) {
                    // Of the handlers, only checkIsExcessive can return a message; every invoke*
                    // method returns null, so this exit is taken for validation failures.
                    return opResult;
                }
            }

            // Validation-only calls queue nothing, so they skip the save and return null once all
            // checks pass.
            if (savePayBill.size() > 0) {
                // 【重要】保存单据
                Object[] result =
                        SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[] {}));
                // After a save, opResult is always a success or failure text, so the caller gets a
                // non-null message even on success.
                opResult = afterSaveData(result);

                // 工资申请类、社保申请类的总账付款申请单付款完成后，下推总账收款申请单
                for (DynamicObject reimPayBill : savePayBill) {
                    // Checks every saved bill, so one call can push several bills.
                    String requestBillType = reimPayBill.getString("requestbilltype");
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                            || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                        String billStatus = reimPayBill.getString("billstatus");
                        // 单据状态为已付款 && 该付款申请单是付款操作
                        if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType()) && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                            log.info("总账付款申请单【下推总账收款申请单开始】，sourceId= " + sourceId);
                            // Runs after the save, so the push reads a bill whose new payment
                            // status is already stored.
                            GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill, "pay");
                            log.info("总账付款申请单【下推总账收款申请单结束】，sourceId= " + sourceId);
                        }
                    }
                }
            }
            // Null here means every validation passed, or that no bill was queued because every
            // item was already written back.
            return opResult;
        } finally {
            // Runs on every exit path, including exceptions thrown by the save or the push.
            payBillLocks.forEach(DLock::close);
        }
    }

    /**
     * 获取校验类操作列表
     * @return
     */
    public List<String> verifyOperate() {
        // 总账付款申请单 校验类操作集合
        ArrayList<String> operates = new ArrayList<String>();
        // Rebuilt on each call. The unsubmit, audit and unaudit variants have no amount branch in
        // checkIsExcessive, so they reach the excess check with the entry's stored amounts
        // unchanged.
        operates.add(WriteBackOperateEnum.UNSUBMITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());

        operates.add(WriteBackOperateEnum.PAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
        return operates;
    }

    // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
    private boolean hasWritedBack() {
        // 过滤器
        QFilter idFil = new QFilter("id", "=", sourceId);
        // Every filter is on the write-back sub-entry of this bill, matching target entity, target
        // id, target entry id, operate, exact amount and a tombstone of "0".
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
        // The query reads stored data, so it sees records saved by earlier calls but not the
        // unsaved changes of this one. Example: pay 60, cancel pay 60, then pay 60 again for the
        // same entry; the second pay voided the first pay record, so no live pay record exists and
        // the third call proceeds.
        return QueryServiceHelper.exists("fr_glreim_paybill",
                new QFilter[] { idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil, amountFil, tombstoneFil });
    }

    // 判断付款申请单的付款明细是否存在重申或退回的
    private boolean isRefundOrRenote(DynamicObjectCollection payPlanEntry) {
        // Reads the in-memory entry flags, so it reflects the flag changes just made by the cancel
        // handlers.
        for (DynamicObject payPlan : payPlanEntry) {
            if (payPlan.getBoolean("refund") || payPlan.getBoolean("renote")) {
                return true;
            }
        }
        return false;
    }

    // 判断付款明细是否还存在重申的写回记录
    private boolean isRenote(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            // True while the entry still has a non-voided "renote" record with a non-zero amount;
            // a record with a null or zero amount does not count.
            if (StringUtils.equals("renote", subEntry.getString("operate"))
                    && subEntry.getBoolean("tombstone") == false
                    && subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    // 判断付款明细是否还存在退回的写回记录
    private boolean isRefund(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        for (DynamicObject subEntry : payPlanSubEntry) {
            // Same test as isRenote, for records whose operate is "refund".
            if (StringUtils.equals("refund", subEntry.getString("operate"))
                    && !subEntry.getBoolean("tombstone")
                    && subEntry.get("amount") != null && BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * 校验总账付款申请单各付款明细在本次操作后是否超额
     */
    private String checkIsExcessive(DynamicObject payBill) {
        // Checks only in memory: amounts are computed into locals and passed to
        // GLPayBillExcessVerify, and the bill is never changed.
        log.info(String.format(ResManager.loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始校验：" + operate,
                "GLPayBillWriteBackTask_8", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
        // 处理返回结果
        String opResult = null;
        // 【总账付款申请单付款明细】 对付款申请单分录进行循环
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // Each plan entry is checked against every parameter map, so the duplicate query runs once
        // per entry and map pair.
        int len = payPlanEntry.size();
        // 循环付款申请单
        for (int i = 0; i < len; i++) {
            // 源单分录
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // Sets the shared fields so that hasWritedBack below checks this parameter's key.
                sourceEntryId = (Long)paramMap.get("sourceentrypk");// 源单分录id
                targetEntryId = (Long)paramMap.get("targetentrypk");// 目标单据分录id
                amount = (BigDecimal)paramMap.get("amount");// 参数金额
                // Renote, refund and their cancellations use this figure; pay, cancel pay,
                // chargeback and delete use "amount".
                BigDecimal refundamt = (BigDecimal)paramMap.get("refundamt");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean hasWriteBack = hasWritedBack();
                // A duplicate ends the whole check with null, which writeBack treats as passing,
                // and the remaining parameters are not checked.
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;// 已经反写过
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    // Re-read from the entry for each parameter, so two parameters for one entry
                    // are each checked against the stored values alone, not cumulatively.
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 按操作类型计算已锁定金额、未锁定金额、已结算金额、未结算金额
                    if (WriteBackOperateEnum.PAYVALIDATE.getValue().equals(operate)) {// 付款校验
                        // Example: locked 100, settled 0, unsettled 100 and a payment of 60 give
                        // locked 40, settled 60, unsettled 40, which are then tested for excess.
                        lockedAmt = lockedAmt.subtract(amount);
                        settledAmt = settledAmt.add(amount);
                        unsettleAmt = unsettleAmt.subtract(amount);
                    } else if (WriteBackOperateEnum.CANCELPAYVALIDATE.getValue().equals(operate)) {// 撤销付款校验
                        lockedAmt = lockedAmt.add(amount);
                        settledAmt = settledAmt.subtract(amount);
                        unsettleAmt = unsettleAmt.add(amount);
                    } else if (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)) {
                        // Renote and refund move refundamt out of settled and into unsettled and
                        // unlocked; locked is not changed.
                        settledAmt = settledAmt.subtract(refundamt);
                        unsettleAmt = unsettleAmt.add(refundamt);
                        unlockAmt = unlockAmt.add(refundamt);
                    } else if (WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate)) {
                        settledAmt = settledAmt.subtract(refundamt);
                        unsettleAmt = unsettleAmt.add(refundamt);
                        unlockAmt = unlockAmt.add(refundamt);
                    } else if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
                        // The cancellations undo that move, e.g. settled 70, unsettled 30,
                        // unlocked 30 with refundamt 30 give 100, 0, 0.
                        settledAmt = settledAmt.add(refundamt);
                        unsettleAmt = unsettleAmt.subtract(refundamt);
                        unlockAmt = unlockAmt.subtract(refundamt);
                    } else if (WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)) {
                        settledAmt = settledAmt.add(refundamt);
                        unsettleAmt = unsettleAmt.subtract(refundamt);
                        unlockAmt = unlockAmt.subtract(refundamt);
                    } else if (WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue().equals(operate)) {
                        // Chargeback and delete only release the amount from locked to unlocked.
                        lockedAmt = lockedAmt.subtract(amount);
                        unlockAmt = unlockAmt.add(amount);
                    } else if (WriteBackOperateEnum.DELETEVALIDATE.getValue().equals(operate)) {
                        lockedAmt = lockedAmt.subtract(amount);
                        unlockAmt = unlockAmt.add(amount);
                    }
                    // 对总账付款申请单的各个金额字段进行校验，判断是否超额
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    // The first entry that fails ends the check with that message.
                    if (opResult != null) {// 错误
                        return opResult;
                    }
                }
            }
        }
        // Reached when no entry failed; entries with no matching parameter are never checked.
        return null;
    }

    /**
     * 付款 付款本次付款金额
     * @param payBill
     * @return
     */
    private String invokePaySuccess(DynamicObject payBill) {
        // The entries are changed in place, and the bill total sums are gathered in the same pass.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        // Each parameter is matched against every entry by pk, so parameters whose source entry is
        // not on this bill change nothing.
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // Pay uses the "amount" key, so that value is what is recorded and matched in
                // duplicate checks.
                amount = (BigDecimal)paramMap.get("amount");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                // Returns before the bill is queued, so changes already made in memory for earlier
                // parameters are not saved either.
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    lockedAmt = lockedAmt.subtract(amount);// 已锁定金额-本次付款
                    // Example: locked 100, settled 0, unsettled 100 and a payment of 60 give
                    // locked 40, settled 60, unsettled 40; unlocked is unchanged.
                    payPlan.set("lockedamt", lockedAmt);
                    settledAmt = settledAmt.add(amount);// 已结算金额 + 本次付款
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.subtract(amount);// 未结算金额 - 本次付款
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            // Summed for every entry after its parameters are applied, so changed and unchanged
            // entries both feed the bill status.
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // Logs the three totals passed to billPayStatusJudge, for tracing the status decision.
        log.info("billPayStatusJudge.payBill:"+payBill.getPkValue()+",settledAmtSum="+settledAmtSum+",totalAmountLoc="+paymentAmtSum+",lockedAmtSum"+lockedAmtSum);
        // 总账付款申请单计算单据付款状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Queued for the single save at the end of writeBack; with headParams keyed by bill, each
        // bill is queued once per call.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 撤销付款 撤销付款本次付款金额
     * @param payBill
     * @return
     */
    private String invokeCancelPay(DynamicObject payBill) {
        // Mirrors invokePaySuccess with every step inverted.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // Uses the same key as pay, so a pay and its cancellation record the same amount.
                amount = (BigDecimal)paramMap.get("amount");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    // Same early exit as in pay: nothing from this bill is queued.
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    lockedAmt = lockedAmt.add(amount);// 已锁定金额+撤销付款
                    // Example: locked 40, settled 60, unsettled 40 and a cancellation of 60 give
                    // locked 100, settled 0, unsettled 100.
                    payPlan.set("lockedamt", lockedAmt);
                    settledAmt = settledAmt.subtract(amount);// 已结算金额-撤销付款
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.add(amount);// 未结算金额+撤销付款
                    payPlan.set("unsettleamt", unsettleAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            // Read after the changes, so the bill status reflects the restored amounts.
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 总账付款申请单计算单据付款状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // The pay record voided by setPayPlanSubEntry is saved together with the new amounts.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 重申 重申本次重申金额
     * @param payBill
     * @return
     */
    private String invokeRenote(DynamicObject payBill) {
        // Renote returns settled money to the unsettled and unlocked state and marks both the
        // entry and the bill.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // The renote figure comes from "refundamt", and it is this figure that is recorded
                // and matched for duplicates.
                amount = (BigDecimal)paramMap.get("refundamt");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    settledAmt = settledAmt.subtract(amount);// 已结算金额-重申金额
                    // Example: settled 100, unsettled 0, unlocked 0 and a renote of 30 give
                    // settled 70, unsettled 30, unlocked 30; locked is unchanged.
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.add(amount);// 未结算金额+重申金额
                    payPlan.set("unsettleamt", unsettleAmt);
                    unlockAmt = unlockAmt.add(amount);// 未锁定金额+重申金额
                    // The status check below uses this local unlocked value together with the
                    // unchanged locked value.
                    payPlan.set("unlockAmt", unlockAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                    // 判断重申字段是否有金额
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        // A zero renote amount still writes a record but leaves the entry flag
                        // unchanged.
                        payPlan.set("renote", "1");
                    }
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Set whenever this handler runs, even when no entry matched or every amount was zero.
        payBill.set("refundornote", "1");
        // Queued with the new record, the amounts and both flags.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 退回 退回本次退回金额
     * @param payBill
     * @return
     */
    private String invokeReback(DynamicObject payBill) {
        // Releases locked money back to unlocked and records a reason; the settled figures are not
        // touched.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // Chargeback uses "amount", not "refundamt".
                amount = (BigDecimal)paramMap.get("amount");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // A missing reason stores null as the description.
                    String rebackdesc = (String)paramMap.get("reason");
                    // 计算
                    lockedAmt = lockedAmt.subtract(amount);// 已锁定金额-退回金额
                    // Example: locked 50, unlocked 0 and a chargeback of 50 give locked 0,
                    // unlocked 50; settled and unsettled stay as they were.
                    payPlan.set("lockedamt", lockedAmt);
                    unlockAmt = unlockAmt.add(amount);// 未锁定金额+退回金额
                    payPlan.set("unlockAmt", unlockAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                    // Set for every matched entry regardless of amount; the description is
                    // overwritten by each matching parameter, so the last one wins.
                    payPlan.set("reback", "1");
                    payPlan.set("rebackdesc", rebackdesc);
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 总账付款申请单计算单据付款状态
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Queued like the other handlers; the bill-level refund or renote flag is not touched
        // here.
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 校验退回的合法性
     * @param payBill
     * @return
     */
    @SuppressWarnings("unused")
    private String checkInvokeReback(DynamicObject payBill) {
        // Follows the same loop and early exits as checkIsExcessive, but applies only the
        // chargeback arithmetic whatever the operation.
        log.info(String.format(ResManager.loadKDString("总账付款申请单ID：" + sourceId + "下游单据类型：" + targetEntity + "ID：" + targetId + "开始校验：" + operate,
                "GLPayBillWriteBackTask_8", "fi-fr-business"), sourceId, targetEntity, targetId, operate));
        // 处理返回结果
        String opResult = null;
        // 【总账付款申请单付款明细】 对付款申请单分录进行循环
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        int len = payPlanEntry.size();
        // 循环付款申请单
        for (int i = 0; i < len; i++) {
            // 源单分录
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long)paramMap.get("sourceentrypk");// 源单分录id
                targetEntryId = (Long)paramMap.get("targetentrypk");// 目标单据分录id
                // Read from "amount", the key that invokeReback also uses.
                amount = (BigDecimal)paramMap.get("amount");// 参数金额
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean hasWriteBack = hasWritedBack();
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;// 已经反写过
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // Only locked and unlocked change; settled and unsettled are passed through as
                    // stored.
                    lockedAmt = lockedAmt.subtract(amount);// 已锁定金额-退回金额
                    unlockAmt = unlockAmt.add(amount);// 未锁定金额+退回金额
                    opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                    if (opResult != null) {// 错误
                        // The first failing entry ends the check, as in checkIsExcessive.
                        return opResult;
                    }
                }
            }
        }
        // 操作成功 返回null
        return null;
    }

    /**
     * 退回 退回金额
     * 
     * @param payBill
     * @return
     */
    private String invokeRefund(DynamicObject payBill) {
        // Same arithmetic as invokeRenote, but it marks the "refund" entry flag.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // The refunded figure comes from "refundamt".
                amount = (BigDecimal)paramMap.get("refundamt");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    settledAmt = settledAmt.subtract(amount);// 已结算金额-退回金额
                    // Example: settled 100, unsettled 0, unlocked 0 and a refund of 40 give
                    // settled 60, unsettled 40, unlocked 40.
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.add(amount);// 未结算金额+退回金额
                    payPlan.set("unsettleamt", unsettleAmt);
                    unlockAmt = unlockAmt.add(amount);// 未锁定金额+退回金额
                    payPlan.set("unlockAmt", unlockAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                    // 判断退回字段是否有金额
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        // Only a non-zero refund marks the entry.
                        payPlan.set("refund", "1");
                    }
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Set whenever this handler runs, like the renote path.
        payBill.set("refundornote", "1");
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 撤销重申 撤销重申本次重申金额
     * @param payBill
     * @return
     */
    private String invokeCancelRenote(DynamicObject payBill) {
        // Undoes a renote and clears the flags only when nothing left on the entry or the bill
        // still justifies them.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // Must equal the original renote amount for the later duplicate checks to line up,
                // since the record stores exactly this value.
                amount = (BigDecimal)paramMap.get("refundamt");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    settledAmt = settledAmt.add(amount);// 已结算金额+重申金额
                    // Example: settled 70, unsettled 30, unlocked 30 and a cancellation of 30 give
                    // settled 100, unsettled 0, unlocked 0.
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.subtract(amount);// 未结算金额-重申金额
                    payPlan.set("unsettleamt", unsettleAmt);
                    unlockAmt = unlockAmt.subtract(amount);// 未锁定金额-重申金额
                    payPlan.set("unlockAmt", unlockAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                    // 如果没有重申，则去掉重申的-标识
                    if (!isRenote(payPlan)) {
                        // Runs after setPayPlanSubEntry has voided the matching renote record.
                        // Example: renotes from two downstream bills on one entry; cancelling one
                        // leaves the other's live record, so the flag stays "1".
                        payPlan.set("renote", "0");
                    }
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Checked over all entries after their flags are updated, so the bill keeps the flag while
        // any entry still carries refund or renote.
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");// 没有退回或者重申的时候，就会去掉-退回或重申标识
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 撤销退回 撤销退回金额
     * 
     * @param payBill
     * @return
     */
    private String invokeCancelRefund(DynamicObject payBill) {
        // Undoes a refund, with the same flag handling as invokeCancelRenote but for the "refund"
        // flag.
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        // 循环使用计算
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        int len = payPlanEntry.size();
        // 总账付款申请单
        for (int i = 0; i < len; i++) {
            // 付款明细
            DynamicObject payPlan = payPlanEntry.get(i);
            // 分录id
            Long entryId = (Long)payPlan.getPkValue();
            // 循环参数
            for (Map<String, Object> paramMap : paramList) {
                // 源单分录id
                sourceEntryId = (Long)paramMap.get("sourceentrypk");
                targetEntryId = (Long)paramMap.get("targetentrypk");
                // The same "refundamt" key as the refund it cancels.
                amount = (BigDecimal)paramMap.get("refundamt");
                // 判断付款单是否已存在当前操作反写记录，避免消息重复消费
                boolean isWrited = hasWritedBack();
                if (isWrited) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。",
                            "GLPayBillWriteBackTask_6", "fi-fr-business"), targetEntity, targetEntryId));
                    return null;
                }
                // 付款申请单付款明细id  == 源单分录Id
                if (entryId.equals(sourceEntryId)) {
                    // 付款明细
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                    // 计算
                    settledAmt = settledAmt.add(amount);// 已结算金额+退回金额
                    // Example: settled 60, unsettled 40, unlocked 40 and a cancellation of 40 give
                    // settled 100, unsettled 0, unlocked 0.
                    payPlan.set("settledamt", settledAmt);
                    unsettleAmt = unsettleAmt.subtract(amount);// 未结算金额-退回金额
                    payPlan.set("unsettleamt", unsettleAmt);
                    unlockAmt = unlockAmt.subtract(amount);// 未锁定金额-退回金额
                    payPlan.set("unlockAmt", unlockAmt);
                    // 总账付款申请单【付款明细 带出 付款状态】
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // 付款明细写回记录
                    setPayPlanSubEntry(payPlan);
                    // 如果没有退回，则去掉退回的-标识
                    if (!isRefund(payPlan)) {
                        // Cleared only when isRefund finds no live non-zero refund record left
                        // after this target's record was voided.
                        payPlan.set("refund", "0");
                    }
                }
            }
            // 合计各付款明细金额
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Clears the bill flag only when no entry has either flag, so a remaining renote keeps it
        // set.
        if (!isRefundOrRenote(payPlanEntry)) {
            payBill.set("refundornote", "0");// 没有退回或者重申的时候，就会去掉-退回或重申标识
        }
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 设置 付款明细 写回记录
     * @param payPlan
     */
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        // Opposite records are voided by tombstone rather than removed, so they stay as history,
        // and hasWritedBack, which matches tombstone "0", no longer finds them.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // 与本次操作相对应的已有写回记录做作废处理
        for (Iterator<DynamicObject> it = payPlanSubEntry.iterator(); it.hasNext();) {
            DynamicObject dynObj = it.next();
            // Compares each record with the current fields; the record's amount is passed in but
            // not used in the comparison.
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"),
                    dynObj.getBigDecimal("amount"))) {
                // Voiding happens before the new record is added, so the loop never voids the
                // record written by this call.
                dynObj.set("tombstone", "1");
            }
        }
        // 新增本次写回记录
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        // Every new record takes its key values from the instance fields, so they must hold the
        // current parameter's values at this point.
        payPlanSub.set("targetentity", targetEntity);// 下游单据实体
        payPlanSub.set("targetid", targetId);// 下游单据id
        payPlanSub.set("targetentryid", targetEntryId);// 下游单据分录id
        payPlanSub.set("operate", operate);// 操作
        // Stamps the time of this call; hasWritedBack does not use it.
        payPlanSub.set("writebacktime", new Date());// 当前日期
        payPlanSub.set("amount", amount);// 金额
        // Written as "0", so hasWritedBack will match this record for a repeat of the same
        // message.
        payPlanSub.set("tombstone", tombstone);// 作废 初始化为未作废
    }

    /**
     * 判断付款明细写回记录是否需要删除（作废）
     * @param targetEntity
     *            下游单据实体
     * @param targetId
     *            下游单据id
     * @param targetEntryid
     *            下游单据分录id
     * @param operate
     *            操作
     * @param amount
     *            金额（比对时忽略）
     * @return boolean
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate, BigDecimal amount) {
        // 下游单据实体、id、分录id 都相同
        boolean firstCompare = this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId) && targetEntryId.equals(targetEntryid);
        // Only the same target entry can void a record. Example: pay 60 then cancel pay 60 on one
        // target entry voids the pay record; a second pay does not void an earlier pay record.
        if (firstCompare) {
            // 撤销付款-付款
            if (WriteBackOperateEnum.CANCELPAY.getValue().equals(this.operate) && WriteBackOperateEnum.PAY.getValue().equals(operate)) {
                return true;
                // 付款-撤销付款
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
                return true;
                // 付款-暂存
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "save".equals(operate)) {
                // A pay also voids earlier "save" and "submit" records of the same target entry.
                return true;
                // 付款-提交
            } else if (WriteBackOperateEnum.PAY.getValue().equals(this.operate) && "submit".equals(operate)) {
                return true;
                // 撤销重申-重申
            } else if (WriteBackOperateEnum.CANCELRENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
                return true;
                // 撤销退回-退回
            } else if (WriteBackOperateEnum.CANCELREFUND.getValue().equals(this.operate) && WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
                return true;
                // 重申-撤销重申
            } else if (WriteBackOperateEnum.RENOTE.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
                return true;
                // 退回-撤销退回
            } else if (WriteBackOperateEnum.REFUND.getValue().equals(this.operate) && WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 总账付款申请单 保存之后 处理返回值
     * @param saveResult
     * @return
     */
    private String afterSaveData(Object[] saveResult) {
        String msg = null;
        // Any non-empty save result gives the success text and anything else the failure text, so
        // the message is never null.
        if (saveResult != null && saveResult.length > 0) {
            msg = String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business"), operate);
        } else {
            msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business"), operate);
        }
        return msg;
    }

    /**
     * 验证提交
     * @return
     */
    public String writeBackValidate() {
        // formatParam runs first so that missing or malformed input throws before
        // GLPayBillWriteBack is called.
        String opResult = null;// 处理返回结果
        List<GLPayBillWriteBackDTO> paramList = formatParam();
        GLPayBillWriteBack glPayBillWriteBack = new GLPayBillWriteBack();
        // The DTOs group every downstream entry under its source bill, and the updating happens in
        // GLPayBillWriteBack.
        glPayBillWriteBack.invokeWrite(paramList);
        // Returns null whatever invokeWrite does, so failures reach the caller only as exceptions.
        return opResult;
    }

    /**
     * 格式化参数
     * 
     * @return
     */
    private List<GLPayBillWriteBackDTO> formatParam() {
        List<GLPayBillWriteBackDTO> list = new ArrayList<>(10);
        // A null list throws before anything is logged or read.
        if (paramList == null) {// 参数为空判断
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款申请单异常，接口入参为空。", "GLPayBillWriteBackTask_11", "fi-fr-business"));
        }
        // The full input is serialised only to be written to the log.
        String paramStr = SerializationUtils.toJsonString(paramList);
        log.info("下游单据反写总账付款申请单，入参param：" + paramStr);
        StringBuilder errorBuilder = new StringBuilder();
        // Keyed by the source bill id as text, so parameters from several downstream bills for one
        // source bill merge into a single DTO.
        Map<String, GLPayBillWriteBackDTO> map = new HashMap<>(16);
        for (Map<String, Object> param : paramList) {
            // Checked before the downstream bill, so a map lacking both reports the missing
            // operate.
            String operate = (String)param.get("operate");
            // The "info" value must be the downstream bill as a DynamicObject; a value of another
            // type fails at this cast.
            DynamicObject casPayBill = ((DynamicObject)param.get("info"));
            if (StringUtils.isEmpty(operate)) {// 操作为空
                throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款申请单异常，操作为空。", "GLPayBillWriteBackTask_12", "fi-fr-business"));
            }
            if (casPayBill == null) {// 下游付款单对象为空
                throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款申请单异常，付款单ID为空。", "GLPayBillWriteBackTask_25", "fi-fr-business"));
            }
            // 从下游付款单获取：总账付款申请单id、付款单id、目标实体、付款分录金额
            long reimpaybillid = casPayBill.getLong("sourcebillid");
            long paybillid = casPayBill.getLong("id");
            String targetentity = (String)param.get("targetentity");
            // 收款银行账号  收款银行（开户银行）
            String payeebanknum = casPayBill.getString("payeebanknum");
            DynamicObject payeebank = casPayBill.getDynamicObject("payeebank");
            // Stays 0 when the downstream bill has no bank set.
            long payeebankId = 0;// 开户银行
            if (payeebank != null) {
                payeebankId = payeebank.getLong("id");
            }
            // 按总账付款申请单id合并参数
            GLPayBillWriteBackDTO billWriteBackDTO = map.get(String.valueOf(reimpaybillid));// 总账付款申请单id
            // A new DTO is made only for the first parameter of each source bill.
            if (billWriteBackDTO == null) {
                billWriteBackDTO = new GLPayBillWriteBackDTO();
            }
            // Operate, target id and target entity are overwritten by each later parameter for the
            // same source bill, while plan entries accumulate. Example: downstream bills P1 and P2
            // for source R leave R's DTO with P2's id and the entries of both.
            billWriteBackDTO.setOperate(operate);// 按钮操作
            billWriteBackDTO.setSourceId(reimpaybillid);// 源单id（总账付款申请单id）
            billWriteBackDTO.setTargetId(paybillid);// 目标id（下游付款单id）
            billWriteBackDTO.setTargetEntity(targetentity);// 目标实体（下游付款单实体）
            // 付款明细
            DynamicObjectCollection dynamicObjectCollection = casPayBill.getDynamicObjectCollection("entry");
            // A downstream bill with no entries throws at once, unlike the per-entry errors below.
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {// 付款明细分录不能为空
                throw new KDBizException(ResManager.loadKDString("付款明细分录不能为空。", "GLPayBillWriteBackTask_9", "fi-fr-business"));
            }
            // Reuses the list of a DTO already built for this source bill, so entries from earlier
            // parameters are kept.
            List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
            if (CollectionUtils.isEmpty(payplans)) {// 如果为空，则创建集合
                payplans = new ArrayList<>(10);
            }
            for (DynamicObject entry : dynamicObjectCollection) {
                // 源单分录
                long sourceentrypk = entry.getLong("e_sourcebillentryid");
                long targetentrypk = entry.getLong("id");// 目标单据分录id
                BigDecimal amount = entry.getBigDecimal("e_actamt");// 参数金额
                // Errors are collected rather than thrown here, so a single exception lists every
                // entry that has no source entry id or no amount.
                if (sourceentrypk == 0) {
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款申请单异常，源单分录id为空。", "GLPayBillWriteBackTask_14", "fi-fr-business")).append("\n");
                }
                if (amount == null) {// 金额
                    errorBuilder.append(ResManager.loadKDString("下游单据反写总账付款申请单异常，金额为空。", "GLPayBillWriteBackTask_15", "fi-fr-business")).append("\n");
                }
                GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO = new GLPayBillPayPlanWriteBackDTO();
                payPlanWriteBackDTO.setSourceEntryId(sourceentrypk);
                payPlanWriteBackDTO.setTargetEntryId(targetentrypk);
                payPlanWriteBackDTO.setAmount(amount);
                payPlanWriteBackDTO.setPayeebanknum(payeebanknum);// 收款银行账号
                payPlanWriteBackDTO.setPayeebank(payeebankId);// 收款银行（开户银行）
                // The entry is added even when it failed a check above; the exception after the
                // loop stops the list from being returned.
                payplans.add(payPlanWriteBackDTO);
            }
            billWriteBackDTO.setPayplans(payplans);
            map.put(String.valueOf(reimpaybillid), billWriteBackDTO);
        }
        // Thrown only after every parameter is read, so one call reports all entry errors
        // together.
        if (errorBuilder.length() > 0) {// 错误信息不为空则抛出异常
            throw new KDBizException(errorBuilder.toString());
        }
        // HashMap values come out in no set order, so the DTOs need not follow the order of the
        // input.
        list.addAll(map.values());
        // The count logged is the number of distinct source bills, not the number of parameter
        // maps.
        log.info("参数解析完成，上游单据数量= " + list.size());
        return list;
    }
}
