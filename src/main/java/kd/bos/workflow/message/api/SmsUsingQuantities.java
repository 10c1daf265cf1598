package kd.bos.workflow.message.api;

/**
 * Summary of the SMS usage record (entity wf_smsusingquantity): how many messages were sent under
 * the current licence.
 */
public class SmsUsingQuantities {

    /**
     * Number of messages sent; getSmsUsingQuantitySummary gives 0 when no record exists or the
     * stored number cannot be read.
     */
    private final long usedNumber;

    public SmsUsingQuantities(long usedNumber) {
        this.usedNumber = usedNumber;
    }

    public long getUsedNumber() {
        return usedNumber;
    }
}
