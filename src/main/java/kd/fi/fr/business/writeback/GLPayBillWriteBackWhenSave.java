/*
 * Writes the amounts of a downstream save, submit or delete back onto payment plan rows of
 * fr_glreim_paybill source bills, moving each amount between locked and unlocked totals and
 * recomputing row and bill pay statuses. writeBack locks the source bills, runs parseParams to
 * find earlier write-backs whose target entries left the request, then handles each distinct
 * source bill with changeStatus or changeStatusWhenDelete and saves all changed bills in one call.
 * Each change is logged as a payplanwriteback sub-row, which hasWritedBack queries to skip
 * repeats. Cursor fields set by the loops carry the current entry into the helpers.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.CheckUtils;

/**
 * 总账付款申请单反写
 */
public class GLPayBillWriteBackWhenSave {
    private static final Log log = LogFactory.getLog(GLPayBillWriteBackWhenSave.class);

    /**
     * Input rows, one per downstream entry; each map is read for sourcepk, sourceentrypk,
     * targetpk, targetentrypk, operate, amount and optionally payeebank and payeebanknum, and the
     * first map also supplies sourceentity and targetentity.
     */
    private List<Map<String, Object>> paramList = null;
    private String sourceEntity = null;
    /**
     * Cursor fields sourceId through amount are overwritten for each source bill and each input
     * row, and hasWritedBack, setPayPlanSubEntry and isNeedRemove read them instead of taking
     * parameters.
     */
    private Long sourceId = 0L;
    private Long sourceEntryId = 0L;
    private String targetEntity = null;
    private Long targetId = 0L;
    private Long targetEntryId = 0L;
    private String operate = null;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Used as the tombstone value in every query and for every new sub-row, so only live records
     * are matched and new records start live.
     */
    private String tombstone = "0";//0:未删除；1：已删除

    /**
     * Filled by parseParams: target entry id to the amount of an earlier write-back record whose
     * target entry is absent from the current request; changeStatus reverses these amounts. A
     * later record for the same target entry overwrites an earlier one in the map.
     */
    HashMap<Long,BigDecimal> existTargetEntryIds = new HashMap<>();
    /**
     * Filled alongside existTargetEntryIds: target entry id to the primary key of the payment plan
     * row holding its record, used to find the row to reverse.
     */
    HashMap<Long,Long> matchSourceEntryIds = new HashMap<>();

    /**
     * Only stores the list; nothing is read until writeBack, and the fields filled there are never
     * reset.
     */
    public GLPayBillWriteBackWhenSave(List<Map<String, Object>> paramList) {
        this.paramList = paramList;
    }

    /**
     * Bills changed by changeStatus or changeStatusWhenDelete, saved together at the end of
     * writeBack; nothing here is saved when any bill returns an error.
     */
    private List<DynamicObject> savePayBill = new ArrayList<>(16);


