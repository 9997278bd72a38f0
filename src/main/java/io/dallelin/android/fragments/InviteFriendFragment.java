/*
 * Shows the refer-a-friend screen as a single RecyclerView list built from the referral manager's
 * state. The fragment owns the toolbar: it hides the hosting PreferencesActivity app bar while
 * shown and restores it on back. Its adapter rebuilds a mixed list of sections, a header string,
 * footers, usernames and invite objects, then hands it to an AsyncListDiffer. A view-type code per
 * item picks the holder. The list is rebuilt when the view is created, when the toolbar menu item
 * is tapped, when a referral notification arrives, and when a contact holder asks for it.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.FragmentInviteFriendBinding;
import io.dallelin.android.holders.FooterViewHolder;
import io.dallelin.android.holders.InviteContactViewHolder;
import io.dallelin.android.holders.InviteFriendTableViewHolder;
import io.dallelin.android.holders.InviteFriendViewHolder;
import io.dallelin.android.holders.ProSectionViewholder;
import io.dallelin.android.objects.CCFooter;

import java.util.ArrayList;
import java.util.Observer;

import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreThemeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCInviteObject;
import objects.CCNullSafety;

import shared.CCAnalyticsManager;

public class InviteFriendFragment extends CCFragment {
    FragmentInviteFriendBinding outlets;
    FragmentInviteFriendAdapter adapter;

    Observer observer;

    /**
     * View-type codes returned by getItemViewType. Only section, footer, contact and
     * invited-contact codes have their own branch in onCreateViewHolder, so header (1) and none
     * (7) both fall through to InviteFriendTableViewHolder.
     */
    private static int kViewTypeNone = 7;
    private static int kViewTypeSection = 0;
    private static int kViewTypeHeader = 1;
    private static int kViewTypeFooter = 2;
    private static int kViewTypeContact = 4;
    private static int kViewTypeInvitedContact = 6;

    /**
     * Sets the toolbar title and hides the PreferencesActivity action bar while this fragment's
     * own toolbar is visible. It reads outlets, so it only works after onCreateView has inflated
     * the binding.
     */
    @Nullable
    @Override
    public String fragmentTitle() {
        outlets.toolbar.setTitle("Refer a Friend");

        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            PreferencesActivity activity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();
            if (activity.usesAppBar() && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }

        return "Refer a Friend";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentInviteFriendBinding.inflate(inflater, container, false);
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new FragmentInviteFriendAdapter();
        outlets.recyclerView.setAdapter(adapter);

        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.toolbar);
        // Shows the action bar that fragmentTitle hid before delegating back to the activity, so
        // the previous screen gets its bar back.
        outlets.toolbar.setNavigationOnClickListener(view -> {

            if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
                PreferencesActivity activity = (PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity();
                if (activity.usesAppBar() && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().show();
                }
            }

            getActivity().onBackPressed();

        });

        // The first menu item asks the referral manager to fetch invitation status, then redraws
        // at once from the data it already holds.
        outlets.toolbar.getMenu().getItem(0).setOnMenuItemClickListener(item -> {
            CanaryCoreReferralManager.kRefer().fetchInvitationStatus();
            refresh();
            return true;
        });

        // Notifications
        observer = (object, updated) -> refresh();
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationReferFriendUpdated, observer);

        return outlets.getRoot();
    }

    @Override
    public void onDestroyView() {
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationReferFriendUpdated, observer);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("InviteFriendFragment", getContext());
    }

    /**
     * Hands the rebuild to the view manager's async executor; the adapter then submits a new list
     * to its AsyncListDiffer. While adapter is null, which is before onCreateView, this does
     * nothing.
     */
    @Override
    public void refresh() {
        if (adapter != null) { CanaryCoreViewManager.kViews().executor().executeAsync(() -> adapter.refresh()); }
    }

    private static class FragmentInviteFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * A footer is judged by both its name and its text, null-safely, for identity and for
         * contents alike, so a footer whose text changes counts as a different item. Every other
         * object is compared with equals in both checks.
         */
        public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

            @Override
            public boolean areItemsTheSame(Object oldItem, Object newItem) {
                if (oldItem instanceof CCFooter && newItem instanceof CCFooter) {
                    CCFooter oldContact = (CCFooter) oldItem;
                    CCFooter newContact = (CCFooter) newItem;
                    return CCNullSafety.nullOrEquals(oldContact.name, newContact.name)
                            && CCNullSafety.nullOrEquals(oldContact.footer, newContact.footer);
                }
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                if (oldItem instanceof CCFooter && newItem instanceof CCFooter) {
                    CCFooter oldContact = (CCFooter) oldItem;
                    CCFooter newContact = (CCFooter) newItem;
                    return CCNullSafety.nullOrEquals(oldContact.name, newContact.name)
                            && CCNullSafety.nullOrEquals(oldContact.footer, newContact.footer);
                }
                return oldItem.equals(newItem);
            }
        };
        /**
         * Holds the displayed list. getItemCount, getItemViewType and onBindViewHolder all read
         * its current list, and initOptions replaces it through submitList, which diffs against
         * the previous list before applying changes.
         */
        private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);

        /**
         * Builds the first list at construction, so the list has content before any notification
         * arrives.
         */
        public FragmentInviteFriendAdapter() {
            refresh();
        }

        @Override
        public int getItemCount() {
            return mDiffer.getCurrentList().size();
        }


        @Override
        public int getItemViewType(int position) {
            // Any String other than the exact header text is treated as an account username and
            // gets the contact type.
            Object object = mDiffer.getCurrentList().get(position);

            if (object instanceof CCSection) {
                return kViewTypeSection;
            } else if (object instanceof CCFooter) {
                return kViewTypeFooter;
            } else if (object instanceof CCInviteObject) {
                return kViewTypeInvitedContact;
            } else if (object instanceof String) {
                if (((String) object).equals("Refer a Friend")) {
                    return kViewTypeHeader;
                } else {
                    return kViewTypeContact;
                }
            } else { return kViewTypeNone; }
        }

        /**
         * Without a referring username the list has three items: a section, the header string and
         * an explanation footer. With one, it adds an account section, the username and a footer
         * chosen by whether that session is authenticated. Invites add a status section, one entry
         * per invite and a legend footer, so two invites give ten items.
         */
        public void initOptions() {

            // Init
            ArrayList<Object> objects = new ArrayList<>();


            objects.add(new CCSection("How it works"));
            objects.add("Refer a Friend");
            objects.add(new CCFooter("Get 1 month of Canary Pro for each friend that accepts. Get 3 months for each coworker, Bonus: they get 1 month too!", "Invite friend Footer"));

            if (CanaryCoreReferralManager.kRefer().getFromUsername() != null) {
                // Identity section
                objects.add(new CCSection("Referral Account"));

                // Share to account
                objects.add(CanaryCoreReferralManager.kRefer().getFromUsername());

                // Determine if the session is authenticated
                if (!CanaryCoreLinkManager.kLinks().getSession(CanaryCoreReferralManager.kRefer().getFromUsername()).isAuthenticated()) {
                    objects.add(new CCFooter("This account cannot be used to refer a friend", "notAuthenticated"));
                } else {
                    objects.add(new CCFooter("This account will be used to send the invite", "Authenticated"));
                }

                // A null or empty invite list adds no status section or legend.
                if (CanaryCoreReferralManager.kRefer().getInviteList() != null && CanaryCoreReferralManager.kRefer().getInviteList().size() != 0) {
                    objects.add(new CCSection("Referral Status"));

                    for (int i = 0; i < CanaryCoreReferralManager.kRefer().getInviteList().size(); i++) {
                        objects.add(CanaryCoreReferralManager.kRefer().getInviteList().get(i));
                    }

                    objects.add(new CCFooter("'Accepted': Invite was accepted successfully. \n\n'Pending': Invite was sent but has not yet been accepted.", "Accepted"));
                }
            }

            mDiffer.submitList(objects);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each holder is cast by its class, mirroring the choice made in onCreateViewHolder;
            // the fall-through table holder is updated without any list item.
            if (holder instanceof ProSectionViewholder) {
                ((ProSectionViewholder) holder).update((CCSection) mDiffer.getCurrentList().get(position));
            } else if (holder instanceof FooterViewHolder) {
                ((FooterViewHolder) holder).update((CCFooter) mDiffer.getCurrentList().get(position));
            } else if (holder instanceof InviteContactViewHolder) {
                ((InviteContactViewHolder) holder).updateWithSession((String) mDiffer.getCurrentList().get(position));
            } else if (holder instanceof InviteFriendViewHolder) {
                ((InviteFriendViewHolder) holder).updatewithCCInvites((CCInviteObject) mDiffer.getCurrentList().get(position));
            } else {
                ((InviteFriendTableViewHolder) holder).update();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == kViewTypeSection) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_pro_section, parent, false);
                return new ProSectionViewholder(view);
            } else if (viewType == kViewTypeFooter) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_footer, parent, false);
                return new FooterViewHolder(view);
            } else if (viewType == kViewTypeContact) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_invite_contact, parent, false);

                InviteContactViewHolder inviteCellViewholder = new InviteContactViewHolder(view);
                // The contact holder gets a callback that rebuilds the list, so changes made
                // through that row show up.
                inviteCellViewholder.setRunnableRefresh(() -> {
                    refresh();
                });

                return inviteCellViewholder;
            } else if (viewType == kViewTypeInvitedContact) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_invite_friend, parent, false);
                return new InviteFriendViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_invite_friend_table, parent, false);
                return new InviteFriendTableViewHolder(view);
            }
        }

        /**
         * Rebuilds on the caller's thread; the fragment's refresh is the one that moves this onto
         * the async executor.
         */
        public void refresh() {
            initOptions();
        }

    }
}
