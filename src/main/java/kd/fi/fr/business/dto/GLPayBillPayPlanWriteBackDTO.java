/*
 * Plain holder with getters and setters and no checks. The ids and payeebank are primitive long,
 * so unset values read 0. targetEntrySeq, amount and payeebanknum stay null until set.
 */
package kd.fi.fr.business.dto;

import java.math.BigDecimal;

/**
 * 下游单据反写总账付款申请单-付款计划分录参数
 * <p>
 * One paymentplan row of the source bill and the downstream entry row that writes back onto it.
 */
public class GLPayBillPayPlanWriteBackDTO {

    /** 源单分录id（付款计划分录id） */
    private long sourceEntryId;

    /** 目标单据分录id（下游单据分录id） */
    private long targetEntryId;

    /** 目标单据分录行号，用于提示 */
    private String targetEntrySeq;

    /** 反写金额 */
    private BigDecimal amount;

    /** 收款银行账号 */
    private String payeebanknum;

    /** 收款银行（开户银行）id */
    private long payeebank;

    public long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public long getTargetEntryId() {
        return targetEntryId;
    }

    public void setTargetEntryId(long targetEntryId) {
        this.targetEntryId = targetEntryId;
    }

    public String getTargetEntrySeq() {
        return targetEntrySeq;
    }

    public void setTargetEntrySeq(String targetEntrySeq) {
        this.targetEntrySeq = targetEntrySeq;
    }

    /**
     * No sign or scale is enforced here; whatever BigDecimal is set is returned as is.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPayeebanknum() {
        return payeebanknum;
    }

    public void setPayeebanknum(String payeebanknum) {
        this.payeebanknum = payeebanknum;
    }

    /**
     * payeebank is an id held as a long, while payeebanknum holds the account number as text.
     */
    public long getPayeebank() {
        return payeebank;
    }

    public void setPayeebank(long payeebank) {
        this.payeebank = payeebank;
    }
}
