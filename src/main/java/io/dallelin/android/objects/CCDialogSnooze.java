/*
 * Lets the user edit the stored default time for one snooze option, loading that value from
 * preferences into number pickers and writing it back when Done is tapped. The option decides
 * which pickers are shown. SNOOZE_TODAY shows only an hour offset. SNOOZE_TOMORROW shows hour,
 * minute and AM/PM. SNOOZE_WEEKEND and SNOOZE_WEEK add a weekday. The preference key comes from
 * CanaryCoreSnoozeManager.getPreference(option, prefix), so option and prefix must be set before
 * initialize() runs. save() stores the values, calls the completion block and dismisses the
 * dialog.
 */
package io.dallelin.android.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import io.dallelin.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import managers.blocks.CompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import shared.CCLocalizationManager;

public class CCDialogSnooze extends Dialog {

    /**
     * The key prefix of the times shown (sn, ss or sl); set before initialize() loads the pickers.
     */
    public String prefix;
    /**
     * Picks which pickers initialize() shows and which key save() writes; constructors that don't
     * pass an option keep SNOOZE_TODAY.
     */
    private String option = "SNOOZE_TODAY";
    /**
     * May stay null; save() checks it before calling.
     */
    private CompletionBlock completionBlock;

    /**
     * Leaves prefix null and the option at SNOOZE_TODAY when initialize() builds the preference
     * key.
     */
    public CCDialogSnooze(Context context, int themeResId) {
        super(context, themeResId);
        initialize();
    }

    /**
     * The fields are assigned before initialize() because it reads option and prefix to choose
     * pickers and keys.
     */
    public CCDialogSnooze(Context context, String option, String prefix, CompletionBlock completionBlock) {
        super(context);
        this.option = option;
        this.prefix = prefix;
        this.completionBlock = completionBlock;
        initialize();
    }

    protected CCDialogSnooze(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initialize();
    }

    /**
     * Sets up every picker from stored preferences and wires the Done button; visibility alone
     * separates the options, so hidden pickers are still filled.
     */
    private void initialize(){
        setTitle( "Snooze Times" );

        setContentView(R.layout.dialog_snooze);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        boolean snoozeHours = option.equals( "SNOOZE_TODAY" );

        NumberPicker hoursPicker = (NumberPicker) findViewById(R.id.snooze_offset);
        hoursPicker.setMinValue(1);
        hoursPicker.setMaxValue(24);
        // The 24 labels line up with values 1..24, so value n shows "+n" hours.
        hoursPicker.setDisplayedValues( offsetHours() );
        hoursPicker.setVisibility(snoozeHours ? View.VISIBLE : View.GONE);
        hoursPicker.setValue( CanaryCorePreferencesManager.kPreferences().intForKey( CanaryCoreSnoozeManager.kSnooze().getPreference(option, prefix) ) );

        boolean isDayOfWeek = option.equals( "SNOOZE_WEEKEND" ) || option.equals( "SNOOZE_WEEK" );

        NumberPicker day = (NumberPicker)findViewById(R.id.snooze_day_of_week);
        day.setMinValue(1);
        day.setMaxValue(7);
        // Values 1..7 follow Calendar.DAY_OF_WEEK order, with 1 as Sunday and 7 as Saturday.
        day.setDisplayedValues( new String[]{ "Sun", "Mon", "Tues", "Wed", "Thu", "Fri", "Sat" } );
        day.setVisibility(isDayOfWeek ? View.VISIBLE : View.GONE);
        // Stored weekday, or Saturday (weekend) / Monday (next week) when none is stored
        if( option.equals( "SNOOZE_WEEKEND" ) ) day.setValue( CanaryCorePreferencesManager.kPreferences().intForKey( CanaryCoreSnoozeManager.PREF_TIME_WEEKEND( prefix ) + CanaryCorePreferencesManager.SN_WEEKDAY ) != 0 ? CanaryCorePreferencesManager.kPreferences().intForKey( CanaryCoreSnoozeManager.PREF_TIME_WEEKEND( prefix ) + CanaryCorePreferencesManager.SN_WEEKDAY ) : 7 );
        else day.setValue( CanaryCorePreferencesManager.kPreferences().intForKey( CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK( prefix ) + CanaryCorePreferencesManager.SN_WEEKDAY ) != 0 ? CanaryCorePreferencesManager.kPreferences().intForKey( CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK( prefix ) + CanaryCorePreferencesManager.SN_WEEKDAY ) : 2 );

        Calendar calendar;
        // A stored time is used only when the preference holds a Date; any other value falls back
        // to 9:00 AM today.
        Object time = CanaryCorePreferencesManager.kPreferences().objectForKey( CanaryCoreSnoozeManager.kSnooze().getPreference(option, prefix) );
        if( time != null && time instanceof Date) {
            calendar = CanaryCoreSnoozeManager.kSnooze().calendarFromDate((Date) time);
        } else {
            calendar = Calendar.getInstance();
            calendar.setTimeZone( TimeZone.getDefault() );
            // HOUR 9 together with AM_PM 0 gives 09:00 AM.
            calendar.set( Calendar.HOUR, 9 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.AM_PM, 0 );
        }

        boolean snoozeHourTime = option.equals( "SNOOZE_TOMORROW" ) || option.equals( "SNOOZE_WEEKEND" ) || option.equals( "SNOOZE_WEEK" );

        NumberPicker hour = (NumberPicker)findViewById(R.id.snooze_hour);
        hour.setMinValue(1);
        hour.setMaxValue(12);
        // Shows "01".."12" for values 1..12.
        hour.setDisplayedValues( paddedRange( hour.getMinValue(), hour.getMaxValue() ) );
        hour.setVisibility( snoozeHourTime ? View.VISIBLE : View.GONE );
        // Calendar.HOUR runs 0..11, so noon and midnight read as 0 here, the reverse of the % 12
        // in save().
        hour.setValue( calendar.get( Calendar.HOUR ) );

        boolean snoozeMinute = option.equals( "SNOOZE_TOMORROW" ) || option.equals( "SNOOZE_WEEKEND" ) || option.equals( "SNOOZE_WEEK" );

        NumberPicker minute = (NumberPicker)findViewById(R.id.snooze_minute);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        minute.setDisplayedValues( paddedRange( minute.getMinValue(), minute.getMaxValue() ) );
        minute.setVisibility( snoozeMinute ? View.VISIBLE : View.GONE );
        minute.setValue( calendar.get( Calendar.MINUTE ) );

        boolean snoozeAMPM = option.equals( "SNOOZE_TOMORROW" ) || option.equals( "SNOOZE_WEEKEND" ) || option.equals( "SNOOZE_WEEK" );

        NumberPicker amPM = (NumberPicker)findViewById(R.id.snooze_am_pm);
        amPM.setMinValue(1);
        amPM.setMaxValue(2);
        amPM.setDisplayedValues( new String[]{ "AM", "PM" } );
        amPM.setVisibility( snoozeAMPM ? View.VISIBLE : View.GONE );
        // AM_PM is 0 or 1; adding 1 maps it to picker value 1 (AM) or 2 (PM).
        amPM.setValue( calendar.get( Calendar.AM_PM ) + 1 );

        // Preferences change only through this button; dismissing the dialog another way saves
        // nothing.
        findViewById( R.id.done ).setOnClickListener( v -> {
            save();
        } );
    }

