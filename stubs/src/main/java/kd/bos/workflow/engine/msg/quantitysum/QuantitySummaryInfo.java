/* Stand-in for the platform: one count of a user's message-center summary (unread messages of a type, or tasks). */
package kd.bos.workflow.engine.msg.quantitysum;

public class QuantitySummaryInfo {

    private final String dataType;
    private final String billType;
    private final int quantitysum;
    /** Message type id of a "msg" count, used to filter by card key. */
    String typeId;

    public QuantitySummaryInfo(String dataType, String billType, int quantitysum) {
        this.dataType = dataType;
        this.billType = billType;
        this.quantitysum = quantitysum;
    }

    public String getDataType() {
        return dataType;
    }

    public String getBillType() {
        return billType;
    }

    public int getQuantitysum() {
        return quantitysum;
    }
}
