/*
 * Bottom sheet that offers preset times and a custom date for three uses: snoozing threads,
 * setting an expiry, or scheduling a send. Each constructor sets the view type, a preference
 * prefix and one callback, then calls populate. populate adds a row for each preset enabled in
 * preferences under that prefix, then a Pick Date row, then a cancel or "never" row that depends
 * on the type. Preset wake times come from the snooze manager by tag and prefix. Expiry and
 * schedule-send callbacks receive epoch milliseconds, while snoozing passes seconds to the manager
 * and reports success to the completion block. Custom dates come back through receivedDate.
 */
package io.dallelin.android.fragments;

import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import classes.TimeConverter;

import io.dallelin.android.R;
import io.dallelin.android.fragments.blocks.CCExpiryCompletionBlock;
import io.dallelin.android.fragments.blocks.CCSnoozeSuccessBlock;
import io.dallelin.android.sheets.CCBottomSheet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;

public class SnoozeBottomSheet extends CCBottomSheet implements DateTimePickerFragment.OnDateSetListener {
    public static final int typeSnoozeDialog = 0;
    public static final int typeExpiresDialog = 1;
    public static final int typeScheduleSendDialog = 2;

    /**
     * Holds one of the three type constants above and selects which actions and callbacks populate
     * wires.
     */
    private int viewType;
    /**
     * Existing scheduled send time in milliseconds; when greater than 0 it adds a status row and
     * becomes the picker's starting time.
     */
    private long sendLaterTime = 0;
    /**
     * Passed to every preference key and wake-time lookup, so each dialog type has its own enabled
     * options and times.
     */
    private String prefix; //sn, ss or sl
    private ArrayList<CCThread> threads;
    /**
     * Written only in receivedDate, from the date the picker returns.
     */
    private Calendar customSnooze = null;

    /**
     * Each constructor sets exactly one of these three callbacks, matching its dialog type.
     */
    CCSnoozeSuccessBlock completion;
    CCExpiryCompletionBlock expiry;
    CCExpiryCompletionBlock sendLaterBlock;
    private boolean showCancelBtn;

    /**
     * Calls neither populate nor any setter, so a sheet built this way has no actions.
     */
    public SnoozeBottomSheet() {

    }

    // For Snooze
    public SnoozeBottomSheet(ArrayList<CCThread> threads, CCSnoozeSuccessBlock completion, int type) {
        super();

        // Assign Values
        this.threads = threads;
        this.completion = completion;
        this.viewType = type;
        this.prefix = "sn";

        // Populate
        this.populate();
    }

    //For Expirations
    public SnoozeBottomSheet(CCExpiryCompletionBlock expiry, int type) {
        super();

        // Assign Values
        this.expiry = expiry;
        this.viewType = type;
        this.prefix = "ss";

        // Populate
        this.populate();
    }

    /**
     * Schedule-send mode: showCancelBtn adds a "Cancel Send Later" row, and sendLaterTime seeds
     * the status row and the picker.
     */
    public SnoozeBottomSheet(CCExpiryCompletionBlock expiry, int type, boolean showCancelBtn, long sendLaterTime) {
        super();

        // Assign Values
        this.sendLaterBlock = expiry;
        this.viewType = type;
        this.showCancelBtn = showCancelBtn;
        this.sendLaterTime = sendLaterTime;
        this.prefix = "sl";

        // Populate
        this.populate();
    }


    // Helpers
    public static boolean isSameDay(Calendar dateOne, Calendar dateTwo) {
        // Matches on month, year and day of year, so 31 Dec and 1 Jan are different days even
        // though they are adjacent.
        if (dateOne == null || dateTwo == null) {
            throw new IllegalArgumentException("The date must not be null");
        }

        return (dateOne.get(Calendar.MONTH) == dateTwo.get(Calendar.MONTH) &&
                dateOne.get(Calendar.YEAR) == dateTwo.get(Calendar.YEAR) &&
                dateOne.get(Calendar.DAY_OF_YEAR) == dateTwo.get(Calendar.DAY_OF_YEAR));
    }
    /**
     * The row label is computed once, when populate runs. The tapped action looks up the wake time
     * for the same tag again, so it uses the time as of the tap.
     */
    public void addActionForOption(String tag) {
        Date date = CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(tag, this.prefix);
        String description = this.dateDescription(date);

        if (this.viewType == SnoozeBottomSheet.typeSnoozeDialog) {
            this.addAction(description, () -> {
                snoozeThreads(this.threads, tag);
            });
        }
        else if (this.viewType == SnoozeBottomSheet.typeExpiresDialog) {
            this.addAction(description, () -> {
                Date sendDate = CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(tag, this.prefix);
                // Expiry and schedule-send callbacks receive epoch milliseconds; the sheet closes
                // right after.
                this.expiry.call(sendDate.getTime());
                dismiss();
            });
        }
        else if (this.viewType == SnoozeBottomSheet.typeScheduleSendDialog) {
            this.addAction(description, () -> {
                Date sendDate = CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(tag, this.prefix);
                this.sendLaterBlock.call(sendDate.getTime());
                dismiss();
            });
        }
    }

