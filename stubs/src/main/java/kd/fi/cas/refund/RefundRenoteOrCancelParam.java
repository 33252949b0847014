// Stand-in of the host platform's kd.fi.cas.refund class: RefundRenoteOrCancelParam.
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.List;

/** A refund/renote record or its cancel, with the payment bills it touches. */
public class RefundRenoteOrCancelParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long recId;
    private String operate;
    private List<RefundPayBillInfo> refundPayInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
