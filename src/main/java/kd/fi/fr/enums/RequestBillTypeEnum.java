package kd.fi.fr.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 总账付款申请单申请类型（requestbilltype）
 * <p>
 * A plain pay request has an empty requestbilltype and no constant here.
 */
public enum RequestBillTypeEnum {

    SALARYREQUEST("1", "薪酬申请单", "RequestBillTypeEnum_0"),
    INSURANCEREQUEST("2", "保险申请单", "RequestBillTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RequestBillTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-fr-business", new Object[0]);
    }

    /**
     * Returns the constant whose value equals the given code, or null when none does.
     */
    public static RequestBillTypeEnum getTypeByVal(String value) {
        if (value == null) {
            return null;
        }
        for (RequestBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
