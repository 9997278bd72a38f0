/*
 * Shows a contact's profile screen: a header, then up to three threads and three attachments from
 * that contact, each section with a button that opens the full list when there are more. refresh
 * runs on a serial background executor and builds one mixed list of header objects, section title
 * strings, threads, attachments and button objects. It hands that list on the main thread to
 * PersonAdapter, which picks a row layout by each item's class. update swaps the contact on the
 * same executor before refreshing, so contact changes and loads run in the order they were
 * submitted. Only the contact's mailbox is saved across recreation, and onCreate looks the contact
 * up again from it.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;
import async.SerialExecutor;

import caches.CanaryCoreAttachmentCache;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentPersonBinding;
import io.dallelin.android.databinding.ViewHolderPersonButtonBinding;
import io.dallelin.android.databinding.ViewHolderPersonHeaderBinding;
import io.dallelin.android.databinding.ViewHolderPersonTextBinding;
import io.dallelin.android.holders.AttachmentViewHolder;
import io.dallelin.android.holders.MailListThreadViewHolder;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.objects.blocks.CCSearchGenerationBlock;
import io.dallelin.android.views.CCFullContactSocialView;

import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CCFullContact;
import managers.CCFullContactSocial;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSearchManager;
import managers.CanaryCoreThemeManager;

import objects.CCComposeData;
import objects.CCContact;
import objects.CCNullSafety;
import objects.CCThread;
import objects.attachments.CCAttachment;

import resource.DrawableNames;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCResourceManager;

public class PersonFragment extends CCFragment {

    /**
     * One serial queue is shared by update and refresh, so a contact swap queued by update
     * finishes before the load it triggers, and two loads never run at once.
     */
    private SerialExecutor executor = new SerialExecutor("canary.personFrag");
    /**
     * Holds every thread found for the contact, not just the three shown, so the show-more
     * button's block can return the whole list.
     */
    private ArrayList<CCThread> contactThreads;
    /**
     * Holds every attachment from the contact, so the show-more files button can return the whole
     * list rather than the three rows shown.
     */
    private ArrayList<CCAttachment> contactAttachments;
    /**
     * Read on the background executor by refresh and on the main thread by the menu handlers; it
     * stays null after a fresh start until update is called.
     */
    private CCContact contact;
    private CCFullContact fullContact;
    private FragmentPersonBinding outlets;
    private MenuItem favoriteButton;
    private PersonAdapter adapter;

    /**
     * Bundle key under which onSaveInstanceState stores the contact's mailbox string and onCreate
     * reads it back.
     */
    public static final String contactMailboxKey = "contactMailboxKey";

    // Standard Lifecycle Methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when the fragment is being recreated. On a fresh start contact is left for
        // update to set.
        if (savedInstanceState != null) {
            String mailbox = savedInstanceState.getString(PersonFragment.contactMailboxKey);
            // Only the mailbox string survives recreation, so the contact object is fetched again
            // from the contact manager.
            if (mailbox != null) { contact = CanaryCoreContactManager.kContacts().contactForMailbox(mailbox); }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        outlets = FragmentPersonBinding.inflate(inflater, parent, false);

        // Toolbar
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow hands off to the activity's own back handling.
        outlets.toolbar.setNavigationOnClickListener(x -> getActivity().onBackPressed());
        outlets.toolbar.setTitle("");

        // Setup Adapter
        adapter = new PersonAdapter();
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        outlets.recyclerView.setAdapter(adapter);

        // Toolbar Menu
        Menu base = outlets.toolbar.getMenu();
        // Both toolbar icons share this tint, taken from the current activity's high-emphasis
        // on-background color.
        ColorStateList primaryTint = ColorStateList.valueOf(ContextCompat.getColor(CanaryCorePanesManager.kPanes().getCurrentActivity(), R.color.material_on_background_emphasis_high_type));
        Drawable starDrawable = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_favorite_border_24));
        // Item id 0 is the favorite star. Its icon is replaced by refreshFavoriteButton to show
        // whether the mailbox is pinned.
        this.favoriteButton = base.add(0, 0, 0, CCLocalizationManager.STR(R.string.Favorite)).setIcon(starDrawable).setIconTintList(primaryTint);
        this.favoriteButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.favoriteButton.setOnMenuItemClickListener(x -> {
            // Pinning is gated on the favorites feature. When the feature is locked, the premium
            // pane opens and the pinned state is left unchanged.
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeFavorites)) {
                CanaryCoreContactManager.kContacts().toggleMailbox(contact.mailbox());
                refreshFavoriteButton();
            }
            else { CanaryCorePanesManager.kPanes().showPremiumPane(); }
            // Returning true marks the click as handled.
            return true;
        });
        Drawable composeDrawable = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_reply_24));
        // Item id 1 opens a compose pane addressed to this contact.
        MenuItem compose = base.add(0, 1, 0, CCLocalizationManager.STR(R.string.Compose)).setIcon(composeDrawable).setIconTintList(primaryTint);
        compose.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        compose.setOnMenuItemClickListener(x -> {

            // Set
            CCComposeData composeData = new CCComposeData();
            // InternetAddress.parse turns the mailbox into recipient addresses. If parsing fails,
            // the stack trace is printed and the compose pane still opens, with recipients left at
            // the CCComposeData default.
            try { composeData.receipients = new ArrayList<>(Arrays.asList(InternetAddress.parse(contact.mailbox()))); }
            catch (AddressException e) { e.printStackTrace(); }

            // Show
            CanaryCorePanesManager.kPanes().showComposePaneForDataObject(composeData);

            return true;
        });

        // Refresh Screen
        this.refresh();

        // Insets
        CanaryCorePanesManager.kPanes().implementSystemBarInsets(outlets.recyclerView);

        return outlets.getRoot();
    }
    /**
     * A contact-profile feature event is recorded each time this fragment is destroyed.
     */
    @Override public void onDestroy() { super.onDestroy(); CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventContactProfile); }
    @Override public void onResume() { super.onResume(); CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext()); }
    /**
     * Reloading on resume makes the lists and the star reflect changes made on other screens.
     */
    @Override public void onResumeFragment() { super.onResumeFragment(); refresh(); }
    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the mailbox is stored here; onCreate turns it back into a contact.
        outState.putString(PersonFragment.contactMailboxKey, contact.mailbox());
        super.onSaveInstanceState(outState);
    }

    // Support Functions

    @Override
    public void refresh() {
        super.refresh();

        // The whole load runs on the serial executor, and all view work is posted back to the main
        // thread.
        executor.executeAsync(() -> {
            // The adapter is created in onCreateView, so a refresh queued before the view exists
            // does nothing.
            if (adapter != null) {
                // The star is posted to the main thread because it changes a menu item's icon.
                Executor.executeOnMainThread(this::refreshFavoriteButton);

                // Data
                ArrayList<Object> data = new ArrayList<>();
                // The header is always the first row, even when contact or fullContact is null.
                data.add(new PersonHeaderObject(contact, fullContact));

                // Emails
                ArrayList<CCThread> emails = (contact != null) ? CanaryCoreSearchManager.kSearcher().getThreadsForPerson(contact.mailbox()) : CCNullSafety.newList();
                // The full list is stored before it is trimmed.
                contactThreads = emails;

                boolean showEmailsButton = false;
                // For example, 7 threads become rows for the first 3 plus a show-more button,
                // while contactThreads keeps all 7 for the button's block.
                if (emails.size() > 3) {
                    showEmailsButton = true;
                    // The three-item subList is copied into a new list, so the shown rows are
                    // separate from the full list stored in contactThreads.
                    emails = new ArrayList<>(emails.subList(0, 3));
                }
                // With no threads, the Emails title is also left out and no section appears.
                if (emails.size() > 0) {
                    // The section title is a plain String, which the adapter renders as a text
                    // row.
                    data.add(CCLocalizationManager.STR(R.string.Emails));
                    data.addAll(emails);
                    // The block reads the field when the button is clicked, so it returns whatever
                    // list the latest refresh stored.
                    if (showEmailsButton) { data.add(new PersonButtonObject(CCLocalizationManager.STR(R.string.Show_More_Emails), CCLocalizationManager.STR(R.string.Emails), () -> { return contactThreads; })); }
                }

                // Files
                ArrayList<CCAttachment> files = (contact != null) ? CanaryCoreAttachmentCache.kFiles().attachmentsForSender(contact.mailbox()) : CCNullSafety.newList();
                contactAttachments = files;

                boolean showFilesButton = false;
                // Unlike emails, files is null-checked, so a null result from the attachment cache
                // just leaves the Attachments section out.
                if (files != null && files.size() > 3) {
                    showFilesButton = true;
                    files = new ArrayList<>(files.subList(0, 3));
                }
                if (files != null && files.size() > 0) {
                    data.add(CCLocalizationManager.STR(R.string.Attachments));
                    data.addAll(files);
                    // The block returns contactAttachments at click time, giving the search pane
                    // every attachment rather than the three shown.
                    if (showFilesButton) { data.add(new PersonButtonObject(CCLocalizationManager.STR(R.string.Show_More_Files), CCLocalizationManager.STR(R.string.Files), () -> { return contactAttachments; })); }
                }

                // The list is submitted on the main thread, and the adapter's differ compares it
                // with the previous list.
                Executor.executeOnMainThread(() -> {
                    adapter.update(data);
                });
            }
        });
    }
    /**
     * Shows a filled star tinted with the primary color when the mailbox is pinned; otherwise it
     * shows an outlined star with the theme's tint. Either way it then posts the favourite-updated
     * notification, so the notification goes out on every refresh and not only on a toggle.
     */
    public void refreshFavoriteButton() {
        int color = Color.parseColor(CCLocalizationManager.STR(R.color.colorPrimary));
        // A null contact takes the unpinned branch.
        if (contact != null && CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) {
            Drawable starDrawable = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_favorite_24));
            favoriteButton.setIcon(starDrawable);
            DrawableCompat.setTint(favoriteButton.getIcon(), color);
        }
        else {
            Drawable starDrawable = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_favorite_border_24));
            favoriteButton.setIcon(starDrawable);
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), favoriteButton.getIcon());
        }
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFavouriteUpdated, null);
    }
    /**
     * Returns at once when the loaded fullContact's email already equals the new mailbox, ignoring
     * case. Otherwise the swap is queued on the serial executor.
     */
    public void update(CCContact contact) {

        // Test
        if (fullContact != null && contact != null && CCNullSafety.nullSafeEqualsIgnoreCase(fullContact.email(), contact.mailbox())) { return; }

        // Set
        executor.executeAsync(() -> {
            // Clearing fullContact and setting contact on the executor puts them ahead of the load
            // that refresh queues next. That load therefore builds the header from the new contact
            // rather than a mix of old and new.
            fullContact = null;
            this.contact = contact;

            // Refresh
            refresh();
        });

    }

    // Classes

    private class PersonHeaderObject {
        /**
         * A header row item holding the contact and fullContact as they were when refresh built
         * the list.
         */
        CCContact contact;
        CCFullContact fullContact;
        PersonHeaderObject(CCContact contact, CCFullContact fullContact) {
            this.contact = contact; this.fullContact = fullContact;
        }
    }
    /**
     * A show-more row item. title is the button label, searchTitle becomes the search pane's
     * toolbar title, and generationBlock supplies the full list.
     */
    private class PersonButtonObject {
        String title;
        String searchTitle;
        CCSearchGenerationBlock generationBlock;
        PersonButtonObject(String title, String searchTitle, CCSearchGenerationBlock generationBlock) {
            this.title = title; this.searchTitle = searchTitle; this.generationBlock = generationBlock;
        }
    }

    /**
     * Renders the mixed item list through an AsyncListDiffer. Each item's class picks its view
     * type, holder and bind branch.
     */
    private class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These view type constants tie each item class in getItemViewType to a layout in
         * onCreateViewHolder.
         */
        private static final int kViewTypePersonHeader = 0x00;
        private static final int kViewTypePersonText = 0x01;
        private static final int kViewTypePersonThread = 0x02;
        private static final int kViewTypePersonAttachment = 0x03;
        private static final int kViewTypePersonButton = 0x04;

        // Init

        private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
            // Any old item matches any new item, so row identity never blocks a match, and
            // areContentsTheSame decides which matched rows are rebound.
            @Override
            public boolean areItemsTheSame(@NonNull Object oldData, @NonNull Object newData) {
                return (true);
            }
            @Override
            public boolean areContentsTheSame(@NonNull Object oldData, @NonNull Object newData) {
                // Only a pair of threads with the same tid can count as changed: it is changed
                // when the old thread's lastRenderedModseq differs from the new modseq. For
                // example, with tid equal, lastRenderedModseq 5 and modseq 6, the row is rebound.
                // Every other pair, including headers, titles, attachments and threads with
                // different tids, counts as unchanged.
                if (oldData instanceof CCThread && newData instanceof CCThread) {
                    CCThread oldThread = (CCThread) oldData;
                    CCThread newThread = (CCThread) newData;
                    if (oldThread.tid == newThread.tid) { return (oldThread.lastRenderedModseq == newThread.modseq()); }
                }
                return (true);
            }
        };
        /**
         * The differ owns the current list, and every count, type and bind lookup reads from
         * getCurrentList.
         */
        private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<Object>(this, DIFF_CALLBACK);

        // ViewHolder Methods

        @Override public int getItemCount() { return mDiffer.getCurrentList().size(); }
        /**
         * Returns -1 for an item of any other class, and onCreateViewHolder answers that type with
         * null.
         */
        @Override public int getItemViewType(int position) {
            Object object = mDiffer.getCurrentList().get(position);
            if (object instanceof PersonHeaderObject) { return PersonAdapter.kViewTypePersonHeader; }
            if (object instanceof String) { return PersonAdapter.kViewTypePersonText; }
            if (object instanceof CCThread) { return PersonAdapter.kViewTypePersonThread; }
            if (object instanceof CCAttachment) { return PersonAdapter.kViewTypePersonAttachment; }
            if (object instanceof PersonButtonObject) { return PersonAdapter.kViewTypePersonButton; }
            return (-1);
        }
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The click listener is added when the adapter attaches and removed in
            // onDetachedFromRecyclerView. A row opens only when both its holder class and its item
            // class match, for threads or attachments. Button rows use their own listener, set in
            // PersonButtonViewHolder.
            CCItemClickSupport.addTo(outlets.recyclerView).setOnItemClickListener((parent, position, v) -> {
                Object object = CCNullSafety.getList(mDiffer.getCurrentList(), position);
                if ((outlets.recyclerView.getChildViewHolder(v)) instanceof MailListThreadViewHolder && object instanceof CCThread) {
                    CCThread thread = (CCThread) object;
                    CanaryCorePanesManager.kPanes().showNewThreadPane(thread);
                } else if ((outlets.recyclerView.getChildViewHolder(v)) instanceof AttachmentViewHolder && object instanceof CCAttachment) {
                    CCAttachment attachment = (CCAttachment) object;
                    // The attachment is opened with the application context, not the fragment's.
                    CanaryCoreAttachmentCache.kFiles().openAttachment(attachment, CanaryCoreContextManager.kApplicationContext());
                }
            });
        }
        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            CCItemClickSupport.removeFrom(outlets.recyclerView);
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each branch casts the item at the same position to the class its holder expects.
            // This holds because both the holder and the item type come from getItemViewType.
            if (holder instanceof PersonHeaderViewHolder) {
                PersonHeaderViewHolder vh = (PersonHeaderViewHolder) holder;
                PersonHeaderObject object = (PersonHeaderObject) mDiffer.getCurrentList().get(position);
                vh.update(object.contact, object.fullContact);
            } else
            if (holder instanceof PersonTextViewHolder) {
                PersonTextViewHolder vh = (PersonTextViewHolder) holder;
                String text = (String) mDiffer.getCurrentList().get(position);
                vh.update(text);
            } else
            if (holder instanceof MailListThreadViewHolder) {
                MailListThreadViewHolder vh = (MailListThreadViewHolder) holder;
                vh.updateWithThreadHeader((CCThread) mDiffer.getCurrentList().get(position), -3, position);
                vh.setLeadingMargin(20);
            } else
            if (holder instanceof AttachmentViewHolder) {
                AttachmentViewHolder vh = (AttachmentViewHolder) holder;
                vh.updateWithAttachment((CCAttachment) mDiffer.getCurrentList().get(position));
            } else
            if (holder instanceof PersonButtonViewHolder) {
                PersonButtonViewHolder vh = (PersonButtonViewHolder) holder;
                PersonButtonObject button = (PersonButtonObject) mDiffer.getCurrentList().get(position);
                vh.update(button);
            }
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each view type inflates its own layout. Thread and attachment rows reuse the app's
            // shared holders.
            if (viewType == PersonAdapter.kViewTypePersonHeader) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_person_header, parent, false);
                return new PersonHeaderViewHolder(view);
            }
            if (viewType == PersonAdapter.kViewTypePersonText) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_person_text, parent, false);
                return new PersonTextViewHolder(view);
            }
            if (viewType == PersonAdapter.kViewTypePersonThread) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_mail_list_thread, parent, false);
                return new MailListThreadViewHolder(view, getContext());
            }
            if (viewType == PersonAdapter.kViewTypePersonAttachment) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_thread_attachment, parent, false);
                return new AttachmentViewHolder(view, false);
            }
            if (viewType == PersonAdapter.kViewTypePersonButton) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_person_button, parent, false);
                return new PersonButtonViewHolder(view);
            }
            return (null);
        }

        // API

        public void update(ArrayList<Object> newData) { mDiffer.submitList(newData); }
    }

    /**
     * Binds the header row: avatar, name, address, a bio line and a row of social links.
     */
    private class PersonHeaderViewHolder extends RecyclerView.ViewHolder {

        // Properties

        private ViewHolderPersonHeaderBinding outlets;

        private CCContact contact;
        private CCFullContact fullContact;

        // Initialization

        public PersonHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            outlets = ViewHolderPersonHeaderBinding.bind(itemView);
        }

        // Support

        private void enableTextSelection(TextView view) {
            view.setTextIsSelectable(false);
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setTextIsSelectable(true);
        }

        // API

        public void update(CCContact contact, CCFullContact fullContact) {
            // The name falls back in order: fullContact's full name, then the contact manager's
            // display name, then the raw mailbox, then empty text.
            this.contact = contact;
            this.fullContact = fullContact;

            // Avatar
            outlets.avatar.updateWithContact(contact, getContext());

            // Name
            if (fullContact != null && fullContact.fullName() != null && fullContact.fullName().length() > 0) { outlets.name.setText(fullContact.fullName()); }
            else if (contact != null && CCNullSafety.nullSafeString(CanaryCoreContactManager.kContacts().displayNameForMailbox(contact.mailbox()), null) != null) { outlets.name.setText(CanaryCoreContactManager.kContacts().displayNameForMailbox(contact.mailbox())); }
            else if (contact != null && contact.mailbox() != null) { outlets.name.setText(contact.mailbox()); }
            else { outlets.name.setText(""); }

            // Address
            outlets.email.setText(contact.mailbox());
            // The address text is made selectable after it is set.
            this.enableTextSelection(outlets.email);

            // Bio
            ArrayList<String> bio = new ArrayList<>();
            // The title and location are each added only when non-empty and are joined with " • ".
            // For example, "Engineer" and "Paris" give "Engineer • Paris". With neither, the bio
            // row is hidden.
            if (fullContact != null && fullContact.title() != null && fullContact.title().length() > 0) { bio.add(fullContact.title()); }
            if (fullContact != null && fullContact.location() != null && fullContact.location().length() > 0) { bio.add(fullContact.location()); }
            if (bio.size() > 0) {
                outlets.bio.setVisibility(View.VISIBLE);
                outlets.bio.setText(String.join(" \u2022 ", bio));
            }
            else { outlets.bio.setVisibility(View.GONE); }

            // Socials
            ArrayList<CCFullContactSocial> socials = new ArrayList<>();
            // Without fullContact socials, a single Email entry with a mailto link to the
            // lowercased mailbox is used, so the list always holds at least one entry.
            if (this.fullContact != null && this.fullContact.socials().size() > 0) { socials.addAll(this.fullContact.socials()); }
            else { socials.add(new CCFullContactSocial("Email", CCResourceManager.kResources().getDrawable(DrawableNames.b_mail), "mailto:" + contact.mailbox().toLowerCase())); }
            if (socials.size() > 0) {
                outlets.socialsParent.setVisibility(View.VISIBLE);
                // Holders are reused across binds, so old social views are removed first;
                // otherwise they would pile up on each rebind.
                outlets.socialsParent.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (CCFullContactSocial social : socials) {
                    // Each social is inflated with no parent, wrapped in a
                    // CCFullContactSocialView, and then added to the row.
                    View view = inflater.inflate(R.layout.view_full_contact_social, null);
                    CCFullContactSocialView subview = new CCFullContactSocialView(getContext(), view);
                    subview.updateWithSocial(social);
                    outlets.socialsParent.addView(subview.view);
                }
            } else {
                outlets.socialsParent.setVisibility(View.GONE);
            }

            // Hide Keyboard
            CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(getActivity());
        }
    }

    /**
     * Binds section title rows, such as the Emails and Attachments headings.
     */
    private class PersonTextViewHolder extends RecyclerView.ViewHolder {

        // Properties

        private ViewHolderPersonTextBinding outlets;

        // Initialization

        public PersonTextViewHolder(@NonNull View itemView) {
            super(itemView);

            outlets = ViewHolderPersonTextBinding.bind(itemView);
        }

        // API

        public void update(String text) {
            outlets.text.setText(text);
        }
    }
    /**
     * Binds show-more rows. The click listener is replaced on each bind so that it always uses the
     * currently bound object.
     */
    private class PersonButtonViewHolder extends RecyclerView.ViewHolder {

        // Properties

        public ViewHolderPersonButtonBinding outlets;

        // Initialization

        public PersonButtonViewHolder(@NonNull View itemView) {
            super(itemView);

            outlets = ViewHolderPersonButtonBinding.bind(itemView);
        }

        // API

        public void update(PersonButtonObject object) {
            outlets.button.setText(object.title);
            outlets.button.setOnClickListener(x -> {
                // Opens the search pane with the button's title and its block, which returns the
                // full stored list.
                CanaryCorePanesManager.kPanes().showSearchPane(object.searchTitle, object.generationBlock);
            });
        }
    }
}
