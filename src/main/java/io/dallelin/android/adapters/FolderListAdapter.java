/*
 * Shows the navigation drawer's outline as a flat RecyclerView list, with one of five row layouts
 * per node: section header, main header, folder or contact row, progress row and shared-inbox
 * banner. The rows come from an AsyncListDiffer; DIFF_CALLBACK compares the modseq each view
 * holder recorded when it last bound a node against the node's current modseq, so every bind path
 * that wants change detection must set displayedModseq. Clicks are hooked up in
 * onAttachedToRecyclerView and run onFolderItemClicked on the view model's refresh queue. That
 * method activates folders or sessions, opens panes, or expands nodes. Expand and collapse never
 * edit the list here; they post navigationNeedsRefresh so a new list can be submitted.
 */
package io.dallelin.android.adapters;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCFolderFilter;
import classes.CCOutlineNode;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderFolderListBinding;
import io.dallelin.android.databinding.ViewHolderFolderListHeaderBinding;
import io.dallelin.android.databinding.ViewHolderFolderListMainHeaderBinding;
import io.dallelin.android.databinding.ViewHolderFolderListProgressBinding;
import io.dallelin.android.databinding.ViewHolderFolderListSharedInboxHeaderBinding;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.models.FolderListViewModel;

import java.util.List;

import managers.CCFeatureType;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCContact;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCGraphMigration;
import objects.CCNullSafety;
import objects.CCSession;

import resource.DrawableNames;

import shared.CCLocalizationManager;

