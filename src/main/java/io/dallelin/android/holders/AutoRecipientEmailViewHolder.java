/*
 * Shows one auto-recipient email with an overflow menu for edit and delete. The constructor tints
 * the menu button and wires it to showPopupMenu. setupWithAutoRecipient has to run before the menu
 * is used, since both actions read autoRecipient. Edit opens a dialog prefilled with the shown
 * email and, on confirm, replaces the record with a new one for the stored session; delete removes
 * it. Both paths report the removal to the Firestore manager and post
 * NotificationSyncableModified.
 */
package io.dallelin.android.holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.AlertEmailEditBinding;
import io.dallelin.android.databinding.ViewHolderAutoRecipientEmailBinding;

import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;

import objects.CCAutoRecipient;

import shared.CCLocalizationManager;

public class AutoRecipientEmailViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderAutoRecipientEmailBinding outlets;
    private Activity activity;
    private LayoutInflater inflater;
    private CCAutoRecipient autoRecipient;
    private String session;

    public AutoRecipientEmailViewHolder(@NonNull View itemView, Activity activity, LayoutInflater inflater, String session) {
        super(itemView);
        outlets = ViewHolderAutoRecipientEmailBinding.bind(itemView);
        outlets.openButton.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_more_vert_white_24dp,R.color.textColor));

        // The menu is wired once here; which record it acts on is decided at tap time by whatever
        // setupWithAutoRecipient stored last.
        outlets.openButton.setOnClickListener(this::showPopupMenu);
        this.activity = activity;
        this.inflater = inflater;
        this.session = session;
    }


    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.recipient_action_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_edit) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                AlertEmailEditBinding a = AlertEmailEditBinding.inflate(inflater);
                builder.setView(a.getRoot());
                // The prefill comes from the displayed title rather than autoRecipient, falling
                // back to "" when the title text is null.
                a.edit.setText(outlets.title.getText() == null ? "" : outlets.title.getText());

                builder.setPositiveButton(CCLocalizationManager.STR(R.string.Add),
                        (dialog, which) -> {
                            String newEmail = a.edit.getText().toString();
                            if (
                                    CanaryCoreUtilitiesManager.kUtils().isEmailValid(newEmail) &&
                                    !this.autoRecipient.getEmail().equalsIgnoreCase(newEmail)) {
                                // An edit is done as remove, then create: the old record is
                                // removed and reported deleted, a new one is created for session,
                                // and the title is updated at once.
                                CanaryCoreAutoRecipientManager.kAutoRecipients().removeAutoRecipient(this.autoRecipient);
                                CanaryCoreFirestoreManager.kFirestore().deletedItem(this.autoRecipient);
                                CanaryCoreAutoRecipientManager.kAutoRecipients().createAutoRecipient(newEmail, session);
                                outlets.title.setText(newEmail);
                                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, false);
                            } else {
                                Toast.makeText(activity, "Invalid Email", Toast.LENGTH_SHORT).show();
                            }
                            // The dialog closes in both outcomes, so an invalid entry has to be
                            // retyped from the menu.
                            dialog.cancel();
                        });

                builder.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel),
                        (dialog, which) -> dialog.cancel());
                builder.show();
                return true;
            } else if (id == R.id.action_delete) {
                // Delete acts straight from the menu with no confirmation, and this holder does
                // not change its own views afterwards.
                CanaryCoreAutoRecipientManager.kAutoRecipients().removeAutoRecipient(this.autoRecipient);

                CanaryCoreFirestoreManager.kFirestore().deletedItem(this.autoRecipient);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, false);

                return true;
            }
            // Menu ids other than edit and delete are left unhandled.
            return false;
        });

        popupMenu.show();
    }

    public void setupWithAutoRecipient(CCAutoRecipient autoRecipient) {
        this.autoRecipient = autoRecipient;
        outlets.title.setText(autoRecipient.getEmail());
        // The listener does nothing, but setting it makes the title clickable.
        outlets.title.setOnClickListener(v -> {
        });

    }
}