    /**
     * Builds one label per offset 1..24, each "+i " followed by the localized hours string, e.g.
     * "+3 " plus that string for i = 3.
     */
    private String[] offsetHours(){
        ArrayList<String> hours = new ArrayList<>();
        for( int i = 1; i <= 24; i++) {
            hours.add( "+" + i + " " + CCLocalizationManager.STR( Integer.valueOf( R.string.d_Hours ) ) );
        }
        return hours.toArray(new String[0]);
    }

    /**
     * Zero-pads values below 10, e.g. (0, 3) gives "00", "01", "02", "03"; the array has large -
     * small + 1 entries, matching the picker range.
     */
    private String[] paddedRange(int small, int large){
        ArrayList<String> hours = new ArrayList<>();
        for( int i = small; i <= large; i++) {
            if( i < 10 ) hours.add( "0" + i );
            else hours.add( "" + i );
        }
        return hours.toArray(new String[0]);
    }

    public void save() {
        if( option.equals( "SNOOZE_TODAY" ) ) {
            NumberPicker today = (NumberPicker) findViewById(R.id.snooze_offset);
            // For SNOOZE_TODAY the offset is stored as a plain integer, not a time.
            CanaryCorePreferencesManager.kPreferences().setInteger( CanaryCoreSnoozeManager.kSnooze().getPreference(option, prefix), today.getValue() );
        }
        else {
            // Starts from the current date and overwrites only hour, minute, AM/PM and seconds, so
            // only the time of day carries meaning.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone( TimeZone.getDefault() );
            NumberPicker hour = (NumberPicker) findViewById(R.id.snooze_hour);
            // The picker's 12 is hour 0 of its half of the day.
            calendar.set( Calendar.HOUR, hour.getValue() % 12 );
            NumberPicker minute = (NumberPicker) findViewById(R.id.snooze_minute);
            calendar.set( Calendar.MINUTE, minute.getValue() );
            NumberPicker amPM = (NumberPicker)findViewById(R.id.snooze_am_pm);
            // Picker value 2 (PM) becomes AM_PM 1; for example 12 PM gives HOUR 0 with PM, which
            // is 12:00 noon.
            calendar.set( Calendar.AM_PM, amPM.getValue() - 1);
            calendar.set( Calendar.SECOND, 0 );
            // Stored as a Date so that initialize() can read it back through calendarFromDate.
            CanaryCorePreferencesManager.kPreferences().setObject( CanaryCoreSnoozeManager.kSnooze().getPreference(option, prefix), calendar.getTime() );
            if( option.equals( "SNOOZE_WEEKEND" ) || option.equals( "SNOOZE_WEEK" ) ) {
                NumberPicker daySnooze = (NumberPicker) findViewById(R.id.snooze_day_of_week);
                // The weekday goes under the time key plus SN_WEEKDAY, as a value from 1 (Sunday)
                // to 7 (Saturday).
                CanaryCorePreferencesManager.kPreferences().setInteger( CanaryCoreSnoozeManager.kSnooze().getPreference(option, prefix) + CanaryCorePreferencesManager.SN_WEEKDAY, daySnooze.getValue() );
            }
        }
        // Passes true after the preferences are written, then closes the dialog.
        if( completionBlock != null ) completionBlock.call(true);
        dismiss();
    }

}
