package kd.bos.workflow.message.api;

import java.util.Date;

/**
 * Summary of the SMS usage record (entity wf_smsusingquantity): how many messages were sent under
 * the current licence and when that licence ends.
 */
public class SmsUsingQuantities {

    private final long usedNumber;

    private final Date permitEndDate;

    public SmsUsingQuantities(long usedNumber, Date permitEndDate) {
        this.usedNumber = usedNumber;
        this.permitEndDate = permitEndDate;
    }

    public long getUsedNumber() {
        return usedNumber;
    }

    public Date getPermitEndDate() {
        return permitEndDate;
    }
}
