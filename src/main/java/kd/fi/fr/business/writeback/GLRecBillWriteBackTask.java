/*
 * Applies write-back calls from cash-side bills, receipt bills or claim bills, to general-ledger
 * receipt request bills ("fr_glreim_recbill"). The constructor stores the raw rows, and
 * writeBackRecAmount runs the whole flow. parseParams checks every row and copies row values into
 * instance fields. mergeParams folds rows that share a core bill id into paramsMerge. The
 * operation then routes to a submit check, a submit/unsubmit amount update or a
 * receive/cancel-receive update. The amount updates load each core bill, adjust its amount fields,
 * refresh its write-back entry rows and save them all in one batch.
 */
package kd.fi.fr.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.constant.EntityField;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

public class GLRecBillWriteBackTask {
    private static final Log log = LogFactory.getLog(GLRecBillWriteBackTask.class);

    /**
     * Cash bill type keys compared against the "targetbilltype" row value; only receipt-bill rows
     * must carry a target bill number and feed the bill-number write-back.
     */
    private static final String Cas_Recbill = "cas_recbill";
    private static final String Cas_Claimbill = "cas_claimbill";

    //接口传入的值
    private List<Map<String, Object>> params = null;
    /**
     * Holds one map per distinct "corebillid", with the summed "amount"; the submit, receive and
     * validate paths iterate this list, not params.
     */
    private List<Map<String, Object>> paramsMerge = new ArrayList<>();
    /**
     * This field and the ones below are overwritten for each row in parseParams, so after parsing
     * they hold the last row's values and apply to the whole batch.
     */
    private String coreBillType = null;

    private Long casBillId = null;
    private String casBillType = null;
    private Long casEntryPk = null;
    private String operation = null;
    private static final String CAS_WRITEBACK_ENTRY = "caswritebackentry";
    private String targetBillNO = null;

    /**
     * The list is kept as given; nothing runs until writeBackRecAmount is called.
     */
    public GLRecBillWriteBackTask(List<Map<String, Object>> params) {
        this.params = params;
    }

    /**
     * Entry point; the result is a failed result on bad input, otherwise whatever the chosen
     * branch returns, and null when the operation matches none of the five known values.
     */
    public OperationResult writeBackRecAmount() {
        boolean parseResult = this.parseParams();
        OperationResult opResult = null;
        if (!parseResult) {
            opResult = OperationResultHelper.buildFailedOpResult(this.coreBillType, "fi.fr.GLPayBillWriteBack_1",
                    ResManager.loadResFormat("接口入参解析异常。", "GLRecBillWriteBackTask_0", "fi-fr-business", new Object[0]));
            return opResult;
        }
        // Merging must follow parsing, because it casts "corebillid" and "amount" from every row
        // and relies on each row having a core bill id.
        this.mergeParams();
        if (WriteBackOperateEnum.SUBMITVALIDATE.getValue().equals(this.operation)) {
            opResult = this.submitValidate();
        } else if (WriteBackOperateEnum.SUBMIT.getValue().equals(this.operation)
                || WriteBackOperateEnum.UNSUBMIT.getValue().equals(this.operation)) {
            opResult = this.submitOrUnSubmit();
        } else if (WriteBackOperateEnum.RECEIVE.getValue().equals(this.operation)
                || WriteBackOperateEnum.CANCELRECEIVE.getValue().equals(this.operation)) {
            opResult = this.receiveOrCancelReceive();
        }

        return opResult;
    }

