/*
 * Saves a pay request with two plan rows of 100 and 50, then runs two write-backs against its
 * first row, one with operate "save" and one with "pay", each with amount 40. Both runs point at
 * the same fixed downstream bill 9001 and entry 9101. After each run the stored bill is reloaded
 * and printed, so the printout shows what the write-back saved. The bill and row ids used in the
 * parameters are read only after the save.
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.business.writeback.GLPayBillWriteBackTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackWhenSave;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * Does the host's part: stores a payment request, then sends a downstream payment bill's save and pay of 40
 * on its first plan row, as the cash module would, and prints the bill after each call.
 */
public class PayBillWriteBackExample {

    public static void main(String[] args) {
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("fr_glreim_paybill");
        payBill.set("billno", "FKSQ-0001");
        // The header and each row start as WAITPAY_STATUS ("G"), and totalamount 150 is set by
        // hand to match 100 + 50.
        payBill.set("billstatus", BillStatusEnum.WAITPAY_STATUS.getType());
        payBill.set("totalamount", new BigDecimal("150"));
        DynamicObjectCollection plans = payBill.getDynamicObjectCollection("paymentplan");
        // Each row starts with unlockamt and unsettleamt equal to its payamount, so nothing on it
        // is locked or settled yet.
        for (String amount : new String[]{"100", "50"}) {
            DynamicObject plan = plans.addNew();
            plan.set("payamount", new BigDecimal(amount));
            plan.set("unlockamt", new BigDecimal(amount));
            plan.set("unsettleamt", new BigDecimal(amount));
            plan.set("planbillstatus", BillStatusEnum.WAITPAY_STATUS.getType());
        }
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        long billId = payBill.getLong("id");
        // Row 0 is the 100 row, so both runs of 40 act on it and leave the 50 row alone.
        long planId = plans.get(0).getLong("id");

        String result = new GLPayBillWriteBackWhenSave(params(billId, planId, "save")).writeBack();
        print("after save of 40", billId, result);
        // The pay run gets a freshly built parameter list, identical to the save run's except for
        // operate.
        result = new GLPayBillWriteBackTask(params(billId, planId, "pay")).writeBack();
        print("after pay of 40", billId, result);
    }

    /**
     * Builds a one-element list holding one map, keyed as the downstream cash module sends it;
     * only operate differs between calls.
     */
    private static List<Map<String, Object>> params(long billId, long planId, String operate) {
        Map<String, Object> param = new HashMap<>();
        param.put("sourceentity", "fr_glreim_paybill");
        param.put("targetentity", "cas_paybill");
        param.put("sourcepk", billId);
        param.put("targetpk", 9001L);
        param.put("sourceentrypk", planId);
        param.put("targetentrypk", 9101L);
        param.put("operate", operate);
        param.put("amount", new BigDecimal("40"));
        List<Map<String, Object>> paramList = new ArrayList<>();
        paramList.add(param);
        return paramList;
    }

    private static void print(String title, long billId, String result) {
        // Loads from the store rather than reusing the in-memory payBill, so the values printed
        // are those the write-back saved.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fr_glreim_paybill");
        System.out.println(title + " (message: " + result + "), billstatus " + bill.getString("billstatus"));
        // Rows are numbered from 1 in the printout.
        int row = 1;
        for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
            System.out.println("  row " + row++ + ": lockedamt " + plan.getBigDecimal("lockedamt")
                    + ", unlockamt " + plan.getBigDecimal("unlockamt")
                    + ", settledamt " + plan.getBigDecimal("settledamt")
                    + ", unsettleamt " + plan.getBigDecimal("unsettleamt")
                    + ", planbillstatus " + plan.getString("planbillstatus"));
        }
    }
}
