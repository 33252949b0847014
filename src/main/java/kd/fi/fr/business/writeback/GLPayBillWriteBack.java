/*
 * Applies write-backs from downstream bills to general-ledger payment request bills
 * (fr_glreim_paybill). invokeWrite handles each request under a distributed lock on its source
 * bill id. It loads the bill, checks that payee data is not mid-change, and sorts payment plan
 * entries into update, delete, ignore and new cases against the active write-back records already
 * stored for the same target and operation. It then moves amounts between locked and unlocked,
 * validates payee bank data and excess, and appends a write-back sub-entry per entry.
 * Validation-only operations stop before saving; the rest recompute the header pay status, save,
 * and may push a receipt request.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.fr.utils.CheckUtils;

/**
 * 总账付款申请单-反写总账付款申请单
 */
public class GLPayBillWriteBack {

    private final static Log log = LogFactory.getLog(GLPayBillWriteBack.class);


    /**
     * Processes each DTO in list order, one source bill at a time; any KDBizException thrown for
     * one DTO leaves the loop, so later DTOs in the same list are not processed, while bills saved
     * for earlier DTOs stay saved. Always returns null.
     */
    public String invokeWrite(List<GLPayBillWriteBackDTO> billWriteBackDTOs) {
        //批量处理用。
        if (CollectionUtils.isEmpty(billWriteBackDTOs)) {
            // A null or empty list is rejected before any lock is taken or any bill is loaded.
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款申请单异常，信息为空。", "GLPayBillWriteBackTask_21", "fi-fr-business", new Object[0]));
        }
        log.info("总账付款申请单开始执行反写，billWriteBackDTOs.size= " + billWriteBackDTOs.size());
        for (GLPayBillWriteBackDTO billWriteBackDTO : billWriteBackDTOs) {
            long sourceId = billWriteBackDTO.getSourceId();
            String operate = billWriteBackDTO.getOperate();
            String targetEntity = billWriteBackDTO.getTargetEntity();
            Long targetId = billWriteBackDTO.getTargetId();
            log.info("总账付款申请单【开始执行反写】，sourceId= " + sourceId + " ，operate=" + operate);
            // The lock key contains only the source bill id, so write-backs from different
            // downstream bills to the same source bill run one at a time; try-with-resources
            // releases the lock even when an exception aborts this DTO.
            try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId,
                    "writeback fr_glreim_paybill, id：" + sourceId)) {
                dLock.lock();
                DynamicObject reimPayBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");
                // The bill is loaded inside the lock so that amounts read here reflect any
                // write-back that finished just before.
                if (reimPayBill == null) {
                    throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，未查询到总账付款申请单信息。", "GLPayBillWriteBackTask_22", "fi-fr-business", new Object[0]));
                }
                //下游单据修改了收款信息，则不允许修改源单的收款账户信息。
                checkPayeeInfo(billWriteBackDTO);
                // 付款计划分录
                DynamicObjectCollection payPlanEntry = reimPayBill.getDynamicObjectCollection("paymentplan");
                //已结算金额
                BigDecimal settledAmtSum = BigDecimal.ZERO;
                //已锁定金额
                BigDecimal lockedAmtSum = BigDecimal.ZERO;
                //付款金额
                BigDecimal paymentAmtSum = BigDecimal.ZERO;
                // Must run before the entry loop: the three sets decide which branch each payment
                // plan entry takes, and this call also rejects a DTO whose payplans list is empty.
                Map<String, Set<Long>> writeBackEntryIdMap = getWriteBackEntryIdMap(billWriteBackDTO);
                Set<Long> ignoreWriteBackEntryIdSet = writeBackEntryIdMap.get("ignoreWriteBackEntryIdSet");
                Set<Long> deleteWroteBackEntryIdSet = writeBackEntryIdMap.get("deleteWroteBackEntryIdSet");
                Set<Long> updateWriteBackEntryIdSet = writeBackEntryIdMap.get("updateWriteBackEntryIdSet");
                List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
                //key：源单分录ID
                Map<Long, GLPayBillPayPlanWriteBackDTO> addWriteBackMap = new HashMap<>(payplans.size());
                //key：源单分录ID，value：下游单据反写数据
                for (GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO : payplans) {
                    // If two payplans share a source entry id, the later one overwrites the
                    // earlier here, so only one of them is applied to that entry.
                    addWriteBackMap.put(payPlanWriteBackDTO.getSourceEntryId(), payPlanWriteBackDTO);
                }
                //是否仅校验
                boolean isValidate = verifyOperate(operate);
                //开始逐行处理
                StringBuilder bankErrorBuilder = new StringBuilder();
                // Branch order matters: an entry in the update set is handled as an update even if
                // it also appears in the delete set, and entries that are ignored or absent from
                // the DTO fall through with amounts untouched but are still summed below.
                for (DynamicObject payPlan : payPlanEntry) {
                    long id = payPlan.getLong("id");
                    if (updateWriteBackEntryIdSet.contains(id)) {
                        //存在下游分录需要更新的，需要先反生效之前的。
                        GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO = addWriteBackMap.get(id);
                        String op = GLPayBillPayStatusJudge.convertOp(operate);
                        DynamicObjectCollection writebacks = payPlan.getDynamicObjectCollection("payplanwriteback");
                        for (DynamicObject writeback : writebacks) {
                            // Only an active record for the same target bill, target entry and
                            // converted operation is reversed; records from other targets or
                            // already tombstoned ones keep their amounts.
                            boolean samewb = (writeback.getLong("targetid") == billWriteBackDTO.getTargetId())
                                    && (writeback.getLong("targetentryid") == payPlanWriteBackDTO.getTargetEntryId())
                                    && StringUtils.equals(writeback.getString("operate"), op)
                                    && !writeback.getBoolean("tombstone");
                            if (samewb) {
                                //反生效。
                                writeback.set("tombstone", true);
                                // Reversal undoes the earlier lock before the new amount is
                                // applied, e.g. lockedamt 300 and unlockamt 700 with an old record
                                // of 200 give 100 and 900; the new amount is then added by
                                // calAmtAndValidate.
                                BigDecimal wbAmount = writeback.getBigDecimal("amount");
                                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                                log.info("总账付款申请单updateWriteBackMap【还原金额】， operate= " + operate + "， 【计算前金额】， unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt);
                                lockedAmt = lockedAmt.subtract(wbAmount);
                                unlockAmt = unlockAmt.add(wbAmount);
                                payPlan.set("lockedamt", lockedAmt);
                                payPlan.set("unlockamt", unlockAmt);
                                log.info("总账付款申请单updateWriteBackMap【还原金额】， operate= " + operate + "， 【计算后金额】， unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt);
                            }
                        }
                        //校验收款信息
                        String bankError = validateBankInfo(targetEntity, payPlanWriteBackDTO, payPlan, reimPayBill);
                        // validateBankInfo returns an empty string when nothing is wrong, so the
                        // builder stays empty unless some row fails.
                        bankErrorBuilder.append(bankError);
                        BigDecimal amount = payPlanWriteBackDTO.getAmount();
                        log.info("总账付款申请单【处理金额逻辑开始】，" + " sourceId= " + sourceId + "， 操作=" + operate + "， entryid= " + id + "， amount= " + amount);
                        // Throws on sign mismatch, unknown operation or excess, which aborts this
                        // DTO before anything is saved.
                        calAmtAndValidate(operate, amount, payPlan);
                        log.info("总账付款申请单【处理金额逻辑结束】，" + " sourceId= " + sourceId + "， 操作=" + operate + "， entryid= " + id + "， amount= " + amount);
                        // Entry pay status is judged after the amounts are set, so it sees the new
                        // locked and unlocked values.
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan);
                        // Records the new write-back and tombstones earlier records it offsets, so
                        // the next call with the same values lands in the ignore set.
                        setPayPlanSubEntry(payPlan, billWriteBackDTO, payPlanWriteBackDTO);
                    } else if (deleteWroteBackEntryIdSet.contains(id)) {
                        //下游分录已删除
                        calDeletePlanAmt(payPlan, targetId, operate);
                        // Entries whose downstream rows vanished get their previous save amounts
                        // unlocked first, then their status is recomputed from the restored
                        // amounts.
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan);
                    } else if (!ignoreWriteBackEntryIdSet.contains(id) && addWriteBackMap.containsKey(id)) {
                        //新建
                        GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo = addWriteBackMap.get(id);
                        //收款账户校验
                        String bankError = validateBankInfo(targetEntity, payPlanWriteBackVo, payPlan, reimPayBill);
                        // New entries have no prior active record for this target and operation,
                        // so no reversal is needed before locking the amount.
                        bankErrorBuilder.append(bankError);
                        BigDecimal amount = payPlanWriteBackVo.getAmount();
                        log.info("总账付款申请单【处理金额逻辑开始】，" + " sourceId= " + sourceId + "， 操作=" + operate + "， entryid= " + id + "， amount= " + amount);
                        calAmtAndValidate(operate, amount, payPlan);
                        log.info("总账付款申请单【处理金额逻辑结束】，" + " sourceId= " + sourceId + "， 操作=" + operate + "， entryid= " + id + "， amount= " + amount);
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan);
                        setPayPlanSubEntry(payPlan, billWriteBackDTO, payPlanWriteBackVo);
                    }

                    //统计分录金额
                    lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
                    // Sums cover every entry of the bill, changed or not, because the header
                    // status is judged from bill-wide totals.
                    settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
                    paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
                }
                // Bank errors from all rows are reported together in one exception, and since it
                // is thrown before the save, no row's changes are persisted.
                if (bankErrorBuilder.length() > 0) {
                    throw new KDBizException(bankErrorBuilder.toString());
                }
                // For validation-only operations the in-memory bill is changed and checked but
                // never saved, so excess and bank checks run without side effects on stored data.
                if (!isValidate) {
                    //更新单头付款状态
                    GLPayBillPayStatusJudge.billPayStatusJudge(reimPayBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
                    //保存
                    Object[] result = SaveServiceHelper.save(new DynamicObject[]{reimPayBill});
                    //生成反写结果提示
                    afterSaveData(result, operate);
                    //薪酬申请、保险申请付款完成后下推总账收款申请单
                    String requestBillType = reimPayBill.getString("requestbilltype");
                    // The push happens only after a successful save and only when the header
                    // status has become paid for salary or insurance request types.
                    if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                            || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
                        String billStatus = reimPayBill.getString("billstatus");
                        if (StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType())) {
                            log.info("总账付款申请单【下推总账收款申请单开始】，sourceId= " + sourceId);
                            GLReimPayBillCommonHelper.reimPayPushReimRec(reimPayBill, "pay");
                            log.info("总账付款申请单【下推总账收款申请单结束】，sourceId= " + sourceId);
                        }
                    }
                }

            }
            log.info("总账付款申请单【结束执行反写】，sourceId= " + sourceId + " ，operate=" + operate);
        }
        // Callers receive null in every case; success or failure is signalled only by exceptions.
        return null;
    }

    /**
     * 适用于更新过程订正时被删除的分录
     *
     * @param payPlan
     * @param targetId
     * @param operate
     */
    private void calDeletePlanAmt(DynamicObject payPlan, Long targetId, String operate) {
        // Reverses every active "save" write-back record of the given target id on this entry,
        // moving each record's amount from locked back to unlocked and tombstoning the record;
        // records for other operations stay active.
        log.info("总账付款申请单【分录行删除】，entryid = " + payPlan.get("id"));
        BigDecimal payAmount = payPlan.getBigDecimal("payamount");
        BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
        BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
        BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
        BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        // Iterates from the end; each matching record is tombstoned rather than removed, so the
        // entry keeps its full write-back history.
        for (int j = payPlanSubEntry.size() - 1; j >= 0; j--) {
            DynamicObject payPlanSub = payPlanSubEntry.get(j);
            boolean hasWroteBack = StringUtils.equals("save", payPlanSub.getString("operate"))
                    && (targetId == payPlanSub.getLong("targetid")) && !payPlanSub.getBoolean("tombstone");
            //找到该目标单已生效的保存反写记录。
            if (hasWroteBack) {
                //反生效
                payPlanSub.set("tombstone", true);
                // Example: lockedamt 500, unlockamt 500 and two active save records of 100 and 150
                // end as lockedamt 250 and unlockamt 750.
                BigDecimal lastAmount = payPlanSub.getBigDecimal("amount");
                unlockAmt = unlockAmt.add(lastAmount);
                lockedAmt = lockedAmt.subtract(lastAmount);
                payPlan.set("unlockamt", unlockAmt);
                payPlan.set("lockedamt", lockedAmt);
            }
        }
    }

    /**
     * 查询已生效的保存反写对应的付款计划分录ID
     *
     * @param billWriteBackDTO
     * @return
     */
    private Set<Long> getWroteBackSaveEntryIdSet(GLPayBillWriteBackDTO billWriteBackDTO) {
        // Returns the payment plan entry ids of the source bill that have at least one active
        // "save" write-back record, regardless of target bill; an entry with several such records
        // appears once because a set is used.
        Set<Long> wroteBackEntryIds = new HashSet<>(16);
        QFilter idFilter = new QFilter("id", "=", billWriteBackDTO.getSourceId());
        QFilter opFilter = new QFilter("paymentplan.payplanwriteback.operate", "=", "save");
        QFilter tombstoneFilter = new QFilter("paymentplan.payplanwriteback.tombstone", "=", false);
        // The dataset is closed by try-with-resources after all rows are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getHasWroteBackById", "fr_glreim_paybill", "paymentplan.id",
                new QFilter[]{idFilter, opFilter, tombstoneFilter}, null)) {
            for (Row row : dataSet) {
                Long entryid = row.getLong("paymentplan.id");
                wroteBackEntryIds.add(entryid);
            }
        }
        return wroteBackEntryIds;
    }


    /**
     * 校验收款信息是否在变更中
     *
     * @param billWriteBackDTO
     */
    private void checkPayeeInfo(GLPayBillWriteBackDTO billWriteBackDTO) {
        log.info("判断收款信息是否在变更中，sourceId：" + billWriteBackDTO.getSourceId());
        // Only save, submit and their validation variants are checked; every other operation skips
        // the payee-change check.
        String operate = billWriteBackDTO.getOperate();
        //保存、提交及其校验操作
        if (StringUtils.equals(WriteBackOperateEnum.SAVE.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.SAVEVALIDATE.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.SUBMIT.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.SUBMITVALIDATE.getValue(), operate)) {
            Set<Long> sourceBillIds = new HashSet<>(16);
            sourceBillIds.add(billWriteBackDTO.getSourceId());
            Set<Long> sourceBillPlanIds = new HashSet<>(16);
            List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackDTO.getPayplans();
            for (GLPayBillPayPlanWriteBackDTO planDto : payplans) {
                sourceBillPlanIds.add(planDto.getSourceEntryId());
            }
            // The helper receives the source bill id and the distinct source entry ids from the
            // DTO; a non-empty message blocks the whole write-back.
            String opResult = GLPayBillPayStatusJudge.checkPayeeInfo(billWriteBackDTO.getOperate(), sourceBillIds, sourceBillPlanIds);
            if (StringUtils.isNotEmpty(opResult)) {
                throw new KDBizException(opResult);
            }
        }
        log.info("判断收款信息是否在变更中【结束】，sourceId：" + billWriteBackDTO.getSourceId());
    }

    /**
     * 校验收款信息
     * 收款信息已变更且收款账号或收款银行与上游单不一致时：付款单直接阻断，代付单返回分录提示信息。
     *
     * @param targetEntity        下游单据实体
     * @param payPlanWriteBackDTO 下游单据回写参数对象
     * @param payPlan             付款计划分录
     * @param reimPayBill         总账付款单对象
     */
    private String validateBankInfo(String targetEntity, GLPayBillPayPlanWriteBackDTO payPlanWriteBackDTO, DynamicObject payPlan, DynamicObject reimPayBill) {
        // Compares the payee account and bank on the source bill with those sent by the downstream
        // entry and returns a row message, or an empty string, or throws.
        StringBuilder errorBuilder = new StringBuilder();
        long sourceId = reimPayBill.getLong("id");
        log.info("开始【校验收款信息】，" + " sourceId= " + sourceId);
        boolean ismultipayee = reimPayBill.getBoolean("ismultipayee");
        //总账付款申请单是否变更。
        String payeeaccount = "";
        long payeebankId = 0L;
        String changeStatus = "";
        // With multiple payees the account, bank and change status come from this payment plan
        // entry; otherwise they come from the bill header and are the same for every entry.
        if (ismultipayee) {
            //分录
            payeeaccount = payPlan.getString("mutilpayeeaccount");
            DynamicObject payeebank = payPlan.getDynamicObject("mutilpayeebank");
            if (payeebank != null) {
                payeebankId = payeebank.getLong("id");
            }
            changeStatus = payPlan.getString("mutilreceiptstatus");
        } else {
            //单头
            payeeaccount = reimPayBill.getString("payeeaccount");
            DynamicObject payeebank = reimPayBill.getDynamicObject("payeebank");
            if (payeebank != null) {
                payeebankId = payeebank.getLong("id");
            }
            changeStatus = reimPayBill.getString("receiptstatus");
        }
        // The downstream bank id is compared with payeebankId, which stays 0 when the source bank
        // is empty, so an empty source bank matches only a downstream bank id of 0.
        long payeebank = payPlanWriteBackDTO.getPayeebank();
        String payeebanknum = payPlanWriteBackDTO.getPayeebanknum();
        //防止收款账号存在格式问题，进行清洗
        if (StringUtils.isNotEmpty(payeeaccount)) {
            // Both account numbers pass through the same cleaning so that formatting differences
            // alone do not count as a mismatch; empty values are compared as they are.
            payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
        }
        if (StringUtils.isNotEmpty(payeebanknum)) {
            payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
        }
        //双方收款信息是否一致
        boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum) && payeebank == payeebankId;
        //总账付款申请单是否已变更
        boolean hasChanged = StringUtils.equals("2", changeStatus);
        // A mismatch matters only when the change status is "2"; when the status differs,
        // differing payee data is accepted here.
        if (hasChanged && !payeeInfoSame) {
            // A payment bill is blocked at once; an agent payment bill collects one message per
            // downstream row; any other target entity produces no message at all.
            if ("cas_paybill".equals(targetEntity)) {
                //CAS付款单反写总账付款申请单时，阻断反写
                throw new KDBizException(ResManager.loadKDString("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。", "GLPayBillWriteBackTask_19", "fi-fr-business", new Object[0]));
            } else if ("cas_agentpaybill".equals(targetEntity)) {
                //CAS代付单反写总账付款申请单时，按分录行收集提示信息
                errorBuilder.append(String.format(ResManager.loadKDString("第%1$s行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。", "GLPayBillWriteBackTask_24", "fi-fr-business", new Object[0]),
                        payPlanWriteBackDTO.getTargetEntrySeq())).append("\n");
            }
        }
        log.info("【校验收款信息】结束，" + " sourceId= " + sourceId);
        return errorBuilder.toString();
    }

    /**
     * 计算付款计划金额并做超额校验
     *
     * @param operate
     * @param amount
     * @param payPlan
     */
    private void calAmtAndValidate(String operate, BigDecimal amount, DynamicObject payPlan) {
        //付款金额
        BigDecimal payAmount = payPlan.getBigDecimal("payamount");
        //锁定金额
        BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
        //未锁定金额
        BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
        //已结算金额
        BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
        //未结算金额
        BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
        // Reads the five amount fields of the entry; payamount is used only for the sign check and
        // the excess check and is never changed here.
        log.info("总账付款申请单， operate= " + operate + "， 【计算前金额】， unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt + "， unsettleAmt= " + unsettleAmt + "， settledAmt= " + settledAmt);

        //金额方向校验
        if (payAmount.signum() != amount.signum()) {
            // Example: payamount 500 with amount -20 gives signum 1 against -1 and is rejected; an
            // amount of 0 against a non-zero payamount is rejected too.
            throw new KDBizException(ResManager.loadKDString("仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。", "GLPayBillWriteBackTask_26", "fi-fr-business", new Object[0]));
        }
        WriteBackOperateEnum writeBackOperateEnum = WriteBackOperateEnum.getTypeByVal(operate);
        // An operation string that maps to no enum value is rejected before any amount is written
        // to the entry.
        if (writeBackOperateEnum == null) {
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款单异常，操作编码不正确。", "GLPayBillWriteBackTask_23", "fi-fr-business", new Object[0]));
        }
        // Save and submit (and their validation variants) move money from unlocked to locked. Every
        // other known operation keeps the amounts as read and still goes through the excess check.
        // Example: lockedamt 100, unlockamt 900 and amount 250 give 350 and 650.
        switch (writeBackOperateEnum) {

            case SAVE:
            case SUBMIT:
            case SAVEVALIDATE:
            case SUBMITVALIDATE:
                //保存校验&提交校验反写:锁定金额加入，未锁定金额减少。
                lockedAmt = lockedAmt.add(amount);
                unlockAmt = unlockAmt.subtract(amount);
                break;
            default:
                break;
        }
        log.info("总账付款申请单， operate= " + operate + "， 【计算后金额】，" + " unlockAmt= " + unlockAmt + "， lockedAmt= " + lockedAmt + "， unsettleAmt= " + unsettleAmt + "， settledAmt= " + settledAmt);
        // The values are written to the entry before the excess check, so on failure the entry
        // already holds them in memory, but the exception prevents any save.
        payPlan.set("lockedAmt", lockedAmt);
        payPlan.set("unlockAmt", unlockAmt);
        payPlan.set("settledAmt", settledAmt);
        payPlan.set("unsettleAmt", unsettleAmt);
        //超额校验
        String excessMsg = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
        // A null message means the amounts passed; any other value, including an empty string, is
        // thrown.
        if (excessMsg != null) {
            throw new KDBizException(excessMsg);
        }
    }

    /**
     * 逻辑一：处理本次反写
     * 逻辑二：处理幂等。
     *
     * @param billWriteBackVo
     * @return
     */
    private Map<String, Set<Long>> getWriteBackEntryIdMap(GLPayBillWriteBackDTO billWriteBackVo) {
        // Sorts the DTO's source entries by comparing them with the active write-back records
        // already stored for the same source bill, target entity, target id and converted
        // operation.
        Map<String, Set<Long>> map = new HashMap<>(4);
        long sourceId = billWriteBackVo.getSourceId();
        String targetEntity = billWriteBackVo.getTargetEntity();
        long targetId = billWriteBackVo.getTargetId();
        String operate = billWriteBackVo.getOperate();
        List<GLPayBillPayPlanWriteBackDTO> payplans = billWriteBackVo.getPayplans();
        //已写入生效回写的分录
        Set<Long> hasWroteBackEntryIdSet = new HashSet<>(payplans.size());
        //存在更新
        Set<Long> updateWriteBackEntryIdSet = new HashSet<>(payplans.size());
        //下游已删除的分录
        Set<Long> deleteWroteBackEntryIdSet = new HashSet<>(payplans.size());
        //源单与本次反写入参一致，忽略反写
        Set<Long> ignoreWriteBackEntryIdSet = new HashSet<>(payplans.size());
        log.info("开始处理本次反写幂等处理，入参：sourceId= " + sourceId + " ，operate= " + operate);
        // This check runs before any query, so an empty payplans list fails fast with a dedicated
        // message.
        if (CollectionUtils.isEmpty(payplans)) {
            throw new KDBizException(ResManager.loadKDString("下游单据反写总账付款申请单异常，分录信息为空。", "GLPayBillWriteBackTask_20", "fi-fr-business", new Object[0]));
        }
        // Stored records hold the converted operation, so the query must use the converted value
        // to find them.
        String op = GLPayBillPayStatusJudge.convertOp(operate);
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", op);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", "0");
        //按源单、目标单与操作类型查询已生效的反写记录。
        DynamicObjectCollection payplanwritebacks = QueryServiceHelper.query("fr_glreim_paybill",
                "paymentplan.payplanwriteback.targetentryid, paymentplan.payplanwriteback.amount, paymentplan.id",
                new QFilter[]{idFil, targetEntityFil, targetIdFil, operateFil, tombstoneFil});
        log.info("查询反写记录数量：" + payplanwritebacks.size());
        // Each stored record is compared with every input row; only the pair of source entry id
        // and target entry id decides a match, and the amount then decides ignore or update.
        for (DynamicObject payPlanWriteBack : payplanwritebacks) {
            hasWroteBackEntryIdSet.add(payPlanWriteBack.getLong("paymentplan.id"));
            //反写记录与入参一致的需要忽略。
            for (GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo : payplans) {
                if (payPlanWriteBack.getLong("paymentplan.id") == payPlanWriteBackVo.getSourceEntryId()
                        && payPlanWriteBack.getLong("paymentplan.payplanwriteback.targetentryid") == payPlanWriteBackVo.getTargetEntryId()) {
                    if (payPlanWriteBack.getBigDecimal("paymentplan.payplanwriteback.amount").compareTo(payPlanWriteBackVo.getAmount()) == 0) {
                        ignoreWriteBackEntryIdSet.add(payPlanWriteBackVo.getSourceEntryId());
                    } else {
                        //反写值不一致的单独列入。
                        updateWriteBackEntryIdSet.add(payPlanWriteBackVo.getSourceEntryId());
                    }
                }
            }

        }
        log.info("查询反写记录，" + "hasWroteBackEntryIdSet.size= " + hasWroteBackEntryIdSet.size() +
                ", ignoreWriteBackEntryIdSet= " + ignoreWriteBackEntryIdSet.size() +
                ", updateWriteBackEntryIdSet= " + updateWriteBackEntryIdSet.size());

        // Example: stored records for entries 1 (amount 100), 2 (50) and 3 (30); input rows for 1
        // with 100 and 2 with 80 give ignore {1}, update {2} and, after these removals, delete
        // {3}.
        hasWroteBackEntryIdSet.removeAll(ignoreWriteBackEntryIdSet);
        hasWroteBackEntryIdSet.removeAll(updateWriteBackEntryIdSet);
        deleteWroteBackEntryIdSet.addAll(hasWroteBackEntryIdSet);
        log.info("处理本次反写幂等处理结束，入参：sourceId= " + sourceId + " ，operate= " + operate + ", deleteWroteBackEntryIdSet = " + deleteWroteBackEntryIdSet.size());
        map.put("ignoreWriteBackEntryIdSet", ignoreWriteBackEntryIdSet);
        map.put("deleteWroteBackEntryIdSet", deleteWroteBackEntryIdSet);
        map.put("updateWriteBackEntryIdSet", updateWriteBackEntryIdSet);
        return map;
    }

    /**
     * Returns true only for the validation variants listed here, which invokeWrite treats as
     * check-only and does not save; a null or unknown operation returns false.
     */
    public boolean verifyOperate(String operate) {
        ArrayList<String> operates = new ArrayList<>();
        operates.add(WriteBackOperateEnum.SAVEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.UNSUBMITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.AUDITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.UNAUDITVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.PAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELPAYVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.CHARGEBACKVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.DELETEVALIDATE.getValue());
        operates.add(WriteBackOperateEnum.SUBMITVALIDATE.getValue());

        return operates.contains(operate);
    }

    /**
     * 设置付款计划反写子分录
     *
     * @param payPlan
     * @param billWriteBackVo
     * @param payPlanWriteBackVo
     */
    private void setPayPlanSubEntry(DynamicObject payPlan, GLPayBillWriteBackDTO billWriteBackVo, GLPayBillPayPlanWriteBackDTO payPlanWriteBackVo) {
        // Tombstones existing sub-entries that the current operation offsets, then always appends
        // one new active sub-entry for this downstream row.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        log.info("总账付款申请单【设置付款计划子分录（反写）】开始， entryid= " + payPlan.get("id") + "， payPlanSubEntry.size= " + payPlanSubEntry.size());
        for (DynamicObject payPlanSub : payPlanSubEntry) {
            // Amounts are compared by absolute value, so a cancel-pay of -200 matches an earlier
            // pay of 200 for the same target bill and target entry.
            boolean subEntryCompare = (billWriteBackVo.getTargetEntity().equals(payPlanSub.getString("targetentity")))
                    && billWriteBackVo.getTargetId() == payPlanSub.getLong("targetid")
                    && payPlanWriteBackVo.getTargetEntryId() == payPlanSub.getLong("targetentryid")
                    && payPlanWriteBackVo.getAmount().abs().compareTo(payPlanSub.getBigDecimal("amount").abs()) == 0;
            String subOp = payPlanSub.getString("operate");
            String thisOp = billWriteBackVo.getOperate();
            //仅付款与取消付款互相冲销、付款冲销保存/提交时作废原记录
            if (subEntryCompare) {
                // A match is kept only for pay against cancel-pay in either direction, or a pay
                // that supersedes a save or submit record; all other operation pairs leave the old
                // record active.
                if (!((WriteBackOperateEnum.PAY.getValue().equals(subOp) && WriteBackOperateEnum.CANCELPAY.getValue().equals(thisOp))
                        || (WriteBackOperateEnum.CANCELPAY.getValue().equals(subOp) && WriteBackOperateEnum.PAY.getValue().equals(thisOp))
                        || (WriteBackOperateEnum.PAY.getValue().equals(thisOp) && WriteBackOperateEnum.SUBMIT.getValue().equals(subOp))
                        || (WriteBackOperateEnum.PAY.getValue().equals(thisOp) && WriteBackOperateEnum.SAVE.getValue().equals(subOp))
                )) {
                    subEntryCompare = false;
                }
            }

            if (subEntryCompare) {
                // The matched record stays in the collection with tombstone set, so later queries
                // filtering on tombstone skip it.
                payPlanSub.set("tombstone", "1");
                log.info("总账付款申请单【设置付款计划子分录（反写）】设置 tombstone= 1，" + " entryid= " + payPlan.get("id") + "， payPlanSubid= " + payPlanSub.get("id") + "， subOp= " + subOp);
            }
        }

        // The new sub-entry is always added, even when nothing was tombstoned, so each processed
        // row leaves exactly one new active record.
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity", billWriteBackVo.getTargetEntity());
        payPlanSub.set("targetid", billWriteBackVo.getTargetId());
        payPlanSub.set("targetentryid", payPlanWriteBackVo.getTargetEntryId());
        // The operation is stored in converted form, the same form the idempotency query and the
        // update branch use to find it again.
        payPlanSub.set("operate", GLPayBillPayStatusJudge.convertOp(billWriteBackVo.getOperate()));
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", payPlanWriteBackVo.getAmount());
        payPlanSub.set("tombstone", "0");
        log.info("总账付款申请单【设置付款计划子分录（反写）】结束， entryid= " + payPlan.get("id") + "， payPlanSubEntry.size= " + payPlanSubEntry.size());

    }

    /**
     * 后置提醒
     *
     * @param saveResult
     * @param operate
     * @return java.lang.String
     */
    private String afterSaveData(Object[] saveResult, String operate) {
        // A null or empty save result yields the failure message; any non-empty result yields the
        // success message, both formatted with the operation.
        if (saveResult == null || saveResult.length <= 0) {
            String msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business", new Object[0]), operate);
            return msg;
        }
        return String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business", new Object[0]), operate);
    }


}
