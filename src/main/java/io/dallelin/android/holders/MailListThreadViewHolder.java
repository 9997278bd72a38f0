/*
 * Binds one mail thread to a row of the mail list and keeps that row current. The holder stores
 * the thread, its folder type and its selection state, then `refresh` reads everything it needs on
 * a background executor and posts each view update to the main thread. Two atomic flags make
 * refreshes run one at a time, and a request that arrives mid-refresh triggers one more pass when
 * the current one ends. `registerObserver` and `unregisterObserver` hook the row to thread-update
 * and render notifications, so the row refreshes when its root message changes or finishes
 * rendering.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.TimeConverter;

import com.google.android.material.color.MaterialColors;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ReadByReceiptAdapter;
import io.dallelin.android.databinding.ViewHolderMailListThreadBinding;
import io.dallelin.android.decoration.OverlapDecoration;
import io.dallelin.android.objects.CCAnimationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Flags;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreMetadataManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CanaryCoreRenderManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCContact;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSendLaterMessage;
import objects.CCSession;
import objects.CCThread;
import objects.metadata.CCMetadata;

import resource.DrawableNames;

import shared.CCLocalizationManager;

/**
 * Holds the view binding and the per-row state used by every refresh pass; callers bind a thread
 * through `updateWithThread` or `updateWithThreadHeader`, which both end in `refresh`.
 */
public class MailListThreadViewHolder extends RecyclerView.ViewHolder {

    /**
     * Context used for colours and themed drawables during refresh; set at the end of the
     * constructor.
     */
    Context context;
    /**
     * Passed to `snapshotForType` to pick which view of the thread is shown; when it is 2, the row
     * shows the sent time instead of the received time.
     */
    int folderType;
    /**
     * The bound thread; null until a thread is bound, in which case refresh only shows placeholder
     * text.
     */
    CCThread thread;
    /**
     * Notification callback created by `registerObserver`; non-null exactly while it is
     * registered, which keeps registration idempotent.
     */
    Observer observer;
    ViewHolderMailListThreadBinding outlets;
    /**
     * Set only when the same thread is rebound with a changed selection, so the avatar flip
     * animates (100 ms) instead of switching instantly (0 ms); reset after each avatar update.
     */
    boolean shouldAnimateSelection = false;
    boolean isSelected;



