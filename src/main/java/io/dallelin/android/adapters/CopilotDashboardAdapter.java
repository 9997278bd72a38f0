/*
 * Keeps the AI chat as one ordered list of mixed objects and turns each object's class into a row
 * type and matching view holder. The constructors seed the list with the option cards. addMessage,
 * addCardReply and addReplyForNo add rows at the end through append, which notifies the
 * RecyclerView and scrolls to the newest row. addCardReply asks midsForOption for mails in the
 * background and posts the result back to the main thread before touching the list. The two public
 * flags are raised here and lowered elsewhere.
 */
package io.dallelin.android.adapters;

import static managers.CanaryCoreEventsManager.kEvents;
import static shared.CCLocalizationManager.STR;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import Importance.CanaryCoreImportanceManager;
import Importance.enums.CCImportantActionType;

import async.Executor;
import async.ParallelExecutor;

import io.dallelin.android.R;
import io.dallelin.android.holders.CCCopilotResponseVewHolder;
import io.dallelin.android.holders.CopilotDashboardAnswerViewHolder;
import io.dallelin.android.holders.CopilotDashboardOptionViewHolder;
import io.dallelin.android.holders.CopilotDashboardReplyViewHolder;
import io.dallelin.android.holders.CopilotDashboardSectionViewHolder;
import io.dallelin.android.holders.CopilotDashboardWebviewListViewHolder;
import io.dallelin.android.objects.CCCardItemHelp;
import io.dallelin.android.objects.CCChatCardItem;
import io.dallelin.android.objects.CCChatCardItem.CCChatMessageOptionType;
import io.dallelin.android.objects.CCChatDetailItem;
import io.dallelin.android.objects.CCChatMessage;
import io.dallelin.android.objects.CCCopilotAnswer;
import io.dallelin.android.objects.CCCopilotInputText;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreEventsManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;

import objects.CCHeader;
import objects.CCThread;

import shared.CCRealm;

/**
 * The AI chat: a greeting, option cards (important mails, mails to reply to, newsletters, read
 * receipts), the user's questions with their streamed answers, and for a picked option the mails
 * it found followed by "anything else?".
 */
