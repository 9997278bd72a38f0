/*
 * Renders one conversation in a RecyclerView as thread header, message, copilot summary and
 * scheduled-send rows, all kept in one AsyncListDiffer list of mixed objects. Lists come from the
 * view model's LiveData through subscribeToUI into submitList, which on the main thread notes
 * whether the view was scrolled to the top, marks the first message header expanded, and hands the
 * list to the differ. Each message's expand state (0, 1 or 2) is kept in stateCache by mid, so it
 * outlives rebinding and recycling; header clicks step it and rebind the holder. mRecyclerView is
 * set on attach and read by submitList and by the insertion observer, so both rely on the adapter
 * being attached.
 */
package io.dallelin.android.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreKeyCache;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.CopilotSummaryViewHolder;
import io.dallelin.android.holders.SendLaterViewHolder;
import io.dallelin.android.holders.ThreadHeaderViewHolder;
import io.dallelin.android.holders.ThreadMessageViewHolder;
import io.dallelin.android.models.ThreadViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCCopilotResult;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSendLaterMessage;
import objects.CCThread;

public class ThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed view types for the non-message rows; the header type is also the fallback for any
     * unrecognised object.
     */
    private final static int kViewTypeHeader = 0;
    private final static int kViewTypeCopilotSummary = 1;
    private final static int kViewTypeSendLater = 2;

    FragmentActivity fragmentActivity;

    private ThreadViewModel viewModel;

    RecyclerView mRecyclerView;

    public ThreadAdapter(ThreadViewModel viewModel, FragmentActivity fragmentActivity) {
        super();
        this.viewModel = viewModel;
        this.fragmentActivity = fragmentActivity;
        stateCache = new ConcurrentHashMap();

        // If the list was at the top before the last submit and rows arrive at position 0,
        // scrolling back to 0 shows them instead of leaving them above the viewport; isAtTop is
        // recorded in submitList just before the differ update.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (isAtTop && positionStart == 0 && itemCount > 0) {
                    mRecyclerView.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Maps a mid to that message's expand state; a missing mid reads as 0.
     */
    ConcurrentHashMap<String, Integer> stateCache;

    /**
     * Items match by equals. For two headers with the same mid, contents match only when the old
     * header's renderedModseq equals the key cache's current modseq for that mid: renderedModseq 5
     * against a cached 6 counts as changed, so the row is rebound. All other pairs fall back to
     * equals.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            if (oldItem instanceof CCHeader && newItem instanceof CCHeader) {

                CCHeader oldHeader = (CCHeader) oldItem;
                CCHeader newHeader = (CCHeader) newItem;

                if (oldHeader.mid.equals(newHeader.mid)) {

                    return oldHeader.renderedModseq == CanaryCoreKeyCache.kKeys().modseqForMid(newHeader.mid);
                }
            }

            return oldItem.equals(newItem);
        }
    };

    private int getStateForMid(String mid) {
        return CCNullSafety.ifNullThenDefault(stateCache.get(mid), 0);
    }

    private int getStateForPosition(int position) {

        // The cast assumes a header at this position; when getList returns null, the state is 0.
        CCHeader header = (CCHeader) CCNullSafety.getList(mDiffer.getCurrentList(), position);
        if (header != null) {
            return getStateForMid(header.mid);
        } else {
            return 0;
        }
    }

    private void setStateForMid(String mid, int state) {
        stateCache.put(mid, state);
    }

    private void setStateForPosition(int position, int state) {

        // When getList returns null, nothing is stored.
        CCHeader header = (CCHeader) CCNullSafety.getList(mDiffer.getCurrentList(), position);
        if (header != null) {
            setStateForMid(header.mid, state);
        }
    }

    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {

        super.getItemViewType(position);

        // CCThread and any other unlisted type fall through to the header type at the end.
        Object obj = mDiffer.getCurrentList().get(position);

        // Each message gets its own view type, derived from its mid.
        if (obj instanceof CCHeader) {
            // The mid has to be a decimal int, since parseInt throws NumberFormatException
            // otherwise; onCreateViewHolder gives every type other than the three constants a
            // message holder.
            return Integer.parseInt(((CCHeader) obj).mid);
        } else if (obj instanceof String || obj instanceof CCCopilotResult) {
            return kViewTypeCopilotSummary;
        } else if (obj instanceof CCSendLaterMessage) {
            return kViewTypeSendLater;
        }

        return kViewTypeHeader;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ThreadMessageViewHolder) {

            ThreadMessageViewHolder messageViewHolder = ((ThreadMessageViewHolder) holder);

            // Removal callback for this row. On the main thread it copies the current list, drops
            // the bound position, and submits the copy if any header is left. For example,
            // removing the only header from [thread, header] leaves none, so the current activity
            // goes back instead.
            messageViewHolder.block = () -> {
                Executor.executeOnMainThread(() -> {
                    ArrayList list = new ArrayList<>(mDiffer.getCurrentList());
                    list.remove(position);

                    boolean hasHeaders = false;

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof CCHeader) {
                            hasHeaders = true;
                        }
                    }


                    if (hasHeaders) {
                        mDiffer.submitList(list);
                        notifyItemRemoved(position);
                    } else {
                        CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                    }
                });
            };

            CCHeader header = (CCHeader) mDiffer.getCurrentList().get(position);

            messageViewHolder.updateWithHeader(header, getStateForMid(header.mid));

            // State steps 0 to 1, 1 to 2, and 2 or any other value back to 1, so after the first
            // tap it switches between 1 and 2 and never returns to 0; the holder is then redrawn
            // with the stored value for the header captured at bind time.
            View.OnClickListener expandListener = v -> {

                int state = getStateForPosition(position);

                if (state == 0) {
                    setStateForPosition(position, 1);
                } else if (state == 1) {
                    setStateForPosition(position, 2);
                } else {
                    setStateForPosition(position, 1);
                }

                Integer cachedState = stateCache.get(header.mid);

                if (cachedState != null) {
                    messageViewHolder.updateWithHeader(header, cachedState);
                }
            };

            messageViewHolder.outlets.openHeader.setOnClickListener(expandListener);
            messageViewHolder.outlets.expandedHeader.setOnClickListener(expandListener);

            // Only holders whose type is 0 also expand when the card itself is tapped.
            if (messageViewHolder.type == 0) {
                messageViewHolder.outlets.msgCard.setOnClickListener(expandListener);
            }
        } else if (holder instanceof CopilotSummaryViewHolder) {

            CopilotSummaryViewHolder copilotHolder = (CopilotSummaryViewHolder) holder;
            Object obj = mDiffer.getCurrentList().get(position);

            // The holder always receives the thread. A CCCopilotResult supplies its reply id and
            // text, while a String item binds from the thread.
            copilotHolder.setThread(viewModel.thread);

            if (obj instanceof CCCopilotResult) {

                CCCopilotResult result = (CCCopilotResult) obj;

                copilotHolder.setReplyId(result.replyId);
                copilotHolder.updateItemWithResult(result.text, false);
            } else if (obj instanceof String) {
                copilotHolder.updateItemWithThread(viewModel.thread);
            }
        } else if (holder instanceof SendLaterViewHolder) {
            SendLaterViewHolder sendLaterViewHolder = (SendLaterViewHolder) holder;

            Object obj = mDiffer.getCurrentList().get(position);

            if (obj instanceof CCSendLaterMessage) {

                CCSendLaterMessage message = (CCSendLaterMessage) obj;

                sendLaterViewHolder.updateWithMessage(message);
            }
        } else {
            ((ThreadHeaderViewHolder) holder).updateWithThread((CCThread) mDiffer.getCurrentList().get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The three fixed types get their own layouts; any other view type, meaning one taken from
        // a mid, gets a message holder.
        if (viewType == kViewTypeHeader) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_thread_header, parent, false);
            return new ThreadHeaderViewHolder(view, fragmentActivity);
        } else if (viewType == kViewTypeCopilotSummary) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_copilot_summary, parent, false);
            return new CopilotSummaryViewHolder(view);
        } else if (viewType == kViewTypeSendLater) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_send_later, parent, false);

            return new SendLaterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_thread_message, parent, false);

        return new ThreadMessageViewHolder(view, fragmentActivity);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Message holders drop their notification subscriptions when they leave the screen.
        if (holder instanceof ThreadMessageViewHolder) {

            ((ThreadMessageViewHolder) holder).unsetupNotifications();
        }
    }

    /**
     * Written in submitList and read by the insertion observer.
     */
    boolean isAtTop = false;

    public void submitList(List<Object> objects) {

        Executor.executeOnMainThread(() -> {

            Log.v("Threads", "Showing " + (objects != null? objects.size() : 0) + " threads");

            // canScrollVertically(-1) is false when the view cannot scroll further up, meaning it
            // is at the top.
            isAtTop = !mRecyclerView.canScrollVertically(-1);

            int index = 0;

            // The first message header in the list starts expanded.
            while (objects != null && objects.size() > index) {
                Object object = objects.get(index);
                if (object instanceof CCHeader) {

                    CCHeader header = (CCHeader) object;

                    // The first-header flag is set only when the view model's thread is known and
                    // not active.
                    if (viewModel != null && viewModel.thread != null && !viewModel.thread.isActiveThread) {
                        header.isItFirstHeaderInThread = true;
                    }

                    // Expanded again on every submit, which replaces a state of 2 the user chose
                    // for that message.
                    stateCache.put(header.mid, 1);

                    break;
                } else {
                    index++;
                }
            }

            // The differ receives the same list object, including the changed header; a null list
            // clears the rows.
            mDiffer.submitList(objects);
        });
    }

    public void subscribeToUI() {

        Fragment fragment = CanaryCorePanesManager.kPanes().getTopVisibleFragment();

        // If no visible fragment with a view exists, nothing is observed; otherwise updates are
        // tied to that fragment's view lifecycle and stop when the view is destroyed.
        if (viewModel != null && viewModel.getLiveData() != null && fragment != null && fragment.getView() != null) {
            viewModel.getLiveData().observe(fragment.getViewLifecycleOwner(), this::submitList);
        }
    }
}
