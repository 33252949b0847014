/*
 * Scheduled task that rebuilds the processed-bill-number field of the receipt-processing bills
 * whose ids arrive in the "selectedIds" parameter, using the cas_recbill documents that reference
 * them. execute loads those bills and takes the bill numbers of the ones in PASS status. It then
 * loads the matching cas_recbill documents and groups their bill numbers by referenced bill id in
 * genGLRecBillWbNOsMap. Each loaded bill is either cleared or handed to
 * GLRecBillHelper.writeBackRecBillNOs, with progress reported per bill. The success and failure
 * counts go back as custom data, which GlreimReceiptBillNoInitTaskClick shows when the task ends.
 */
package kd.fi.fr.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.enums.BillStatusEnum;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 定时任务-收款处理单据号同步任务
 */
public class GlreimReceiptBillNoInitTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(GlreimReceiptBillNoInitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 初始提示：开始同步收款处理单据号
        feedbackProgress(0, ResManager.loadKDString("开始同步收款处理单据号。", "GlreimReceiptBillNoInitTask_0", "fi-fr-business", new Object[0]),null);

        // Both counters sit outside the try, so feedbackResult still runs after an exception. For
        // example, a failure on the third of five bills, after two successes, reports 2 successes
        // and 3 failures.
        int totalCount = 0, successCount = 0;
        try {
            // 1. 查询需要同步单据号的资金结算单id
            List<Long> pkIds = (List<Long>) params.get("selectedIds");

            logInfo("GlreimReceiptBillNoInitTask idList:" + pkIds);

            // Every loaded bill is processed below, whatever its status; the status only limits
            // which bill numbers are used to look up cas_recbill documents.
            DynamicObject[] glRecBills = GLRecBillHelper.queryGlreimRecBillsByIds(pkIds);
            logInfo("GlreimReceiptBillNoInitTask glRecBills length:" + glRecBills.length);

            totalCount = glRecBills.length;
            if (!ArrayUtils.isEmpty(glRecBills)) {

                // Only bills whose billstatus equals the PASS type contribute numbers, so related
                // cas_recbill documents are searched only for audited bills.
                String[] glBillNOs = extractAuditedGLBillNOs(glRecBills);
                logInfo("GlreimReceiptBillNoInitTask glBillNOs:" + ArrayUtils.toString(glBillNOs));

                DynamicObject[] casRecBills = queryCasRecBillsByGLBillNOs(glBillNOs);

                // Stays null when no cas_recbill is found, which sends every bill down the
                // clearing branch without a lookup.
                Map<Long, Set<String>> glRecBillWbNOsMap = null;
                if (ArrayUtils.isNotEmpty(casRecBills)) {
                    glRecBillWbNOsMap = genGLRecBillWbNOsMap(casRecBills);
                }


                int progress = 0;
                int time = glRecBills.length;
                DynamicObject glRecBill;
                for (int i = 0; i < time; i++) {
                    long nextTime = i + 1;
                    // 进度提示：第x/n次开始同步
                    String desc = String.format(ResManager.loadKDString("开始进行第%1$s / %2$s次同步。", "GlreimReceiptBillNoInitTask_1", "fi-fr-business", new Object[0]), nextTime, time);
                    // Progress is reported before the bill is handled, so with 4 bills it reports
                    // 0, 25, 50 and 75.
                    progress = 100 * i / time;
                    feedbackProgress(progress, desc,null);
                    if (isStop()) {
                        stop();
                    }

                    glRecBill = glRecBills[i];
                    // When no cas_recbill was found at all, the field is cleared and saved even if
                    // it is already empty. The per-bill branch below saves only when the field had
                    // a value.
                    if (glRecBillWbNOsMap == null) {
                        //若未查询到与之关联的收款单据，则需要将处理单据号置为空，同时更新修改时间
                        glRecBill.set("recbillno", "");
                        glRecBill.set("modifytime", TimeServiceHelper.now());
                        SaveServiceHelper.update(glRecBill);
                    } else {
                        //与之关联的单据不为空，则查询出关联单据的billno，写入到资金结算单的处理单据号中
                        Long pkId = glRecBill.getLong("id");
                        logInfo("GlreimReceiptBillNoInitTask pkId:" + pkId);
                        Set<String> wbNOSet = glRecBillWbNOsMap.get(pkId);

                        if (wbNOSet == null) {
                            //若未查询到与之关联的收款单据，且处理单据号不为空，则将处理单据号置为空，同时更新修改时间
                            String recBillNO = glRecBill.getString("recbillno");
                            if (StringUtils.isNotBlank(recBillNO)) {
                                glRecBill.set("recbillno", "");
                                glRecBill.set("modifytime", TimeServiceHelper.now());
                                SaveServiceHelper.update(glRecBill);
                            }
                        } else {
                            // The set holds each distinct cas_recbill number that references this
                            // bill; writing it back is left to GLRecBillHelper with the "init"
                            // flag.
                            GLRecBillHelper.writeBackRecBillNOs(pkId, wbNOSet, "init");
                        }
                    }
                    successCount++;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, and bills not yet reached count as failures in
            // feedbackResult.
            logError("GlreimReceiptBillNoInitTask execute occur exception, error info:" + ExceptionUtils.getFullStackTrace(e));
        }

        //最后传递结果：成功次数，失败次数。
        feedbackResult(totalCount, successCount);
    }

    /**
     * failureCount is derived rather than tracked, so it includes bills never attempted after an
     * exception.
     */
    private void feedbackResult(int totalCount, int successCount) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("successCount", successCount);
        result.put("failureCount", totalCount - successCount);
        feedbackCustomdata(result);
    }

    private String[] extractAuditedGLBillNOs(DynamicObject[] glRecBills) {
        if (ArrayUtils.isEmpty(glRecBills)) {
            return new String[0];
        }

        List<String> billNOs = new ArrayList<>(glRecBills.length);
        for (int i = 0; i < glRecBills.length; i++) {
            //判断是否为审核通过的单据，跳过非审核通过的数据
            String billStatus = glRecBills[i].getString("billstatus");
            if (billStatus.equals(BillStatusEnum.PASS_STATUS.getType())) {
                billNOs.add(glRecBills[i].getString("billno"));
            }
        }
        return billNOs.toArray(new String[billNOs.size()]);
    }

    private DynamicObject[] queryGlreimRecBillsByPage(int pageNo) {
        return GLRecBillHelper.queryGlreimRecBillsByPage(pageNo, GLRecBillHelper.assembleGlreimRecBillQueryFields(), GLRecBillHelper.assembleGlreimRecBillAuditedQFilters());
    }

    private DynamicObject[] queryCasRecBillsByGLBillNOs(String[] glBillNOs) {
        return BusinessDataServiceHelper.load("cas_recbill", GLRecBillHelper.assembleCASRecBillQueryFields(), GLRecBillHelper.assembleCASRecBillReceivedQFilters(glBillNOs));
    }

    /**
     * Inverts the cas_recbill entry rows: each row's e_corebillid becomes a key whose set gathers
     * the billno of the owning document. If R1 and R2 both have rows pointing at id 10, the map
     * becomes {10: {R1, R2}}. A document with two rows on the same id adds its number only once,
     * because the values are sets.
     */
    private Map<Long, Set<String>> genGLRecBillWbNOsMap(DynamicObject[] casRecBills) {
        Map<Long, Set<String>> glRecBillWbNOsMap = new HashMap<>();

        DynamicObjectCollection receiveDetailEntry;
        String casRecBillNo;
        Long glRecBillId;
        for (DynamicObject obj : casRecBills) {
            receiveDetailEntry = obj.getDynamicObjectCollection("entry");
            casRecBillNo = obj.getString("billno");

            for (DynamicObject entryObj : receiveDetailEntry) {
                glRecBillId = entryObj.getLong("e_corebillid");

                if (!glRecBillWbNOsMap.containsKey(glRecBillId)) {
                    glRecBillWbNOsMap.put(glRecBillId, new HashSet<>());
                }
                glRecBillWbNOsMap.get(glRecBillId).add(casRecBillNo);
            }
        }
        log.info("GlreimReceiptBillNoInitTask, glRecBillWbNOsMap:" + glRecBillWbNOsMap);

        return glRecBillWbNOsMap;
    }

    private void logInfo(String infoLog) {
        if (log.isInfoEnabled()) {
            log.info(infoLog);
        }
    }

    private void logError(String errorLog) {
        if (log.isErrorEnabled()) {
            log.error(errorLog);
        }
    }

    private void logDebug(String debugLog) {
        if (log.isDebugEnabled()) {
            log.debug(debugLog);
        }

    }
}
