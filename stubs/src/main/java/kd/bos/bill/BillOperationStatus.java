/* Stand-in for the platform: the status a bill form is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW, EDIT, ADDNEW, AUDIT, SUBMIT
}