    /**
     * 参数解析
     */
    @SuppressWarnings("unchecked")
    private boolean parseParams() {
        // A null or empty list fails at once; nothing later handles an empty batch.
        if (params == null|| params.size() == 0) {
            log.error(GLPayBillWriteBackTask.class + "exception: params =" + params);
            return false;
        }
        boolean validateResult = true;

        // Collects one error segment per bad row, prefixed with the class name, e.g.
        // "GLRecBillWriteBackTask entryRowIndex: 2, operation = null;".
        StringBuilder sb = new StringBuilder(GLRecBillWriteBackTask.class.getSimpleName());
        for (int i = 0; i < params.size(); ++i) {
            Map<String, Object> param = params.get(i);
            // A missing "targetpk" or "targetentrypk" becomes 0 instead of null, so later equals
            // checks on casBillId do not meet a null.
            this.casBillId = param.get("targetpk") == null ? Long.valueOf("0") : (Long) param.get("targetpk");
            this.casEntryPk = param.get("targetentrypk") == null ? Long.valueOf("0") : (Long) param.get("targetentrypk");
            this.casBillType = (String) param.get("targetbilltype");
            this.coreBillType = (String) param.get("corebilltype");
            Long coreBillId = (Long) param.get("corebillid");
            String coreBillNo = (String) param.get("corebillno");
            this.operation = (String) param.get("operation");
            this.targetBillNO = (String) param.get("targetbillno");
            StringBuilder sbSub = new StringBuilder();

            if (StringUtils.isEmpty(this.casBillType)) {
                sbSub.append(" casBillType = ").append(this.casBillType).append(';');
                validateResult = false;
            } else if(this.casBillType.equals(Cas_Recbill) && StringUtils.isEmpty(this.targetBillNO)) {
                sbSub.append(" targetBillNO = ").append(this.targetBillNO).append(';');
                validateResult = false;
            }
            if (StringUtils.isEmpty(this.coreBillType)) {
                sbSub.append(" coreBillType = ").append(this.coreBillType).append(';');
                validateResult = false;
            } else if (!"fr_glreim_recbill".equalsIgnoreCase(this.coreBillType)) {
                sbSub.append(" the value of paramter coreBillType is wrong, coreBillType = ").append(this.coreBillType).append(';');
                validateResult = false;
            }
            if (coreBillId == null || coreBillId.longValue() == 0L) {
                sbSub.append(" coreBillId = 0;");
                validateResult = false;
            }
            if (StringUtils.isEmpty(coreBillNo)) {
                sbSub.append(" coreBillNo = ").append(coreBillNo).append(';');
                validateResult = false;
            }
            if (StringUtils.isEmpty(this.operation)) {
                sbSub.append(" operation = ").append(this.operation).append(';');
                validateResult = false;
            }
            // Every row is checked even after one fails, so the log lists all bad rows at once.
            if (sbSub.length() > 0) {
                sb.append("entryRowIndex: ").append(i).append(',').append(sbSub);
            }
        }

        if (!validateResult) {
            log.error("接口参数解析异常："+sb);
        }
        return validateResult;
    }

    /**
     * 参数用同一个核心单据ID进行合并
     */
    private void mergeParams() {
        // Example: rows (id 7, 100), (id 7, 50), (id 9, 30) give paramsMerge [(7, 150), (9, 30)].
        // The first map seen for an id is the same object as that row in params, so the sum is
        // written into that row.
        for (int i=0;i<params.size();i++) {
            Long coreBillId = (Long) params.get(i).get("corebillid");
            int flag = 0;
            for (int j=0;j<paramsMerge.size();j++) {
                Long coreBillId_ = (Long) paramsMerge.get(j).get("corebillid");
                // Each earlier id has only one entry in paramsMerge, so at most one match is found
                // and flag only marks that the row was folded in.
                if (coreBillId.equals(coreBillId_)) {
                    BigDecimal amountSum = ((BigDecimal)params.get(i).get("amount")).add((BigDecimal)paramsMerge.get(j).get("amount"));
                    paramsMerge.get(j).put("amount", amountSum);
                    flag = 1;
                }
            }
            // A first occurrence is added as is and becomes the map that later rows with the same
            // id add their amounts to.
            if ( flag == 0) {
                paramsMerge.add(params.get(i));
            }

        }
    }

