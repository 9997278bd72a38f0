/*
 * Preference row for one snooze option: a button shows the option's time and opens a dialog to
 * edit it, and a switch turns the option on or off. snoozeOption and prefix must be set before the
 * row is bound, since refresh reads both to build the preference keys and wake times. Every
 * change, from the switch or from closing the dialog, calls refresh so the button text and the
 * switch reread the stored values.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.materialswitch.MaterialSwitch;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.text.SimpleDateFormat;

import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import shared.CCLocalizationManager;

public class CCPreferenceSnooze extends Preference {

    @FunctionalInterface
    public interface CCSnoozeSwitchClickBlock {
        void call();
    }

    public CCSnoozeSwitchClickBlock onSwitchClick;
    @FunctionalInterface
    public interface CCSnoozeButtonClickBlock {
        void call();
    }

    public CCSnoozeButtonClickBlock onButtonClick;

    public String snoozeOption;
    public String prefix;

    public Button snoozeOptionButton;
    public MaterialSwitch snoozeOptionEnabled;

    /**
     * Both are created with the default locale; weekdayFormatter adds the day name, as in Saturday
     * 9:00 AM, while formatter gives only 9:00 AM.
     */
    public SimpleDateFormat weekdayFormatter;
    public SimpleDateFormat formatter;

    public CCPreferenceSnooze(Context context) {
        super(context);
        initialize();
    }

    public CCPreferenceSnooze(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CCPreferenceSnooze(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCPreferenceSnooze(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public void initialize() {
        setWidgetLayoutResource(R.layout.preference_snooze);

        weekdayFormatter = new SimpleDateFormat("EEEE h:mm a");
        formatter = new SimpleDateFormat("h:mm a");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        snoozeOptionButton = (Button) holder.itemView.findViewById(R.id.snooze_button);
        snoozeOptionEnabled = (MaterialSwitch) holder.itemView.findViewById(R.id.snooze_switch);

        // refresh runs before the listener is attached, so setting the switch to its stored value
        // here does not toggle the preference.
        refresh();

        snoozeOptionEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggles the stored flag rather than writing isChecked, so the switch and the stored
            // value must already agree; refresh then sets the switch to the value it already has,
            // which fires no further change.
            CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(CanaryCoreSnoozeManager.kSnooze().getPreference(this.snoozeOption, this.prefix) + CanaryCorePreferencesManager.SN_ENABLED);
            refresh();
        });

        snoozeOptionButton.setOnClickListener(l -> {
            // The dismiss callback rereads the settings so the button shows any time chosen in the
            // dialog.
            CCDialogSnooze dialog = new CCDialogSnooze(getContext(), snoozeOption, this.prefix, dismissed -> refresh());
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                activity.showDialog(dialog);
            });
        });

    }

    public void refresh() {
        // Throws if snoozeOption is null, and snoozeOptionButton must already be bound.
        switch (this.snoozeOption) {
            case "SNOOZE_TODAY": {
                // SNOOZE_TODAY stores an hour offset, so a stored 3 shows as +3 followed by the
                // localized hours label.
                Integer hours = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCoreSnoozeManager.PREF_TIME_TODAY(prefix));
                snoozeOptionButton.setText("+" + hours + " " + CCLocalizationManager.STR(R.string.d_Hours));
                break;
            }
            case "SNOOZE_WEEK":
            case "SNOOZE_WEEKEND":
                snoozeOptionButton.setText(weekdayFormatter.format(CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(this.snoozeOption, prefix)));
                break;
            default:
                snoozeOptionButton.setText(formatter.format(CanaryCoreSnoozeManager.kSnooze().wakeTimeForSnoozeTag(this.snoozeOption, prefix)));
                break;
        }
        // SNOOZE_DATE hides the button even though its text was still set by the default branch.
        snoozeOptionButton.setVisibility(this.snoozeOption.equals("SNOOZE_DATE") ? View.GONE : View.VISIBLE);
        snoozeOptionEnabled.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCoreSnoozeManager.kSnooze().getPreference(this.snoozeOption, prefix) + CanaryCorePreferencesManager.SN_ENABLED));
    }

    public void refreshTitle() {
        this.setTitle(CanaryCoreSnoozeManager.kSnooze().getSnoozeTitle(snoozeOption));
    }

}