public class FolderListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any code
     * not matched there is inflated as the progress layout.
     */
    static final int kFolderListViewTypeHeader = 0;
    static final int kFolderListViewTypeNode = 1;
    static final int kFolderListViewTypeProgress = 2;
    static final int kFolderListViewTypeMainHeader = 3;
    static final int kFolderListViewTypeFavorites = 4;
    static final int kFolderListViewTypeSharedInboxHeader = 5;

    /**
     * Used only to run click handling on its refresh queue.
     */
    FolderListViewModel viewModel;

    public FolderListAdapter(FolderListViewModel model) {
        super();
        viewModel = model;
    }

    /**
     * Drives the diff that AsyncListDiffer runs on each submitList; a false result from
     * areContentsTheSame makes the row rebind.
     */
    private final DiffUtil.ItemCallback<CCOutlineNode> DIFF_CALLBACK = new  DiffUtil.ItemCallback<CCOutlineNode>(){
        @Override
        public boolean areItemsTheSame(@NonNull CCOutlineNode oldItem, @NonNull CCOutlineNode curItem) {
            // Identity is node equality, so an equal node moving position is reported as a move
            // rather than a remove plus insert.
            return oldItem.equals(curItem);
        }

        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull CCOutlineNode oldItem, @NonNull CCOutlineNode curItem) {
            // The forced rebinds below apply only to equal nodes, before the modseq check gets a
            // chance to call them unchanged.
            if (oldItem.equals(curItem)) {
                // Progress bar is a single object but multiple changing values
                if (oldItem.el.equals(CCLocalizationManager.STR(R.string.App_Progress))) {
                    // The progress row is matched by its localized title and always rebinds, so
                    // the percentage read in FolderListProgressViewHolder stays current.
                    return false;
                }

                // Same object that changes all sub children
                if (oldItem.canExpand()) {
                    // Expandable nodes always rebind so the arrow icon follows the current
                    // expanded state.
                    return false;
                }
            }
            // displayedModseq is written by updateWithNode at bind time; for example, a node bound
            // at modseq 7 that now reports 8 gives false and is redrawn.
            return oldItem.displayedModseq == curItem.modseq();
        }
    };

    /**
     * Shows the warning icon only when the warning text is non-empty and the node wraps a
     * CCSession, and moves the title closer to it when it is shown.
     */
    private static void showConnectionWarning(ViewHolderFolderListHeaderBinding outlets, CCOutlineNode node) {
        String warning = node.connectionWarning();
        boolean showIcon = !warning.isEmpty() && node.el instanceof CCSession;

        outlets.nodeWarning.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        // Clearing the description and listener when hidden keeps a recycled header from acting on
        // a previous session.
        outlets.nodeWarning.setContentDescription(showIcon ? warning : null);
        outlets.nodeWarning.setOnClickListener(showIcon ? v -> {
            CCSession session = (CCSession) node.el;
            // The reconnect popup takes priority; invalid credentials lead to a sign-in popup
            // whose callback opens the login pane, and a session matching neither does nothing on
            // click.
            if (CCGraphMigration.reconnectsWithGraph(session)) {
                CCGraphMigration.showReconnectPopup(session);
            } else if (session.hasInvalidCredentials) {
                CCGraphMigration.showSignInAgainPopup(session, () -> {
                    CanaryCorePanesManager.kPanes().showLoginPaneForSession(session);
                });
            }
        } : null);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) outlets.nodeTitle.getLayoutParams();
        // space_s is used beside the icon and space_m without it.
        int textMarginStart = outlets.nodeTitle.getResources().getDimensionPixelSize(
                showIcon
                        ? R.dimen.space_s
                        : R.dimen.space_m
        );

        // Layout params are reassigned only on a real change, since setLayoutParams requests a new
        // layout on each call.
        if (layoutParams.getMarginStart() != textMarginStart) {
            layoutParams.setMarginStart(textMarginStart);
            outlets.nodeTitle.setLayoutParams(layoutParams);
        }
    }

    /**
     * Must stay declared after DIFF_CALLBACK: instance fields initialize in textual order, so an
     * earlier declaration would hand the differ a null callback.
     */
    private final AsyncListDiffer<CCOutlineNode> mDiffer = new AsyncListDiffer<> (this, DIFF_CALLBACK);

    /**
     * Row for group nodes: title, connection warning and optional expand arrow.
     */
    public class FolderListHeaderViewHolder extends RecyclerView.ViewHolder {

        CCOutlineNode node;
        ViewHolderFolderListHeaderBinding outlets;

        public FolderListHeaderViewHolder(View itemView) {
            super(itemView);
            outlets = ViewHolderFolderListHeaderBinding.bind(itemView);
        }

        public void updateWithNode(CCOutlineNode node) {
            this.node = node;
            // Records which modseq is on screen so DIFF_CALLBACK can tell when this row is stale.
            node.displayedModseq = node.modseq();
            outlets.nodeTitle.setText(node.title());

            showConnectionWarning(outlets, node);

            if (node.canExpand()) {
                outlets.nodeExpandButton.setVisibility(View.VISIBLE);
                outlets.nodeExpandButton.setImageResource(node.isExpanded() ? R.drawable.ic_arrow_drop_up_black_24dp : R.drawable.ic_arrow_drop_down_black_24dp);
                // Flips the node's flag and posts navigationNeedsRefresh instead of editing the
                // adapter's list directly.
                outlets.nodeExpandButton.setOnClickListener(v -> {
                    node.setIsExpanded(!node.isExpanded());
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
                });
            } else {
                outlets.nodeExpandButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Title-only header for the localized Mailboxes node; the click listener in
     * onAttachedToRecyclerView ignores this row.
     */
    public class FolderListMainHeaderViewHolder extends RecyclerView.ViewHolder {

        CCOutlineNode node;
        ViewHolderFolderListMainHeaderBinding outlets;

        public FolderListMainHeaderViewHolder(View itemView) {
            super(itemView);
            outlets = ViewHolderFolderListMainHeaderBinding.bind(itemView);
        }

        public void updateWithNode(CCOutlineNode node) {
            this.node = node;
            node.displayedModseq = node.modseq();
            outlets.nodeTitle.setText(node.title());
        }
    }

    /**
     * Shared by folder-like nodes and contact nodes, so each bind path resets the views the other
     * one changes.
     */
    public class FolderListViewHolder extends RecyclerView.ViewHolder {

        CCOutlineNode node;
        ViewHolderFolderListBinding outlets;

        public FolderListViewHolder(View itemView) {
            super(itemView);
            outlets = ViewHolderFolderListBinding.bind(itemView);
        }

        /**
         * Converts dp to pixels with the application's display metrics; at density 2.0, 48 dp
         * gives 96 px, and the cast truncates any fraction.
         */
        public int marginInPx(int dpVal) {
            final DisplayMetrics displayMetrics = CanaryCoreContextManager.kApplicationContext().getResources().getDisplayMetrics();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, displayMetrics);
        }

        /**
         * Avatar mode: the avatar is shown, the folder icon and arrow hidden, and the count
         * cleared before the null check so even a null contact leaves no stale count.
         */
        public void updateWithContact(CCContact contact) {
            outlets.avatar.setVisibility(View.VISIBLE);
            outlets.nodeImage.setVisibility(View.GONE);
            outlets.nodeExpandButton.setVisibility(View.GONE);
            outlets.nodeCount.setText("");

            if (contact == null) {
                return;
            }

            // The pseudo-contact for adding a favorite is recognized by the localized Add name
            // together with its mailbox marker, and gets a plus icon tinted with the primary
            // color.
            if (contact.displayName() != null && contact.displayName().equals(CCLocalizationManager.STR(R.string.Add)) && contact.mailbox().equals("toContactsFragment")) {
                outlets.nodeTitle.setText(CCLocalizationManager.STR(R.string.Add));
                outlets.avatar.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_add_24));
                outlets.avatar.setImageTintList(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.colorPrimary)));
                return;
            }

            outlets.nodeTitle.setText(contact.fullName());
            outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
            // Real contacts clear the tint, because a recycled row may still carry the primary
            // tint from the Add entry.
            outlets.avatar.setImageTintList(null);
        }

        /**
         * Folder mode: title, tinted icon, indentation by level, unread count and expand arrow.
         */
        public void updateWithNode(CCOutlineNode node) {
            this.node = node;
            node.displayedModseq = node.modseq();

            outlets.nodeTitle.setText(node.title());

            // Initialize Color
            Color accountValueColor = null;
            // A null node color leaves accountValueColor null, which sends the tint choice below
            // to the fallback colors.
            if (node.color() != null) {
                accountValueColor = CCColorManagerAndroid.hexToColor(node.color());
            }
            // Default Color
            Color defaultColor = CCColorManagerAndroid.hexToColor(CCColorManagerAndroid.BLUE_COLOR);
            // Image Name
            DrawableNames imageName = node.image();

            if (imageName != null) {
                // Builds a fresh drawable from the resource's constant state before wrapping it
                // for tinting.
                Drawable icon = CCResourceManagerAndroid.getDrawableFromKey(imageName).getConstantState().newDrawable();

                Drawable wrapped = DrawableCompat.wrap(icon);
                outlets.nodeImage.setImageDrawable(wrapped);

                // Pick the appropriate tint:
                ColorStateList tcl;
                // Tint order: the node's own color if it has one; otherwise the high-emphasis
                // on-background color when account colors are enabled, or the default blue; any
                // exception while resolving falls back to blue.
                if (accountValueColor != null && icon!=null) {
                    tcl = ColorStateList.valueOf(accountValueColor.toArgb());
                } else {
                    try {
                        if(CanaryCorePreferencesManager.isAccountColorsEnable)
                            tcl = ColorStateList.valueOf(ContextCompat.getColor(CanaryCorePanesManager.kPanes().getCurrentActivity(), R.color.material_on_background_emphasis_high_type));
                        else
                            tcl = ColorStateList.valueOf(defaultColor.toArgb());
                    } catch (Exception e) {
                        tcl = ColorStateList.valueOf(defaultColor.toArgb());
                    }
                }
                // tcl only takes effect with account colors enabled; with them off every icon is
                // blue, whatever the node's color.
                if(CanaryCorePreferencesManager.isAccountColorsEnable) ImageViewCompat.setImageTintList(outlets.nodeImage, tcl);
                else {
                    ImageViewCompat.setImageTintList(outlets.nodeImage, ColorStateList.valueOf(defaultColor.toArgb()));
                }
            } else {
                // A node without an image clears the icon so a recycled row shows none.
                outlets.nodeImage.setImageDrawable(null);
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) outlets.nodeImage.getLayoutParams();
            // Indent is 16 dp plus 32 dp per level beyond the first: level 1 gives 16, level 2
            // gives 48, level 3 gives 80, and level 0 or below clamps to 16.
            layoutParams.setMarginStart(marginInPx(16 + Math.max(32 * (node.level - 1), 0)));
            outlets.nodeImage.setLayoutParams(layoutParams);

            // The count is shown only when the node wants unread counts and the count is positive;
            // the explicit clear covers recycled rows.
            if (node.showUnread() && node.count() > 0) {
                outlets.nodeCount.setText("" + node.count());
            } else {
                outlets.nodeCount.setText("");
            }

            // The All Inboxes node never gets an arrow even when expandable; tapping it activates
            // all inboxes in onFolderItemClicked instead.
            if (node.canExpand() && !node.el.equals(CCLocalizationManager.STR(R.string.All_Inboxes))) {
                outlets.nodeExpandButton.setVisibility(View.VISIBLE);
                outlets.nodeExpandButton.setImageResource(node.isExpanded() ? R.drawable.ic_arrow_drop_up_black_24dp : R.drawable.ic_arrow_drop_down_black_24dp);
                outlets.nodeExpandButton.setOnClickListener(v -> {
                    node.setIsExpanded(!node.isExpanded());
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
                });
            } else {
                outlets.nodeExpandButton.setVisibility(View.GONE);
            }

            // Switches back from avatar mode, which a contact bind may have left on this recycled
            // holder.
            outlets.avatar.setVisibility(View.GONE);
            outlets.nodeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores its node and reads the global feature progress on each bind.
     */
    public class FolderListProgressViewHolder extends RecyclerView.ViewHolder {

        ViewHolderFolderListProgressBinding outlets;

        public FolderListProgressViewHolder(View itemView) {
            super(itemView);
            outlets = ViewHolderFolderListProgressBinding.bind(itemView);
        }

        public void updateWithNode(CCOutlineNode node) {
            outlets.nodeTitle.setText(CCLocalizationManager.STR(R.string.App_Progress));
            outlets.nodeCount.setText(CanaryCoreFeatureManager.kFeatures().featureProgressString() + "%");
            // The progress fraction is scaled by 100 and truncated, so 0.425 gives 42.
            outlets.progressBar.setProgress((int) (CanaryCoreFeatureManager.kFeatures().featureProgress() * 100f));
            // Only the preference-off case is tinted blue; otherwise the icon keeps whatever tint
            // it already has.
            if (!CanaryCorePreferencesManager.isAccountColorsEnable) {
                ColorStateList tcl = ColorStateList.valueOf(CCColorManagerAndroid.hexToColor(CCColorManagerAndroid.BLUE_COLOR).toArgb());
                ImageViewCompat.setImageTintList(outlets.nodeImage, tcl);
            }
        }
    }

    /**
     * Banner row with a dismiss button and a call-to-action button; binding only installs
     * listeners.
     */
    public class FolderListSharedInboxViewHolder extends RecyclerView.ViewHolder {

        ViewHolderFolderListSharedInboxHeaderBinding outlets;

        public FolderListSharedInboxViewHolder(View itemView) {
            super(itemView);
            outlets = ViewHolderFolderListSharedInboxHeaderBinding.bind(itemView);
        }

        public void updateWithNode() {
            outlets.dismiss.setOnClickListener((v) -> {
                // Dismissing turns off the preference and posts navigationNeedsRefresh so a
                // rebuilt list can drop the banner.
                CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SUPPORT_CTA_BTN, false);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
            });
            outlets.ctaBtn.setOnClickListener((v) -> {
                CanaryCorePanesManager.kPanes().showCanaryForSupport();
            });
        }
    }

    /**
     * Returns the list the differ is currently showing, which may lag behind the latest submitList
     * while a diff is still running.
     */
    public List<CCOutlineNode> getCurrentList () {
        return mDiffer.getCurrentList();
    }

    /**
     * The diff runs off the main thread; the list is swapped and updates are sent to this adapter
     * only when it finishes.
     */
    public void submitList (List<CCOutlineNode> list) {
        mDiffer.submitList(list);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        CCOutlineNode node = mDiffer.getCurrentList().get(position);
        // Group nodes are checked first, so a group is always a header whatever its element is;
        // nodes whose element is not a String, such as contacts, stay plain node rows.
        int viewType = kFolderListViewTypeNode;
        if (node.isGroup()) {
            viewType = kFolderListViewTypeHeader;
        } else if (node.el instanceof String) {
            String title = (String) node.el;
            if (title.equals(CCLocalizationManager.STR(R.string.Shared_Inbox))) {
                // Returns right away, skipping the later title checks.
                return kFolderListViewTypeSharedInboxHeader;
            }
            if (title.equals(CCLocalizationManager.STR(R.string.App_Progress))) {
                viewType = kFolderListViewTypeProgress;
            }else if (title.equals(CCLocalizationManager.STR(R.string.Mailboxes))){
                viewType = kFolderListViewTypeMainHeader;
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Any view type not matched below, including unknown codes, is inflated as a progress row.
        if (viewType == kFolderListViewTypeNode) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_folder_list, parent, false);
            return new FolderListViewHolder(v);
        } else if (viewType == kFolderListViewTypeHeader) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_folder_list_header, parent, false);
            return new FolderListHeaderViewHolder(v);
        }else if (viewType == kFolderListViewTypeSharedInboxHeader) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_folder_list_shared_inbox_header, parent, false);
            return new FolderListSharedInboxViewHolder(v);
        }else if (viewType == kFolderListViewTypeMainHeader) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_folder_list_main_header, parent, false);
            return new FolderListMainHeaderViewHolder(v);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_folder_list_progress, parent, false);
            return new FolderListProgressViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's class, which matches the view type chosen in getItemViewType
        // for the same position.
        if (viewHolder instanceof FolderListHeaderViewHolder) {
            ((FolderListHeaderViewHolder) viewHolder).updateWithNode(mDiffer.getCurrentList().get(position));
        } else if (viewHolder instanceof FolderListViewHolder) {

            FolderListViewHolder folderListViewHolder = (FolderListViewHolder) viewHolder;
            CCOutlineNode node = mDiffer.getCurrentList().get(position);
            // Contact nodes share the node layout but bind through updateWithContact and return
            // before updateWithNode.
            if(node.el instanceof CCContact){
                folderListViewHolder.updateWithContact((CCContact) node.el);
                return;
            }
            folderListViewHolder.updateWithNode(node);
        } else if (viewHolder instanceof FolderListProgressViewHolder) {
            ((FolderListProgressViewHolder) viewHolder).updateWithNode(mDiffer.getCurrentList().get(position));
        } else if (viewHolder instanceof FolderListSharedInboxViewHolder) {
            ((FolderListSharedInboxViewHolder) viewHolder).updateWithNode();
        } else if (viewHolder instanceof FolderListMainHeaderViewHolder) {
            ((FolderListMainHeaderViewHolder) viewHolder).updateWithNode(mDiffer.getCurrentList().get(position));
        }
    }

    /**
     * Type 6 sets the trash flag and type 5 the junk flag; either one shows the empty-folder icon,
     * and only trash turns delete into delete-forever. onFolderItemClicked resets both first, so
     * other types leave them off.
     */
    public void isFolderTypeTrashOrJunk(int type) {
        boolean trash = type == 6;
        boolean junk = type == 5;
        if (trash || junk) {
            CanaryCorePanesManager.kPanes().withMailListActivity(mailActivity -> {
                mailActivity.showEmptyFolderIcon(true);
                mailActivity.changeDeleteToDeleteForeverForTrash(trash);
            });
        }
    }

    public void onFolderItemClicked(CCOutlineNode node) {
        Object el = node.el;

        // Reset before dispatching so a previous trash or junk selection does not linger on other
        // folders.
        CanaryCorePanesManager.kPanes().withMailListActivity(mailListActivity -> {
            mailListActivity.showEmptyFolderIcon(false);
            mailListActivity.changeDeleteToDeleteForeverForTrash(false);
        });

        // Folder groups and folders follow the same steps: clear the filters, set the trash or
        // junk UI, make the object active, then toggle the shelf.
        if (el instanceof CCFolderGroup) {
            CCFolderFilter.disableGmailFilters();
            CCFolderGroup folderGroup = (CCFolderGroup) el;
            isFolderTypeTrashOrJunk(folderGroup.type());
            CanaryCoreActiveManager.kCore().setActiveFolderObject(folderGroup);
            CanaryCorePanesManager.kPanes().toggleShelf();
        } else if (el instanceof CCFolder) {
            CCFolderFilter.disableGmailFilters();
            CCFolder folder = (CCFolder) el;
            isFolderTypeTrashOrJunk(folder.type());
            CanaryCoreActiveManager.kCore().setActiveFolderObject(folder);
            CanaryCorePanesManager.kPanes().toggleShelf();
        } else if (el instanceof CCSession) {
            CCSession session = (CCSession) el;
            // A session group node only expands (it never collapses here); a non-group session
            // node opens that session's inbox.
            if (node.isGroup) {
                node.setIsExpanded(true);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
            } else {
                CanaryCoreActiveManager.kCore().setActiveFolderObject(session.inbox());
                CanaryCorePanesManager.kPanes().toggleShelf();
            }
        } else if (el instanceof String) {
            String elName = (String) el;
            // Runs for every string node; when it returns true the shelf is toggled, and the
            // comparisons below still run for the same name.
            if (CCFolderFilter.activateGmailPredicate(elName)) {
                CanaryCorePanesManager.kPanes().toggleShelf();
            }

            if (elName.equals(CCLocalizationManager.STR(R.string.All_Inboxes))) {
                CCFolderFilter.disableGmailFilters();
                CanaryCoreActiveManager.kCore().setInboxForSessionActive(null);
                CanaryCorePanesManager.kPanes().toggleShelf();
            } else if (elName.startsWith("More")) {
                node.setIsExpanded(!node.isExpanded());
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
            } else if (elName.equals(CCLocalizationManager.STR(R.string.Preferences))) {
                CanaryCorePanesManager.kPanes().showPreferences();
            } else if (elName.equals(CCLocalizationManager.STR(R.string.Love_Canary))) {
                CanaryCoreContextManager.kContext().openUri("twitter://post?message=@DalleLinApp%20");
            } else if (elName.equals(CCLocalizationManager.STR(R.string.Help))) {
                CanaryCorePanesManager.kPanes().showContactSupportPane();
            } else if (elName.equals(CCLocalizationManager.STR(R.string.Take_Survey))) {
                CanaryCoreContextManager.kContext().openUri("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform");
            } else if (elName.equals(CCLocalizationManager.STR(R.string.App_Progress))) {
                CanaryCorePanesManager.kPanes().showFeatureDiscovery(false);
                CanaryCorePanesManager.kPanes().toggleShelf();
            } else if (elName.equals("Shared Inbox")) {

            } else if (elName.equals(CCLocalizationManager.STR(R.string.Get_Pro)) || elName.equals(CCLocalizationManager.STR(R.string.Upgrade_Now))) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
            } else if (elName.equals(CCLocalizationManager.STR(R.string.Privacy_Policy))) {
                CanaryCoreContextManager.kContext().openUri("https://vendor.example/privacy.html");
            } else {
                // Any unmatched string node is expanded, never collapsed, and the list refresh is
                // requested.
                node.setIsExpanded(true);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
            }

        }else if(el instanceof CCContact){
            CCContact contact = (CCContact) el;
            // The Add entry opens the contacts fragment only when the favorites feature is
            // unlocked; otherwise the premium pane is shown.
            if(contact.displayName() != null && contact.displayName().equals(CCLocalizationManager.STR(R.string.Add)) && contact.mailbox().equals("toContactsFragment")){
                if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeFavorites)){
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return;
                }
                CanaryCorePanesManager.kPanes().showContactsFragment();
            }else {
                CanaryCorePanesManager.kPanes().showContact(contact);
            }
            // Contacts return here, so the code after this if chain does not run for them.
            return;
        }
        else {
            // Any other element type expands and asks for a refresh.
            node.setIsExpanded(true);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, null);
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Main headers are ignored; any other click looks up its node in the differ's current list
        // and drops the click when the lookup gives null.
        CCItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
            if (viewHolder instanceof FolderListMainHeaderViewHolder) {
                return;
            }
            CCOutlineNode node = CCNullSafety.getList(mDiffer.getCurrentList(), position);
            if (node != null) {
                // The click runs on the view model's refresh queue instead of directly in the
                // touch callback.
                this.viewModel.runOnRefreshQueue(() -> {
                    onFolderItemClicked(node);
                });
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removes the click support before the superclass detaches, so the listener added in
        // onAttachedToRecyclerView does not stay on the view.
        CCItemClickSupport.removeFrom(recyclerView);
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