    /**
     * 解析入参
     */
    private void parseParams() {
        // Target bill ids of all rows, used to find every pay bill that already holds write-back
        // records for these targets.
        Set<Long> targetIds = new HashSet<Long>(paramList.size());
        for(Map<String, Object> paramMap: paramList) {
            targetIds.add((Long) paramMap.get("targetpk"));
        }
        // Entity names and the initial targetId come from the first row only, so an empty list
        // fails here; the entity names of other rows are not read.
        Map<String, Object> paramMap = paramList.get(0);
        sourceEntity = (String) paramMap.get("sourceentity");
        targetEntity = (String) paramMap.get("targetentity");
        targetId = (Long) paramMap.get("targetpk");

        //查询已有反写记录，剔除本次仍存在的目标分录
        List<String> operateList = new LinkedList<String>();
        operateList.add("save");
        operateList.add("submit");
        operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "in", targetIds);
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
        // The filter selects whole bills having at least one matching sub-row; the loop below then
        // checks only the target id on each sub-row of those bills.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("fr_glreim_paybill","targetid,targetentryid,operate,amount,tombstone",
                new QFilter[] {targetIdFil,operateFil,tombstoneFil});

        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection paymentplans = payBill.getDynamicObjectCollection("paymentplan");
            for (DynamicObject paymentplan : paymentplans) {
                DynamicObjectCollection payplanwriteback = paymentplan.getDynamicObjectCollection("payplanwriteback");
                Iterator<DynamicObject> iterator = payplanwriteback.iterator();
                while (iterator.hasNext()) {
                    DynamicObject payPlanWriteBackObj = iterator.next();
                    if (targetIds.contains(payPlanWriteBackObj.getLong("targetid"))) {
                        matchSourceEntryIds.put(payPlanWriteBackObj.getLong("targetentryid"), (Long) paymentplan.getPkValue());
                        existTargetEntryIds.put(payPlanWriteBackObj.getLong("targetentryid"), payPlanWriteBackObj.getBigDecimal("amount"));
                    }
                }
            }
        }

        // Drops every target entry still present in this request, so what remains are entries
        // written back before but now gone downstream. Example: records exist for target entries
        // 11 and 12, the request holds only 11, so 12 remains with its earlier amount.
        for(Map<String, Object> paramMaps : paramList) {
            targetEntryId = (Long) paramMaps.get("targetentrypk");
            if (existTargetEntryIds.size() > 0 && existTargetEntryIds.containsKey(targetEntryId)) {
                existTargetEntryIds.remove(targetEntryId);
            }

        }

    }

    /**
     * 反写逻辑入口
     * @return 错误信息
     */
    public String writeBack() {
        // Every source bill is locked before its write-back records and the bill are read, and stays
        // locked until it is saved, so a write-back that lands at the same time waits for this one.
        List<DLock> payBillLocks = GLReimPayBillCommonHelper.lockPayBills(
                paramList.stream().map(map -> (Long) map.get("sourcepk")).collect(Collectors.toList()));
        try {
            // Must run first, because changeStatus relies on the two maps it fills.
            parseParams();
            String opResult = null;

            // One entry per distinct source bill in first-seen order; when several rows share a
            // source bill, the last row's map is kept, and its targetpk and operate drive that
            // bill.
            LinkedHashMap<String, Map<String, Object>> headParams = new LinkedHashMap<>(paramList.size());
            for(Map<String, Object> map : paramList) {
                headParams.put(map.get("sourcepk").toString(), map);
            }

            for (Map.Entry<String, Map<String, Object>> headParam : headParams.entrySet()) {
                Map<String, Object> paramMap = headParam.getValue();
                sourceId = (Long) paramMap.get("sourcepk");
                targetId = (Long) paramMap.get("targetpk");
                operate = (String) paramMap.get("operate");

                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourceId, "fr_glreim_paybill");

                // A missing source bill stops the whole call before any bill is saved.
                if (payBill == null) {
                    opResult = ResManager.loadKDString("源单数据不存在。", "GLPayBillWriteBackTask_2", "fi-fr-business", new Object[0]);
                    return opResult;
                }

                String desc = String.format(ResManager.loadKDString("反写总账付款申请单：%s。", "GLPayBillWriteBackTask_5", "fi-fr-business", new Object[0]), sourceId);
                // Operate values other than save, submit and delete change nothing for this bill
                // and leave opResult null.
                if ("save".equals(operate) || "submit".equals(operate)) {
                    //下游保存/提交时反写字段：累计锁定金额、累计解锁金额
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();
                        opResult = changeStatus(payBill);
                    }
                } else if ("delete".equals(operate)) {
                    //删除下游单据：回退累计锁定金额、累计解锁金额
                    try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                        dLock.lock();

                        opResult = changeStatusWhenDelete(payBill);
                    }
                }
                // The first error returns at once, so bills already collected in savePayBill are
                // not saved and their in-memory changes are not persisted.
                if (opResult != null) {
                    return opResult;
                }
            }
            // All changed bills go to storage in a single save, reached only after every source
            // bill passed.
            if (savePayBill.size()>0){
                SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
            }

            // Null means success.
            return opResult;
        } finally {
            // Released on every exit, including an error return or an exception such as the one
            // validateBankInfo throws.
            payBillLocks.forEach(DLock::close);
        }
    }

    /**
     * 更改单据状态：下游保存/提交
     * (1)单据状态/分录状态
     * (2)累计解锁金额、累计锁定金额反写
     * @param payBill
     * @return 错误信息
     */
    private String changeStatus(DynamicObject payBill) {
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");

        // Bill totals are summed over all rows after each row is updated, then passed to
        // billPayStatusJudge.
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;

        String opResult;
        // Payee check on the whole request runs before any row is touched; a non-null message is
        // returned as the error.
        opResult = GLPayBillPayStatusJudge.checkPayeeInfoPayBill(operate,paramList);
        if (opResult != null) {
            return opResult;
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; ++i) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            // Every input row is tried against every payment plan row; only rows whose
            // sourceentrypk equals this row's key change it, so rows for other source bills cost a
            // hasWritedBack query but change nothing here.
            for (Map<String, Object> paramMap : paramList) {
        sourceEntryId = (Long) paramMap.get("sourceentrypk");
        targetEntryId = (Long) paramMap.get("targetentrypk");
        amount = (BigDecimal) paramMap.get("amount");
        //下游数据的收款信息
                long payeebank = 0;
                if(paramMap.containsKey("payeebank")){
                    payeebank = (Long) paramMap.get("payeebank");
                }
                String payeebanknum = "";
                if(paramMap.containsKey("payeebanknum")){
                    payeebanknum = (String) paramMap.get("payeebanknum");
                }


            // Queries storage, not the in-memory bill, for a live record with the same target
            // entry, amount and an operate among save, submit and cancel-pay; a repeat of the same
            // request is skipped, while a changed amount is applied again.
            boolean hasWriteBack = hasWritedBack();
            if (hasWriteBack) {
                log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business", new Object[0]), targetEntity, targetEntryId));
                continue;
            }

            if (entryId.equals(sourceEntryId)) {

                // May throw, which leaves writeBack through its finally block with nothing saved.
                validateBankInfo(payeebank, payeebanknum, payBill,payPlan);

                BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");

                    // Reverses earlier save, submit or cancel-pay records of the same target entry
                    // that pass the test below, so a re-save replaces the previous amount rather
                    // than adding to it.
                    DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
                    if(payPlanSubEntry.size()>0){
                        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
                        while (it.hasNext()) {
                            DynamicObject dynObj = it.next();
                            //子分录有保存/提交/取消付款记录、targetid相同、targetentryid相同、未删除
                            if(("save".equals(dynObj.getString("operate"))
                                    && targetId.equals(dynObj.getLong("targetid"))
                                    && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                    && dynObj.getString("tombstone").equals("false"))
                                    ||("submit".equals(dynObj.getString("operate"))
                                    && targetId.equals(dynObj.getLong("targetid"))
                                    && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                    && dynObj.getString("tombstone").equals("false"))
                                    ||(WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate"))
                                    && targetId.equals(dynObj.getLong("targetid"))
                                    && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                    && dynObj.getString("tombstone").equals("false"))){
                                BigDecimal lastAmount = dynObj.getBigDecimal("amount");
                                //回退上次锁定的金额
                                unlockAmt = unlockAmt.add(lastAmount);
                                lockedAmt = lockedAmt.subtract(lastAmount);
                                payPlan.set("unlockamt", unlockAmt);
                                payPlan.set("lockedamt", lockedAmt);
                            }

                        }
                    }

                //累计解锁
                unlockAmt = unlockAmt.subtract(amount);
                //累计锁定
                lockedAmt = lockedAmt.add(amount);
                // Worked example: payamount 100, locked 30 and unlocked 70 from an earlier save of
                // 30; a new save of 50 first restores locked 0 and unlocked 100, then gives locked
                // 50 and unlocked 50.
                payPlan.set("unlockamt", unlockAmt);
                payPlan.set("lockedamt", lockedAmt);

                // Checked after the new totals are set on the row; an error returns immediately,
                // leaving the row changed in memory but unsaved.
                opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount,
                        lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                if (opResult != null) {
                    return opResult;
                }
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // Marks superseded records of this target entry as deleted and appends a new
                // record with the current operate and amount.
                setPayPlanSubEntry(payPlan);

                }
            }
                //求最新状态值
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            // Totals use each row's values after any update, so unchanged rows count too.
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // Second pass reverses target entries that were written back before but are no longer in
        // the request, treating each as a delete of its earlier amount.
        if(existTargetEntryIds.size() > 0){
            for (Map.Entry<Long, BigDecimal> matchTargetEntryId : existTargetEntryIds.entrySet()) {
                // A target entry with no recorded row yields null here and matches no payment plan
                // row.
                Long matchSourceEntry = matchSourceEntryIds.get(matchTargetEntryId.getKey());
                int len1 = payPlanEntry.size();
                for (int i = 0; i < len1; ++i) {
                    DynamicObject payPlan = payPlanEntry.get(i);
                    Long entryId = (Long) payPlan.getPkValue();
                    if (entryId.equals(matchSourceEntry)) {
                        targetEntryId = matchTargetEntryId.getKey();
                        // The cursor fields are overwritten here, so operate stays delete after
                        // this pass; writeBack sets it again for each bill.
                        operate = "delete";
                        amount = matchTargetEntryId.getValue();
                        // With operate delete, this looks for an existing delete record of exactly
                        // this amount.
                        boolean hasWriteBack = hasWritedBack();
                        if (hasWriteBack) {
                            log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business", new Object[0]), targetEntity, targetEntryId));
                        }else{
                            BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                            BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                            BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                            BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                            BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                            // Example: locked 80 and unlocked 20, a vanished entry of 30 gives
                            // locked 50 and unlocked 50.
                            lockedAmt = lockedAmt.subtract(amount);
                            unlockAmt = unlockAmt.add(amount);
                            opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount,
                                    lockedAmt, unlockAmt, settledAmt, unsettleAmt, operate);
                            if (opResult != null) {
                                return opResult;
                            }
                            payPlan.set("lockedamt", lockedAmt);
                            payPlan.set("unlockamt", unlockAmt);

                            GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                            setPayPlanSubEntry(payPlan);
                            // The row was already summed above with its old locked amount, so the
                            // sum is corrected by the same amount.
                            lockedAmtSum = lockedAmtSum.subtract(amount);
                        }
                    }
                }
            }
        }
        // Bill status is set from the totals, then the bill is queued for the shared save.
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);

        return null;
    }

    /**
     * 校验收款人信息
     * @param payeebank
     * @param payeebanknum
     * @param payBill
     * @param payPlan
     */
    private void validateBankInfo(long payeebank, String payeebanknum, DynamicObject payBill, DynamicObject payPlan) {
        long sourceId = payBill.getLong("id");
        log.info("开始【校验收款信息】， sourceId= " + sourceId);
        // Multi-payee bills take account, bank and receipt status from the payment plan row;
        // otherwise they come from the bill header.
        boolean ismultipayee = payBill.getBoolean("ismultipayee");
        String payeeaccount = "";
        // Stays 0 when no bank is set, so it then equals a downstream bank of 0.
        long payeebankId = 0;
        String changeStatus = "";
        if (ismultipayee) {
            payeeaccount = payPlan.getString("mutilpayeeaccount");
            DynamicObject mutilpayeebank = payPlan.getDynamicObject("mutilpayeebank");
            if (mutilpayeebank != null) {
                payeebankId = mutilpayeebank.getLong("id");

            }
            changeStatus = payPlan.getString("mutilreceiptstatus");
        } else {
            payeeaccount = payBill.getString("payeeaccount");
            DynamicObject singlepayeebank = payBill.getDynamicObject("payeebank");
            if (singlepayeebank != null) {
                payeebankId = singlepayeebank.getLong("id");

            }
            changeStatus = payBill.getString("receiptstatus");
        }

        // Both account numbers pass through the same CheckUtils normalisation before comparing;
        // empty ones are compared as they are.
        if (StringUtils.isNotEmpty(payeeaccount)) {
            payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
        }
        if (StringUtils.isNotEmpty(payeebanknum)) {
            payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
        }
        boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum) && payeebank == payeebankId;
        boolean hasChanged = StringUtils.equals("2", changeStatus);

        // Only receipt status 2 enforces the match; with any other status a differing payee
        // passes. Example: status 2, upstream bank id 5, a downstream row without payeebank gives
        // 0, so the save fails with an exception.
        if (hasChanged && !payeeInfoSame) {
            throw new KDBizException(ResManager.loadKDString("“收款账号”或“收款银行”与上游单对应字段值不一致，请退出并重新下推。", "GLPayBillWriteBackTask_19", "fi-fr-business", new Object[0]));

        }
        log.info("【校验收款信息】结束， sourceId= " + sourceId);
    }

    /**
     * 更改单据状态：删除下游单据
     * (1)单据状态/分录状态
     * (2)按本次金额回退累计锁定金额、累计解锁金额
     * @param payBill
     * @return 错误信息
     */
    private String changeStatusWhenDelete(DynamicObject payBill) {

        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;


        // Same matching as changeStatus, but a delete only subtracts the given amount from locked
        // and adds it to unlocked, with no payee check and no excess check.
        int len = payPlanEntry.size();
        for (int i = 0; i < len; ++i) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue();

            for (Map<String, Object> paramMap : paramList) {
                sourceEntryId = (Long) paramMap.get("sourceentrypk");
                targetEntryId = (Long) paramMap.get("targetentrypk");
                amount = (BigDecimal) paramMap.get("amount");

                //扫描有没有执行过反写操作方法
                boolean hasWriteBack = hasWritedBack();
                // With operate delete, only an identical live delete record of the same amount
                // counts as done.
                if (hasWriteBack) {
                    log.info(String.format(ResManager.loadKDString("下游单据：" + targetEntity + "分录ID：" + targetEntryId + "已执行过反写，本次不再执行。", "GLPayBillWriteBackTask_6", "fi-fr-business", new Object[0]), targetEntity, targetEntryId));
                    continue;
                }

                if (entryId.equals(sourceEntryId)) {
                    BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                    BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                    BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                    BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                    // Example: locked 50 and unlocked 50, deleting 50 gives locked 0 and unlocked
                    // 100.
                    lockedAmt = lockedAmt.subtract(amount);
                    unlockAmt = unlockAmt.add(amount);

                    //更新分录状态
                    payPlan.set("lockedamt", lockedAmt);
                    payPlan.set("unlockamt", unlockAmt);
                    GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    // With operate delete, isNeedRemove flags every record of this target entry as
                    // deleted before the delete record is added.
                    setPayPlanSubEntry(payPlan);
                }
            }
                //求最新状态值
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        savePayBill.add(payBill);

        return null;

    }

    /**
     * 写入子分录对应表
     * @param payPlan
     */
    private void setPayPlanSubEntry(DynamicObject payPlan) {
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        //设置存在子分录为已删除状态
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        // Existing records are only flagged with tombstone 1, never removed, so their history
        // stays on the row.
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"), dynObj.getLong("targetentryid"), dynObj.getString("operate"))) {
                dynObj.set("tombstone", "1");
            }
        }
        //写入新的子分录
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        // The new record copies the cursor fields, so they must already hold the current target
        // entry; it is added after the loop and so is never flagged itself.
        payPlanSub.set("targetentity", targetEntity);
        payPlanSub.set("targetid", targetId);
        payPlanSub.set("targetentryid", targetEntryId);
        payPlanSub.set("operate", operate);
        payPlanSub.set("writebacktime", new Date());
        payPlanSub.set("amount", amount);
        payPlanSub.set("tombstone", tombstone);
    }

    /**
     * Decides whether an older record is superseded by the operation now held in the fields; it
     * must be for the same target entity, target id and target entry. A save or submit supersedes
     * earlier save, submit and cancel-pay records, a delete supersedes every record, and any other
     * pairing keeps the record. Parameters shadow the fields of the same name, so this. marks the
     * current values, while targetEntryId without this. is the field and targetEntryid is the
     * parameter.
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate) {
        //同一目标分录的旧记录被本次操作覆盖时，返回true
        boolean firstCompare = this.targetEntity.equals(targetEntity)
                && this.targetId.equals(targetId)
                && targetEntryId.equals(targetEntryid);

        if (firstCompare) {
            if (("save".equals(this.operate) && "save".equals(operate))
                    || ("save".equals(this.operate) && "submit".equals(operate))) {
                return true;
            }
            if (("submit".equals(this.operate) && "save".equals(operate))
                    || ("submit".equals(this.operate) && "submit".equals(operate))) {
                return true;
            }
            if (("save".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))
                    || ("submit".equals(this.operate) && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
                return true;
            }
            if ("delete".equals(this.operate)) {
                return true;
            }

            return false;
        }
        return false;
    }


    /**
     * 扫描有没有执行过反写操作
     * @return 是否已反写
     */
    private boolean hasWritedBack() {
        // Exists query on the current source bill with write-back sub-rows matching the current
        // target entity, target id, target entry, operate, amount and the live tombstone value.
        QFilter idFil = new QFilter("id", "=", sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=", targetEntryId);
        //保存/提交时，保存、提交、取消付款记录一并检查
        QFilter operateFil;
        // Save and submit count cancel-pay records too, so a cancel-pay of the same amount also
        // blocks a repeat; other operates need an exact operate match.
        if ("save".equals(operate) || "submit".equals(operate)) {
            List<String> operateList = new LinkedList<String>();
            operateList.add("save");
            operateList.add("submit");
            operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
        } else {
            operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
        }
        // Amount is part of the key, so a second save with a different amount is not treated as
        // done.
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", amount);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);

        return QueryServiceHelper.exists("fr_glreim_paybill", new QFilter[]{idFil,
                targetEntityFil,
                targetIdFil,
                targetEntryFil,
                operateFil,
                amountFil,
                tombstoneFil});
    }

    /**
     * 构建返回信息
     *
     * @param saveResult
     * @return 操作结果
     */
    private OperationResult afterSaveData(final Object[] saveResult) {
        // Success when the save returned at least one object; otherwise a failure result tagged
        // with sourceEntity. Both messages carry the current operate.
        if (saveResult != null && saveResult.length > 0) {
            return OperationResultHelper.buildSuccessOpResult(String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackTask_3", "fi-fr-business", new Object[0]), operate));
        } else {
            String msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackTask_4", "fi-fr-business", new Object[0]), operate);
            return OperationResultHelper.buildFailedOpResult(sourceEntity, "fi.fr.GLPayBillWriteBackWhenSave_3", msg);
        }
    }

}
