/*
 * Writes agent-pay bills back onto source bills of entity fr_glreim_paybill. For each bill in the
 * info parameter, each payment-plan row its entry rows name has its locked and lock-available
 * amounts moved by the agent-pay amount, and a record is appended to that row's payplanwriteback
 * collection. writeBack drives the run: parseParams loads per-bill fields that the other methods
 * read as shared state, then changeStatusWhenSave or changeStatusWhenDelete adjusts one source
 * bill in memory and queues it in savePayBill. The queued bills are saved together at the end.
 * hasWritedBack and getHasWroteBackById query saved records, so an unchanged row is not written
 * twice and a row dropped from the agent-pay bill is reversed. A non-null message from any change
 * step ends the run before anything is saved.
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
import java.util.LinkedList;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.CheckUtils;

/**
 * Holds per-call state in its fields, which parseParams overwrites for each info bill, so one
 * instance serves one writeBack run at a time.
 */
public class GLPayBillWriteBackByAgentPayWhenSave {

    private static final Log log = LogFactory.getLog(GLPayBillWriteBackByAgentPayWhenSave.class);

    /**
     * Caller's map; only the keys info (an Object[] of DynamicObject bills) and operate are read.
     */
    private Map<String, Object> param = null;
    private String sourceEntity = null;
    /**
     * Id of the source bill currently being processed; set per bill in writeBack and read by the
     * query in hasWritedBack and by the log lines.
     */
    private Long sourceId = 0L;
    /**
     * The agent-pay bills of this call. Each one's "entry" rows drive the source bills it names.
     */
    private Object[] info = null;
    /**
     * All entry rows of the current info bill, not only those naming the current source bill; rows
     * of other source bills simply match no payment-plan row of this one.
     */
    private DynamicObjectCollection infoEntry = null;
    /**
     * Compared with the targetentity of stored write-back records to find this bill's own earlier
     * records.
     */
    private String targetEntity = null; // 目标单据实体
    private Long targetId = 0L; // 目标单据id
    /**
     * Only save, submit and delete change a bill; any other value leaves every bill untouched and
     * writeBack returns null.
     */
    private String operate = null; //参数：操作   保存、提交、撤销（驳回）、删除
    private BigDecimal amount = BigDecimal.ZERO; //收款核销金额
    /**
     * Stored as the tombstone of every new record, and used in hasWritedBack as the value that
     * marks a record as live.
     */
    private String tombstone = "0"; // 逻辑删除