    /**
     * Metadata last shown in the summary area; assigned on the main thread when a metadata row is
     * displayed.
     */
    CCMetadata activeMetadata;
    /**
     * Bitmask of the indicator states last drawn; -1 forces a redraw because every computed mask
     * is a sum of non-negative bits.
     */
    int iconHash;
    /**
     * Starts true; set when a refresh is requested while another is running, cleared once a pass
     * has captured its state, and checked again at the end of each pass.
     */
    private AtomicBoolean needsRefresh = new AtomicBoolean(true);
    /**
     * True from the point a background pass starts reading state until its final main-thread block
     * has applied the layout.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    private ReadByReceiptAdapter readByAdapter;
    static ConcurrentHashMap stackImages;

    /**
     * Exposes this row to the selection library: position comes from the adapter, and the key is
     * the thread id as a string, so selection follows the thread across rebinding.
     */
    public ItemDetailsLookup.ItemDetails<String> getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }
            @Nullable
            @Override
            public String getSelectionKey() {
                return String.valueOf(thread.tid);
            }
        };
    }

    /**
     * Binds the row layout, picks the selected-avatar background colour and sets up the horizontal
     * read-receipt list before storing the context.
     */
    public MailListThreadViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        outlets = ViewHolderMailListThreadBinding.bind(itemView);

        // The system accent palette is used only when the user chose to match system colours and
        // the device is on Android 12 or later; otherwise the app highlight colour applies.
        if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // Dark mode takes the lighter accent shade (200) and light mode the darker one (600),
            // keeping contrast against the row background.
            if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                outlets.selectedAvatar.setExplicitBGColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(android.R.color.system_accent1_200));
            }
            else{
                outlets.selectedAvatar.setExplicitBGColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(android.R.color.system_accent1_600));
            }
        }
        else {
            outlets.selectedAvatar.setExplicitBGColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.highlightColor));
        }


        // One adapter instance serves the row for its whole life; each refresh feeds it the
        // current tracker instead of creating a new one.
        readByAdapter = new ReadByReceiptAdapter(false);
        outlets.readBy.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        outlets.readBy.addItemDecoration(new OverlapDecoration(-13));
        outlets.readBy.setAdapter(readByAdapter);
        this.context = context;
    }

    /**
     * Load the drawable with the given resource id
     * @param imageName Resource id of the desired drawable
     * @return The image, if found
     */
    public static synchronized Drawable imageForStackViewWithName(
            int imageName
    ) {
        // Uses the application context, so the drawable does not depend on this row's context; the
        // method is static and synchronized, so all rows share one lock.
        return ContextCompat.getDrawable(CanaryCoreContextManager.kApplicationContext(), imageName);
    }

    /**
     * A reply takes precedence over a forward when both flags are set; with neither, the indicator
     * is removed from the layout rather than hidden.
     */
    private void refreshReplyAndForwardIcons(boolean isReply, boolean isForward){
        if(isReply){
            outlets.replyForwardIndicator.setVisibility(View.VISIBLE);
            outlets.replyForwardIndicator.setImageDrawable(CCResourceManagerAndroid.getDrawableForIDWithTheme(context, CCResourceManagerAndroid.getDrawableIDFromKey(DrawableNames.arrow_reply)));
        }
        else if(isForward){
            outlets.replyForwardIndicator.setVisibility(View.VISIBLE);
            outlets.replyForwardIndicator.setImageDrawable(CCResourceManagerAndroid.getDrawableForIDWithTheme(context, CCResourceManagerAndroid.getDrawableIDFromKey(DrawableNames.arrow_forward)));
        }
        else{
            outlets.replyForwardIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false while a pass is running, and records that another pass is wanted so the
     * running pass repeats when it finishes.
     */
    private boolean shouldRefresh(){
        if (isRefreshing.get()) {
            needsRefresh.set(true);
            return false;
        }
        return true;
    }

    /**
     * Returns the thread as seen for the current folder type; every state query below goes through
     * this snapshot, not through the raw thread.
     */
    public CCThread activeThread(){
        return this.thread.snapshotForType(this.folderType);
    }

    public boolean isThreadAnswered(){
        // With no snapshot an empty flag set is used, so the answer is false instead of an
        // exception.
        Flags active = activeThread() != null ? activeThread().flags() : new Flags();
        return active.contains(Flags.Flag.ANSWERED);
    }

    public boolean isThreadEncrypted(){
        return (activeThread() != null && (activeThread().isEncrypted() || activeThread().isLinkEncrypted()));
    }

    public boolean isThreadPinned() {
        return (activeThread() != null && activeThread().isPinned());
    }

    /**
     * A thread counts as read when its first tracking header has a mid and the tracking manager
     * reports at least one view for it; any missing step yields false.
     */
    public boolean isThreadRead() {
        CCThread active = activeThread();
        CCHeader visibleHeader = active != null ? active.firstTrackingHeaderOfType() : null;
        String UUID = visibleHeader != null ? visibleHeader.mid : null;
        long passes = UUID != null ? CanaryCoreTrackingManager.kTrack().trackingCountForMid(UUID) : 0l;
        return UUID != null && passes > 0;
    }

    /**
     * `scheduleTime` returns 0 when there is no send-later entry, so an unscheduled thread
     * compares as not in the future.
     */
    public boolean isThreadScheduled() {
        return scheduleTime() > CanaryCoreSnoozeManager.kSystemTime();
    }

    /**
     * Snoozed means a positive wake time that matches the received time exactly; a zero wake time
     * never counts.
     */
    public boolean isThreadSnoozed() {
        CCThread active = activeThread();
        return (active != null && active.wakeTime() > 0 && active.wakeTime() == active.receivedTime());
    }

    public boolean isThreadStarred() {
        // FLAGGED is the IMAP flag shown as a star; an absent snapshot gives an empty flag set and
        // therefore false.
        Flags active = activeThread() != null ? activeThread().flags() : new Flags();
        return active.contains(Flags.Flag.FLAGGED);
    }

    public boolean isThreadUnread() {
        // Unread is the absence of SEEN, so a missing snapshot (empty flags) reports the thread as
        // unread.
        Flags active = activeThread() != null ? activeThread().flags() : new Flags();
        return !active.contains(Flags.Flag.SEEN);
    }

    /**
     * Instance shortcut to the shared static drawable loader, used when building the indicator
     * stack.
     */
    public Drawable kStackImage(int resource) {
        return imageForStackViewWithName(resource);
    }

    /**
     * Runs one display pass: reads all thread state on the view manager's executor, posts each
     * group of view updates to the main thread, then redraws the indicator icons.
     */
    public void refresh() {
        /*
         * Skip if a refresh is already running; it is marked to run again
         * once the current one has finished.
         */
        if (!shouldRefresh()) return;
        // The heavy reads (flags, tracking, send-later lookups) run off the UI thread; only view
        // mutations are posted back to the main thread.
        CanaryCoreViewManager.kViews().executor().executeAsync(() -> {


            // With no thread bound, placeholders are shown and isRefreshing is never set, so later
            // refreshes are not blocked.
            if (this.thread == null) {
                Executor.executeOnMainThread(() -> {
                    this.outlets.title.setText("...");
                    this.outlets.subject.setText("...");
                    this.outlets.desc.setText("");
                });
                return;
            }

            // Checked again inside the task because another pass may have started between
            // scheduling this task and running it.
            if (!shouldRefresh()) return;

            isRefreshing.set(true);

            /*
             * Read the thread state here on the background thread, away from UI actions...
             */
            boolean isUnread = isThreadUnread();
            boolean isThreadScheduled = isThreadScheduled();
            boolean isThreadSnoozed = this.isThreadSnoozed();
            int summarySize = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_MESSAGE_SUMMARY);
            CCThread activeThread = this.activeThread();
            CCContact mainParticipant = activeThread.mainParticipant();
            String participantsString = activeThread.participantsString();
            // Records the modseq that this pass is about to render.
            activeThread.lastRenderedModseq = activeThread.modseq();
            String subject = activeThread.subject();
            // Example: when folderType is 2 the sent time is formatted below, in every other
            // folder type the received time.
            long time = (folderType == 2) ? activeThread.sentTime() : activeThread.receivedTime();
            Date date = TimeConverter.getInstance().secondsToDate(time);
            long numVisibleHeader = activeThread.numVisibleHeader();
            CCTrackingStruct tracker = CanaryCoreTrackingManager.kTrack().getTrackerForMid(activeThread.rootMid());
            // Must run before `isReply` and `isForward` are read so those flags reflect the
            // thread's computed type.
            activeThread.ensureThreadType();
            boolean isReply = activeThread.isReply();
            boolean isForward = activeThread.isForward();
            CCThread selectedThread = activeThread;

            // Cleared only after the state is captured: a request arriving after this point sets
            // the flag again and is picked up at the end of the pass.
            needsRefresh.set(false);

            Executor.executeOnMainThread(() -> {
                outlets.title.setSingleLine(true);
                outlets.msgCount.setSingleLine(true);
                outlets.subject.setSingleLine(true);
                outlets.title.setText(participantsString);
            });

            // With avatars disabled the avatar container is removed entirely and the animation
            // flag is still reset so a later rebind does not animate unexpectedly.
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_AVATARS)) {
                Executor.executeOnMainThread(() -> {
                    this.outlets.avatarView.setVisibility(View.VISIBLE);
                    if (mainParticipant != null) {
                        // The avatar is only updated when a main participant exists; otherwise the
                        // previous contact's avatar stays in place.
                        this.outlets.avatarViewWithStatus.updateWithContact(mainParticipant, this.context);
                        //TODO figure how to fix our avatar images
                        this.outlets.avatarViewWithStatus.avatar.getBackground().setColorFilter(Color.rgb(240, 240,240), PorterDuff.Mode.SRC_ATOP);
                    }

                    this.outlets.avatarViewWithStatus.isThreadSelected = isSelected;

                    // The flip runs only when the target view is not already visible, so repeated
                    // refreshes with an unchanged selection leave the avatar alone.
                    if (isSelected) {
                        if (this.outlets.selectedAvatar.getVisibility() != View.VISIBLE) {
                            CCAnimationHelper.flipAvatar(this.outlets.avatarViewWithStatus, this.outlets.selectedAvatar, shouldAnimateSelection ? 100 : 0, false);
                        }
                    } else {
                        if (this.outlets.avatarViewWithStatus.getVisibility() != View.VISIBLE) {
                            CCAnimationHelper.flipAvatar(this.outlets.selectedAvatar, this.outlets.avatarViewWithStatus, shouldAnimateSelection ? 100 : 0, true);
                        }
                    }
                    this.shouldAnimateSelection = false;
                });
            } else {
                Executor.executeOnMainThread(() -> {
                    this.outlets.avatarView.setVisibility(View.GONE);
                    this.shouldAnimateSelection = false;
                });
            }

            Executor.executeOnMainThread(() -> {
                // Background colour comes from theme attributes, so selected and normal rows
                // follow the current theme.
                int attributeColor = isSelected ? R.attr.colorRowSelected : android.R.attr.colorBackground;
                this.outlets.getRoot().setBackgroundColor(MaterialColors.getColor(
                        this.outlets.getRoot(), attributeColor));

                // A null or empty subject both fall back to the localised "No Subject" text.
                if (subject == null || subject.isEmpty()) {
                    this.outlets.subject.setText(CCLocalizationManager.STR(R.string.No_Subject));
                } else {
                    this.outlets.subject.setText(subject);
                }
            });


            Executor.executeOnMainThread(() ->{
                // Timestamp priority: a wake time still in the future shows "Wakes:" in orange,
                // then a pending send-later shows its time in the theme colour, and only then the
                // normal date with snoozed, unread or default colouring.
                if(selectedThread.wakeTime() > CanaryCoreSnoozeManager.kCurrTime()) {
                    this.outlets.timestamp.setTextColor(Color.parseColor("#FFA500"));
                    this.outlets.timestamp.setText(("Wakes: " + CanaryCoreUtilitiesManager.kUtils().dateDescription(TimeConverter.getInstance().secondsToDate(selectedThread.wakeTime()))));
                }
                else if(isThreadScheduled) {
                    // scheduleTime is in seconds, so it is multiplied back by 1000 for Date; for
                    // example a stored 5000 ms gives 5.0 s and then a Date at 5000 ms.
                    this.outlets.timestamp.setText(("Send Later: " + CanaryCoreUtilitiesManager.kUtils().dateDescription(new Date(Double.valueOf(scheduleTime()).longValue() * 1000L))));
                    this.outlets.timestamp.setTextColor(context.getColor(R.color.themeColor));
                }
                else{
                    if(isThreadSnoozed){//todo fix with snoozed color
                        this.outlets.timestamp.setTextColor(Color.parseColor("#FFA500"));
                    }
                    else if (isUnread) {
                        this.outlets.timestamp.setTextColor(context.getColor(R.color.themeColor));
                    } else {
                        this.outlets.timestamp.setTextColor(context.getColor(R.color.material_on_background_emphasis_medium));
                    }
                    this.outlets.timestamp.setText(CanaryCoreUtilitiesManager.kUtils().dateDescription(date));
                }
            });


            // The account colour stripe appears only in the outline folder and only when account
            // colours are enabled; both conditions are needed, otherwise the stripe is removed.
            if (CanaryCoreActiveManager.kCore().isActiveFolderOutline() && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ACCOUNT_COLORS)) {

                // The account lookup runs on the background thread; only the resulting session is
                // captured for the UI block.
                CCSession activeSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.thread.session);
                Executor.executeOnMainThread(() -> {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.outlets.accountColor.getLayoutParams();

                    if ((activeSession != null) && (activeSession.displayColor != null)) {
                        params.setMargins(0, CCResourceManagerAndroid.marginInPx(4), CCResourceManagerAndroid.marginInPx(8), 0);

                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setShape(GradientDrawable.RECTANGLE);
                        drawable.setColor(CCColorManagerAndroid.hexToColor(activeSession.displayColor).toArgb());
                        // Eight values give the x and y radius for each of the four corners, so
                        // all corners are rounded equally.
                        drawable.setCornerRadii(new float[] {
                                CCResourceManagerAndroid.marginInPx(10), CCResourceManagerAndroid.marginInPx(10),
                                CCResourceManagerAndroid.marginInPx(10), CCResourceManagerAndroid.marginInPx(10),
                                CCResourceManagerAndroid.marginInPx(10), CCResourceManagerAndroid.marginInPx(10),
                                CCResourceManagerAndroid.marginInPx(10), CCResourceManagerAndroid.marginInPx(10)
                        });
                        this.outlets.accountColor.setBackground(drawable);
                        this.outlets.accountColor.setVisibility(View.VISIBLE);
                    } else {
                        this.outlets.accountColor.setVisibility(View.GONE);
                    }
                });
            } else {
                Executor.executeOnMainThread(() -> {
                    this.outlets.accountColor.setVisibility(View.GONE);
                });
            }

            // A summary size of 0 removes the description line entirely; any positive value caps
            // its line count.
            Executor.executeOnMainThread(() -> {
                this.outlets.desc.setMaxLines(summarySize);
                this.outlets.desc.setMinLines(0);
                this.outlets.desc.setVisibility((summarySize==0)? View.GONE: View.VISIBLE);

                // Scheduled threads are styled like unread ones so they stand out with
                // high-emphasis colour and bold text.
                if (isUnread || isThreadScheduled) {

                    this.outlets.title.setTextColor(this.context.getColor(R.color.material_on_background_emphasis_high_type));
                    this.outlets.subject.setTextColor(this.context.getColor(R.color.material_on_background_emphasis_high_type));

                    // The weight-based Typeface.create overload exists only from Android 9 (API
                    // 28), so older devices fall back to the BOLD style.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, 700, false);
                        this.outlets.title.setTypeface(typeface);
                        this.outlets.subject.setTypeface(typeface);
                        this.outlets.timestamp.setTypeface(typeface);
                    }
                    else{
                        this.outlets.title.setTypeface(null, Typeface.BOLD);
                        this.outlets.subject.setTypeface(null, Typeface.BOLD);
                        this.outlets.timestamp.setTypeface(null, Typeface.BOLD);
                    }
                }
                else {
                    this.outlets.title.setTextColor(this.context.getColorStateList(R.color.material_on_background_emphasis_medium));
                    this.outlets.subject.setTextColor(this.context.getColorStateList(R.color.material_on_background_emphasis_medium));
                    this.outlets.title.setTypeface(null, Typeface.NORMAL);
                    this.outlets.subject.setTypeface(null, Typeface.NORMAL);
                    this.outlets.timestamp.setTypeface(null, Typeface.NORMAL);
                }
            });


            // When no summary exists yet, the render manager is told the root message is about to
            // display; the observer then refreshes the row when a notification arrives carrying
            // this thread's root header mid.
            if (selectedThread.summary() == null){
                CanaryCoreRenderManager.kRender().willDisplayMid(selectedThread.rootMid());
            }

            // Called on the background thread: it reads the summary and metadata there and posts
            // its own UI update after the description block above.
            refreshMetadata();
            Executor.executeOnMainThread(() -> {
                // Both casts refer to the same LayoutParams object of msgCntView, so margins set
                // through one and constraints set through the other are applied together when
                // reassigned below.
                ViewGroup.MarginLayoutParams msgCntViewParams = (ViewGroup.MarginLayoutParams) this.outlets.msgCntView.getLayoutParams();
                ConstraintLayout.LayoutParams textLayoutParams = (ConstraintLayout.LayoutParams) this.outlets.msgCntView.getLayoutParams();
                // Divisor for the message-count end margin: 1 gives 8, and 2 gives 4 when the
                // account stripe sits beside the count.
                int leadingMarginFactor = 1;
                // Divisor for the read-by margin; takes the message count's factor when the count is hidden
                int readByMarginFactor = 2;

                /*
                 * If we are showing the account colour, we need it to be in the outermost
                 * position, with us wrapping it on the inside. Otherwise we will place us
                 * at the end of the item.
                 */
                if (this.outlets.accountColor.getVisibility() == View.VISIBLE) {
                    textLayoutParams.endToStart = this.outlets.accountColor.getId();
                    textLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                    leadingMarginFactor = 2;
                } else {
                    textLayoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    textLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                }

                // A thread with one visible message or fewer shows no count: margins drop to zero
                // and the badge shrinks to zero size, so the read-by margin uses the leading
                // factor instead of 2.
                if (numVisibleHeader <= 1) {
                    msgCntViewParams.setMargins(0, 0, 0, 0);
                    this.outlets.msgCount.getLayoutParams().height = 0;
                    this.outlets.msgCount.getLayoutParams().width = 0;
                    this.outlets.msgCntView.setVisibility(View.INVISIBLE);
                    readByMarginFactor = leadingMarginFactor;
                } else {
                    // Example: with the account stripe visible, leadingMarginFactor is 2 and the
                    // end margin is marginInPx(4); without it, marginInPx(8).
                    msgCntViewParams.setMargins(0, CCResourceManagerAndroid.marginInPx(4), CCResourceManagerAndroid.marginInPx(8 / leadingMarginFactor), 0);
                    this.outlets.msgCount.setText(("" + numVisibleHeader));
                    this.outlets.msgCount.getLayoutParams().height = CCResourceManagerAndroid.marginInPx(16);
                    this.outlets.msgCount.getLayoutParams().width = CCResourceManagerAndroid.marginInPx(20);
                    this.outlets.msgCntView.setVisibility(View.VISIBLE);
                }

                this.outlets.msgCntView.setLayoutParams(textLayoutParams);
            
            /*
              Refresh the read by information
             */
                this.readByAdapter.updateWithTracker(tracker);
                ViewGroup.MarginLayoutParams readByViewParams = (ViewGroup.MarginLayoutParams) this.outlets.readByView.getLayoutParams();
                if (tracker != null) {
                    // Example: with the count shown, 8 / 2 gives marginInPx(4); with the count
                    // hidden and no stripe, readByMarginFactor is 1 and the margin is
                    // marginInPx(8).
                    readByViewParams.setMargins(0, CCResourceManagerAndroid.marginInPx(4), CCResourceManagerAndroid.marginInPx(8 / readByMarginFactor), 0);
                    this.outlets.readByView.setVisibility(View.VISIBLE);
                } else {
                    readByViewParams.setMargins(0, 0, 0, 0);
                    this.outlets.readByView.setVisibility(View.INVISIBLE);
                }

                refreshReplyAndForwardIcons(isReply,isForward);

                // Cleared only after the last layout change, then refreshIfNeeded re-runs the pass
                // if a request came in while this one was running.
                isRefreshing.set(false);
                refreshIfNeeded();

            });

            // Runs on the background thread after the UI blocks are posted; it skips its work when
            // the indicator state is unchanged.
            repopulateIconsView();
        });
    }

    /**
     * Starts a new pass only if a request was recorded; refresh itself decides whether one is
     * already running.
     */
    public void refreshIfNeeded() {
        if (needsRefresh.get()) {
            refresh();
        }
    }

    /**
     * Fills the description and the optional metadata row; the metadata row takes one of the
     * summary lines, so a summary size of 3 leaves 2 lines for the description.
     */
    public void refreshMetadata() {

        // An AtomicInteger lets the posted lambda lower the line count, since lambdas can only
        // capture effectively final locals.
        AtomicInteger summarySize = new AtomicInteger();
        summarySize.set(CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_MESSAGE_SUMMARY));
        String summary = activeThread().summary();
        CCHeader visibleHeader = this.thread.rootHeader;

        // Metadata is looked up only when summaries are enabled and a root header exists, and only
        // the first entry for its mid is used.
        CCMetadata metadata = (summarySize.get() > 0 && visibleHeader != null) ?
                CCNullSafety.getList(CanaryCoreMetadataManager.kMetadata().metadataForMid(visibleHeader.mid), 0) :
                null;

        Executor.executeOnMainThread(() -> {

            // All three conditions must hold; otherwise the title, button and image are removed
            // and the description keeps the full line count.
            if ((summarySize.get()>0) && (metadata != null) && (metadata.shouldDisplayInThreadList())) {
                activeMetadata = metadata;
                summarySize.addAndGet(-1);
                this.outlets.metadataButton.setSingleLine(true);
                this.outlets.metadataTitle.setVisibility(View.VISIBLE);
                this.outlets.metadataButton.setVisibility(View.VISIBLE);
                this.outlets.metadataImage.setVisibility(View.VISIBLE);
                this.outlets.metadataTitle.setText(
                        CCNullSafety.getString(metadata.title()) + " " + CCNullSafety.getString(metadata.information()));
                this.outlets.metadataButton.setText(CCNullSafety.getString(metadata.buttonTitle()));
                // The click handler captures this metadata entry, so the button opens the URL of
                // the entry shown even if the row is later refreshed.
                this.outlets.metadataButton.setOnClickListener(v -> {
                    String url = metadata.url();
                    CanaryCoreContextManager.kContext().openUri(url);
                });
                this.outlets.metadataImage.setImageDrawable(CCResourceManagerAndroid.getDrawableForIDWithTheme(context, CCResourceManagerAndroid.getDrawableIDFromKey(metadata.image())));
            } else {
                this.outlets.metadataTitle.setVisibility(View.GONE);
                this.outlets.metadataButton.setVisibility(View.GONE);
                this.outlets.metadataImage.setVisibility(View.GONE);
            }
            this.outlets.desc.setMaxLines(summarySize.get());
            this.outlets.desc.setMinLines(0);
            // A null summary shows an empty description rather than the text from a previously
            // bound thread.
            this.outlets.desc.setText((summary == null) ? "" : summary);
        });
    }

    /**
     * Synchronized with unregisterObserver, and returns early if already registered, so repeated
     * calls add the callback to each notification at most once.
     */
    public synchronized void registerObserver() {
        if (observer != null) return;
        // The callback holds only a weak reference, so the notification service does not keep a
        // recycled row alive.
        WeakReference weakSelf = new WeakReference<MailListThreadViewHolder>(this);
        this.observer = (observable, arg) -> {
            MailListThreadViewHolder viewHolder = (MailListThreadViewHolder) weakSelf.get();
            if (viewHolder != null) {
                CCThread observedThread = viewHolder.thread;
                // Refreshes only when the notification argument equals the current thread's root
                // header mid, which filters out updates for other rows and follows rebinding
                // because the thread is read at notification time.
                if((observedThread != null) && (observedThread.rootHeader != null) && (CCNullSafety.nullSafeEquals(arg, viewHolder.thread.rootHeader.mid))) {
                    viewHolder.refresh();
                }
            }
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.threadUpdate, this.observer);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.renderSucceeded, this.observer);
    }

    /**
     * Computes the indicator states, returns early if their bitmask matches the last one drawn,
     * and otherwise shows the first two indicators in a fixed priority order.
     */
    public void repopulateIconsView() {
        boolean isEncrypted = isThreadEncrypted();
        boolean isUnread = isThreadUnread();
        boolean isStarred = isThreadStarred();
        boolean isPinned = isThreadPinned();
        boolean isRead = isThreadRead();
        boolean snoozed = isThreadSnoozed();
        boolean isScheduled = isThreadScheduled();
        boolean useAttachment = (activeThread() != null && activeThread().hasAttachments());


        /*
         * Hash the display states of the indicators, one bit each, so the work
         * below can be skipped when nothing has changed.
         */
        int newHash = (isEncrypted ? 1 << 7 : 0) +
                (isUnread ? 1 << 4 : 0) +
                (isStarred ? 1 << 0 : 0) +
                (isPinned ? 1 << 1 : 0) +
                (useAttachment ? 1 << 2 : 0) +
                (isRead ? 1 << 5 : 0) +
                (snoozed ? 1 << 6 : 0) +
                (isScheduled ? 1 << 8 : 0);
        if (iconHash == newHash) return;
        iconHash = newHash;

        /*
         * Collect the indicator images with their tint colours, in display order.
         */
        List<Drawable> stack = new ArrayList<Drawable>();
        List<Integer> tintStack = new ArrayList<Integer>();

        // Priority order is encrypted, pinned, read, starred, snoozed, scheduled, attachment; for
        // example pinned, read and starred together show only the pin and the read icon.
        if (isEncrypted) {
            stack.add(kStackImage(R.drawable.round_lock_24));
            tintStack.add(R.color.readReceiptsColor);
        }
        if (isPinned) {
            stack.add(kStackImage(R.drawable.round_push_pin_24));
            tintStack.add(R.color.pinnedColor);
        }
        if (isRead) {
            stack.add(kStackImage(R.drawable.round_read_24));
            tintStack.add(R.color.readReceiptsColor);
        }
        if (isStarred) {
            stack.add(kStackImage(R.drawable.round_star_24));
            tintStack.add(R.color.pinnedColor);
        }
        if(snoozed) {
            stack.add(kStackImage(R.drawable.round_access_time_24));
            tintStack.add(R.color.pinnedColor);
        }
        if(isScheduled) {
            stack.add(kStackImage(R.drawable.ic_schedule_send_filled_ios));
            tintStack.add(R.color.readReceiptsColor);
        }
        if (useAttachment) {
            stack.add(kStackImage(R.drawable.b_attachment));
            tintStack.add(R.color.attachmentIconColor);
        }

        /*
         * Show at most the first two indicators on the UI thread.
         */
        Executor.executeOnMainThread(() -> {
            // Each slot that has no indicator is removed from the layout, so a row with a single
            // indicator shows only the primary image.
            if (stack.size() > 0) {
                this.outlets.indicatorImagePrimary.setImageDrawable(stack.get(0));
                this.outlets.indicatorImagePrimary.setColorFilter(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), tintStack.get(0)));
                this.outlets.indicatorImagePrimary.setVisibility(View.VISIBLE);
            } else {
                this.outlets.indicatorImagePrimary.setVisibility(View.GONE);
            }

            if (stack.size() > 1) {
                this.outlets.indicatorImageSecondary.setImageDrawable(stack.get(1));
                this.outlets.indicatorImageSecondary.setColorFilter(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), tintStack.get(1)));
                this.outlets.indicatorImageSecondary.setVisibility(View.VISIBLE);
            } else {
                this.outlets.indicatorImageSecondary.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up a send-later entry by the latest header's mid and converts its millisecond
     * timestamp to seconds; returns 0 when there is no entry.
     */
    public double scheduleTime(){
        CCSendLaterMessage message = CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(activeThread().latestHeader() != null ? activeThread().latestHeader().mid : null);
        if(message!= null) {
            return ((double) message.timeStamp)/1000.0D;
        }
        return 0;
    }

    /**
     * Converts the given margin with marginInPx and sets it as the avatar container's start
     * margin.
     */
    public void setLeadingMargin(int margin) {
        ((ViewGroup.MarginLayoutParams) this.outlets.avatarView.getLayoutParams()).setMarginStart(CCResourceManagerAndroid.marginInPx(margin));
    }

    /**
     * Removes the callback from both notifications and clears it, so a later registerObserver
     * creates a fresh one; it does nothing when not registered.
     */
    public synchronized void unregisterObserver() {
        if (observer == null) return;
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.renderSucceeded, this.observer);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.threadUpdate, this.observer);
        observer = null;
    }

    /**
     * Rebinds with a selection state; the avatar flip animates only when the same thread comes
     * back with a different selection, not when a new thread is bound.
     */
    public void updateWithThread(CCThread thread, boolean isSelected) {
        if (CCNullSafety.nullSafeEquals(this.thread, thread) && isSelected != this.isSelected) {
            shouldAnimateSelection = true;
        }
        this.thread = thread;
        // The folder type comes from the thread itself here, unlike updateWithThreadHeader, where
        // the caller supplies it.
        this.folderType = thread.activeType();
        this.isSelected = isSelected;
        refresh();
    }

    /**
     * Convenience overload that binds the thread as unselected.
     */
    public void updateWithThreadHeader(CCThread thread, int folderType, int position) {
        updateWithThreadHeader(thread, folderType, position, false);
    }

    /**
     * Rebinds with a caller-supplied folder type; the isSelected argument is not stored by this
     * overload.
     */
    public void updateWithThreadHeader(CCThread thread, int folderType, int position, boolean isSelected) {
        this.folderType = folderType;
        // A new or missing thread id resets iconHash to -1 so the indicators are always redrawn
        // for a different thread.
        if ((thread == null) || (this.thread == null) || (thread.tid != this.thread.tid)) {
            this.iconHash = -1;
        }
        this.thread = thread;

        // The listener captures this call's thread, so a click opens the thread bound here even
        // though the holder is reused.
        this.outlets.getRoot().setOnClickListener(view -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(activity));
            CanaryCorePanesManager.kPanes().showNewThreadPane(thread);
        });
        refresh();
    }
}
