/*
 * Shows the account that referral invites are sent from and lets the user switch it.
 * updateWithSession loads the contact for the username and fills the avatar, name, lowercased
 * mailbox and arrow. It then calls setupBottomSheet, which builds a single-choice dialog of
 * enabled account usernames with the current one preselected. Picking an account updates the shown
 * name, stores it as the referral from-username, closes the dialog and runs the refresh runnable.
 * That runnable must be supplied through setRunnableRefresh before the user picks.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderInviteContactBinding;

import java.util.ArrayList;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreReferralManager;

import objects.CCContact;
import objects.CCSession;

import shared.CCLocalizationManager;

public class InviteContactViewHolder extends RecyclerView.ViewHolder{
    ViewHolderInviteContactBinding outlets;
    CCContact contact;
    Runnable refresh;

    public InviteContactViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderInviteContactBinding.bind(itemView);

    }

    /**
     * Items keep the enabled-accounts order, so dialog item indexes map straight back into this
     * list.
     */
    private ArrayList<String> optionsForPref() {

        ArrayList<String> options = new ArrayList<>();

        for (int i=0; i<CanaryCoreAccountsManager.kAccounts().enabledAccounts().size(); i++) {
            CCSession session = (CCSession) CanaryCoreAccountsManager.kAccounts().enabledAccounts().get(i);
            options.add(session.username());
        }

        return options;
    }

    public void setRunnableRefresh(Runnable runnableRefresh) {
        this.refresh = runnableRefresh;
    }

    public void setupBottomSheet(String username) {

        ArrayList<String> accountList = optionsForPref();

        // Returns -1 when the username is not an enabled account, which leaves no item checked in
        // the dialog.
        int which = this.setupSelectedValue(username, accountList);

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this.itemView.getContext());

        final AlertDialog dialog =
                alertDialog.setTitle("Select account for refer")
                        .setSingleChoiceItems(accountList.toArray(new CharSequence[0]),
                                which,
                                (dialog2, which2) -> {
                                    // which2 is the tapped item's index, valid in accountList
                                    // because the items were built from it in the same order.
                                    String selectedAddress = accountList.get(which2);
                                    outlets.displayName.setText(CanaryCoreContactManager.kContacts()
                                            .contactForMailbox(selectedAddress).preferredName());
                                    CanaryCoreReferralManager.kRefer().setFromUsername(selectedAddress);
                                    dialog2.cancel();
                                    // Lets the owner rebuild its list now that the from-username
                                    // has changed.
                                    refresh.run();

                                })
                        .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel),
                                (dialog1, which1) -> dialog1.cancel()).create();

        // The dialog is built once per bind. A tap only shows it through the current activity.
        outlets.layout.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity ->
                            activity.showDialog(dialog));
        });
    }

    public int setupSelectedValue(String fromUsername, ArrayList<String> optionsList) {
        // indexOf gives the first exact match, or -1 when there is none.
        int selectedIndex =  optionsList.indexOf(fromUsername);
        if(selectedIndex>=0 && selectedIndex < optionsList.size()) {
            String selectedAddress = optionsList.get(selectedIndex);
            outlets.displayName.setText(CanaryCoreContactManager.kContacts()
                    .contactForMailbox(selectedAddress).preferredName());
            outlets.mailbox.setText(selectedAddress);
            return selectedIndex;
        } else {
            // Only the name is cleared on a miss; the mailbox text stays as it was.
            outlets.displayName.setText("");

            return selectedIndex;
        }
    }


    public void updateWithSession(String username) {
        // A null username returns early and leaves the previous binding on screen.
        if(username == null ) {
            return;
        }

        contact = CanaryCoreContactManager.kContacts().contactForMailbox(username);

        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
        outlets.displayName.setText(contact.preferredName());

        outlets.mailbox.setText(contact.mailbox() != null ? contact.mailbox().toLowerCase() : "");

        outlets.button.setVisibility(View.VISIBLE);
        outlets.button.setImageDrawable(CCUtilityManagerAndroid.
                getTintedImage(R.drawable.round_keyboard_arrow_right_24, R.color.textColor));

        setupBottomSheet(username);
    }

}
