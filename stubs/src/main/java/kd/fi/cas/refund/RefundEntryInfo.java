// Stand-in of the host platform's kd.fi.cas.refund class: RefundEntryInfo.
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/** One payment bill entry a refund/renote touches: the amounts and the source bills behind it. */
public class RefundEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SourceBillInfo> sourceInfos;
    private Long targetEntryPk;
    private BigDecimal entryRefundedAmt;
    private BigDecimal refundAmt;

    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    public BigDecimal getEntryRefundedAmt() {
        return entryRefundedAmt;
    }

    public void setEntryRefundedAmt(BigDecimal entryRefundedAmt) {
        this.entryRefundedAmt = entryRefundedAmt;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }
}
