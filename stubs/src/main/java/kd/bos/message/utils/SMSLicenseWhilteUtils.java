/* Stand-in for the platform: no SMS white list is licensed here, so the licence must always be checked. */
package kd.bos.message.utils;

public class SMSLicenseWhilteUtils {

    public static boolean judgeLicense() {
        return true;
    }
}