    /**
     * Checks today first, then tomorrow, then Saturday, and falls back to "Next Week". For
     * example, a wake time on a Saturday three days away gives "This Week, Sat 9:00 AM".
     */
    public String dateDescription(Date date) {
        Calendar snoozeDate = Calendar.getInstance();
        snoozeDate.setTime(date);
        // Changing the zone after setTime keeps the same instant and only changes the zone used to
        // compute the day and hour fields.
        snoozeDate.setTimeZone(TimeZone.getDefault());

        boolean today = DateUtils.isToday(date.getTime());
        org.apache.commons.lang3.time.DateUtils.isSameDay(date, date);

        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow is now plus one day of year in the default zone; isSameDay then compares only
        // the calendar day, not the time.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        boolean tmr = isSameDay(tomorrow, snoozeDate);

        // Calendar.SATURDAY has the value 7.
        boolean isSaturday = (snoozeDate.get(Calendar.DAY_OF_WEEK) == 7);

        if (today == true) {
            String timeString = DateFormat.format("h:mm a", snoozeDate).toString();
            return CCLocalizationManager.STR(R.string.Later_Today) + ", " + timeString;
        }
        else if (tmr == true) {
            String timeString = DateFormat.format("h:mm a", snoozeDate).toString();
            return CCLocalizationManager.STR(R.string.Tomorrow) + ", " + timeString;
        }
        else if (isSaturday == true) {
            String timeString = DateFormat.format("EEE h:mm a", snoozeDate).toString();
            return CCLocalizationManager.STR(R.string.This_Week) + ", " + timeString;
        }

        String timeString = DateFormat.format("EEE h:mm a", snoozeDate).toString();
        return CCLocalizationManager.STR(R.string.Next_Week) + ", " + timeString;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Whenever the sheet is dismissed and a snooze completion is set, that completion receives
        // false.
        if (this.completion != null) {
            this.completion.call(false);
        }
    }

