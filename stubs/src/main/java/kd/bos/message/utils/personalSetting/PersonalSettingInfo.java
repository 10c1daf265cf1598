/* Stand-in for the platform: a user's personal message-center setting (kept as is in the cache). */
package kd.bos.message.utils.personalSetting;

public class PersonalSettingInfo {

    /** Where the data of a setting comes from. */
    public enum SourceTypeEnum {
        MESSAGE, TASK
    }
}