    public GLPayBillWriteBackByAgentPayWhenSave(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 待保存的付款申请单
     */
    private Set<DynamicObject> savePayBill = new LinkedHashSet<>(16);

    /**
     * 参数信息预处理
     */
    private void parseParams(int infoIndex) {
        // info and operate are read again on every call; only infoEntry, sourceEntity,
        // targetEntity and targetId depend on infoIndex.
        this.info = (Object[]) param.get("info");
        operate = (String) param.get("operate");//业务操作 保存、提交、撤销（驳回）、删除

        // 目标单据数据分录
        DynamicObject infoDyo = (DynamicObject) info[infoIndex];
        DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");
        this.infoEntry = entry;
        // 来源单据及实体
        sourceEntity = (String) infoDyo.get("sourcebilltype");

        // 目标单据实体及ID
        targetEntity = infoDyo.getDataEntityType().getName();
        // Primary key of the agent-pay bill; stored as targetid in every record this run writes.
        targetId = (Long) infoDyo.getPkValue();
    }

    public String writeBack() {
        // Index 0 is parsed first so that info is set before the locks are taken; this requires
        // info to hold at least one bill.
        parseParams(0);
        String opResult = null;
        // Every agent-pay bill in info is written back. The source bills of all of them are locked
        // before any is loaded and stay locked until they are saved.
        List<DLock> payBillLocks = GLReimPayBillCommonHelper.lockPayBills(Arrays.stream(info)
                .flatMap(infoObj -> ((DynamicObject) infoObj).getDynamicObjectCollection("entry").stream())
                .map(row -> row.getLong("sourcebillid")).collect(Collectors.toList()));
        try {
            // A source bill named by several agent-pay bills is loaded once, so the write-back of
            // each builds on the ones before.
            Map<Long, DynamicObject> payBills = new HashMap<>(16);
            // Bills are handled in info order. Changes from an earlier info bill are already in
            // the cached source bill when a later one reads it.
            for (int infoIndex = 0; infoIndex < info.length; infoIndex++) {
                parseParams(infoIndex);
                // 单据级多个来源保存在分录时：按单据级处理
                // sourceHeadParams : key: 源单FID; value: 该源单对应的最后一条分录
                LinkedHashMap<Long, DynamicObject> sourceHeadParams = new LinkedHashMap<>(info.length);
                for (DynamicObject targetEntryRow : infoEntry) {
                    sourceHeadParams.put(targetEntryRow.getLong("sourcebillid"), targetEntryRow);
                }
                for (Map.Entry<Long, DynamicObject> headParam : sourceHeadParams.entrySet()) {
                    DynamicObject paramRow = headParam.getValue();
                    sourceId = paramRow.getLong("sourcebillid");
                    // 第一步：获取源单据数据
                    DynamicObject payBill = payBills.computeIfAbsent(sourceId,
                            id -> BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill"));
                    // computeIfAbsent stores nothing when loadSingle yields null. Returning here
                    // leaves bills queued so far unsaved; the finally block still releases the
                    // locks.
                    if (payBill == null) {
                        //源单数据不存在
                        opResult = ResManager
                                .loadKDString(
                                        "源单数据不存在。",
                                        "GLPayBillWriteBackTask_2",
                                        "fi-fr-business", new Object[0]);
                        return opResult;
                    }
                    String desc = String
                            .format(ResManager
                                    .loadKDString(
                                            "反写总账付款申请单：%s。",
                                            "GLPayBillWriteBackTask_5",
                                            "fi-fr-business", new Object[0]),
                                    sourceId);
                    // 第二步：数据状态变更：包括付款计划行上的，已锁定、已结算的金额和单据头的付款金额、已锁、已结算的汇总金额,付款状态等信息；
                    if (!"save".equals(operate) && !"submit".equals(operate)) {
                        // 删除
                        if ("delete".equals(operate)) {

                            // A second lock named after the source id, held only while the
                            // in-memory change for this bill is made.
                            try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                                dLock.lock();
                                opResult = changeStatusWhenDelete(payBill);
                            }
                        }
                    } else {
                        try (DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourceId, desc)) {
                            dLock.lock();
                            opResult = changeStatusWhenSave(payBill);
                        }
                    }
                    // Inside the loop a non-null result is an error message; returning drops every
                    // queued bill unsaved.
                    if (opResult != null) {
                        return opResult;
                    }
                }
            }
            // The queue is empty when every bill was skipped, for example a delete already written
            // back; writeBack then returns null.
            if (savePayBill.size() > 0) {
                // Saves all queued bills in one call, after every info bill has been processed.
                Object[] result = SaveServiceHelper.save(savePayBill.toArray(new DynamicObject[0]));
                // 第三步：数据保存
                opResult = afterSaveData(result);
            }
            return opResult;
        } finally {
            // Releases the source-bill locks taken before the try, on every return path and on
            // exceptions.
            payBillLocks.forEach(DLock::close);
        }
    }