    /**
     * 单据提交校验
     */
    private OperationResult submitValidate() {
        boolean amtFlag = true;//核心单据总账收款申请单的收款明细或认领明细合计金额不大于收款申请单待收款金额，true表示符合该规则
        boolean statusFlag = true;//核心单据总账收款申请单是否为审核通过状态，true表示符合该规则
        StringBuilder sb = new StringBuilder();

        //逐个进行校验即可
        for(Map<String, Object> param:paramsMerge) {
            Long recBillId = (Long) param.get("corebillid");
            BigDecimal amount = (BigDecimal) param.get("amount");

            QFilter qFilter = new QFilter("id", "=", recBillId);
            // Reads only the pending amount, number and status of the core bill with this id,
            // without loading the full bill.
            DynamicObject recDyo = QueryServiceHelper.queryOne(
                    "fr_glreim_recbill",
                    EntityField.buildSelectField(new String[]{"castorecamount", "billno", "billstatus"}),
                    new QFilter[] { qFilter });
            BigDecimal casToRecAmount = recDyo.getBigDecimal("castorecamount");
            String billStatus = recDyo.getString("billstatus");
            String billNo = recDyo.getString("billno");

            //校验单据状态是否为审核通过状态
            if (!BillStatusEnum.PASS_STATUS.getType().equals(billStatus)) {
                statusFlag = false;
                sb.append(billNo).append(',');
            }
            //校验是否符合金额规则：收款明细或认领明细合计金额不大于待收款金额
            if (amount.compareTo(casToRecAmount) > 0) {
                amtFlag = false;
                sb.append(billNo).append(',');
            }
        }

        // The status failure is reported before the amount failure, so one message is returned
        // even when both kinds occur.
        if (!statusFlag) {
            return OperationResultHelper.buildFailedOpResults(this.coreBillType,
                    "GLRecBillWriteBackTask_5",
                    sb.append(ResManager.loadKDString("关联核心单据总账收款申请单不是审核通过状态，不允许提交。",
                            "GLRecBillWriteBackTask_5", "fi-fr-business", new Object[0])).toString());
        }

        // Only the message text differs by cash bill type; both branches return a failure built
        // from the same list of bill numbers.
        if (!amtFlag) {
            if (!Cas_Claimbill.equals(this.casBillType)) {//收款申请单
                return OperationResultHelper.buildFailedOpResults(this.coreBillType,
                        "GLRecBillWriteBackTask_8",
                        sb.append(ResManager.loadKDString("关联核心单据总账收款申请单的收款明细，所收款的金额合计大于总账收款申请单待收款金额，不允许提交。",
                                "GLRecBillWriteBackTask_8", "fi-fr-business", new Object[0])).toString());
            } else if (Cas_Claimbill.equals(this.casBillType)) {//认领单
                return OperationResultHelper.buildFailedOpResults(this.coreBillType,
                        "GLRecBillWriteBackTask_6",
                        sb.append(ResManager.loadKDString("关联核心单据总账收款申请单的认领明细，所认领的金额合计大于总账收款申请单待收款金额，不允许提交。",
                                "GLRecBillWriteBackTask_6", "fi-fr-business", new Object[0])).toString());
            }
        }

        return OperationResultHelper.buildSuccessOpResult(
                ResManager.loadKDString("提交校验通过", "GLRecBillWriteBackTask_7", "fi-fr-business", new Object[0]));
    }

