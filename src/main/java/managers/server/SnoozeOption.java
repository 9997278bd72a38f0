/*
 * String tags naming the snooze choices; CanaryCoreSnoozeManager switches on them to pick
 * preference keys, menu titles and wake dates, and none of those handle SNOOZE_WAKE.
 */
package managers.server;

public class SnoozeOption {
    public static final String SNOOZE_TODAY = "SNOOZE_TODAY";
    public static final String SNOOZE_WAKE = "SNOOZE_WAKE";
    public static final String SNOOZE_TOMORROW = "SNOOZE_TOMORROW";
    public static final String SNOOZE_SOMEDAY = "SNOOZE_SOMEDAY";
    public static final String SNOOZE_MONTH = "SNOOZE_MONTH";
    public static final String SNOOZE_DATE = "SNOOZE_DATE";
    public static final String SNOOZE_EVENING = "SNOOZE_EVENING";
    public static final String SNOOZE_WEEKEND = "SNOOZE_WEEKEND";
    public static final String SNOOZE_WEEK = "SNOOZE_WEEK";
}
