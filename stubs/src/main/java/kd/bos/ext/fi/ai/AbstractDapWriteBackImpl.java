// Stand-in of the host platform's kd.bos.ext.fi.ai class: AbstractDapWriteBackImpl (voucher write-back onto bills).
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes back onto business bills that vouchers were created for them or deleted. A subclass
 * names the voucher status field and its two values, and may add fields per bill in
 * handleCreateField / handleDeleteField.
 */
public abstract class AbstractDapWriteBackImpl {

    protected AbstractDapWriteBackImpl() {
    }

    /**
     * The host's call, after vouchers were created ({@code create} true) or deleted for the bills.
     * For each bill: starts from {getVchStatusField(): getVchEnableStatus() or getVchDisableStatus()},
     * lets handleCreateField / handleDeleteField change that map, then loads the stored bill, sets
     * each field of the map on it and saves it. Bills not in the store are skipped.
     */
    public void writeBack(String billEntity, List<Long> billIds, DynamicObject voucher, boolean create) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Long billId : billIds) {
            if (billId == null) {
                continue;
            }
            Map<String, Object> fieldValueMapping = new LinkedHashMap<>();
            String statusField = getVchStatusField();
            if (statusField != null) {
                fieldValueMapping.put(statusField, create ? getVchEnableStatus() : getVchDisableStatus());
            }
            if (create) {
                handleCreateField(fieldValueMapping, voucher, billId);
            } else {
                handleDeleteField(fieldValueMapping, voucher, billId);
            }
            if (fieldValueMapping.isEmpty()) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntity);
            if (bill == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : fieldValueMapping.entrySet()) {
                bill.set(entry.getKey(), entry.getValue());
            }
            changed.add(bill);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The database the bills live in; the stand-in has one store, so this is only carried along. */
    protected DBRoute getDBRoute() {
        return null;
    }

    /** The bill field that records whether a voucher exists; null for none. */
    protected String getVchStatusField() {
        return null;
    }

    /** The status field's value once a voucher is created. */
    protected Object getVchEnableStatus() {
        return null;
    }

    /** The status field's value once the voucher is deleted. */
    protected Object getVchDisableStatus() {
        return null;
    }

    protected abstract void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID);

    protected abstract void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID);
}
