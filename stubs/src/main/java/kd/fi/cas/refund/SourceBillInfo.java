// Stand-in of the host platform's kd.fi.cas.refund class: SourceBillInfo.
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.Set;

/** A source bill behind a payment bill entry, with the source entries. */
public class SourceBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourcePk;
    private String sourceEntity;
    private Set<Long> sourceEntryPks;

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Set<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(Set<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}
