/*
 * Shows a dialog for picking a date and time that is not in the past. returnCal holds the chosen
 * moment; it is seeded from the constructor's millis, or from now when none were given. The date
 * and time fields open Material pickers that update returnCal in place and refresh the shown text.
 * Done checks returnCal against the current time, passes it to the target fragment's
 * OnDateSetListener and, when block is set, calls it with the millis and dismisses the target as a
 * SnoozeBottomSheet.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.DialogDateTimePickerBinding;
import io.dallelin.android.fragments.blocks.CCExpiryCompletionBlock;

import java.util.Calendar;
import java.util.TimeZone;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

@SuppressWarnings("unused")
public class DateTimePickerFragment extends DialogFragment{
	
	DialogDateTimePickerBinding outlets;
	
	public CCExpiryCompletionBlock block;

	// outlets
	private EditText date, time;

	OnDateSetListener mOnDateSetListener;

	private Calendar returnCal;
	
	public DateTimePickerFragment() {

	}

	public DateTimePickerFragment(long timeInMillis) {
		returnCal = Calendar.getInstance();
		returnCal.setTimeInMillis(timeInMillis);
	}

	
	@Override
	public void onAttach(Context activity) {
		
		super.onAttach(activity);
		try {
			// The target fragment must implement OnDateSetListener, or the ClassCastException is
			// rethrown with a message. A null target casts without error and leaves the listener
			// null.
			mOnDateSetListener = (OnDateSetListener) getTargetFragment();
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnDateSetListener");
		}
		
	}


	public interface OnDateSetListener {

        void receivedDate(Calendar calendar);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();


		outlets = DialogDateTimePickerBinding.inflate(inflater,null,false);

		date = outlets.pickedDate;
		time = outlets.pickedTime;

		// The no-argument constructor leaves returnCal unset, so it starts at the current time
		// here.
		if(returnCal == null){
			returnCal = Calendar.getInstance();
		}

		outlets.pickedDate.setText(DateFormat.format("EEE, d MMM", returnCal));
		outlets.pickedTime.setText(DateFormat.format("hh:mm a", returnCal));

		// Set the layout for the dialog
		alertDialogBuilder.setView(outlets.getRoot());
		alertDialogBuilder.setTitle("Pick date and time");
		alertDialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Done), (dialog, id) -> {

			Calendar startTime = Calendar.getInstance();
			// Compares against the clock at the moment Done is tapped. For a past time only the
			// toast shows, and the dialog still closes as buttons do by default.
			if(returnCal.getTimeInMillis() >= startTime.getTimeInMillis()){
				mOnDateSetListener.receivedDate(returnCal);

				// Only when a block is set is the target fragment cast to SnoozeBottomSheet and
				// dismissed, so the target must then be a SnoozeBottomSheet.
				if(block != null){

					block.call(returnCal.getTimeInMillis());

					((SnoozeBottomSheet) getTargetFragment()).dismiss();
				}

			} else {

				Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Invalid Time", Toast.LENGTH_LONG).show();
			}

		});
	
		// Cancel has no action beyond the default dismissal.
		alertDialogBuilder.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel),(dialog, id) -> {

		});

		date.setOnClickListener(view-> setDate());

		time.setOnClickListener(view-> setTime());

		return alertDialogBuilder.create();
	}


	private void setDate(){

		final MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
		builder.setSelection(returnCal.getTimeInMillis());
		final MaterialDatePicker materialDatePicker = builder.build();

		materialDatePicker.addOnPositiveButtonClickListener(selection -> {

			// The picker's selection is midnight UTC of the chosen day, so reading it in a UTC
			// calendar gives that calendar day whatever the local zone is. For example, picking 5
			// March yields year, month and date of 5 March. Only those three fields are copied, so
			// the chosen hour and minute stay, and this step does not check for a past date.
			Calendar returnCal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			returnCal1.setTimeInMillis((long)((Long)selection));

			returnCal.set(Calendar.YEAR, returnCal1.get(Calendar.YEAR));
			returnCal.set(Calendar.MONTH, returnCal1.get(Calendar.MONTH));
			returnCal.set(Calendar.DATE, returnCal1.get(Calendar.DATE));

			outlets.pickedDate.setText(DateFormat.format("EEE, d MMM", returnCal));
		});

		CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
			materialDatePicker.show(activity.getSupportFragmentManager(), "datePicker");
		});
		materialDatePicker.addOnDismissListener(dialog -> {

		});
	}


	private void setTime(){

		// The current hour and minute are kept so a rejected choice can be reverted.
		int currHour = returnCal.get(Calendar.HOUR_OF_DAY);
		int currMin = returnCal.get(Calendar.MINUTE);

		MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
		builder.setHour(currHour);
		builder.setMinute(currMin);
		MaterialTimePicker timePicker = builder.build();

		timePicker.addOnPositiveButtonClickListener(view1 -> {

			int hour = timePicker.getHour();
			int min = timePicker.getMinute();

			Calendar currentCal = Calendar.getInstance();

			returnCal.set(Calendar.HOUR_OF_DAY, hour);
			returnCal.set(Calendar.MINUTE, min);
			// Seconds are zeroed. Milliseconds are left as they were.
			returnCal.set(Calendar.SECOND, 0);

			// For example, at 14:30 today, picking 13:00 is earlier than now, so hour and minute
			// revert to their old values and the toast shows. The seconds stay at 0.
			if(returnCal.getTimeInMillis() >= currentCal.getTimeInMillis()){
				outlets.pickedTime.setText(DateFormat.format("hh:mm a", returnCal));
			} else {

				returnCal.set(Calendar.HOUR_OF_DAY, currHour);
				returnCal.set(Calendar.MINUTE, currMin);

				Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Invalid Time", Toast.LENGTH_LONG).show();
			}



		});

		CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
			timePicker.show(activity.getSupportFragmentManager(), "timePicker");
		});
		timePicker.addOnDismissListener(dialog -> {

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		CCAnalyticsManager.kAnalytics().trackScreen("DateTimePickerFragment", getContext());
	}
}
