/*
 * Binds one scheduled message in a send-later list. It shows the scheduled time and a button: Edit
 * when that time is still ahead, or Send Now when it has passed.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderSendLaterBinding;

import java.util.Calendar;
import java.util.Date;

import managers.CanaryCoreUtilitiesManager;

import objects.CCSendLaterMessage;

import shared.CCLocalizationManager;

public class SendLaterViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderSendLaterBinding outlets;

    public SendLaterViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSendLaterBinding.bind(itemView);
    }

    public void updateWithMessage(CCSendLaterMessage message) {
        outlets.icon.setVisibility(View.VISIBLE);
        outlets.openButton.setVisibility(View.VISIBLE);

        // timeStamp is used as epoch milliseconds, both here and when compared with the current
        // time.
        outlets.textView.setText(CanaryCoreUtilitiesManager.kUtils().statusDateDescription(new Date(message.timeStamp)));

        Calendar calendar = Calendar.getInstance();

        // A time exactly equal to now still counts as upcoming and gets Edit.
        if (message.timeStamp >= calendar.getTimeInMillis()) {
            outlets.openButton.setText(CCLocalizationManager.STR(R.string.Edit));
            outlets.openButton.setOnClickListener(v -> {
                // Each action first goes back from the current screen, then passes the message's
                // mid to the panes manager.
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                CanaryCorePanesManager.kPanes().editScheduleSendForMid(message.mid, true);
            });
        } else {
            outlets.openButton.setText("Send Now");
            outlets.openButton.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                CanaryCorePanesManager.kPanes().sendNowForMid(message.mid);
            });
        }

        // The icon and background are set on every bind, so a recycled row keeps no other row's
        // look.
        outlets.icon.setImageDrawable(CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.ic_schedule_send_outline_ios));

        outlets.layout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame_without_border));
    }
}
