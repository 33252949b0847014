package kd.fi.fr.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;

/**
 * Test data: bills put in the stand-in store as the host would hold them.
 */
public final class Bills {

    private Bills() {
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** An audited payment request waiting for payment, one plan row per amount, all unlocked and unsettled. */
    public static DynamicObject payBill(String... payAmounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fr_glreim_paybill");
        bill.set("billno", "FKSQ-" + System.nanoTime());
        bill.set("billstatus", BillStatusEnum.WAITPAY_STATUS.getType());
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("paymentplan");
        for (String amount : payAmounts) {
            DynamicObject plan = plans.addNew();
            plan.set("payamount", dec(amount));
            plan.set("unlockamt", dec(amount));
            plan.set("unsettleamt", dec(amount));
            plan.set("planbillstatus", BillStatusEnum.WAITPAY_STATUS.getType());
            total = total.add(dec(amount));
        }
        bill.set("totalamount", total);
        return save(bill);
    }

    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** The stored bill as it is now. */
    public static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** The stored bill's payee was changed upstream (receiptstatus "2") to this bank and account. */
    public static void payeeChanged(DynamicObject bill, long bank, String account) {
        DynamicObject stored = reload(bill);
        stored.set("receiptstatus", "2");
        stored.set("payeeaccount", account);
        stored.set("payeebank", bank);
        save(stored);
    }

    /** The id of a plan row. */
    public static long planId(DynamicObject payBill, int row) {
        return payBill.getDynamicObjectCollection("paymentplan").get(row).getLong("id");
    }

    /** A stored plan row as it is now. */
    public static DynamicObject plan(DynamicObject payBill, int row) {
        return reload(payBill).getDynamicObjectCollection("paymentplan").get(row);
    }

    /** One write-back parameter map, keyed as the downstream module sends it. */
    public static Map<String, Object> param(DynamicObject payBill, int row, String targetEntity, long targetId,
                                            long targetEntryId, String operate, String amount) {
        Map<String, Object> param = new HashMap<>();
        param.put("sourceentity", "fr_glreim_paybill");
        param.put("targetentity", targetEntity);
        param.put("sourcepk", payBill.getLong("id"));
        param.put("targetpk", targetId);
        param.put("sourceentrypk", planId(payBill, row));
        param.put("targetentrypk", targetEntryId);
        param.put("operate", operate);
        param.put("amount", amount == null ? null : dec(amount));
        return param;
    }

    /** Runs the write-back {@code times} times on each of {@code threads} threads at once; it gets the thread and the round. */
    public static void inParallel(int threads, int times, WriteBack writeBack) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Callable<Object>> tasks = new ArrayList<>();
            for (int t = 0; t < threads; t++) {
                int thread = t;
                tasks.add(() -> {
                    for (int round = 0; round < times; round++) {
                        writeBack.run(thread, round);
                    }
                    return null;
                });
            }
            for (Future<Object> done : pool.invokeAll(tasks)) {
                done.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    public interface WriteBack {
        void run(int thread, int round) throws Exception;
    }
}
