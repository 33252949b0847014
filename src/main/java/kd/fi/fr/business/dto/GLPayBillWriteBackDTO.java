package kd.fi.fr.business.dto;

import java.util.List;

/**
 * 下游单据反写总账付款申请单-单据参数
 * <p>
 * One source fr_glreim_paybill and the downstream bill that writes back onto it. payplans is null
 * until it is set.
 */
public class GLPayBillWriteBackDTO {

    /** 源单id（总账付款申请单id） */
    private long sourceId;

    /** 目标单据id（下游单据id） */
    private long targetId;

    /** 操作编码，见 WriteBackOperateEnum */
    private String operate;

    /** 目标单据实体（下游单据实体） */
    private String targetEntity;

    /** 付款计划反写明细 */
    private List<GLPayBillPayPlanWriteBackDTO> payplans;

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public List<GLPayBillPayPlanWriteBackDTO> getPayplans() {
        return payplans;
    }

    public void setPayplans(List<GLPayBillPayPlanWriteBackDTO> payplans) {
        this.payplans = payplans;
    }
}
