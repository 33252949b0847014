package kd.fi.fr.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.constant.EntityField;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * 总账收款申请单（fr_glreim_recbill）查询及处理单据号（recbillno）反写
 */
public class GLRecBillHelper {

    private static final Log log = LogFactory.getLog(GLRecBillHelper.class);

    private static final String GLREIM_RECBILL = "fr_glreim_recbill";

    /** 总账收款申请单每页条数 */
    private static final int PAGE_SIZE = 1000;

    /**
     * 收款单（cas_recbill）“已收款”单据状态。cas_recbill.billstatus uses the usual one-letter codes
     * (A saved, B submitted, C audited); "D" is the status a receipt bill has once it is received.
     */
    public static final String CAS_RECBILL_STATUS_RECEIVED = "D";

    /** recbillno 中各收款单号之间的分隔符 */
    private static final String RECBILLNO_SEPARATOR = ",";

    /** writeBackRecBillNOs 的模式：替换、追加、移除 */
    private static final String MODE_INIT = "init";
    private static final String MODE_REMOVE = "remove";

    private GLRecBillHelper() {
    }

    /**
     * 按id查询总账收款申请单，返回完整单据（可直接修改后保存）。An empty or null id list gives an
     * empty array.
     */
    public static DynamicObject[] queryGlreimRecBillsByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(GLREIM_RECBILL, assembleGlreimRecBillQueryFields(),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 分页查询总账收款申请单。Pages are numbered from 1 and hold PAGE_SIZE bills each, in id order;
     * a page number below 1 or past the end gives an empty array.
     */
    public static DynamicObject[] queryGlreimRecBillsByPage(int pageNo, String fields, QFilter[] filters) {
        if (pageNo < 1) {
            return new DynamicObject[0];
        }
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(GLREIM_RECBILL, fields, filters)));
        bills.sort(Comparator.comparingLong(bill -> bill.getLong("id")));
        int from = (pageNo - 1) * PAGE_SIZE;
        if (from >= bills.size()) {
            return new DynamicObject[0];
        }
        int to = Math.min(from + PAGE_SIZE, bills.size());
        return bills.subList(from, to).toArray(new DynamicObject[0]);
    }

    /**
     * 总账收款申请单查询字段
     */
    public static String assembleGlreimRecBillQueryFields() {
        return EntityField.buildSelectField("id", "billno", "billstatus", "recbillno", "modifytime");
    }

    /**
     * 审核通过的总账收款申请单过滤条件
     */
    public static QFilter[] assembleGlreimRecBillAuditedQFilters() {
        return new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.PASS_STATUS.getType())};
    }

    /**
     * 收款单查询字段：单据编号及收款明细的核心单据id
     */
    public static String assembleCASRecBillQueryFields() {
        return EntityField.buildSelectField("billno", "entry.e_corebillid");
    }

    /**
     * 已收款且收款明细的核心单据为给定总账收款申请单编号的收款单过滤条件。An empty or null array
     * matches no bill.
     */
    public static QFilter[] assembleCASRecBillReceivedQFilters(String[] glBillNOs) {
        List<String> billNOs = glBillNOs == null ? Collections.<String>emptyList() : Arrays.asList(glBillNOs);
        return new QFilter[]{
                new QFilter("billstatus", "=", CAS_RECBILL_STATUS_RECEIVED),
                new QFilter("entry.e_corebilltype", "=", GLREIM_RECBILL),
                new QFilter("entry.e_corebillno", "in", billNOs)};
    }

    /**
     * 反写总账收款申请单的处理单据号（recbillno，收款单号以逗号分隔，每个单号只出现一次）。
     * mode "init" replaces the numbers with recBillNOs, "append" adds those not yet there, and
     * "remove" takes them out. Existing numbers keep their order; new ones are added in sorted
     * order. The bill is saved, with a new modifytime, only when recbillno changes. A missing bill
     * is only logged.
     */
    public static void writeBackRecBillNOs(Long glRecBillId, Set<String> recBillNOs, String mode) {
        DynamicObject glRecBill = BusinessDataServiceHelper.loadSingle(glRecBillId, GLREIM_RECBILL);
        if (glRecBill == null) {
            log.warn("GLRecBillHelper writeBackRecBillNOs, fr_glreim_recbill not found, id:" + glRecBillId);
            return;
        }

        // 本次反写的单号（去空、去重、排序）
        Set<String> wbNOs = new TreeSet<>();
        if (recBillNOs != null) {
            for (String recBillNO : recBillNOs) {
                if (recBillNO != null && !recBillNO.trim().isEmpty()) {
                    wbNOs.add(recBillNO.trim());
                }
            }
        }

        String oldRecBillNO = glRecBill.getString("recbillno");
        Set<String> resultNOs = new LinkedHashSet<>();
        if (!MODE_INIT.equals(mode)) {
            resultNOs.addAll(splitRecBillNOs(oldRecBillNO));
        }
        if (MODE_REMOVE.equals(mode)) {
            resultNOs.removeAll(wbNOs);
        } else {
            resultNOs.addAll(wbNOs);
        }
        String newRecBillNO = String.join(RECBILLNO_SEPARATOR, resultNOs);

        log.info("GLRecBillHelper writeBackRecBillNOs, id:" + glRecBillId + ", mode:" + mode + ", recBillNOs:" + wbNOs
                + ", old recbillno:" + oldRecBillNO + ", new recbillno:" + newRecBillNO);
        if (newRecBillNO.equals(oldRecBillNO == null ? "" : oldRecBillNO)) {
            return;
        }
        glRecBill.set("recbillno", newRecBillNO);
        glRecBill.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{glRecBill});
    }

    private static Set<String> splitRecBillNOs(String recBillNO) {
        Set<String> recBillNOs = new LinkedHashSet<>();
        if (recBillNO == null) {
            return recBillNOs;
        }
        for (String no : recBillNO.split(RECBILLNO_SEPARATOR)) {
            if (!no.trim().isEmpty()) {
                recBillNOs.add(no.trim());
            }
        }
        return recBillNOs;
    }
}
