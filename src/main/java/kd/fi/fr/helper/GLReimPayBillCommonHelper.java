package kd.fi.fr.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.WriteBackOperateEnum;

/**
 * 总账付款申请单公共处理
 */
public class GLReimPayBillCommonHelper {

    private static final Log log = LogFactory.getLog(GLReimPayBillCommonHelper.class);

    private static final String GLREIM_RECBILL = "fr_glreim_recbill";

    /** 下推生成的总账收款申请单编号前缀，后接来源付款申请单编号 */
    private static final String RECBILL_NO_PREFIX = "REC-";

    private GLReimPayBillCommonHelper() {
    }

    /**
     * 按总账付款申请单加锁（与各反写同一锁键），返回已持有的锁，由调用方在保存之后关闭。
     * <p>
     * The bills are locked in ascending id order, so two calls that share bills never wait on
     * each other in a circle.
     */
    public static List<DLock> lockPayBills(Collection<Long> payBillIds) {
        List<DLock> locks = new ArrayList<>(payBillIds.size());
        for (Long payBillId : new TreeSet<>(payBillIds)) {
            DLock dLock = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + payBillId,
                    "writeback fr_glreim_paybill, id：" + payBillId);
            dLock.lock();
            locks.add(dLock);
        }
        return locks;
    }

    /**
     * 薪酬、保险类总账付款申请单付款完成后，下推生成总账收款申请单。
     * <p>
     * Only op "pay" pushes. A pay bill pushes once: if a fr_glreim_recbill with this sourcebillid
     * already exists, nothing is made. The new bill is saved as a draft (DRAFT_STATUS) with billno
     * "REC-" + the pay bill's billno, the pay bill's id, billno and requestbilltype, and its
     * totalamount as both recamount (申请收款金额) and castorecamount (待收款金额); claimamount
     * and casrecamount start at 0.
     */
    public static void reimPayPushReimRec(DynamicObject reimPayBill, String op) {
        if (reimPayBill == null || !WriteBackOperateEnum.PAY.getValue().equals(op)) {
            return;
        }
        long payBillId = reimPayBill.getLong("id");
        String payBillNo = reimPayBill.getString("billno");
        if (QueryServiceHelper.exists(GLREIM_RECBILL, new QFilter[]{new QFilter("sourcebillid", "=", payBillId)})) {
            log.info("GLReimPayBillCommonHelper reimPayPushReimRec, fr_glreim_recbill already pushed, sourceId:" + payBillId);
            return;
        }

        BigDecimal amount = reimPayBill.getBigDecimal("totalamount");
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        DynamicObject recBill = BusinessDataServiceHelper.newDynamicObject(GLREIM_RECBILL);
        recBill.set("billno", RECBILL_NO_PREFIX + (StringUtils.isEmpty(payBillNo) ? String.valueOf(payBillId) : payBillNo));
        recBill.set("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        recBill.set("sourcebillid", payBillId);
        recBill.set("sourcebillno", payBillNo);
        recBill.set("requestbilltype", reimPayBill.getString("requestbilltype"));
        recBill.set("recamount", amount);
        recBill.set("castorecamount", amount);
        recBill.set("claimamount", BigDecimal.ZERO);
        recBill.set("casrecamount", BigDecimal.ZERO);
        recBill.set("modifytime", TimeServiceHelper.now());

        Object[] result = SaveServiceHelper.save(new DynamicObject[]{recBill});
        log.info("GLReimPayBillCommonHelper reimPayPushReimRec, sourceId:" + payBillId + ", op:" + op
                + ", recbill billno:" + recBill.getString("billno") + ", saved:" + (result != null && result.length > 0));
    }
}
