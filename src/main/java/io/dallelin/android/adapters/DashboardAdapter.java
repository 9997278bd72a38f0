/*
 * Feeds a RecyclerView with a mixed list of dashboard rows (section headers, contacts,
 * read-receipt tracking entries, placeholder feature cards and one progress value), chosen by the
 * integer type given at construction. createItemsList builds the whole list from the core managers
 * and hands it to an AsyncListDiffer, which diffs it with DIFF_CALLBACK; every other method reads
 * rows from the differ's current list. getItemViewType maps each item's class to a view-type
 * constant, onCreateViewHolder inflates the matching holder and onBindViewHolder casts and fills
 * it, so those three must stay in step. Type 0 is a summary whose section buttons open the full
 * panes for types 1, 2 and 3.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import classes.CCContactSearchResult;
import classes.CCSection;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.DashboardFragment;
import io.dallelin.android.holders.DashboardContactViewHolder;
import io.dallelin.android.holders.DashboardProgressBarViewHolder;
import io.dallelin.android.holders.DashboardSectionViewHolder;
import io.dallelin.android.holders.DashboardTrackingViewholder;
import io.dallelin.android.holders.FeatureTutorialViewHolder;
import io.dallelin.android.objects.CCDashboardContact;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;

import objects.CCContact;
import objects.CCDrawable;
import objects.CCFeature;
import objects.CCFolderGroup;
import objects.CCThread;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;

public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; they must stay distinct,
     * and the progress-bar code doubles as the fallback for any item class not matched earlier.
     */
    static int kSectionType   = 0;
    static int kContactType   = 1;
    static int kTrackingType  = 2;
    static int kTutorialType  = 3;
    static int kProgressBarType  = 4;
    /**
     * Selects which list createItemsList builds: 0 summary, 1 newsletters, 2 read receipts, 3 top
     * contacts. It is also read in the contact removal callback, which removes rows only when it
     * is 0.
     */
    public int type;
    /**
     * When true, getItemCount reports at most five rows whatever the list size.
     */
    private boolean limitReadReceipts;
    /**
     * Receives the pane title through setTitle each time the list is rebuilt.
     */
    DashboardFragment fragment;

    /**
     * Identity rules for the differ: sections match by title, dashboard contacts by contact id
     * plus row type, tracking entries by mid and tid, and any other pair (such as the progress
     * Float or feature cards) falls back to equals.
     */
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<>() {
                @Override
                public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

                    if (oldItem instanceof CCSection && newItem instanceof CCSection) {
                        CCSection old            = (CCSection) oldItem;
                        CCSection sectionNewItem = (CCSection) newItem;
                        return old.title.equals(sectionNewItem.title);
                    }

                    if (oldItem instanceof CCDashboardContact && newItem instanceof CCDashboardContact) {
                        CCDashboardContact old            = (CCDashboardContact) oldItem;
                        CCDashboardContact sectionNewItem = (CCDashboardContact) newItem;
                        // A row with a null contact never matches, so the differ treats it as a
                        // removal plus an insertion rather than an update.
                        return old.contact != null && sectionNewItem.contact != null && old.contact.cid == sectionNewItem.contact.cid && old.type == sectionNewItem.type;
                    }

                    if (oldItem instanceof CCTrackingStruct && newItem instanceof CCTrackingStruct) {
                        CCTrackingStruct old            = (CCTrackingStruct) oldItem;
                        CCTrackingStruct sectionNewItem = (CCTrackingStruct) newItem;
                        return old.mid.equals(sectionNewItem.mid) && old.tid.equals(sectionNewItem.tid);
                    }
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

                    if (oldItem instanceof CCSection && newItem instanceof CCSection) {
                        CCSection old            = (CCSection) oldItem;
                        CCSection sectionNewItem = (CCSection) newItem;
                        // The content checks repeat the identity checks, so a change in any other
                        // field does not produce a change event; updateProgress and the section
                        // button call notifyDataSetChanged to force a rebind.
                        return old.title.equals(sectionNewItem.title);
                    }

                    if (oldItem instanceof CCDashboardContact && newItem instanceof CCDashboardContact) {
                        CCDashboardContact old            = (CCDashboardContact) oldItem;
                        CCDashboardContact sectionNewItem = (CCDashboardContact) newItem;
                        // No null check is needed here because DiffUtil only asks about contents
                        // for pairs that areItemsTheSame accepted, and that requires both contacts
                        // to be non-null.
                        return old.contact.cid == sectionNewItem.contact.cid && old.type == sectionNewItem.type;
                    }

                    if (oldItem instanceof CCTrackingStruct && newItem instanceof CCTrackingStruct) {
                        CCTrackingStruct old            = (CCTrackingStruct) oldItem;
                        CCTrackingStruct sectionNewItem = (CCTrackingStruct) newItem;
                        return old.mid.equals(sectionNewItem.mid) && old.tid.equals(sectionNewItem.tid);
                    }
                    return oldItem.equals(newItem);
                }
            };

    /**
     * Built with this adapter as its update target, so submitted lists are dispatched straight to
     * this RecyclerView. Later submissions are diffed on a background thread, and the current list
     * only changes once the result is posted.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * The fragment is assigned before createItemsList runs, because building the list calls
     * setTitle on it.
     */
    public DashboardAdapter(int type, DashboardFragment fragment, boolean limitReadReceipts) {
        this.type              = type;
        this.limitReadReceipts = limitReadReceipts;
        this.fragment = fragment;
        createItemsList();
    }

    /**
     * Rebuilds the full row list for the current type and submits it. Types outside 0 to 3 set no
     * title and submit an empty list.
     */
    public void createItemsList() {

        List<Object> items = new ArrayList<>();

        if (this.type == 0) {

            setTitle(CCLocalizationManager.STR(R.string.Dashboard));

            // Stored as a Float percentage and bound with an int cast, so a progress of 0.425
            // becomes 42.5F here and is shown as 42.
            items.add(CanaryCoreFeatureManager.kFeatures().featureProgress() * 100.0F);

            // Tracking
            ArrayList<CCTrackingStruct> trackedMidsOutput = new ArrayList<>();
            // Starts from the stored last tracked time and is raised to the newest timestamp among
            // the entries kept below.
            Long                        lastClicked       = CanaryCoreTrackingManager.kTrack().lastTrackedTime();

            // Only entries whose header is in the cache are kept, and the loop stops after three
            // kept entries. Skipped entries and those after the third do not raise lastClicked,
            // unlike the full read-receipts pane.
            for (CCTrackingStruct trackingStruct : CanaryCoreTrackingManager.kTrack().getTrackingMessageHistory()) {
                if (CanaryCoreHeaderCache.kHeaders().headerForMid(trackingStruct.mid) != null) {
                    trackedMidsOutput.add(trackingStruct);
                    lastClicked = Math.max(trackingStruct.timeStamp, lastClicked);
                    if (trackedMidsOutput.size() >= 3) { // Number of content display
                        break;
                    }
                }
            }

            // Both branches add the section header. An empty result shows a placeholder card in
            // place of entries.
            if (trackedMidsOutput.isEmpty()) {
                // Read Receipts Sections
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Read_Receipts)));
                // add feature
                CCFeature feature = new CCFeature();
                feature.title    = R.string.Send_an_email_via_Canary;
                feature.subtitle = R.string.Once_it_is_read_you_will_see_it_here_must_have_Read_Receipts_enabled;
                feature.image    = new CCDrawable(R.drawable.round_read_24);
                int color = CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.systemBlueColor);
                feature.color = color;
                items.add(feature);
            } else {
                // The preference is written only when entries were found, while setLastTrackedTime
                // below runs in both cases, with the stored value unchanged when nothing was
                // found.
                CanaryCorePreferencesManager.kPreferences().setLong(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, lastClicked);
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Read_Receipts)));
                items.addAll(trackedMidsOutput);
            }
            CanaryCoreTrackingManager.kTrack().setLastTrackedTime(lastClicked);

            //NewsLetter
            ArrayList<CCDashboardContact> senderToUnsubscribe = new ArrayList<>();
            // Senders that contactForMailbox cannot resolve are dropped here, so this section can
            // hold fewer rows than there are senders.
            List<String> senders = CCRealm.kRealm().topSendersToUnsubscribe();
            for (String sender : senders) {
                CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(sender);
                if (contact != null) {
                    // The second argument is kept as the row's type and compared by DIFF_CALLBACK,
                    // so the same contact as a newsletter row (1) and as a top-contact row (3)
                    // counts as two different items.
                    senderToUnsubscribe.add(new CCDashboardContact(contact, 1));
                }
            }

            if (senderToUnsubscribe.isEmpty()) {
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Newsletters)));
                // add feature
                CCFeature feature = new CCFeature();
                feature.title    = R.string.You_have_a_clean_Inbox;
                feature.subtitle = R.string.If_you_subscribe_to_Newsletters_you_will_see_them_here;
                feature.image    = new CCDrawable(R.drawable.round_subject_24);
                int color = CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.systemGreenColor);
                feature.color = color;
                items.add(feature);
            } else {
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Newsletters)));
                items.addAll(senderToUnsubscribe);
            }

            //TopContacts
            ArrayList<CCDashboardContact> topContacts    = new ArrayList<>();
            CCContactSearchResult         searchedtopContact = new CCContactSearchResult();
            // When no folder group comes back, the search result stays unfilled and the Top
            // Contacts placeholder is shown.
            CCFolderGroup                 outlinedtop        = CanaryCoreActiveManager.kCore().outlineObjectForType(2);
            if (outlinedtop != null) {
                outlinedtop.updatedOrderedContacts(searchedtopContact, "");
            }
            for (CCContact contact : searchedtopContact.topContacts()) {
                // Pinned mailboxes are skipped and do not count toward the limit of three.
                if (CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) continue;
                topContacts.add(new CCDashboardContact(contact, 3));
                if (topContacts.size() >= 3) break;
            }

            if (topContacts.isEmpty()) {
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Top_Contacts)));
                // add feature
                CCFeature feature = new CCFeature();
                feature.title    = R.string.Your_Sent_folder_is_empty;
                feature.subtitle = R.string.Youll_see_the_people_you_most_often_write_to_here;
                feature.image    = new CCDrawable(R.drawable.round_people_outline_24);
                int color = CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.systemOrangeColor);
                feature.color = color;
                items.add(feature);
            } else {
                items.add(new CCSection(CCLocalizationManager.STR(R.string.Top_Contacts)));
                items.addAll(topContacts);
            }
        }
        else if (this.type == 1) {

            setTitle(CCLocalizationManager.STR(R.string.Newsletters));

            ArrayList<CCDashboardContact> senderToUnsubscribe = new ArrayList<>();
            List<String> senders = CCRealm.kRealm().allSendersToUnSubscribe();
            for (String sender : senders) {
                // Unlike the summary, every sender gets a row here, even when no contact is found
                // for its mailbox.
                senderToUnsubscribe.add(new CCDashboardContact(CanaryCoreContactManager.kContacts().contactForMailbox(sender), 1));
            }
            if (!senderToUnsubscribe.isEmpty()) items.addAll(senderToUnsubscribe);
        }
        else if (this.type == 2) {

            setTitle(CCLocalizationManager.STR(R.string.Read_Receipts));

            // Works on a copy so that the removals below leave the tracking manager's own history
            // untouched.
            ArrayList<CCTrackingStruct> trackedMids = new ArrayList<>(CanaryCoreTrackingManager.kTrack().getTrackingMessageHistory());

            CCLog.d("[DashboardAdapter]", "Read Receipts: " + trackedMids.size());

            Long lastClicked = CanaryCoreTrackingManager.kTrack().lastTrackedTime;
            // Iterates over a clone because removing from the list inside a for-each over that
            // same list throws ConcurrentModificationException. Every entry raises lastClicked,
            // removed ones included: stored 200 with entries at 100 and 250, the second lacking a
            // header, gives 250 although that entry is not shown.
            for (CCTrackingStruct trackingStruct : (ArrayList<CCTrackingStruct>) trackedMids.clone()) {
                if (CanaryCoreHeaderCache.kHeaders().headerForMid(trackingStruct.mid) == null) {
                    trackedMids.remove(trackingStruct);
                }
                lastClicked = Math.max(trackingStruct.timeStamp, lastClicked);
            }

            if (!trackedMids.isEmpty()) {
                // The new time is stored only when at least one row remains to be shown.
                CanaryCoreTrackingManager.kTrack().setLastTrackedTime(lastClicked);
                CanaryCorePreferencesManager.kPreferences().setLong(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, lastClicked);
                CCLog.d("[DashboardAdapter]", "Read Receipts: " + trackedMids.size());
                items.addAll(trackedMids);
            } else {
                CCLog.d("[DashboardAdapter]", "Read Receipts: Empty");
            }

            // Recorded on every rebuild of this pane, including those from updateProgress and the
            // section button.
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadNotificationsPane);
        }
        else if (this.type == 3) {

            setTitle(CCLocalizationManager.STR(R.string.Top_Contacts));

            ArrayList<CCDashboardContact> topContacts    = new ArrayList<>();
            CCContactSearchResult         searchedContact = new CCContactSearchResult();
            CCFolderGroup                 outlined        = CanaryCoreActiveManager.kCore().outlineObjectForType(2);
            if (outlined != null) {
                outlined.updatedOrderedContacts(searchedContact, "");
            }
            for (CCContact contact : searchedContact.topContacts()) {
                if (CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) continue;
                // The full pane has no three-row limit, only the pinned-mailbox filter.
                topContacts.add(new CCDashboardContact(contact, 3));
            }
            if (!topContacts.isEmpty()) items.addAll(topContacts);
        }


        // The very first submission, made from the constructor, is applied at once. Later ones
        // replace the rows only after the diff completes.
        mDiffer.submitList(items);
    }

    @Override
    public int getItemCount() {
        int total = mDiffer.getCurrentList().size();
        // Applies to every type. With eight rows, only the first five are shown.
        if (limitReadReceipts && total > 5) {
            return 5;
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        Object item = mDiffer.getCurrentList().get(position);
        if (item instanceof CCSection) {
            return kSectionType;
        } else if (item instanceof CCDashboardContact) {
            return kContactType;
        } else if (item instanceof CCTrackingStruct) {
            return kTrackingType;
        } else if (item instanceof CCFeature) {
            return kTutorialType;
        }
        // Anything unmatched, in practice the progress Float, is bound as a progress bar and cast
        // to Float. A new item class must be added above, or that cast fails.
        return kProgressBarType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof DashboardSectionViewHolder) {
            DashboardSectionViewHolder sectionViewHolder = (DashboardSectionViewHolder) holder;
            CCSection                  section           = (CCSection) mDiffer.getCurrentList().get(position);
            sectionViewHolder.updateWithSection(section);
            // Routes by comparing the title with the same localized strings that createItemsList
            // uses, so both places must keep the same resources; other titles open nothing.
            sectionViewHolder.outlets.moreButton.setOnClickListener(v -> {
                if (section.title.equals(CCLocalizationManager.STR(R.string.Newsletters))) {
                    CanaryCorePanesManager.kPanes().showDashboard(1);
                } else if (section.title.equals(CCLocalizationManager.STR(R.string.Top_Contacts))) {
                    CanaryCorePanesManager.kPanes().showDashboard(3);
                } else if (section.title.equals(CCLocalizationManager.STR(R.string.Read_Receipts))) {
                    CanaryCorePanesManager.kPanes().showDashboard(2);
                }
                // After opening the pane, this adapter rebuilds its own list for its own type.
                createItemsList();
                notifyDataSetChanged();
            });
        } else if (holder instanceof DashboardContactViewHolder) {

            DashboardContactViewHolder contactViewHolder = (DashboardContactViewHolder) holder;
            contactViewHolder.outlets.getRoot().setVisibility(View.VISIBLE);
            Object contact = mDiffer.getCurrentList().get(position);

            if (contact instanceof CCDashboardContact) {
                // In the summary, the row at the position captured when this row was bound is
                // removed from a copy of the current list, and the copy is resubmitted. Other
                // types only hide the button.
                contactViewHolder.updateWithContact((CCDashboardContact) contact, () -> {
                    if (type == 0) {
                        ArrayList<Object> contactArrayList = new ArrayList<>(mDiffer.getCurrentList());
                        contactArrayList.remove(position);
                        mDiffer.submitList(contactArrayList);
                    }
                    contactViewHolder.outlets.appCompatImageButton.setVisibility(View.GONE);
                });
            }

            // The captured item is checked again because the tap handler is set for every row
            // bound to this holder type.
            contactViewHolder.outlets.getRoot().setOnClickListener(v -> {
                if (contact instanceof CCDashboardContact) {
                    CCContact emailThreadsToShow = ((CCDashboardContact) contact).contact;
                    CanaryCorePanesManager.kPanes().showContact(emailThreadsToShow);
                }
            });
        } else if (holder instanceof DashboardTrackingViewholder) {

            DashboardTrackingViewholder trackingViewholder = (DashboardTrackingViewholder) holder;
            trackingViewholder.outlets.getRoot().setVisibility(View.VISIBLE);
            Object rrRef = mDiffer.getCurrentList().get(position);
            trackingViewholder.updateWithTracker((CCTrackingStruct) rrRef, DashboardAdapter.this);
            trackingViewholder.outlets.getRoot().setOnClickListener(v -> {
                CCTrackingStruct trackingStruct = (CCTrackingStruct) rrRef;
                // The thread is looked up by mid when the row is tapped, not when it is bound.
                CCThread         displayThread  = CanaryCoreThreadCache.kThreads().threadForMid(trackingStruct.mid);
                CanaryCorePanesManager.kPanes().showNewThreadPane(displayThread);
            });
        } else if (holder instanceof FeatureTutorialViewHolder) {
            FeatureTutorialViewHolder featureTutorialViewHolder = (FeatureTutorialViewHolder) holder;
            // The third argument is the row position modulo 4, for example 2 for position 6.
            featureTutorialViewHolder.updateWithFeature((CCFeature) mDiffer.getCurrentList().get(position), false, position % 4);
        } else {
            DashboardProgressBarViewHolder progressBarViewHolder = (DashboardProgressBarViewHolder) holder;
            // Unboxes the Float and truncates it, so 42.9F is shown as 42.
            progressBarViewHolder.updateWithValue((int)(float)(Float) mDiffer.getCurrentList().get(position), CCLocalizationManager.STR(R.string.App_Progress));
            progressBarViewHolder.outlets.buttonOverlay.setOnClickListener(v -> CanaryCorePanesManager.kPanes().showFeatureDiscovery(false));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Must mirror getItemViewType; any unknown code inflates the progress-bar layout.
        if (viewType == kSectionType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_dashboard_section, parent, false);
            return new DashboardSectionViewHolder(view);
        } else if (viewType == kContactType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_dashboard_contact, parent, false);
            return new DashboardContactViewHolder(view);
        } else if (viewType == kTrackingType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_dashboard_tracking, parent, false);
            return new DashboardTrackingViewholder(view);
        } else if (viewType == kTutorialType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_feature_tutorial, parent, false);
            return new FeatureTutorialViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_dashboard_progress_bar, parent, false);
            return new DashboardProgressBarViewHolder(view);
        }
    }

    public void setTitle(String title){
        fragment.setTitle(title);
    }

    /**
     * Rebuilds the whole list, not just the progress row. notifyDataSetChanged rebinds at once
     * against the current list, and the differ's changes follow when its diff completes.
     */
    public void updateProgress(){
        createItemsList();
        notifyDataSetChanged();
    }
}