    /**
     * 提交、撤销提交逻辑
     * coreBillId  总账收款ID,
     */
    private OperationResult submitOrUnSubmit() {
        // Submit and unsubmit run the same arithmetic here; the result depends only on the merged
        // amount passed in.
        List<DynamicObject> saveDatas = new ArrayList<>(16);
        for(Map<String, Object> param:paramsMerge) {
            Long recBillId = (Long)param.get("corebillid");
            BigDecimal amount = (BigDecimal)param.get("amount");

            // Loads the full bill, including its write-back entry rows, so changes to that
            // collection are saved with the header.
            DynamicObject recDyo = BusinessDataServiceHelper.loadSingle(recBillId, "fr_glreim_recbill");
            DynamicObjectCollection casWritebackEntry = recDyo.getDynamicObjectCollection(CAS_WRITEBACK_ENTRY);
            BigDecimal claimAmount = (BigDecimal) recDyo.get("claimamount");
            BigDecimal casToRecAmount = (BigDecimal) recDyo.get("castorecamount");
            // Example: claimamount 0, castorecamount 500, amount 150 gives claimamount 150 and
            // castorecamount 350.
            recDyo.set("claimamount", claimAmount.add(amount));//认领金额
            recDyo.set("castorecamount", casToRecAmount.subtract(amount));//待收款金额
            setCasWriteBackEntry(casWritebackEntry);
            saveDatas.add(recDyo);
        }
        // All bills in the batch are saved in one call, and the message depends only on whether
        // that call returns a non-empty array.
        return afterSaveData(SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0])));
    }

    /**
     * 收款、取消收款逻辑
     */
    private OperationResult receiveOrCancelReceive() {
        // Receiving moves the merged amount from "claimamount" to "casrecamount". Example:
        // casrecamount 0, claimamount 150, amount 150 gives 150 and 0.
        List<DynamicObject> saveDatas = new ArrayList<>(16);
        for (Map<String, Object> param : this.paramsMerge) {
            Long recBillId = (Long) param.get("corebillid");
            BigDecimal amount = (BigDecimal) param.get("amount");
            DynamicObject recDyo = BusinessDataServiceHelper.loadSingle(
            		recBillId, "fr_glreim_recbill");
            DynamicObjectCollection casWritebackEntry = recDyo.getDynamicObjectCollection(CAS_WRITEBACK_ENTRY);
            //添加反写明细
            DynamicObject entryData = casWritebackEntry.addNew();
            //实收金额、认领金额
            BigDecimal casRecAmount = (BigDecimal) recDyo.get("casrecamount");
            BigDecimal claimAmount = (BigDecimal) recDyo.get("claimamount");
            recDyo.set("casrecamount", casRecAmount.add(amount));//实收金额
            recDyo.set("claimamount", claimAmount.subtract(amount));//认领金额

            entryData.set("writebackbillid", this.casBillId);
            entryData.set("writebackbill", this.casBillType);
            entryData.set("writebackop", this.operation);
            entryData.set("writebacktime", new Date());
            //更新反写明细
            setCasWriteBackEntry(casWritebackEntry);
            saveDatas.add(recDyo);
        }

        Object[] operationResult = null;
        // Runs in a new transaction so the amount save and the bill-number write-back commit or
        // roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                operationResult = SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                //写回总账收款申请单的来源单据编码
                writeBackRecBillNOs();
            } catch (Exception ex) {
                // Any failure in either step rolls back both, and a null result makes
                // afterSaveData report failure.
                h.markRollback();
                log.error("GLRecBillWriteBackTask receiveOrCancelReceive occur exception:" + ExceptionUtils.getFullStackTrace(ex));
                operationResult = null;
                return afterSaveData(operationResult);
            }
        }

        return afterSaveData(operationResult);
    }

    /**
     * 写回总账收款申请单的来源单据编码
     * 执行收款、取消收款时，核心单据需要将来源单据编码写回总账收款申请单，并控制不产生重复编码
     */
    private void writeBackRecBillNOs() {
        // Gets, for each core bill id, the set of receipt bill numbers to add or remove.
        Map<Long, Set<String>> glRecBillWbNOsMap = genGLRecBillWbNOsMap();
        for (Map.Entry<Long, Set<String>> entry : glRecBillWbNOsMap.entrySet()) {
            Long glBillId = entry.getKey();
            Set<String> recBillNOs = entry.getValue();
            // Only the two receive operations reach here, so one of these branches always runs for
            // each core bill.
            if (WriteBackOperateEnum.RECEIVE.getValue().equals(this.operation)) {
                GLRecBillHelper.writeBackRecBillNOs(glBillId, recBillNOs, "append");
            } else if (WriteBackOperateEnum.CANCELRECEIVE.getValue().equals(this.operation)) {
                GLRecBillHelper.writeBackRecBillNOs(glBillId, recBillNOs, "remove");
            }
        }
    }

    /**
     * Reads the unmerged params, because merging keeps only the first row's bill number while each
     * row may carry its own. The set drops repeated numbers, and rows from claim bills are
     * skipped.
     */
    private Map<Long, Set<String>> genGLRecBillWbNOsMap() {
        Map<Long, Set<String>> glRecBillWbNOsMap = new HashMap<>();
        for (int i = 0; i < params.size(); ++i) {
            Map<String, Object> param = params.get(i);
            String targetBillType = (String) param.get("targetbilltype");
            String targetBillNO = (String) param.get("targetbillno");
            Long coreBillId = (Long) param.get("corebillid");
            if (Cas_Recbill.equals(targetBillType)) {//收款申请单
                if (!glRecBillWbNOsMap.containsKey(coreBillId)){
                    glRecBillWbNOsMap.put(coreBillId, new HashSet<>());
                }
                glRecBillWbNOsMap.get(coreBillId).add(targetBillNO);
            }
        }
        log.info("kd.fi.fr.business.writeback.GLRecBillWriteBackTask genGLRecBillWbNOsMap, glRecBillWbNOsMap:" + glRecBillWbNOsMap);
        return glRecBillWbNOsMap;
    }

    /**
     * A null or empty save result means failure; the operation name is put into either message.
     */
    private OperationResult afterSaveData(Object[] saveResult) {
        String msg;
        if (saveResult != null && saveResult.length > 0) {
            msg = String.format(ResManager.loadKDString("操作：%s，反写执行成功。", "GLRecBillWriteBackTask_3",
                    "fi-fr-business", new Object[0]), this.operation);
            return OperationResultHelper.buildSuccessOpResult(msg);
        }
        msg = String.format(ResManager.loadKDString("操作：%s，反写执行失败。", "GLRecBillWriteBackTask_4",
                "fi-fr-business", new Object[0]), this.operation);
        return OperationResultHelper.buildFailedOpResult(this.coreBillType, "fi.fr.GLRecBillWriteBack_3", msg);
    }

    private boolean hasWritedBack() {
        Map<String, Object> param = this.paramsMerge.get(0);
        Long recBillId = (Long) param.get("corebillid");
        QFilter qFilter1 = new QFilter("id", "=", recBillId);
        QFilter qFilter2 = new QFilter(CAS_WRITEBACK_ENTRY + ".writebackbillid", "=", this.casBillId);
        QFilter qFilter3 = new QFilter(CAS_WRITEBACK_ENTRY + ".writebackbill", "=", this.casBillType);
        QFilter qFilter4 = new QFilter(CAS_WRITEBACK_ENTRY + ".writebackop", "=", this.operation);

        return QueryServiceHelper.exists("fr_glreim_recbill", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
    }

    /**
     * 更新反写明细
     */
    private void setCasWriteBackEntry(DynamicObjectCollection casWritebackEntry) {
        //删除重复分录，防止重复操作，加入新分录时产生重复
        Iterator<DynamicObject> iterator = casWritebackEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyo = iterator.next();
            // Drops any earlier entry for the same cash bill id, cash bill type and operation, so
            // repeating a call leaves one entry per triple whose time is the latest run.
            if (this.casBillId.equals(dyo.getLong("writebackbillid")) &&
                    this.casBillType.equals(dyo.getString("writebackbill")) &&
                    this.operation.equals(dyo.getString("writebackop"))) {
                iterator.remove();
            }
        }
        //添加反写明细
        DynamicObject entryData = casWritebackEntry.addNew();
        entryData.set("writebackbillid", this.casBillId);
        entryData.set("writebackbill", this.casBillType);
        entryData.set("writebackop", this.operation);
        entryData.set("writebacktime", new Date());
    }

}