    /**
     * 保存/提交/撤销：操作明细
     *
     * @param payBill 源单
     */
    private String changeStatusWhenSave(DynamicObject payBill) {
        log.info(
                "start kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenSave,sourceId:"
                        + sourceId);
        // 校验代付收款信息
        String opResult = GLPayBillPayStatusJudge.checkPayeeInfoAgentPay(operate, info);
        if (opResult != null) {
            return opResult;
        }

        // 取出本次变更涉及的来源分录FID数组、金额Map
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        // Pairs of agent-pay entry id and amount, used to look up records that are already saved.
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = infoEntry.stream()
                .map(row -> new Tuple2<Long, BigDecimal>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                .collect(Collectors.toSet());
        //已回写的
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        Set<Long> hasWroteBackEntryIds = new HashSet<>(payPlanEntry.size());
        if (StringUtils.equals("save", operate) || StringUtils.equals("submit", operate)) {
            // 取已保存回写且未逻辑删除的付款计划分录
            hasWroteBackEntryIds = getHasWroteBackById(payBill.getLong("id"));
            hasWroteBackEntryIds.removeAll(entryIds); //实际需要回写的 明细
        }
        //未回写的
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        //为保证明细中相同付款计划明细数据取到最后一条，这里需要分开循环
        for (DynamicObject row : infoEntry) {
            // 以下key源单来源总账分录FID（付款申请单付款计划分录FID）,值(源单来源总账分录的付款金额)
            Long sourceEntryId = (Long) row.get("sourceentryid");
            this.amount = (BigDecimal) row.get("e_amount");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue(); //付款计划明细id
            BigDecimal payAmount = payPlan.getBigDecimal("payamount"); //付款金额
            BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt"); //已锁定金额
            BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt"); //锁定可用余额
            BigDecimal settledAmt = payPlan.getBigDecimal("settledamt"); //已结算金额
            BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt"); //未结算金额
            // Plan row named by an entry row whose amount is new or changed.
            if (map.containsKey(entryId)) {
                //计算新值<付款总账申请单,付款总账申请单-付款明细分录,付款总账申请单-付款明细-反写记录对象:有新数据增行>
                Long targetEntryId = (Long) map.get(entryId).getPkValue(); //资金工作台收款明细单-付款计划来源(分录)
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount"); //资金工作台收款明细单-付款核销金额
                DynamicObject agentEntry = map.get(entryId);
                //校验银行信息
                validateBankInfo(agentEntry, payBill, payPlan);
                DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
                // Earlier live save, submit or cancel-pay records from this same entry are undone
                // before the new amount is applied, so a resave replaces the old amount instead of
                // adding to it. Example: lockedamt 100, unlockamt 400 and an earlier record of
                // 100; the undo gives 0 and 500, and a new amount of 150 then gives 150 and 350.
                if (payPlanSubEntry.size() > 0) {
                    //有相同就还原历史锁定或者结算
                    Iterator<DynamicObject> it = payPlanSubEntry.iterator();
                    while (it.hasNext()) {
                        DynamicObject dynObj = it.next();
                        //是否之前录入过相同的收款明细才需要累加
                        if (("save".equals(dynObj.getString("operate"))
                                && targetId.equals(dynObj.getLong("targetid"))
                                && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                && dynObj.getString("tombstone").equals("false"))
                                || ("submit".equals(dynObj.getString("operate"))
                                && targetId.equals(dynObj.getLong("targetid"))
                                && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                && dynObj.getString("tombstone").equals("false"))
                                || (WriteBackOperateEnum.CANCELPAY.getValue().equals(dynObj.getString("operate"))
                                && targetId.equals(dynObj.getLong("targetid"))
                                && targetEntryId.equals(dynObj.getLong("targetentryid"))
                                && dynObj.getString("tombstone").equals("false"))) {
                            // 反写记录 非逻辑删除数据
                            //之前锁定金额
                            BigDecimal lastAmount = dynObj.getBigDecimal("amount");
                            unlockAmt = unlockAmt.add(lastAmount);//锁定可用余额增加
                            lockedAmt = lockedAmt.subtract(lastAmount);//已锁定金额负增加
                            payPlan.set("unlockamt", unlockAmt);
                            payPlan.set("lockedamt", lockedAmt);
                        }
                    }
                }
                unlockAmt = unlockAmt.subtract(amount);//锁定可用余额负增加
                lockedAmt = lockedAmt.add(amount); //已锁定金额增加
                payPlan.set("unlockamt", unlockAmt);//锁定可用余额
                payPlan.set("lockedamt", lockedAmt); //已锁定金额
                // A non-null message from the excess check ends the whole run before anything is
                // saved, though this plan row has already been changed in memory.
                opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt,
                        settledAmt, unsettleAmt, operate);
                if (opResult != null) {
                    return opResult;
                }
                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // Tombstones the records just undone and appends a record carrying this call's
                // operate and amount.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            } else if (hasWroteBackEntryIds.contains(entryId)) {
                //提交时取消回写：明细中没有但是回写记录分录中有
                DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
                // Iterates backwards from the size taken before the loop. Records appended by
                // addNew land after index j and are never visited.
                for (int j = payPlanSubEntry.size() - 1; j >= 0; j--) {
                    DynamicObject payPlanSub = payPlanSubEntry.get(j);
                    boolean hasWroteBack =
                            StringUtils.equals("save", payPlanSub.getString("operate")) && targetId == payPlanSub.getLong("targetid")
                                    && payPlanSub.getBoolean("tombstone") == false;
                    if (hasWroteBack) {
                        payPlanSub.set("tombstone", true);
                        BigDecimal lastAmount = payPlanSub.getBigDecimal("amount");
                        unlockAmt = unlockAmt.add(lastAmount);//锁定可用余额增加
                        lockedAmt = lockedAmt.subtract(lastAmount);//已锁定金额负增加
                        payPlan.set("unlockamt", unlockAmt);
                        payPlan.set("lockedamt", lockedAmt);
                        DynamicObject addNew = payPlanSubEntry.addNew();
                        addNew.set("targetentity", targetEntity);
                        addNew.set("targetid", targetId);
                        addNew.set("targetentryid", payPlanSub.get("targetentryid"));
                        addNew.set("operate", "delete");
                        addNew.set("writebacktime", new Date());
                        addNew.set("amount", lastAmount);
                        addNew.set("tombstone", tombstone);
                        opResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount, lockedAmt, unlockAmt,
                                settledAmt, unsettleAmt, operate);
                        if (opResult != null) {
                            return opResult;
                        }
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                    }
                }
            }

            // The sums cover every plan row, changed or not, because billPayStatusJudge sets the
            // header from totals for the whole bill.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }
        // 付款金额、结算金额、本次锁定等信息状态更新
        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        // Returns null on success, and the caller takes null as success. The bill is queued only
        // on this path.
        log.info(
                "end kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenSave,sourceId:"
                        + sourceId);
        // 待保存单据
        savePayBill.add(payBill);
        //正常终止程序后，返回null
        return null;
    }

