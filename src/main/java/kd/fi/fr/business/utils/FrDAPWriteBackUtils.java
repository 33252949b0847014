/*
 * Concrete DAP voucher write-back class that keeps the base class's fi route and fisgenvoucher
 * true/false status, with both field handlers left empty.
 */
package kd.fi.fr.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DAP环境下凭证生成情况回写FR库
 */
public class FrDAPWriteBackUtils extends AbstractFrDAPWriteBackUtils {

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
    }
}