public class CopilotDashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType produces these values from the item's class, and onCreateViewHolder turns
     * each one back into a layout and holder. kSectionType is the fallback, so plain strings and
     * CCCardItemHelp rows share the section holder.
     */
    public static final int kSectionType = 0;
    public static final int kOptionType = 1;
    public static final int kReplyType = 2;
    public static final int kAnswerType = 3;
    public static final int kViewResponse = 4;
    public static final int kWebViewType = 5;

    /**
     * Mails listed per picked option.
     */
    private static final int kMailsPerOption = 5;

    /**
     * True while the fragment reveals new rows; it clears the flag when the reveal ends.
     */
    public boolean isOptionsAnimating = true;
    /**
     * Asks the fragment to fade the mail lists in instead of scaling them.
     */
    public boolean showFadeInFadeOut = false;

    /**
     * Positions in this list are adapter positions. Each change is followed by a notify call for
     * the same positions, so the list and the RecyclerView stay in step. Changes that follow a
     * background search are first posted to the main thread.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * This stays null until setRecyclerView is called. Until then, append adds rows without
     * scrolling.
     */
    private RecyclerView recyclerView;

    /**
     * The greeting is shown by default, which also records the plain chat-use event.
     */
    public CopilotDashboardAdapter() {
        this(true);
    }

    /**
     * Without the greeting the chat starts again at the option cards, after the user asked for
     * more help.
     */
    public CopilotDashboardAdapter(boolean showGreeting) {
        // With the greeting the list starts as five items: the greeting string and four option
        // cards. Without it the list starts as the four cards.
        if (showGreeting) {
            kEvents().record(CanaryCoreEventsManager.kEventUseCopilotChat);
            items.add(STR(R.string.chat_assistant_description));
        } else {
            kEvents().record(CanaryCoreEventsManager.kEventUseCopilotChatYes);
        }
        // The cards appear in a fixed order. isUserReply is false, which marks them as offers
        // rather than the user's pick.
        items.add(optionCard(CCChatMessageOptionType.chatMessageImportantMailOptionType, false));
        items.add(optionCard(CCChatMessageOptionType.chatMessageSendReplyOptionType, false));
        items.add(optionCard(CCChatMessageOptionType.chatMessageUnsubscribeMailOptionType, false));
        items.add(optionCard(CCChatMessageOptionType.chatMessageReadReceiptOptionType, false));
    }

    /**
     * The icon and the name are both derived from the same type by the two switches below.
     */
    private static CCChatCardItem optionCard(CCChatMessageOptionType type, boolean isUserReply) {
        return new CCChatCardItem(type, iconForOption(type), nameForOption(type), isUserReply);
    }

    /**
     * Any type other than the first three cases falls to the default, so it is labelled
     * Read_Receipts. iconForOption follows the same rule.
     */
    private static String nameForOption(CCChatMessageOptionType type) {
        switch (type) {
            case chatMessageImportantMailOptionType: return STR(R.string.Important);
            case chatMessageSendReplyOptionType: return STR(R.string.Reply);
            case chatMessageUnsubscribeMailOptionType: return STR(R.string.Newsletters);
            default: return STR(R.string.Read_Receipts);
        }
    }

    private static int iconForOption(CCChatMessageOptionType type) {
        switch (type) {
            case chatMessageImportantMailOptionType: return R.drawable.round_star_24;
            case chatMessageSendReplyOptionType: return R.drawable.round_reply_24;
            case chatMessageUnsubscribeMailOptionType: return R.drawable.outline_thumb_down_24;
            default: return R.drawable.round_done_24;
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * start is taken before adding, so the range covers exactly the new rows. For example, with 5
     * items, appending 2 notifies an insert at 5 of 2 rows and scrolls to position 6.
     */
    private void append(Object... newItems) {
        int start = items.size();
        for (Object item : newItems) {
            items.add(item);
        }
        notifyItemRangeInserted(start, newItems.length);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(items.size() - 1);
        }
    }

    /**
     * A question from the user and its answer, which streams in from the semantic search.
     */
    public void addMessage(String message) {
        // Two rows are added in one insert. The user's text is shown as a reply, followed by a
        // CCChatMessage built with the same text and an empty second argument. That message is
        // bound by CCCopilotResponseVewHolder.
        append(new CCCopilotInputText(message), new CCChatMessage(message, ""));
    }

    /**
     * The user picked an option card: their pick shows as a reply, then the mails found for it and
     * the "anything else?" question.
     */
    public void addCardReply(CCChatMessageOptionType type) {
        // Both flags are raised before any row is added, so they are already set when the new rows
        // are laid out.
        isOptionsAnimating = true;
        showFadeInFadeOut = true;
        // The pick is echoed as a CCCopilotAnswer with the same name and icon as its card, and its
        // last argument set to true.
        append(new CCCopilotAnswer(type, nameForOption(type), iconForOption(type), true));

        // The callback can run off the main thread, so it is posted to the main thread before
        // items changes. With no mails only the help question is added. Otherwise the mail list
        // and the question are added as one two-row insert.
        midsForOption(type, mids -> Executor.executeOnMainThread(() -> {
            if (mids.isEmpty()) {
                append(new CCCardItemHelp(false));
            } else {
                append(new CCChatDetailItem(type, mids), new CCCardItemHelp(false));
            }
        }));
    }

    /**
     * The user declined further help: the question loses its buttons and their "No" shows.
     */
    public void addReplyForNo() {
        // Only the newest CCCardItemHelp is found by scanning from the end. It is swapped for a
        // CCCardItemHelp(true) in place and refreshed with notifyItemChanged. If no such row
        // exists, nothing is replaced, but the "No" reply is still appended.
        isOptionsAnimating = true;
        kEvents().record(CanaryCoreEventsManager.kEventUseCopilotChatNo);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof CCCardItemHelp) {
                items.set(i, new CCCardItemHelp(true));
                notifyItemChanged(i);
                break;
            }
        }
        append(new CCCopilotInputText(STR(R.string.No)));
    }

    /**
     * This is the callback that midsForOption uses to hand back the mids it found.
     */
    private interface MidsBlock {
        void call(ArrayList<String> mids);
    }

    /**
     * Finds the mails for an option off the main thread.
     */
    private void midsForOption(CCChatMessageOptionType type, MidsBlock block) {
        // Each branch records its own event, then gathers at most kMailsPerOption mids. The two
        // importance branches cap the count in midsOfThreads, the newsletter branch passes the
        // limit to its query, and the default branch stops its loop at the limit.
        switch (type) {
            case chatMessageImportantMailOptionType:
                kEvents().record(CanaryCoreEventsManager.kEventUseCopilotShowImportantMailsToRead);
                CanaryCoreImportanceManager.kImportance().generateImportantThreadsForAction(CCImportantActionType.kActionTypeRead, threads -> block.call(midsOfThreads(threads)));
                break;
            case chatMessageSendReplyOptionType:
                kEvents().record(CanaryCoreEventsManager.kEventUseCopilotShowImportantMailsToReply);
                CanaryCoreImportanceManager.kImportance().generateImportantThreadsForAction(CCImportantActionType.kActionTypeReply, threads -> block.call(midsOfThreads(threads)));
                break;
            case chatMessageUnsubscribeMailOptionType:
                kEvents().record(CanaryCoreEventsManager.kEventUseCopilotShowUnsubscribe);
                ParallelExecutor.kAsync().executeAsync(() -> {
                    ArrayList<String> mids = new ArrayList<>();
                    // Each result is cast to CCHeader to read its mid.
                    for (Object header : CCRealm.kRealm().topMailsToUnsubscribeWithLimit(kMailsPerOption)) {
                        mids.add(((CCHeader) header).mid);
                    }
                    block.call(mids);
                });
                break;
            default:
                kEvents().record(CanaryCoreEventsManager.kEventUseCopilotShowTrackedMail);
                ParallelExecutor.kAsync().executeAsync(() -> {
                    ArrayList<String> mids = new ArrayList<>();
                    for (CCTrackingStruct tracked : CanaryCoreTrackingManager.kTrack().getTrackingMessageHistory()) {
                        // The size is checked before adding, so the list stops at exactly
                        // kMailsPerOption mids. With 8 tracked mails, only the first 5 are kept.
                        if (mids.size() >= kMailsPerOption) break;
                        mids.add(tracked.mid);
                    }
                    block.call(mids);
                });
                break;
        }
    }

    /**
     * Threads without a root header are skipped, repeated root mids are dropped, and the loop
     * stops at kMailsPerOption. For example, threads whose roots are a, a, null and b yield [a,
     * b].
     */
    private static ArrayList<String> midsOfThreads(ArrayList threads) {
        ArrayList<String> mids = new ArrayList<>();
        for (Object object : threads) {
            CCThread thread = (CCThread) object;
            if (thread.rootHeader != null && !mids.contains(thread.rootHeader.mid)) {
                mids.add(thread.rootHeader.mid);
            }
            // The check runs after the add, so the loop ends as soon as the fifth mid is
            // collected.
            if (mids.size() >= kMailsPerOption) break;
        }
        return mids;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's class alone decides the type, and the checks run in this order.
        Object item = items.get(position);
        if (item instanceof CCChatCardItem) return kOptionType;
        if (item instanceof CCCopilotInputText) return kReplyType;
        if (item instanceof CCCopilotAnswer) return kAnswerType;
        if (item instanceof CCChatMessage) return kViewResponse;
        if (item instanceof CCChatDetailItem) return kWebViewType;
        // The greeting and the "anything else?" question.
        return kSectionType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own layout without attaching it; RecyclerView attaches it.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == kOptionType) {
            View view = inflater.inflate(R.layout.view_holder_copilot_dashboard_option, parent, false);
            return new CopilotDashboardOptionViewHolder(view);
        } else if (viewType == kReplyType) {
            View view = inflater.inflate(R.layout.view_holder_copilot_dashboard_reply, parent, false);
            return new CopilotDashboardReplyViewHolder(view);
        } else if (viewType == kAnswerType) {
            View view = inflater.inflate(R.layout.view_holder_copilot_dashboard_answer, parent, false);
            return new CopilotDashboardAnswerViewHolder(view);
        } else if (viewType == kViewResponse) {
            View view = inflater.inflate(R.layout.view_holder_response, parent, false);
            return new CCCopilotResponseVewHolder(view);
        } else if (viewType == kWebViewType) {
            View view = inflater.inflate(R.layout.view_holder_copilot_dashboard_webview_list, parent, false);
            return new CopilotDashboardWebviewListViewHolder(view);
        }
        // kSectionType, and any other value, gets the text-view layout. Its holder receives this
        // adapter.
        View view = inflater.inflate(R.layout.view_holder_copilot_dashboard_textview, parent, false);
        return new CopilotDashboardSectionViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class picks the binding, and each cast relies on getItemViewType having
        // matched the item's class to that holder.
        Object item = items.get(position);
        if (holder instanceof CopilotDashboardOptionViewHolder) {
            ((CopilotDashboardOptionViewHolder) holder).updateWithSection((CCChatCardItem) item);
        } else if (holder instanceof CopilotDashboardReplyViewHolder) {
            ((CopilotDashboardReplyViewHolder) holder).updateWithInputText((CCCopilotInputText) item);
        } else if (holder instanceof CopilotDashboardAnswerViewHolder) {
            ((CopilotDashboardAnswerViewHolder) holder).updateWithSection((CCCopilotAnswer) item);
        } else if (holder instanceof CCCopilotResponseVewHolder) {
            ((CCCopilotResponseVewHolder) holder).updateWith((CCChatMessage) item);
        } else if (holder instanceof CopilotDashboardWebviewListViewHolder) {
            ((CopilotDashboardWebviewListViewHolder) holder).updateWithList((CCChatDetailItem) item);
        } else if (holder instanceof CopilotDashboardSectionViewHolder) {
            // The section holder serves two kinds of row. CCCardItemHelp rows bind as the
            // "anything else?" question. Any other item is cast to String, binds as the greeting
            // text and receives its position.
            CopilotDashboardSectionViewHolder section = (CopilotDashboardSectionViewHolder) holder;
            if (item instanceof CCCardItemHelp) {
                section.updateWithHelp((CCCardItemHelp) item);
            } else {
                section.updateWithSection((String) item, position);
            }
        }
    }
}
