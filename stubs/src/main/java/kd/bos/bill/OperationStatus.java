/* Stand-in for the platform type kd.bos.bill.OperationStatus: whether a bill form opens a new bill or edits one. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT
}
