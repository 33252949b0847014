// Stand-in of the host platform's kd.bos.bill class: BillShowParameter.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** How a bill form is opened: also which bill (pk) and for what (status). */
public class BillShowParameter extends FormShowParameter {

    private BillOperationStatus billStatus;
    private Object pkId;

    public BillShowParameter() {
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The pk of the bill shown; null for a new bill. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
