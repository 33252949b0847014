// Stand-in of the host platform's kd.bos.bill class: BillOperationStatus.
package kd.bos.bill;

/** What a bill form was opened to do. */
public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