    /**
     * Returns ids of the bill's payment-plan rows that hold at least one non-tombstoned record
     * with operate save, whoever wrote it. Submit and cancel-pay records are not matched.
     */
    private Set<Long> getHasWroteBackById(long id) {
        Set<Long> wroteBackEntryIds = new HashSet<>(16);
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter opFilter = new QFilter("paymentplan.payplanwriteback.operate", "=", "save");
        QFilter tombstoneFilter = new QFilter("paymentplan.payplanwriteback.tombstone", "=", false);
        // try-with-resources closes the DataSet once iteration ends.
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("getHasWroteBackById", "fr_glreim_paybill", "paymentplan.id",
                        new QFilter[]{idFilter, opFilter, tombstoneFilter}, null)) {
            for (Row row : dataSet) {
                Long entryid = row.getLong("paymentplan.id");
                wroteBackEntryIds.add(entryid);
            }
        }
        return wroteBackEntryIds;
    }

    // 校验收款信息,代付单反写付款申请单时，收款信息已变更的，接收方的银行信息必须要与上游单据一致，不一致则报错
    private void validateBankInfo(DynamicObject agentEntry, DynamicObject payBill, DynamicObject payPlan) {
        log.info("开始【校验收款信息】， sourceId= " + sourceId);
        // A missing payee bank counts as id 0 on either side, so two missing banks compare equal.
        long payeeBankId = 0L;
        DynamicObject payeebank = agentEntry.getDynamicObject("payeebank");
        if (payeebank != null) {
            payeeBankId = payeebank.getLong("id");
        }
        String payeebanknum = agentEntry.getString("payeeacctbank"); //收款银行账号

        boolean ismultipayee = payBill.getBoolean("ismultipayee");
        String payeeaccount = "";
        long srcpayeebankId = 0L;
        String changeStatus = "";
        // Multi-payee bills keep payee data on each plan row; single-payee bills keep it on the
        // header.
        if (ismultipayee) {
            payeeaccount = payPlan.getString("mutilpayeeaccount");
            DynamicObject mutilpayeebank = payPlan.getDynamicObject("mutilpayeebank");
            if (mutilpayeebank != null) {
                srcpayeebankId = mutilpayeebank.getLong("id");
            }
            // 收款信息变更状态（2:已变更）
            changeStatus = payPlan.getString("mutilreceiptstatus");
        } else {
            payeeaccount = payBill.getString("payeeaccount");
            DynamicObject singlepayeebank = payBill.getDynamicObject("payeebank");
            if (singlepayeebank != null) {
                srcpayeebankId = singlepayeebank.getLong("id");
            }
            // 收款信息变更状态（2:已变更）
            changeStatus = payBill.getString("receiptstatus");
        }
        // Both account numbers go through the same CheckUtils.bankNumberCheck call before they are
        // compared. Empty values are compared as they are.
        if (StringUtils.isNotEmpty(payeeaccount)) {
            payeeaccount = CheckUtils.bankNumberCheck(payeeaccount);
        }
        if (StringUtils.isNotEmpty(payeebanknum)) {
            payeebanknum = CheckUtils.bankNumberCheck(payeebanknum);
        }
        boolean payeeInfoSame = StringUtils.equals(payeeaccount, payeebanknum) && payeeBankId == srcpayeebankId;
        boolean hasChanged = StringUtils.equals("2", changeStatus); //是否变更
        // Only change status 2 is checked; with any other status a mismatch is allowed. The
        // message names the agent-pay row by its seq.
        if (hasChanged && !payeeInfoSame) {
            String msg = String.format(
                    ResManager.loadKDString(
                            "第%1$s行：“收款账号”或“收款银行”与上游单对应字段值不一致，请删除该行或重新下推。",
                            "GLPayBillWriteBackTask_24", "fi-fr-business", new Object[0]), agentEntry.get("seq"));
            throw new KDBizException(msg);
        }
        log.info("【校验收款信息】结束， sourceId= " + sourceId);
    }

    /**
     * 删除：操作明细
     *
     * @param payBill 源单
     */
    private String changeStatusWhenDelete(DynamicObject payBill) {
        log.info(
                "start kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenDelete,sourceId:"
                        + sourceId);
        // 取出本次变更涉及的来源分录FID数组、金额Map
        DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
        BigDecimal settledAmtSum = BigDecimal.ZERO;
        BigDecimal lockedAmtSum = BigDecimal.ZERO;
        BigDecimal paymentAmtSum = BigDecimal.ZERO;
        Set<Tuple2<Long, BigDecimal>> targetEntryAmounts = infoEntry.stream()
                .map(row -> new Tuple2<Long, BigDecimal>((Long) row.getPkValue(), (BigDecimal) row.get("e_amount")))
                .collect(Collectors.toSet());
        //已回写的
        Set<Long> entryIds = hasWritedBack(targetEntryAmounts);
        //未回写的
        Map<Long, DynamicObject> map = new HashMap<>(entryIds.size());
        //为保证明细中相同付款计划明细数据取到最后一条，这里需要分开循环
        for (DynamicObject row : infoEntry) {
            // 以下key源单来源总账分录FID（付款申请单付款计划分录FID）,值(源单来源总账分录的付款金额)
            Long sourceEntryId = (Long) row.get("sourceentryid");
            boolean hasWriteBack = entryIds.contains(sourceEntryId);
            if (!hasWriteBack) {
                map.put(sourceEntryId, row);
            } else {
                // A single entry row that was already deleted skips the whole bill: nothing
                // changes, and the bill is not queued for save.
                return null;
            }
        }

        int len = payPlanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject payPlan = payPlanEntry.get(i);
            Long entryId = (Long) payPlan.getPkValue(); //付款计划明细id
            // Unlike the save path, there is no reversal of dropped rows and no bank check.
            if (map.containsKey(entryId)) {
                //计算新值<付款总账申请单,付款总账申请单-付款明细分录,付款总账申请单-付款明细-反写记录对象:有新数据增行>
                Long targetEntryId = (Long) map.get(entryId).getPkValue(); //资金工作台收款明细单-付款计划来源(分录)
                BigDecimal amount = (BigDecimal) map.get(entryId).get("e_amount"); //资金工作台收款明细单-付款核销金额
                BigDecimal payAmount = payPlan.getBigDecimal("payamount"); //付款金额
                BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt"); //已锁定金额
                BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt"); //锁定可用余额
                BigDecimal settledAmt = payPlan.getBigDecimal("settledamt"); //已结算金额
                BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt"); //未结算金额

                // Releases the amount. Example: lockedamt 150, unlockamt 350 and an amount of 150
                // give 0 and 500. No excess check is run here.
                lockedAmt = lockedAmt.subtract(amount);//已锁定金额负增加
                unlockAmt = unlockAmt.add(amount);//锁定可用余额增加
                payPlan.set("lockedamt", lockedAmt); //已锁定金额
                payPlan.set("unlockamt", unlockAmt);//锁定可用余额

                GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan, payAmount, lockedAmt, unlockAmt, settledAmt);
                // With operate delete, isNeedRemove tombstones every earlier record of this entry
                // whatever its operate, and a delete record is then appended.
                setPayPlanSubEntry(payPlan, targetEntryId, amount);
            }
            // Totals over all plan rows, as in the save path, feed the header status.
            lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
            settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
            paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
        }

        GLPayBillPayStatusJudge.billPayStatusJudge(payBill, settledAmtSum, lockedAmtSum, paymentAmtSum);
        log.info(
                "end kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave.changeStatusWhenDelete,sourceId:"
                        + sourceId);
        // 待保存单据
        savePayBill.add(payBill);
        return null;
    }

    /**
     * 反写记录   更新    付款总账申请单-付款明细-反写记录对象
     * 新增行
     *
     * @param payPlan
     * @param targetEntryId
     * @param amount
     */
    private void setPayPlanSubEntry(DynamicObject payPlan, Long targetEntryId, BigDecimal amount) {
        // Old records are tombstoned by setting the string 1. The new record gets the tombstone
        // field value and this call's operate and amount.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");
        //是否之前录入过相同的收款明细才需要设置逻辑删除
        Iterator<DynamicObject> it = payPlanSubEntry.iterator();
        while (it.hasNext()) {
            DynamicObject dynObj = it.next();
            //逻辑删除
            if (isNeedRemove(dynObj.getString("targetentity"), dynObj.getLong("targetid"),
                    dynObj.getLong("targetentryid"), dynObj.getString("operate"), targetEntryId)) {
                // Records already tombstoned may be set again; the value stays the same.
                dynObj.set("tombstone", "1");
            }
        }
        // Appended at the end of the collection. It is the only live record for this entry
        // afterwards.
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
     * Compares a stored record with the current target entity, target id and given entry id. On a
     * match, true is returned when the current operate is save or submit and the record's is save,
     * submit or cancel-pay, or when the current operate is delete, whatever the record's.
     * Everything else is kept, including records of other targets.
     */
    private boolean isNeedRemove(String targetEntity, Long targetId, Long targetEntryid, String operate,
                                 Long inputTargetEntryid) {
        //是否之前录入过相同的收款明细才需要逻辑删除
        boolean firstCompare = this.targetEntity.equals(targetEntity) && this.targetId.equals(targetId)
                && inputTargetEntryid.equals(targetEntryid);
        if (firstCompare) {
            if (("save".equals(this.operate)
                    && "save".equals(operate))
                    || ("save".equals(this.operate)
                    && "submit".equals(operate))) {
                return true;
            } else if (("submit".equals(this.operate)
                    && "save".equals(operate))
                    || ("submit".equals(this.operate)
                    && "submit".equals(operate))) {
                return true;
            } else if (("save".equals(this.operate)
                    && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))
                    || ("submit".equals(this.operate)
                    && WriteBackOperateEnum.CANCELPAY.getValue().equals(operate))) {
                return true;
            } else if ("delete".equals(this.operate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否反写过
     *
     * @param set
     * @return
     */
    private Set<Long> hasWritedBack(Set<Tuple2<Long, BigDecimal>> set) {
        // Returns the plan row ids of the current source bill that hold a live record from this
        // target matching one of the entry-id and amount pairs exactly.
        Set<Long> returnSet = new HashSet<>(set.size());
        // Pairs are queried 1000 at a time, which keeps each OR filter bounded. An empty input
        // gives no chunks and an empty result.
        List<Set<Tuple2<Long, BigDecimal>>> sets = splitSet(set, 1000);
        for (Set<Tuple2<Long, BigDecimal>> chunk : sets) {
            QFilter idFil = new QFilter("id", "=", sourceId); // fid
            QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity", "=", targetEntity);
            QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid", "=", targetId);
            QFilter operateFil; // 操作类型
            // Save and submit look for save, submit and cancel-pay records; any other operate
            // looks only for records of that same operate.
            if ("save".equals(operate)
                    || "submit".equals(operate)) {
                List<String> operateList = new LinkedList<>();
                operateList.add("save");
                operateList.add("submit");
                operateList.add(WriteBackOperateEnum.CANCELPAY.getValue());
                operateFil = new QFilter("paymentplan.payplanwriteback.operate", "in", operateList);
            } else {
                operateFil = new QFilter("paymentplan.payplanwriteback.operate", "=", operate);
            }
            QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone", "=", tombstone);
            // Starts from a condition that never holds, so each pair can be ORed onto it and the
            // filter matches exactly the listed pairs.
            QFilter filter = new QFilter("1", "!=", 1);
            for (Tuple2<Long, BigDecimal> targetEntryAmount : chunk) {
                QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid", "=",targetEntryAmount.t1);
                QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount", "=", targetEntryAmount.t2);
                targetEntryFil.and(amountFil);
                // or is called for its effect on filter; its return value is not used.
                filter.or(targetEntryFil);
            }

            // All filters in the array must hold together, so a row counts only when its record
            // matches bill, target, one pair, operate and live state at once.
            try (DataSet dataSet = QueryServiceHelper
                    .queryDataSet("hasWritedBack", "fr_glreim_paybill", "paymentplan.id",
                            new QFilter[]{idFil, targetEntityFil, targetIdFil, filter, operateFil, tombstoneFil},
                            null)) {
                for (Row row : dataSet) {
                    Long entryid = row.getLong("paymentplan.id");
                    returnSet.add(entryid);
                }
            }
        }
        return returnSet;
    }

    /**
     * Example: 2500 elements with a chunk size of 1000 give chunks of 1000, 1000 and 500; an empty
     * set gives an empty list.
     */
    private static <T> List<Set<T>> splitSet(Set<T> originalSet, int chunkSize) {
        List<Set<T>> chunks = new ArrayList<>();
        int count = 0;
        Set<T> currentChunk = new HashSet<>(chunkSize);

        for (T element : originalSet) {
            currentChunk.add(element);
            count++;

            // A chunk is closed after every chunkSize elements; the remainder is added after the
            // loop.
            if (count % chunkSize == 0) {
                chunks.add(currentChunk);
                currentChunk = new HashSet<>();
            }
        }

        if (!currentChunk.isEmpty()) {
            chunks.add(currentChunk);
        }

        return chunks;
    }

    /**
     * 保存结果数据预处理
     *
     * @param saveResult op执行结果
     * @return 处理消息
     */
    private String afterSaveData(Object[] saveResult) {

        // Any non-empty result array counts as success. This message is what writeBack returns, so
        // callers also get a non-null string on success.
        if (saveResult != null && saveResult.length > 0) {
            // 操作：%s，反写执行成功。
            return String
                    .format(ResManager
                                    .loadKDString("操作：%s，反写执行成功。",
                                            "GLPayBillWriteBackTask_3",
                                            "fi-fr-business", new Object[0]),
                            operate);
        } else {
            // 操作：%s，反写执行失败。
            String msg = String
                    .format(ResManager
                                    .loadKDString("操作：%s，反写执行失败。",
                                            "GLPayBillWriteBackTask_4",
                                            "fi-fr-business", new Object[0]),
                            operate);
            return msg;
        }
    }
}
