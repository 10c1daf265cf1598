/* Stand-in for the platform: checks on quantity-summary keys. */
package kd.bos.workflow.engine.msg.quantitysum;

public class MessageQuantitySummaryCorrectUtils {

    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d+");
    }
}
