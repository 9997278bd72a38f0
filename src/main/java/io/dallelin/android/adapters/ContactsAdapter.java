/*
 * Shows contacts grouped under section headers in a RecyclerView, either as pinned/favourite rows
 * or as invite rows, depending on a mode flag. Both refresh and the search filter ask the contact
 * manager for sections and flatten them into one list, where each section object is followed by
 * its items. That list goes to an AsyncListDiffer, which computes the changes and drives the
 * adapter's updates. getItemViewType picks the row kind from the element's class and the mode
 * flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element to
 * feed that holder.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.holders.ContactFavouriteViewHolder;
import io.dallelin.android.holders.InviteFriendViewHolder;
import io.dallelin.android.holders.SectionViewHolder;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreReferralManager;

import objects.CCContact;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The differ owns the current list, and every count, view type and bind reads getCurrentList,
     * so they all agree with the last list the differ committed.
     */
    private final AsyncListDiffer<Object> mDiffer;

    /**
     * Two contacts count as the same row only when they are equal and their invited state (invite
     * mode) or pinned state also matches. Toggling that state therefore shows up as a removal plus
     * an insertion. Sections and any other element compare with equals alone, and both callbacks
     * run identical checks.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            if (oldItem instanceof CCContact && newItem instanceof CCContact) {
                if (forInvite) {
                    return oldItem.equals(newItem) && CanaryCoreReferralManager.kRefer().isMailBoxInvited(((CCContact) oldItem).mailbox()) == CanaryCoreReferralManager.kRefer().isMailBoxInvited(((CCContact) newItem).mailbox());
                }
                return oldItem.equals(newItem) && CanaryCoreContactManager.kContacts().isPinnedMailbox(((CCContact) oldItem).mailbox()) == CanaryCoreContactManager.kContacts().isPinnedMailbox(((CCContact) newItem).mailbox());
            }
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            if (oldItem instanceof CCContact && newItem instanceof CCContact) {
                if (forInvite) {
                    return oldItem.equals(newItem) && CanaryCoreReferralManager.kRefer().isMailBoxInvited(((CCContact) oldItem).mailbox()) == CanaryCoreReferralManager.kRefer().isMailBoxInvited(((CCContact) newItem).mailbox());
                }
                return oldItem.equals(newItem) && CanaryCoreContactManager.kContacts().isPinnedMailbox(((CCContact) oldItem).mailbox()) == CanaryCoreContactManager.kContacts().isPinnedMailbox(((CCContact) newItem).mailbox());
            }
            return oldItem.equals(newItem);
        }
    };

    /**
     * These are the view type codes from getItemViewType. onCreateViewHolder treats any code other
     * than the section or contact code as an invite row.
     */
    static int kTypeContact = 0;
    static int kkTypeSection = 1;
    static int kTypeInvite = 2;
    /**
     * Because this is static, it is shared by every adapter instance and by the static
     * DIFF_CALLBACK, and constructing any adapter sets it for all of them.
     */
    private static boolean forInvite;

    /**
     * invite selects invite mode, and the first list is submitted right away so the adapter fills
     * as soon as the differ commits.
     */
    public ContactsAdapter(boolean invite) {
        mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);
        forInvite = invite;
        refresh();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate the layout
        if (viewType == kkTypeSection) {
            View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section, parent, false);
            return new SectionViewHolder(sectionView);
        } else if (viewType == kTypeContact) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_contact_favourite, parent, false);
            return new ContactFavouriteViewHolder(contactView);
        } else {
            View inviteView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_invite_friend, parent, false);
            return new InviteFriendViewHolder(inviteView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class mirrors getItemViewType, so the casts line up: a section goes to
        // SectionViewHolder, and a contact goes to whichever contact holder the mode chose.
        if (holder instanceof SectionViewHolder)
            ((SectionViewHolder) holder).updateWithSection((CCSection) mDiffer.getCurrentList().get(position));
        else if (holder instanceof ContactFavouriteViewHolder)
            ((ContactFavouriteViewHolder) holder).updateWithContact((CCContact) mDiffer.getCurrentList().get(position));
        else if (holder instanceof InviteFriendViewHolder)
            ((InviteFriendViewHolder) holder).updateWithContact((CCContact) mDiffer.getCurrentList().get(position));
    }

    @Override
    public int getItemViewType(int position) {
        if (mDiffer.getCurrentList().get(position) instanceof CCContact) {
            if (forInvite) {
                return kTypeInvite;
            }
            return kTypeContact;
        } else
            return kkTypeSection;
    }

    @Override public int getItemCount() { return mDiffer.getCurrentList().size(); }

    /**
     * Flattens the sections in order. For example, section A with [c1, c2] and section B with [c3]
     * become [A, c1, c2, B, c3]. A section with no items still contributes its header row.
     */
    public ArrayList<Object> convertToLinear(ArrayList<CCSection> sections) {
        ArrayList<Object> allContacts = new ArrayList<>();

        // add all contacts for section
        for (CCSection section : sections) {

            // add the section
            allContacts.add(section);

            // add the contacts
            allContacts.addAll(section.items);
        }

        return allContacts;
    }

    public void refresh() {
        // The empty search string asks for the unfiltered sections in the current mode.
        mDiffer.submitList(convertToLinear(CanaryCoreContactManager.kContacts().sectionedContacts("", forInvite)));
    }

    private Filter contactSearchFilter = new Filter() {

        // performFiltering runs on the Filter's worker thread, so the manager is queried off the
        // main thread, and the list travels back in FilterResults.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // create a list so we can filter
            ArrayList<Object> allContacts = new ArrayList<>();

            // A null or empty query takes the same path as refresh, so clearing the search
            // restores the full list.
            if ((constraint == null) || (constraint.length() == 0)) {
                allContacts.addAll(convertToLinear(CanaryCoreContactManager.kContacts().sectionedContacts("", forInvite)));
            }
            else
                allContacts.addAll(convertToLinear(CanaryCoreContactManager.kContacts().sectionedContacts(constraint.toString(), forInvite)));

            FilterResults results = new FilterResults();
            results.values = allContacts;

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // publishResults runs on the main thread, and the differ diffs the filtered list
            // against the current one. A later refresh replaces the filtered list with the full
            // one.
            mDiffer.submitList((List<Object>) filterResults.values);
        }

    };

    @Override
    public Filter getFilter() {
        return contactSearchFilter;
    }
}
