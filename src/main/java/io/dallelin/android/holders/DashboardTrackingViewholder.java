/*
 * Fills one dashboard row for a read-tracking record. It looks up the cached header by the
 * tracker's message id, then shows how long ago the tracking timestamp was, the subject and a
 * recipient name. The name comes from a recipient whose hashed mailbox matches the tracker's user
 * hash, or from fallbacks based on how many recipients the header has. The avatar uses that
 * matched contact, or else the contact for the header's main participant.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreHeaderCache;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.DashboardAdapter;
import io.dallelin.android.databinding.ViewHolderDashboardTrackingBinding;

import java.util.Date;
import java.util.HashSet;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreUtilitiesManager;
import managers.server.CCTrackingStruct;

import objects.CCContact;
import objects.CCHeader;

import shared.CCLocalizationManager;
import shared.impls.CCUtilityManagerImplementation;

public class DashboardTrackingViewholder extends RecyclerView.ViewHolder {


    /**
     * View binding for the row layout, created once in the constructor and reused on every bind.
     */
    public ViewHolderDashboardTrackingBinding outlets;


    // tracker
    CCTrackingStruct tracker;


    // contact
    CCContact contact;


    public DashboardTrackingViewholder(View itemView) {
        super(itemView);

        outlets = ViewHolderDashboardTrackingBinding.bind(itemView);
    }


    /**
     * Runs each time the adapter binds this row, and stores the tracker before anything else. It
     * needs the header to be in CanaryCoreHeaderCache. Without it, the row is not redrawn.
     */
    public void updateWithTracker(CCTrackingStruct tracker, DashboardAdapter adapter) {

        this.tracker = tracker;

        // Header
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(tracker.mid);

        // Refresh
        if (header == null) {
            // When the message header is not cached, the adapter is asked to rebuild its item list
            // instead, and the row keeps whatever it showed before.
            adapter.createItemsList();
            return;
        }


        // Date
        long time = tracker.timeStamp;
        // timeStamp is in seconds while Date takes milliseconds, so 1,700,000,000 becomes
        // 1,700,000,000,000 ms.
        Date date = new Date(time * 1000);

        String info = CanaryCoreUtilitiesManager.kUtils().readDescription(date);
        // The relative description gets the localized "ago" word appended, giving for example "3
        // hours ago".
        info = info + " " + CCLocalizationManager.STR(R.string.ago);

        outlets.formattedDate.setText(info);
        outlets.formattedDate.setVisibility(View.VISIBLE);


        // Subject
        outlets.subText.setText(header.subject != null ? header.subject : "(No Subject)");


        // Contact
        CCContact contact = null;


        // Find user for read receipt
        if (tracker.readBy != null &&
                tracker.readBy.size() > 0) {


            // Placeholder Display name
            outlets.displayName.setText("1 or more recipients");


            // Contacts
            HashSet<CCContact> uniqueContacts = new HashSet<>(header.contactsForRecipientsExcludingSelf());

            // The HashSet removes duplicate contacts, by CCContact equality, before each one is
            // hashed. The placeholder set above stays if no recipient matches.
            for (CCContact cContact : uniqueContacts) {

                // The mailbox is lowercased before hashing, so the MD5 matches the tracker's
                // userHash whatever the address casing.
                String md5 = CCUtilityManagerImplementation.kMD5(cContact.mailbox().toLowerCase());

                if (md5.equals(tracker.userHash)) {


                    // Set Display name
                    String displayName = cContact.displayName().split(" ")[0];

                    // Only the first word of the display name is shown, so "Ann Lee" becomes
                    // "Ann". An empty first word keeps the placeholder.
                    if (displayName != null
                            && !displayName.isEmpty()) {
                        outlets.displayName.setText(displayName);
                    }


                    // Contact
                    contact = cContact;
                    // The first match wins, and its contact is later passed to the avatar.
                    break;
                }
            }
        }

        // AllRecipients
        else if (header.allRecipients().size() > 1) {
            // No read receipt, but several recipients in total, so no single name is shown.
            outlets.displayName.setText("1 or more recipients");
        }

        // Recipient
        else if (header.receipients().size() == 1) {
            // The single recipient from receipients() is cast to InternetAddress to read its
            // personal name and address.
            InternetAddress address = (InternetAddress) header.receipients().get(0);

            // Shows the first word of the personal name, or the bare address when there is no
            // personal name.
            outlets.displayName.setText(address.getPersonal() != null ? address.getPersonal().split(" ")[0] : address.getAddress());
        }

        // Other
        else {
            outlets.displayName.setText("Receipient");
        }


        // Contact
        if (contact == null) {
            // Reached when no read-by match was found, including every branch without read
            // receipts.
            contact = CanaryCoreContactManager.kContacts().contactForMailbox(header.mainParticipant());
        }


        // User information
        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
    }
}
