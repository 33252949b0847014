// Stand-in of the host platform's kd.fi.cas.refund class: RefundPayBillInfo.
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.List;

/** One payment bill a refund/renote touches, with its entries. */
public class RefundPayBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long targetPk;
    private String targetBillType;
    private List<RefundEntryInfo> entryInfos;

    public Long getTargetPk() {
        return targetPk;
    }

    public void setTargetPk(Long targetPk) {
        this.targetPk = targetPk;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
