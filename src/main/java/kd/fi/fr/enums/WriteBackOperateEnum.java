package kd.fi.fr.enums;

/**
 * 下游单据反写操作编码
 * <p>
 * The values are the operation codes the downstream bills pass in "operate" (or "operation"), and
 * the codes stored in payplanwriteback.operate. Every value is distinct, so getTypeByVal finds at
 * most one constant.
 */
public enum WriteBackOperateEnum {

    // 保存、提交、删除、撤销提交
    SAVE("save"),
    SUBMIT("submit"),
    DELETE("delete"),
    UNSUBMIT("unsubmit"),

    // 付款、取消付款
    PAY("pay"),
    CANCELPAY("cancelPay"),

    // 退票、退款及其撤销
    RENOTE("renote"),
    REFUND("refund"),
    CANCELRENOTE("cancelRenote"),
    CANCELREFUND("cancelRefund"),

    // 退单
    CHARGEBACK("chargeback"),

    // 收款、取消收款
    RECEIVE("receive"),
    CANCELRECEIVE("cancelReceive"),

    // 校验类操作
    SAVEVALIDATE("saveValidate"),
    SUBMITVALIDATE("submitValidate"),
    UNSUBMITVALIDATE("unsubmitValidate"),
    DELETEVALIDATE("deleteValidate"),
    AUDITVALIDATE("auditValidate"),
    UNAUDITVALIDATE("unauditValidate"),
    PAYVALIDATE("payValidate"),
    CANCELPAYVALIDATE("cancelPayValidate"),
    REFUNDVALIDATE("refundValidate"),
    RENOTEVALIDATE("renoteValidate"),
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    CANCELRENOTEVALIDATE("cancelRenoteValidate"),
    CHARGEBACKVALIDATE("chargebackValidate");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant whose value equals the given code (case-sensitive), or null when none
     * does.
     */
    public static WriteBackOperateEnum getTypeByVal(String value) {
        if (value == null) {
            return null;
        }
        for (WriteBackOperateEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
