package kd.fi.fr.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 * <p>
 * billstatus (header) and planbillstatus (payment plan entry) share these codes. DRAFT_STATUS is
 * "A", the code the forms read as a saved but not submitted bill.
 */
public enum BillStatusEnum {

    DRAFT_STATUS("A", "暂存", "BillStatusEnum_0"),
    COMITTED_STATUS("B", "已提交", "BillStatusEnum_1"),
    INREVIEW_STATUS("C", "审核中", "BillStatusEnum_2"),
    UNPASS_STATUS("D", "审核未通过", "BillStatusEnum_3"),
    DISCARD_STATUS("E", "废弃", "BillStatusEnum_4"),
    PASS_STATUS("F", "审核通过", "BillStatusEnum_5"),
    WAITPAY_STATUS("G", "待付款", "BillStatusEnum_6"),
    PARTPAY_STATUS("H", "部分付款", "BillStatusEnum_7"),
    PAYED_STATUS("I", "已付款", "BillStatusEnum_8"),
    NOPAY_STATUS("J", "未付款", "BillStatusEnum_9");

    private final String type;
    private final String typeName;
    private final String resKey;

    BillStatusEnum(String type, String typeName, String resKey) {
        this.type = type;
        this.typeName = typeName;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return ResManager.loadKDString(typeName, resKey, "fi-fr-business", new Object[0]);
    }
}
