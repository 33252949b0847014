/*
 * Applies refund and renote operations reported by downstream bills, including their cancellations
 * and validate-only variants, to the payment plan lines of fr_glreim_paybill bills. writeBack
 * first calls formatParam, which checks the nested RefundRenoteOrCancelParam and groups the
 * entries to apply by source bill id in paramMap. Only when that returns code "0" does
 * writeBack4RefundRenote run. It locks the source bills, moves each amount from settled back to
 * unsettled and unlocked, adds a payplanwriteback record, recomputes line and bill status and
 * saves. The current entry's context is handed to the two private helpers through instance fields,
 * so those helpers are only correct while called inside the write-back loop.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.fr.business.utils.GLPayBillPayStatusJudge;
import kd.fi.fr.enums.WriteBackOperateEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;

public class GLPayBillWriteBackRefundRenote {

    private static final Log log = LogFactory.getLog(GLPayBillWriteBackRefundRenote.class);

    /**
     * Only stores the request; nothing is parsed or loaded until formatParam or writeBack runs.
     */
    public GLPayBillWriteBackRefundRenote(RefundRenoteOrCancelParam writeBackParam) {
        param = writeBackParam;
    }

    /**
     * 入参
     */
    private RefundRenoteOrCancelParam param;

    /**
     * Maps a source pay bill id to one map per downstream entry line to apply, keyed
     * sourceEntryPk, recId, operate, targetBillType, targetPk and refundEntry. formatParam fills
     * it and writeBack4RefundRenote reads it; calling formatParam twice appends to it again.
     */
    private Map<Long, List<Map<String,Object>>> paramMap = new HashMap<>();

    /**
     * 源单ID
     */
    private Long sourceId = 0L;

    /**
     * 下游单据实体
     */
    private String targetEntity = null;

    /**
     * 下游单据ID
     */
    private Long targetId = 0L;

    /**
     * 下游单据记录ID
     */
    private Long recId = 0L;

    /**
     * 操作类型
     */
    private String operate = null;

    /**
     * 判重
     */
    private String tombstone = "0";

    /**
     * 下游单据反写总账付款申请单
     * @return
     */
    public Map<String,String> writeBack(){
        Map<String,String> opResult = null;
        //参数解析
        opResult = formatParam();
        // The write-back step runs only when parsing returns code "0"; any parse failure map is
        // returned unchanged.
        if(opResult != null && StringUtils.equals("0",opResult.get("code"))){
            //反写数据
            opResult = writeBack4RefundRenote();
        }
        return opResult;
    }

    /**
     * 参数解析处理
     * @return
     */
    public Map<String,String> formatParam(){
        // Holds the localized message placed into a failure result.
        String opResult = null;

        // A null request is the only case that throws; every other input problem is reported
        // through the returned map.
        if(param == null){
            log.error(GLPayBillWriteBackRefundRenote.class+".writeBackPayPlan4RefundRenote() exception, param == null");
            ErrorCode code = new ErrorCode("GLPayBillWriteBackRefundRenote_0",ResManager.loadKDString("接口入参异常。","GLPayBillWriteBackRefundRenote_0","fi-fr-business",new Object[0]));
            throw new KDException(code,new Object[]{ResManager.loadKDString("下游单据反写总账付款单异常。","GLPayBillWriteBackRefundRenote_1","fi-fr-business",new Object[0])});
        }

        //解析下游单据反写总账付款申请单参数，下游单据操作：退款退票、退款退票取消、退票、退票取消
        String paramStr = SerializationUtils.toJsonString(param);
        log.info("下游单据反写总账付款申请单，入参param："+paramStr);

        // Errors from every nesting level are collected here while the loops keep going, so one
        // log line lists all bad entries and the method fails only after the whole walk.
        StringBuilder errorBuilder = new StringBuilder();
        //待入参解析参数
        Long recId = param.getRecId();//单据信息记录ID
        String operate = param.getOperate();//操作类型：退款退票、退款退票取消、退票、退票取消
        List<RefundPayBillInfo> refundPayInfos = param.getRefundPayInfos();//下游单据信息列表
        // A recId of 0, a blank operation or no pay infos is recorded as an error, but parsing
        // still goes on over whatever entries exist.
        if(recId == 0 || StringUtils.isEmpty(operate) || CollectionUtils.isEmpty(refundPayInfos)){
            errorBuilder.append("RefundRenoteOrCancelParam param error：");
            errorBuilder.append("recId = ").append(recId).append(";");
            errorBuilder.append("operate = ").append(operate).append(";");
            errorBuilder.append("refundPayInfos isEmpty = ").append(CollectionUtils.isEmpty(refundPayInfos)).append("\n");
        }

        // Kept for writeBack4RefundRenote and the afterSaveData messages; each entry map below
        // also carries its own copy.
        this.operate = operate;
        // Source bills whose source info lists more than one source entry id; such a bill makes
        // the whole request fail after parsing.
        Set<Long> errorSourceIds = new HashSet<>();

        //遍历下游单据信息列表
        for(RefundPayBillInfo refundPayBill : refundPayInfos == null ? new ArrayList<RefundPayBillInfo>() : refundPayInfos){
            //下游单据ID
            Long targetPk = refundPayBill.getTargetPk();
            //下游单据实体
            String targetBillType = refundPayBill.getTargetBillType();
            //下游单据分录信息列表
            List<RefundEntryInfo> targetEntryInfos = refundPayBill.getEntryInfos();
            // An incomplete downstream bill is recorded as an error and skipped, so none of its
            // entries reach paramMap.
            if(targetPk == 0L || StringUtils.isEmpty(targetBillType) || CollectionUtils.isEmpty(targetEntryInfos)) {
                errorBuilder.append("refundPayInfos param error：");
                errorBuilder.append("targetPk = ").append(targetPk).append(";");
                errorBuilder.append("targetBillType = ").append(targetBillType).append(";");
                errorBuilder.append("targetEntryInfos isEmpty = ").append(CollectionUtils.isEmpty(targetEntryInfos)).append("\n");
                continue;
            }

            //遍历下游退款分录行信息
            for(RefundEntryInfo refundEntry : targetEntryInfos){
                //遍历源单信息，退款或退票一般只有一个来源，但不排除一个下游单据分录多个来源的情况
                List<SourceBillInfo> sourceInfos = refundEntry.getSourceInfos();

                //获取下游分录ID、退款金额、已退款金额
                Long targetEntryPk = refundEntry.getTargetEntryPk();
                BigDecimal entryRefundedAmt = refundEntry.getEntryRefundedAmt();
                BigDecimal refundAmt = refundEntry.getRefundAmt();
                // Both amounts and at least one source are required; a missing one drops this
                // entry line and marks the request as failed.
                if(targetEntryPk == 0L || entryRefundedAmt == null || refundAmt == null || CollectionUtils.isEmpty(sourceInfos)) {
                    errorBuilder.append("targetEntryInfos param error：");
                    errorBuilder.append("targetEntryPk = ").append(targetEntryPk).append(";");
                    errorBuilder.append("entryRefundedAmt = ").append(entryRefundedAmt).append(";");
                    errorBuilder.append("refundAmt = ").append(refundAmt).append(";");
                    errorBuilder.append("sourceInfos isEmpty = ").append(CollectionUtils.isEmpty(sourceInfos)).append("\n");
                    continue;
                }

                // One downstream entry line may have several sources, and each valid source
                // becomes its own map below.
                for(SourceBillInfo sourceBillInfo : sourceInfos){
                    Long sourcePk = sourceBillInfo.getSourcePk();
                    String sourceEntity = sourceBillInfo.getSourceEntity();
                    Set<Long> sourceEntryPks = sourceBillInfo.getSourceEntryPks();

                    // A source without id, entity or entry ids is skipped and recorded as an
                    // error.
                    if(sourcePk == 0L || StringUtils.isEmpty(sourceEntity) || CollectionUtils.isEmpty(sourceEntryPks)) {
                        errorBuilder.append("sourceInfos param error：");
                        errorBuilder.append("sourcePk = ").append(sourcePk).append(";");
                        errorBuilder.append("sourceEntity = ").append(sourceEntity).append(";");
                        errorBuilder.append("sourceEntryPks isEmpty = ").append(CollectionUtils.isEmpty(sourceEntryPks)).append("\n");
                        continue;
                    }

                    //源单分录多于一行视为合并分录，不允许反写
                    if(sourceEntryPks.size() > 1) errorSourceIds.add(sourcePk);

                    //目前仅支持fr_glreim_paybill
                    if(!StringUtils.equals("fr_glreim_paybill",sourceEntity)){
                        // Sources of any other entity are only logged, not recorded as errors, so
                        // they simply drop out of paramMap without failing the request.
                        log.warn("上游单据非fr_glreim_paybill， 单据标识："+sourceEntity);
                        continue;
                    }

                    //源单分录行信息，实际逻辑处理均按照源单分录一对一处理
                    List<Long> sourceEntryPkList = new ArrayList<>();
                    sourceEntryPkList.addAll(sourceEntryPks);

                    Map<String,Object> sourceEntryInfoMap = new HashMap<>();
                    // Only the first source entry id is kept. A set with more than one id has
                    // already put this bill in errorSourceIds, so such a request fails before the
                    // write-back reads this map.
                    sourceEntryInfoMap.put("sourceEntryPk",sourceEntryPkList.get(0));
                    sourceEntryInfoMap.put("recId",recId);
                    sourceEntryInfoMap.put("operate",operate);
                    sourceEntryInfoMap.put("targetBillType",targetBillType);
                    sourceEntryInfoMap.put("targetPk",targetPk);
                    // The downstream entry object is kept whole so its amounts and target entry id
                    // can be read again during write-back and in the record helpers.
                    sourceEntryInfoMap.put("refundEntry",refundEntry);

                    // Grouping by source bill id lets each pay bill be loaded, changed and saved
                    // once. Duplicate entries are not merged, so the same pair listed twice yields
                    // two maps.
                    if(paramMap.get(sourcePk) == null){
                        List<Map<String,Object>> sourceEntryInfoMapList = new ArrayList<>();
                        sourceEntryInfoMapList.add(sourceEntryInfoMap);
                        paramMap.put(sourcePk,sourceEntryInfoMapList);
                    }else{
                        paramMap.get(sourcePk).add(sourceEntryInfoMap);
                    }

                }
            }

        }

        // Any recorded input error fails the whole request before the merged-entry check runs or
        // anything is written.
        if(errorBuilder.length() > 0){
            log.error(errorBuilder.toString());
            opResult = ResManager.loadKDString("接口入参解析异常。","GLPayBillWriteBackRefundRenote_2","fi-fr-business",new Object[0]);
            return setResult(false,opResult);
        }

        // Bill numbers are fetched only to build a readable message. If no bill matches the ids,
        // errBillnoSB stays empty and parsing still succeeds.
        if(errorSourceIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", errorSourceIds);
            DynamicObjectCollection errorPayBills = QueryServiceHelper.query("fr_glreim_paybill",
                    "billno", qFilter.toArray());
            if (errorPayBills != null) {
                StringBuilder errBillnoSB = new StringBuilder();
                for (DynamicObject dyn : errorPayBills) {
                    String billno = dyn.getString("billno");
                    // Builds a comma-separated list; bills numbered A and B give "A,B".
                    errBillnoSB.append(errBillnoSB.length() > 0 ? "," + billno : billno);
                }
                if (errBillnoSB.length() > 0) {
                    opResult = String.format(
                            ResManager.loadKDString("单据编号%s存在合并分录行，不允许退款退票。",
                                    "GLPayBillWriteBackRefundRenote_6", "fi-fr-business", new Object[0]),
                            errBillnoSB.toString());
                    return setResult(false, opResult);
                }
            }
        }

        log.info("参数解析结果："+SerializationUtils.toJsonString(paramMap));
        // Success carries an empty message, which lets writeBack go on to writeBack4RefundRenote.
        return setResult(true,"");
    }

    /**
     * 反写总账付款申请单
     * @return
     */
    public Map<String,String> writeBack4RefundRenote(){
        // Reads paramMap as built by formatParam. Called without it, the map is empty and the
        // method returns success with nothing saved.
        Set<Map.Entry<Long, List<Map<String, Object>>>> entries = paramMap.entrySet();

        //用于记录总账付款申请单反写支付状态受影响单据
        List<DynamicObject> list = new ArrayList<>();

        // Every source bill stays locked from before it is loaded until it is saved, so a
        // write-back that lands at the same time waits and then loads what this one saved.
        List<DLock> payBillLocks = GLReimPayBillCommonHelper.lockPayBills(paramMap.keySet());
        // The finally block releases the outer locks on every exit path, including the early
        // return when an excess check fails.
        try {
            //以单为单位处理
            for(Map.Entry<Long, List<Map<String, Object>>> entry:entries){
                Long sourcePk = entry.getKey();
                // sourceId must be set before the entry loop, because the dedupe query and the
                // record writer read it.
                sourceId = sourcePk;
                log.info("总账付款申请单ID："+sourcePk+"，开始执行退款退票/取消退款， 操作："+operate);

                String desc = String.format(ResManager.loadKDString("反写总账付款申请单: %s", "GLPayBillWriteBackRefundRenote_5", "fi-fr-business",new Object[0]), sourcePk);
                // The lock key is the source bill id, so concurrent write-backs to the same bill run
                // one after another. The lock taken above for the whole call is still held here.
                try(DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + sourcePk, desc)) {
                    // try-with-resources closes this per-bill lock once the bill is handled,
                    // including on continue or an early return.
                    dLock.lock();

                    //该总账付款申请单下被操作的所有分录行
                    List<Map<String, Object>> sourceEntryInfoMapList = entry.getValue();

                    //加载源单总账付款申请单
                    DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourcePk, "fr_glreim_paybill");

                    //获取被操作源头的所有付款计划行
                    DynamicObjectCollection payPlanEntry = payBill.getDynamicObjectCollection("paymentplan");
                    // These totals are per bill and are rebuilt after the entry loop from all plan
                    // lines, not only the changed ones.
                    BigDecimal settledAmtSum = BigDecimal.ZERO;
                    BigDecimal lockedAmtSum = BigDecimal.ZERO;
                    BigDecimal paymentAmtSum = BigDecimal.ZERO;
                    boolean refundornote = false;

                    //付款计划行按分录ID索引
                    Map<Long,DynamicObject> payPlanMap = new HashMap<>();
                    // Indexes plan lines by primary key so each parsed source entry id finds its
                    // line; an id that matches no line is skipped just below.
                    for(DynamicObject payPlan:payPlanEntry){
                        Long entryId = (Long)payPlan.getPkValue();
                        payPlanMap.put(entryId,payPlan);
                    }

                    //遍历解析后，须处理的总账付款申请单分录行
                    for(Map<String,Object> sourceEntryInfoMap:sourceEntryInfoMapList){
                        // The entry's context is copied into instance fields because
                        // hasWritedBack4RefundRenote and setPayPlanSubEntry4RefundRenote read
                        // those fields instead of taking parameters.
                        Long sourceEntryId = (Long)sourceEntryInfoMap.get("sourceEntryPk");

                        //设置成员变量传递到付款计划行明细处理
                        recId = (Long)sourceEntryInfoMap.get("recId");
                        operate = (String)sourceEntryInfoMap.get("operate");
                        targetEntity = (String)sourceEntryInfoMap.get("targetBillType");
                        targetId = (Long)sourceEntryInfoMap.get("targetPk");

                        log.info("总账付款申请单ID："+sourcePk+"下游单据类型："+targetEntity+"ID："+targetId+"开始执行操作："+operate);

                        if(payPlanMap.get(sourceEntryId) == null)
                            continue;

                        // Only the eight refund and renote operations touch a plan line: plain,
                        // validate-only and their cancellations. Any other value skips the line,
                        // although the bill is still totalled and saved below.
                        boolean reOp = WriteBackOperateEnum.RENOTE.getValue().equals(operate) || WriteBackOperateEnum.REFUND.getValue().equals(operate) ||
                                WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate) ||
                                WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate) || WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate) ||
                                WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate);

                        if(!reOp)
                            continue;

                        DynamicObject payPlan = payPlanMap.get(sourceEntryId);
                        //以一条下游分录的操作为单位进行处理
                        RefundEntryInfo refundEntry = (RefundEntryInfo) sourceEntryInfoMap.get("refundEntry");

                        BigDecimal tarRefundAmt = refundEntry.getRefundAmt();//本次退款金额
                        BigDecimal targetRefundedAmount = refundEntry.getEntryRefundedAmt();//下游已退款金额

                        // A zero amount changes nothing and writes no record.
                        if(tarRefundAmt.compareTo(BigDecimal.ZERO) == 0){
                            //金额为0，本次不再操作
                            log.info("下游单据："+targetEntity+"分录ID："+refundEntry.getTargetEntryPk()+"操作："+operate+" ,金额为0，不再执行操作");
                            continue;
                        }

                        //判重：已反写过的不再执行
                        boolean isWrited = hasWritedBack4RefundRenote(refundEntry,sourceEntryId);
                        // An identical live record already stored for this bill means the
                        // operation was applied before, so the line is left alone and no new
                        // record is added.
                        if(isWrited) {
                            log.info("下游单据：" + targetEntity + "分录ID：" + refundEntry.getTargetEntryPk() + "已执行过反写，本次不再执行。");
                            continue;
                        }

                        //获取源单各支付状态金额
                        BigDecimal payAmount = payPlan.getBigDecimal("payamount");
                        BigDecimal lockedAmt = payPlan.getBigDecimal("lockedamt");
                        BigDecimal unlockAmt = payPlan.getBigDecimal("unlockamt");
                        BigDecimal settledAmt = payPlan.getBigDecimal("settledamt");
                        BigDecimal unsettleAmt = payPlan.getBigDecimal("unsettleamt");
                        BigDecimal refundAmt = payPlan.getBigDecimal("refundamt");
                        BigDecimal renoteAmt = payPlan.getBigDecimal("renoteamt");

                        log.info("源单分录ID：" + sourceEntryId + "；修改前金额：lockedAmt=" + lockedAmt + "，unlockAmt=" + unlockAmt
                                + "，settledAmt=" + settledAmt + "，unsettleAmt=" + unsettleAmt
                                + "，refundAmt=" + refundAmt + "，renoteAmt=" + renoteAmt);

                        //修改源单支付计划行已付款、待付款、待解锁：退款/退票扣减已付款，金额返回到待付款、待解锁
                        settledAmt = settledAmt.subtract(tarRefundAmt);
                        // Worked example: a line with settled 100, unsettled 0 and unlocked 0 and
                        // an amount of 30 becomes settled 70, unsettled 30 and unlocked 30. The
                        // locked amount is untouched, and a negative amount moves each value the
                        // other way.
                        unsettleAmt = unsettleAmt.add(tarRefundAmt);
                        unlockAmt = unlockAmt.add(tarRefundAmt);

                        // The renote total is a running sum. Its flag is true while the sum is
                        // non-zero, so an amount that brings the sum back to zero clears it.
                        if(WriteBackOperateEnum.RENOTE.getValue().equals(operate) || WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)
                                || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)){
                            //修改退票金额
                            renoteAmt = renoteAmt.add(tarRefundAmt);
                            payPlan.set("renoteamt",renoteAmt);
                            payPlan.set("renote",renoteAmt.compareTo(BigDecimal.ZERO) != 0);
                        }
                        // The same running-sum rule applies to the refund total and its flag.
                        if(WriteBackOperateEnum.REFUND.getValue().equals(operate) || WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate)
                                || WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate) || WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)){
                            //修改退款金额
                            refundAmt = refundAmt.add(tarRefundAmt);
                            payPlan.set("refundamt",refundAmt);
                            payPlan.set("refund",refundAmt.compareTo(BigDecimal.ZERO) != 0);
                        }

                        // The three balances are written only after the operation-specific totals,
                        // and the log line below reads them back from the plan line.
                        payPlan.set("settledamt",settledAmt);
                        payPlan.set("unsettleamt",unsettleAmt);
                        payPlan.set("unlockamt",unlockAmt);

                        log.info("源单分录ID：" + sourceEntryId + "；修改后金额：lockedAmt=" + payPlan.getBigDecimal("lockedamt") + "，unlockAmt=" + payPlan.getBigDecimal("unlockamt")
                                + "，settledAmt=" + payPlan.getBigDecimal("settledamt") + "，unsettleAmt=" + payPlan.getBigDecimal("unsettleamt")
                                + "，refundamt=" + payPlan.getBigDecimal("refundamt") + "，renoteamt=" + payPlan.getBigDecimal("renoteamt"));

                        // The check is given the original payable and locked amounts together with
                        // the adjusted unlocked, settled and unsettled values. A non-null message
                        // aborts the whole request, and since saving happens only after all bills,
                        // no bill from this call is written.
                        String validateResult = GLPayBillPayStatusJudge.GLPayBillExcessVerify(payAmount,lockedAmt,unlockAmt,settledAmt,unsettleAmt,operate);//校验不通过直接返回错误提示
                        if(validateResult != null){
                            return setResult(false,validateResult);
                        }

                        // Validate-only operations stop once the check passes; they change neither
                        // the line status nor the write-back records.
                        if(WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)
                                || WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate))
                            continue;

                        // Line status is judged from the new amounts that were just computed.
                        GLPayBillPayStatusJudge.entryPayStatusJudge(payPlan,payAmount,lockedAmt,unlockAmt,settledAmt);

                        //设置payplanwriteback反写记录
                        setPayPlanSubEntry4RefundRenote(payPlan,refundEntry);
                    }

                    // With a validate-only operation the bill is neither totalled nor added to
                    // list, so a call made only of such operations ends with success and an empty
                    // message.
                    if(WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)
                            || WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate))
                        continue;

                    //汇总付款计划行金额，存在退款或退票金额则标记refundornote
                    for(DynamicObject payPlan: payPlanEntry){
                        // The totals cover every plan line of the bill, including lines this
                        // request did not touch.
                        lockedAmtSum = lockedAmtSum.add(payPlan.getBigDecimal("lockedamt"));
                        settledAmtSum = settledAmtSum.add(payPlan.getBigDecimal("settledamt"));
                        paymentAmtSum = paymentAmtSum.add(payPlan.getBigDecimal("payamount"));
                        // Once any line has a non-zero refund or renote total the flag stays true
                        // for the rest of the loop.
                        if(!refundornote){
                            refundornote = payPlan.getBigDecimal("refundamt").compareTo(BigDecimal.ZERO) != 0 || payPlan.getBigDecimal("renoteamt").compareTo(BigDecimal.ZERO) != 0;
                        }
                    }

                    //处理整单支付状态
                    GLPayBillPayStatusJudge.billPayStatusJudge(payBill,settledAmtSum,lockedAmtSum,paymentAmtSum);
                    // The bill-level flag is recomputed from all lines, so it falls back to false
                    // when every refund and renote total is zero.
                    payBill.set("refundornote",refundornote);

                    // Bills are only collected here. They are saved together after every bill has
                    // passed its checks.
                    list.add(payBill);
                }

            }

            if(!list.isEmpty()){
                // Saves every changed bill in one call; afterSaveData reads the returned array to
                // decide success.
                return afterSaveData(SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
            }else {//没有需要保存的单据
                return setResult(true,"");
            }
        } finally {
            // Releases the locks taken for every bill in paramMap, after the save has finished.
            payBillLocks.forEach(DLock::close);
        }
    }

    /**
     * 设置付款计划行的反写记录payplanwriteback：
     * 同一付款计划行可能被多个下游分录退款退票，因此每次操作新增一条反写记录；
     * 存在对应的反向操作记录时，将原记录标记为tombstone
     *
     * @param payPlan 总账付款申请单付款计划行
     * @param refundEntry 下游退款分录行信息
     */
    private void setPayPlanSubEntry4RefundRenote(DynamicObject payPlan,RefundEntryInfo refundEntry){
        log.info("总账付款申请单ID："+sourceId+"，【设置退款退票、取消退款退票反写记录】； 操作："+operate);
        // Each plan line keeps its own list of write-back records, and one line can gather records
        // from several downstream entries.
        DynamicObjectCollection payPlanSubEntry = payPlan.getDynamicObjectCollection("payplanwriteback");

        //先处理反向操作，如果有对应的反向操作记录，标记原记录为tombstone，使得可重复操作
        for(DynamicObject payPlanSub:payPlanSubEntry){
            // A record matches when target entity, target id, target entry id and record id agree
            // and the amounts have equal absolute value, so a cancellation carrying the opposite
            // sign still matches.
            boolean subEntryCompare = targetEntity.equals(payPlanSub.getString("targetentity")) && targetId.equals(payPlanSub.getLong("targetid"))
                    && refundEntry.getTargetEntryPk().equals(payPlanSub.getLong("targetentryid")) && recId.equals(payPlanSub.getLong("recId"))
                    && refundEntry.getRefundAmt().abs().compareTo(payPlanSub.getBigDecimal("amount").abs()) == 0;

            String subOp = payPlanSub.getString("operate");
            if(subEntryCompare){
                // Only opposite pairs count: cancel-renote matches an earlier renote and renote
                // matches an earlier cancel-renote, and likewise for refunds. Validate-only
                // operations never reach this method.
                boolean cancelRenote = WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)
                        && WriteBackOperateEnum.RENOTE.getValue().equals(subOp);
                boolean cancelRefund = WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)
                        && WriteBackOperateEnum.REFUND.getValue().equals(subOp);
                boolean renote = WriteBackOperateEnum.RENOTE.getValue().equals(operate)
                        && WriteBackOperateEnum.CANCELRENOTE.getValue().equals(subOp);
                boolean refund = WriteBackOperateEnum.REFUND.getValue().equals(operate)
                        && WriteBackOperateEnum.CANCELREFUND.getValue().equals(subOp);
                subEntryCompare = cancelRenote || cancelRefund || renote || refund;
            }

            if(subEntryCompare) {
                // The dedupe query only looks for tombstone "0", so marking the earlier record "1"
                // lets the same operation be applied again after it was reversed.
                payPlanSub.set("tombstone", "1");
            }
        }

        //设置付款计划反写记录子单据体记录
        DynamicObject payPlanSub = payPlanSubEntry.addNew();
        payPlanSub.set("targetentity",targetEntity);
        payPlanSub.set("targetid",targetId);
        payPlanSub.set("targetentryid",refundEntry.getTargetEntryPk());
        payPlanSub.set("operate",operate);
        payPlanSub.set("writebacktime",new Date());//取当前执行时间
        payPlanSub.set("amount",refundEntry.getRefundAmt());
        // The tombstone field is never reassigned, so every new record is stored as "0", that is,
        // live.
        payPlanSub.set("tombstone",tombstone);
        payPlanSub.set("recid",recId);//存储反写记录ID
    }

    /**
     * 付款计划行反写记录校验，同一数据的退款退票、退票、取消退款退票、取消退票 判重
     *
     * @param refundEntry
     * @param sourceEntryId 总账付款申请单分录ID
     * @return
     */
    @SuppressWarnings("unused")
    private boolean hasWritedBack4RefundRenote(RefundEntryInfo refundEntry,Long sourceEntryId){
        //判重条件：总账付款申请单ID、下游单据实体、下游单据ID、下游单据分录ID、操作、金额、tombstone、recid
        if(WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate)
                || WriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)){
            // Validate-only operations write no record, so they are never reported as already
            // done.
            return false;
        }

        // All filters apply to payplanwriteback rows of this one pay bill. A live row with the
        // same target, operation, record id and exact amount counts as a duplicate.
        QFilter idFil = new QFilter("id","=",sourceId);
        QFilter targetEntityFil = new QFilter("paymentplan.payplanwriteback.targetentity","=",targetEntity);
        QFilter targetIdFil = new QFilter("paymentplan.payplanwriteback.targetid","=",targetId);
        QFilter targetEntryFil = new QFilter("paymentplan.payplanwriteback.targetentryid","=",refundEntry.getTargetEntryPk());
        QFilter operateFil = new QFilter("paymentplan.payplanwriteback.operate","=",operate);
        QFilter tombstoneFil = new QFilter("paymentplan.payplanwriteback.tombstone","=",tombstone);
        QFilter recIdFil = new QFilter("paymentplan.payplanwriteback.recid","=",recId);
        QFilter amountFil = new QFilter("paymentplan.payplanwriteback.amount","=",refundEntry.getRefundAmt());

        // Returns true when at least one bill matches every filter.
        return QueryServiceHelper.exists("fr_glreim_paybill",
                new QFilter[] { idFil, targetEntityFil, targetIdFil, targetEntryFil, operateFil,amountFil,tombstoneFil,recIdFil });
    }

    /**
     * 保存数据后执行
     * @param saveResult
     * @return
     */
    private Map<String, String> afterSaveData(Object[] saveResult) {
        // Any non-empty result array counts as success, and both messages name the operation.
        if(saveResult != null && saveResult.length > 0){
            String msg = String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLPayBillWriteBackRefundRenote_3", "fi-fr-business", new Object[0]),operate);
            return setResult(true,msg);
        }
        String msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLPayBillWriteBackRefundRenote_4", "fi-fr-business", new Object[0]),operate);
        return setResult(false,msg);
    }

    private Map<String,String> setResult(boolean success,String msg){
        Map<String,String> map = new HashMap<>();
        // Code "0" means success and "00" means failure; writeBack only continues on "0".
        // errorInfo carries the message, which is empty on a plain success.
        String code = "0";
        if(!success)
            code = "00";
        map.put("code",code);
        map.put("errorInfo",msg);
        return map;
    }
}