    // Implementation
    //- BottomSheet (DateTimePicker)
    public void populate() {

        // This row only shows the current scheduled time; its action is empty.
        if (sendLaterTime > 0) {
            String dateTime = CanaryCoreUtilitiesManager.kUtils().statusDateDescription(new Date(sendLaterTime));
            this.addAction(CCLocalizationManager.STR(LocalStrings.Send_Later_at) + " " + dateTime, () -> {
            });
        }
        // Each preset row appears only if its key, the option's time key for this prefix plus
        // SN_ENABLED, is true. Rows appear in the order today, tomorrow, weekend, next week.
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.PREF_TIME_TODAY(this.prefix) + CanaryCorePreferencesManager.SN_ENABLED)) {
            this.addActionForOption("SNOOZE_TODAY");
        }

        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.PREF_TIME_TOMORROW(this.prefix) + CanaryCorePreferencesManager.SN_ENABLED)) {
            this.addActionForOption("SNOOZE_TOMORROW");
        }

        if ( CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(this.prefix) + CanaryCorePreferencesManager.SN_ENABLED)) {
            this.addActionForOption("SNOOZE_WEEKEND");
        }

        if ( CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(this.prefix) + CanaryCorePreferencesManager.SN_ENABLED)) {
            this.addActionForOption("SNOOZE_WEEK");
        }


        if ( CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.PREF_TIME_DATE(this.prefix) + CanaryCorePreferencesManager.SN_ENABLED)) {

            this.addAction(CCLocalizationManager.STR(R.string.Pick_Date), () -> {
                // The picker opens at the existing send-later time, or one hour (3,600,000 ms)
                // from now when none is set.
                long time = (this.sendLaterTime <= 0) ? (System.currentTimeMillis() + 3600000) : this.sendLaterTime;

                DateTimePickerFragment f = new DateTimePickerFragment(time);

                if(this.viewType == SnoozeBottomSheet.typeScheduleSendDialog) {
                    // Only schedule-send gives the picker a callback block; the other types get
                    // their result through receivedDate.
                    f.block = this.sendLaterBlock;
                }


                // Makes this sheet the picker's target fragment; the sheet implements the picker's
                // OnDateSetListener.
                f.setTargetFragment(SnoozeBottomSheet.this, 7);
                f.show(getFragmentManager(), "DateTimePicker");
            });
        }

        if (this.viewType == SnoozeBottomSheet.typeSnoozeDialog) {
            // At most one "Cancel snooze" row is added, and only if some thread has a positive
            // wake time. The break stops after the first such thread, and the action wakes every
            // thread in the list.
            for (CCThread thread: this.threads) {
                if (thread == null || thread.wakeTime() <= 0) { continue; }

                this.addAction(CCLocalizationManager.STR(R.string.Cancel_snooze), () -> {
                    for (CCThread th: this.threads) {
                        CanaryCoreSnoozeManager.kSnooze().wakeThread(th);
                        dismiss();
                        CCNotificationsManager.kNotifier().removeScheduledNotification(th.tid);

                        if (this.completion != null) {
                            this.completion.call(true);
                        }
                    }
                });

                break;
            }
        }
        else if (this.viewType == SnoozeBottomSheet.typeExpiresDialog) {
            this.addAction(CCLocalizationManager.STR(R.string.Never), () -> {
                // "Never" sends 0 as the expiry time.
                this.expiry.call(0L);
                dismiss();
            });
        }else if (this.viewType == SnoozeBottomSheet.typeScheduleSendDialog && this.showCancelBtn) {
            this.addAction(CCLocalizationManager.STR(LocalStrings.Cancel_Send_Later), () -> {
                // Cancelling a scheduled send sends 0 through the same callback that receives a
                // new time.
                this.sendLaterBlock.call(0L);
                dismiss();
            });
        }
    }

    @Override
    public void receivedDate(Calendar date) {
        // A fresh calendar gets a copy of the picked instant, so later changes to the caller's
        // calendar do not affect it.
        this.customSnooze = Calendar.getInstance();

        if (this.customSnooze != null) {
            this.customSnooze.setTime(date.getTime());

            // Only snooze and expiry are handled here; for schedule-send, populate handed
            // sendLaterBlock to the picker instead.
            if (this.viewType == SnoozeBottomSheet.typeSnoozeDialog) {
                setCustomSnoozeForThreads(this.threads, this.customSnooze);
            }
            else if (this.viewType == SnoozeBottomSheet.typeExpiresDialog) {
                long dateToSend = this.customSnooze.getTime().getTime();
                this.expiry.call(dateToSend);
                dismiss();
            }
        }
    }

    /**
     * Converts the date to seconds and snoozes each thread. The success flag is the AND of all
     * results, so one failure reports false and an empty list reports true. The sheet is dismissed
     * before the completion runs.
     */
    public void setCustomSnoozeForThreads(ArrayList<CCThread> threads, Calendar date) {
        long seconds = TimeConverter.getInstance().dateToSeconds(date.getTime());
        boolean flag = true;

        for (CCThread thread: threads) {
            boolean f = CanaryCoreSnoozeManager.kSnooze().snoozeThread(thread,  seconds);
            flag &= f;
        }
        dismiss();

        if (this.completion != null) {
            this.completion.call(flag);
        }
    }

    /**
     * Same AND rule as the custom path, but the wake time comes from the preset tag for this
     * prefix; a failure is also logged before dismissing.
     */
    public void snoozeThreads(ArrayList<CCThread> threads, String tag) {
        Date date = CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(tag, this.prefix);
        long seconds = TimeConverter.getInstance().dateToSeconds(date);

        boolean flag = true;

        for (CCThread thread: threads) {
            boolean f = CanaryCoreSnoozeManager.kSnooze().snoozeThread(thread,  seconds);
            flag &= f;
        }

        if (!flag) {
            CCLog.d("Snooze Unsuccessful", "You can only snooze emails from the Inbox.");
        }

        dismiss();

        if (this.completion != null) {
            this.completion.call(flag);
        }
    }
}
