/*
 * Displays search results in a RecyclerView: threads, grouped attachment lists, contacts,
 * section-title strings and single attachments, which map to view types 0 to 4. A search starts
 * with refresh, which runs one job at a time on a serial executor. It builds a result list for the
 * current search type, then reloadData filters that list and hands it to an AsyncListDiffer. A
 * frame timer calls update, which starts an online search through the shared search manager once
 * the term has stopped changing. Task callbacks from that search drive a progress bar and are
 * passed on to a follower adapter. When built with a multi-selection block, it tracks thread-id
 * selection with a SelectionTracker and reports it to that block.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;
import async.ParallelExecutor;
import async.SerialExecutor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreThreadCache;

import classes.CCMailTableDataSource;
import classes.CCMailTableSelectionSource;
import classes.CCSearchType;
import classes.CCSection;
import classes.blocks.CCSearchRefreshCompletionBlock;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.dallelin.android.R;
import io.dallelin.android.holders.AttachmentViewHolder;
import io.dallelin.android.holders.ContactViewHolder;
import io.dallelin.android.holders.MailListThreadViewHolder;
import io.dallelin.android.holders.NewSearchAttachmentsViewHolder;
import io.dallelin.android.holders.SearchSectionViewHolder;
import io.dallelin.android.objects.blocks.CCSearchGenerationBlock;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;
import io.dallelin.android.objects.blocks.SingleSelectionBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.CCSearcher;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSearchManager;
import managers.render.CCUpdateDelegate;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCContact;
import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSearchTask;
import objects.CCSession;
import objects.CCThread;
import objects.attachments.CCAttachment;

import org.jsoup.internal.StringUtil;

import render.UniqueArray;

import shared.CCLocalizationManager;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CCUpdateDelegate, CCSearcher, CCMailTableSelectionSource {

    RecyclerView mRecyclerView;
    /**
     * Built only in onAttachedToRecyclerView, and only when shouldSelect is true. Its keys are
     * thread ids written as decimal strings.
     */
    SelectionTracker<String> tracker;
    MultiSelectionBlock multiSelectionBlock;
    SingleSelectionBlock singleSelectionBlock;
    /**
     * Raw output of the last generation. reloadData passes it through cleanItems before display.
     */
    public ArrayList generatedItems;
    /**
     * Maps "any" to a one-element list holding the term. It is set by email and new searches and
     * by folder fetches, and is null otherwise. update treats null as "no online search".
     */
    public ConcurrentHashMap<String, ArrayList<String>> activeDict;
    /**
     * reloadData compares this with searchType. On a change it submits null first, so old and new
     * lists of different kinds are never diffed against each other.
     */
    public CCSearchType lastSearchType;
    public CCSearchType searchType;
    public String activeTaskId;
    /**
     * When set, refresh displays whatever this block returns instead of searching by term.
     */
    public CCSearchGenerationBlock generationBlock;
    /**
     * Collects the dt passed to update. The checks in update run only once this total passes 1.
     */
    public double accumDt;
    /**
     * System time of the last term refresh. Online search waits until more than 1 unit has passed
     * since this.
     */
    public double lastChanged;
    /**
     * Set only by the multi-selection constructor. It gates tracker creation and selected-state
     * binding.
     */
    private boolean shouldSelect;
    public String activeTerm;
    /**
     * Term and session of the last online search. They stop update from repeating the same search.
     */
    public String lastActiveTerm;
    public String activeSession;
    public String lastActiveSession;
    private LinearProgressIndicator progressBar;
    /**
     * Number of CCThread items in the last non-null submitted list. It is compared with the
     * selection size to set select-all.
     */
    private int numThreads = 0;
    /**
     * Read and written under synchronized(this) together with needsReload. Together they merge
     * refresh requests that arrive while a reload is already running.
     */
    public boolean isReloading;
    public boolean needsReload;
    /**
     * While true, canSetStateForKey refuses every selection change.
     */
    public boolean isSwiping;
    public CCMailTableDataSource data;

    private Context context;
    /**
     * Cleared by followAdapter, so only the followed adapter starts online searches.
     */
    private volatile boolean searchesOnline = true;
    /**
     * Serial queue, so refresh jobs and generate jobs run one after another in submission order.
     */
    private SerialExecutor executor;
    /**
     * Receives task progress, task ids, clear requests and folder fetch updates that reach this
     * adapter.
     */
    private volatile SearchAdapter follower;

    /**
     * Synchronized mirror of the tracker's selected keys, kept free of duplicates by the selection
     * observer. selectedThreadsForDataSource reads it.
     */
    List<String> selectedItems  =  Collections.synchronizedList(new ArrayList<String>());
    HashSet<String> deselected = new HashSet<>();
    /**
     * Holds the list on screen. Every position lookup in this adapter reads its current list.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    /**
     * Maps thread id to CCThread for the last submitted list. The key provider uses it to turn a
     * key back into a position.
     */
    private Map threadCache;

    /**
     * Both checks use equals. An item whose equals result is unchanged therefore counts as
     * unchanged content and is not rebound.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldUser,
                                       @NonNull Object newUser) {
            return oldUser.equals(newUser);
        }
        @Override
        public boolean areContentsTheSame(@NonNull Object oldUser,
                                          @NonNull Object newUser) {
            return oldUser.equals(newUser);
        }
    };
    /**
     * Multi-selection variant, which enables the SelectionTracker. Registering with the drawing
     * timer makes update(dt) get called.
     */
    public SearchAdapter(Context context, MultiSelectionBlock multiSelectionBlock) {
        init(context);
        this.multiSelectionBlock = multiSelectionBlock;
        shouldSelect = true;
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
    }

    /**
     * Single-selection variant. It builds no tracker, and a long press on a thread row reports
     * that thread's tid to the block.
     */
    public SearchAdapter(Context context, SingleSelectionBlock singleSelectionBlock) {
        init(context);
        this.singleSelectionBlock = singleSelectionBlock;
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);

    }

    public SearchAdapter(Context context) {
        init(context);
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
    }

    /**
     * Takes over the search manager's searcher slot, so search task callbacks arrive here. It also
     * sets up the mail data source with this adapter as its selection source and sections ignored.
     */
    private void init(Context context) {
        this.context = context;
        executor = new SerialExecutor("canary.local.search");
        CanaryCoreSearchManager.kSearcher().searcher = this;
        threadCache = new ConcurrentHashMap();
        data = new CCMailTableDataSource();
        data.selectionSource = this;
        data.ignoreSections = true;
    }

    /**
     * Needs tracker to be non-null, which means the adapter was attached with shouldSelect set.
     */
    public void resetTracker() {
        tracker.clearSelection();
        selectedItems.clear();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (!shouldSelect) return;
        mRecyclerView = recyclerView;
        tracker = new SelectionTracker.Builder<String>(
                "mySelectionTracker",
                mRecyclerView,
                new SearchListItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED),
                new SearchListItemDetailsLookup(),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(
                new SelectionTracker.SelectionPredicate<String>() {

                    @Override
                    public boolean canSelectMultiple() {
                        return true;
                    }

                    @Override
                    public boolean canSetStateForKey(@NonNull String key, boolean nextState) {
                        // Only thread rows have numeric keys, so the "" key given to other rows is
                        // rejected. For example "42" passes and "" fails.
                        return StringUtil.isNumeric(key) && !isSwiping;
                    }

                    @Override
                    public boolean canSetStateAtPosition(int position, boolean nextState) {
                        // Only view type 0, the thread rows, can change selection.
                        return getItemViewType(position) == 0;
                    }
                }
        ).build();

        tracker.addObserver(
                new SelectionTracker.SelectionObserver() {
                    @Override
                    public void onItemStateChanged(@NonNull Object key, boolean selected) {
                        super.onItemStateChanged(key, selected);

                        // Mirrors tracker changes into selectedItems without duplicates.
                        // Deselected keys are also recorded in deselected.
                        if (key instanceof String) {
                            if (selected) {
                                if (!selectedItems.contains(key)) CCNullSafety.putList(selectedItems, key);
                            } else {
                                CCNullSafety.removeList(selectedItems, (String) key);
                                deselected.add((String) key);
                            }
                        }

                        updateEditing();
                    }

                    @Override
                    public void onSelectionChanged() {
                        super.onSelectionChanged();
                        updateEditing();
                    }

                    @Override
                    public void onSelectionRefresh() {
                        super.onSelectionRefresh();
                        updateEditing();
                    }
                }
        );

        WeakReference<SearchAdapter> reference = new WeakReference<>(SearchAdapter.this);
        // Handles the select-all broadcast on the main thread: true selects every thread, false
        // clears the selection. The weak reference keeps the registration from holding the adapter
        // in memory.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.SelectAllSeachMail, (o, arg) -> Executor.executeOnMainThread(() -> {
            if (arg instanceof Boolean) {
                SearchAdapter adapter = reference.get();
                // The adapter may already have been collected
                if (adapter == null) return;
                boolean selectAll = (boolean) arg;
                if (selectAll) {
                    adapter.autoSelectAllMail();
                } else {
                    adapter.resetTracker();
                }
            }
        }));
    }

    /**
     * Gathers the tid string of every thread on screen. It posts the selection to the RecyclerView
     * so it runs after pending layout work.
     */
    private void autoSelectAllMail() {
        ArrayList tids = CCNullSafety.newList();

        for (int i = 0; i < mDiffer.getCurrentList().size(); i++) {
            Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);
            if (!(object instanceof CCThread)) continue;
            tids.add("" + ((CCThread) object).tid);
        }

        mRecyclerView.post(() -> tracker.setItemsSelected(tids, true));
    }

    /**
     * Editing stays on while either the tracker or the mirrored list holds an item. Select-all is
     * set when the selection size equals numThreads; for example, 3 selected out of 3 threads sets
     * it to true.
     */
    private void updateEditing() {
        if (tracker.getSelection().size() > 0 || selectedItems.size() > 0) {
            multiSelectionBlock.setEditing(true);
            CanaryCoreActiveManager.kCore().setSelectionMode(true);
        } else {
            multiSelectionBlock.setEditing(false);
            CanaryCoreActiveManager.kCore().setSelectionMode(false);
        }

        multiSelectionBlock.updateTitle(autoCleanTitle());
        multiSelectionBlock.setSelectAll(tracker.getSelection().size() == numThreads);
    }

    /**
     * Returns null before the tracker exists. Otherwise it gives, for example, 2 followed by a
     * space and the localized thread-selected string.
     */
    private String autoCleanTitle() {
        if (tracker == null) return null;
        return tracker.getSelection().size() + " " + CCLocalizationManager.STR(R.string.Thread_Selected);
    }

    /**
     * Casts each row according to its holder type, which follows getItemViewType. Without
     * selection, thread rows bind in header mode with type -3 and their position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MailListThreadViewHolder && mDiffer.getCurrentList().get(position) != null) {
            CCThread thread = (CCThread) mDiffer.getCurrentList().get(position);
            if (shouldSelect) {
                ((MailListThreadViewHolder) holder).updateWithThread(thread,  tracker.isSelected("" + thread.tid));
            } else ((MailListThreadViewHolder) holder).updateWithThreadHeader(thread, -3, position, true);
        } else if (holder instanceof NewSearchAttachmentsViewHolder) {
            ((NewSearchAttachmentsViewHolder) holder).updateWithAttachments((ArrayList<CCAttachment>) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof ContactViewHolder) {
            ((ContactViewHolder) holder).updateWithContact((CCContact) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof SearchSectionViewHolder) {
            ((SearchSectionViewHolder) holder).updateWithSection((String) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof AttachmentViewHolder) {
            ((AttachmentViewHolder) holder).updateWithItem(mDiffer.getCurrentList().get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * Types 0 to 4 match getItemViewType. Any other type returns a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_mail_list_thread, parent, false);
            MailListThreadViewHolder threadViewHolder = new MailListThreadViewHolder(view, context);
            threadViewHolder.itemView.setOnLongClickListener( v -> {
                // Reports the row's tid only when a single-selection block exists, and consumes
                // the long click either way.
                if(singleSelectionBlock != null) singleSelectionBlock.updateSelection(threadViewHolder.activeThread().tid);
                return true;
            }
            );
            holder = threadViewHolder;
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_new_search_attachments, parent, false);
            holder = new NewSearchAttachmentsViewHolder(view, context);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_contact, parent, false);
            holder = new ContactViewHolder(view, context);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_search_section, parent, false);
            holder = new SearchSectionViewHolder(view);
        } else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_thread_attachment, parent, false);
            holder = new AttachmentViewHolder(view);
        }

        return holder;
    }

    /**
     * The check order decides the type: thread 0, ArrayList (an attachment group) 1, contact 2,
     * String (a section title) 3, and anything else, such as a single attachment, 4. The value
     * from super is discarded.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        Object obj = mDiffer.getCurrentList().get(position);
        if (obj instanceof CCThread) {
            return 0;
        } else if (obj instanceof ArrayList) {
            return 1;
        } else if (obj instanceof CCContact) {
            return 2;
        } else if (obj instanceof String) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Rebuilds threadCache, and numThreads when the list is non-null, before diffing. The diff
     * itself is posted to the main thread. A null list empties the cache and the display.
     */
    public void submitList(ArrayList o) {
        threadCache.clear();
        if (o != null) {
            int num = 0;

            for(Object object : o) {
                if (object instanceof CCThread) {
                    threadCache.put(((CCThread) object).tid, object);
                    num++;
                }
            }

            numThreads = num;
            if (multiSelectionBlock!=null)multiSelectionBlock.setSelectAll(tracker.getSelection().size() == numThreads);
        }
        Executor.executeOnMainThread(() -> mDiffer.submitList(o));
    }

    public Object getItem(int index) {
        return CCNullSafety.getList(mDiffer.getCurrentList(), index);
    }

    /**
     * Sorts newest first by comparing the second item's time with the first's. For example, times
     * 5 and 9 put the 9 first. Items other than threads and attachments get 0.
     */
    private void sortItems(UniqueArray a) {
        a.sortUsingComparator((a1, a2) -> Double.compare(receivedTimeForItem(a2), receivedTimeForItem(a1)));
    }

    private double receivedTimeForItem(Object a) {
        if (a instanceof CCThread) {
            return ((CCThread) a).receivedTime();
        } else if (a instanceof CCAttachment) {
            return ((CCAttachment) a).receivedTime();
        }

        return 0;
    }

    /**
     * Runs on the serial executor. If a reload is already in progress, it only sets needsReload,
     * which reloadData checks when it finishes. Otherwise it uses the generation block if set,
     * shows an empty list for a blank term, or runs generate.
     */
    private void refresh() {
        executor.executeAsync(() -> {
            synchronized (this) {
                if (isReloading) {
                    needsReload = true;
                    return;
                }

                isReloading = true;
                needsReload = false;
            }

            if (generationBlock != null) {
                generatedItems = generationBlock.call();
                reloadData();
                return;
            }

            if (activeTerm == null || activeTerm.length() <= 0) {
                generatedItems = CCNullSafety.newList();
                activeDict = null;
                setActiveTaskId(null);
                reloadData();
                return;
            }

            generate(activeTerm, activeSession, (list1, term, session) -> {
                // Stores results only when term and session still match the current input.
                // reloadData runs in every case, because it is what clears isReloading.
                if (CCNullSafety.nullOrEquals(term, activeTerm) && CCNullSafety.nullOrEquals(session, activeSession)) generatedItems = list1;
                reloadData();
            });
        });
    }

    @SuppressWarnings({"unchecked"})
    private void generate(String term, CCSearchRefreshCompletionBlock completionBlock) {
        generate(term, null, completionBlock);
    }

    /**
     * Queues a job on the serial executor that collects items for searchType, sorts them and posts
     * completionBlock to the main thread with the term and session. If an exception is thrown, the
     * block receives an empty list, so the reload chain still ends.
     */
    @SuppressWarnings({"unchecked"})
    private void generate(String term, String session, CCSearchRefreshCompletionBlock completionBlock) {
        executor.executeAsync(() -> {
            try {
                UniqueArray a = new UniqueArray();

                if (searchType == CCSearchType.SEARCH_EMAILS) {
                    ConcurrentHashMap dict = new ConcurrentHashMap();
                    dict.put("any", CCNullSafety.newList(term));

                    // A changed dictionary clears the task id, because a task for the old
                    // dictionary no longer matches this search.
                    if (!CCNullSafety.nullOrEquals(activeDict, dict)) setActiveTaskId(null);
                    activeDict = dict;

                    a.addAll(CCNullSafety.newList(CanaryCoreThreadCache.kThreads().populateThreadsIdsForSearchDictionary(dict).toArray()));
                    sortItems(a);
                    Executor.executeOnMainThread(() -> completionBlock.call(a.ordered, term, session));
                } else if (searchType == CCSearchType.SEARCH_ATTACHMENTS) {
                    activeDict = null;
                    setActiveTaskId(null);
                    a.addAll(CanaryCoreAttachmentCache.kFiles().attachmentsForTerm(term));
                    a.addAll(CanaryCoreAttachmentCache.kFiles().attachmentsForSender(term));
                    sortItems(a);
                    Executor.executeOnMainThread(() -> completionBlock.call(a.ordered, term, session));
                } else if (searchType == CCSearchType.SEARCH_CONTACTS) {
                    activeDict = null;
                    setActiveTaskId(null);
                    a.addAll(CanaryCoreContactManager.kContacts().orderedContactsForSearchTerm(term).iterable());
                    sortItems(a);
                    Executor.executeOnMainThread(()-> completionBlock.call(a.ordered, term, session));
                } else if (searchType == CCSearchType.NEW_SEARCH) {
                    activeDict = null;
                    // Without a session, attachments matching the term are included. Sender
                    // matches are always added, scoped to the session.
                    if (session == null) a.addAll(CanaryCoreAttachmentCache.kFiles().attachmentsForTerm(term));
                    a.addAll(CanaryCoreAttachmentCache.kFiles().attachmentsForSender(term, session));
                    sortItems(a);

                    // The attachments are taken out here, so the threads found next are gathered
                    // separately.
                    ArrayList attachments = a.popAll();

                    ConcurrentHashMap dict = new ConcurrentHashMap();
                    dict.put("any", CCNullSafety.newList(term));

                    if (!CCNullSafety.nullOrEquals(activeDict, dict)) setActiveTaskId(null);
                    activeDict = dict;

                    a.addAll(CCNullSafety.newList(CanaryCoreThreadCache.kThreads().populateThreadsIdsForSearchDictionary(dict, session).toArray()));
                    sortItems(a);

                    ArrayList resultArray = new ArrayList();
                    // The attachment list is added as one element even when empty, but the Files
                    // header only when it has items. For example, 2 files and 3 threads give
                    // Files, [f1, f2], Emails, t1, t2, t3.
                    if (attachments != null && !attachments.isEmpty()) resultArray.add(CCLocalizationManager.STR(R.string.Files));
                    resultArray.add(attachments);

                    if (a.size() > 0) resultArray.add(CCLocalizationManager.STR(R.string.Emails));
                    resultArray.addAll(a.ordered);

                    Executor.executeOnMainThread(() -> completionBlock.call(resultArray, term, session));
                } else {
                    activeDict = null;
                    setActiveTaskId(null);
                    Executor.executeOnMainThread(() -> completionBlock.call(a.ordered, term, session));
                }
            } catch (Exception e) {
                e.printStackTrace();
                activeDict = null;
                setActiveTaskId(null);
                Executor.executeOnMainThread(() -> completionBlock.call(CCNullSafety.newList(), term, session));
            }
        });
    }

    @SuppressWarnings({"unchecked"})
    public void reloadData() {
        if (searchType != lastSearchType) submitList(null);
        lastSearchType = searchType;
        submitList(cleanItems(generatedItems));

        synchronized (this) {
            isReloading = false;
            if (needsReload) {
                needsReload = false;
                refresh();
            }
        }
    }

    /**
     * Stops timer updates, so generated lists never start online or recent searches.
     */
    public void refresh(CCSearchGenerationBlock blk) {
        CanaryCoreDrawingManager.kTimer().unregisterUpdateDelegate(this);
        generationBlock = blk;
        refresh();
    }

    public void refresh(final String term, final CCSearchType type) {
        refresh(term, type, null);
    }

    /**
     * Resetting lastChanged restarts the wait that update applies before searching online.
     */
    public void refresh(String term, CCSearchType type, String from) {
        activeTerm = term;
        searchType = type;
        lastChanged = CanaryCoreSnoozeManager.kSystemTime();
        activeSession = from;
        refresh();
    }

    @Override
    public void update(double dt) {
        if (!searchesOnline) return;

        accumDt += dt;
        if (accumDt <= 1) return;
        accumDt = 0;

        if (CanaryCoreSnoozeManager.kSystemTime() - lastChanged > 1 && activeDict != null && !CCNullSafety.nullOrEquals(activeTerm, lastActiveTerm)) CanaryCoreSearchManager.kSearcher().addRecentSearch(activeTerm);
        if (CanaryCoreSnoozeManager.kSystemTime() - lastChanged > 1 && activeDict != null && (!CCNullSafety.nullOrEquals(activeTerm, lastActiveTerm) || !CCNullSafety.nullOrEquals(activeSession, lastActiveSession))) ParallelExecutor.kAsync().executeAsync(this::searchOnline);
    }

    /**
     * Records the term and session first, so the next update does not start the search again. Its
     * callback stores the task id, reloads, and passes the id to the follower.
     */
    private void searchOnline() {
        lastActiveTerm = activeTerm;
        lastActiveSession = activeSession;
        showProgress();
        CanaryCoreSearchManager.kSearcher().searcher = this;
        CanaryCoreSearchManager.kSearcher().search(activeDict, CanaryCoreAccountsManager.kAccounts().accountForUsername(activeSession), (list, taskId) -> {
            setActiveTaskId(taskId);
            reloadData();
            if (follower != null) {
                follower.activeTaskId = taskId;
                follower.reloadData();
            }
        });
    }

    /**
     * Keeps the active manager's task id equal to this adapter's.
     */
    private void setActiveTaskId(String value) {
        CanaryCoreActiveManager.kCore().setActiveTaskId(value);
        activeTaskId = value;
    }

    public void showProgress() {
        Executor.executeOnMainThread(() -> {
            if (progressBar == null) return;
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        });
    }

    public void hideProgress() {
        Executor.executeOnMainThread(() -> {
            if (progressBar == null) return;
            progressBar.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Sets the bar to a 0 to 100 scale and hides it until a search shows progress.
     */
    public void setProgressBar(LinearProgressIndicator progressBar) {
        this.progressBar = progressBar;

        progressBar.setMin(0);
        progressBar.setMax(100);

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * value is a fraction of the maximum; for example, 0.25 sets the bar to 25.
     */
    public void updateProgress(float value) {
        Executor.executeOnMainThread(() -> {
            if (progressBar == null) return;
            progressBar.setIndeterminate(false);
            progressBar.setProgress((int) (value * progressBar.getMax()));
        });
    }

    /**
     * Only a task whose uid matches activeTaskId moves this bar. The follower always receives the
     * task and checks it against its own id.
     */
    public void taskDidProgress(CCSearchTask task) {
        if (CCNullSafety.nullOrEquals(task.uid, activeTaskId)) updateProgress(task.getProgress());
        if (follower != null) follower.taskDidProgress(task);
    }

    public void taskDidFinish(CCSearchTask task) {
        if (CCNullSafety.nullOrEquals(task.uid, activeTaskId)) hideProgress();
        if (follower != null) follower.taskDidFinish(task);
    }

    public void taskDidFinishSubtask(CCSearchTask task) {
        if (CCNullSafety.nullOrEquals(task.uid, activeTaskId)) updateProgress(task.getProgress());
        if (follower != null) follower.taskDidFinishSubtask(task);
    }

    /**
     * A null term makes refresh show an empty list and clear the task id. The same happens down
     * the follower chain.
     */
    public void clearSearch() {
        clearSearch(true);
    }

    public void clearSearch(boolean shouldReload) {
        refresh(null, CCSearchType.SEARCH_EMAILS);
        if (follower == null) return;
        follower.clearSearch(shouldReload);
    }

    @SuppressWarnings("unchecked")
    public void didFetchNewSearchedThreadsForFolder(CCFolder folder) {
        if (follower != null) follower.didFetchNewSearchedThreadsForFolder(folder);

        if (activeDict != null) {
            ArrayList originalItems = new ArrayList<>(mDiffer.getCurrentList());
            ArrayList attachments = new ArrayList();
            UniqueArray a = new UniqueArray();

            for (Object item : originalItems) {
                if (item instanceof ArrayList) {
                    attachments = (ArrayList) item;
                } else if (item instanceof CCThread) {
                    a.add((CCThread) item);
                }
            }

            ArrayList threads = folder.index.searchIndex.threadsForSearchDict(activeDict);

            if (threads != null) {
                for (CCThread thread : (ArrayList<CCThread>) threads) {
                    // Threads marked -100 are switched to type -3. Threads with no mids are
                    // skipped.
                    if (thread.activeType() == -100) thread.setActiveType(-3);
                    if (thread.mids.size() == 0) continue;
                    a.add(thread);
                }
            }

            sortItems(a);

            ArrayList resultArray = new ArrayList();
            if (!attachments.isEmpty()) resultArray.add("Files");
            resultArray.add(attachments);

            if (a.size() > 0) resultArray.add("Emails");
            resultArray.addAll(a.ordered);

            generatedItems = resultArray;
            reloadData();
        }
    }

    /**
     * This adapter stops its own online searches. The other adapter forwards task events here and
     * takes the searcher slot.
     */
    public void followAdapter(SearchAdapter adapter) {
        searchesOnline = false;
        adapter.follower = this;
        CanaryCoreSearchManager.kSearcher().searcher = adapter;
    }

    @SuppressWarnings("unchecked")
    private ArrayList cleanItems(ArrayList items) {
        ArrayList a = new ArrayList();

        if (items == null) return a;
        for (Object object : items) {
            if ((object instanceof CCThread)) {
                CCThread thread = (CCThread) object;
                if (thread.mids.size() == 0) continue;
                if (thread.snapshotForType(-3).rootHeader == null) continue;
            }

            a.add(object);
        }

        return a;
    }

    /**
     * Returns only the threads in the visible range, and an empty list before attachment. If an
     * exception stops the scan, the threads found so far are returned.
     */
    public ArrayList<CCThread> visibleThreadsForDataSource(Object source) {
        ArrayList<CCThread> threads = new ArrayList<>();
        if(mRecyclerView==null) return CCNullSafety.newList();

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

        if (firstVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == RecyclerView.NO_POSITION) return threads;
        try {
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                Object obj = CCNullSafety.getList(mDiffer.getCurrentList(), i);
                if (obj instanceof CCThread) threads.add((CCThread) obj);
            }
        } catch (Exception e) {
            return threads;
        }

        return threads;
    }

    public void clearSelectionForDataSource(Object source) {
        resetTracker();
    }

    /**
     * Iterates over a copy of the synchronized list and parses each key back into a tid for the
     * cache lookup.
     */
    public ArrayList<CCThread> selectedThreadsForDataSource(Object source) {
        ArrayList<CCThread> threads = new ArrayList<>();
        for (String tid : new ArrayList<>(selectedItems)) {
            if (tid == null) continue;
            CCNullSafety.putList(threads, CanaryCoreThreadCache.kThreads().threadForTid(Long.parseLong(tid)));
        }

        return threads;
    }

    /**
     * Posted so the selection applies after pending layout work.
     */
    public void selectThread(long tid) {
        mRecyclerView.post(() -> tracker.select("" + tid));
    }

    /**
     * Keys are thread ids as strings. Rows of other kinds get "", which the selection predicate
     * rejects.
     */
    public class SearchListItemKeyProvider extends ItemKeyProvider<String> {

        SearchListItemKeyProvider(int scope) {
            super(scope);
        }

        @NonNull
        @Override
        public String getKey(int position) {
            Object object = mDiffer.getCurrentList().get(position);
            if (object instanceof CCThread) {
                return "" + ((CCThread) object).tid;
            } else if (object instanceof CCSession) {
                return "" + ((CCSection) object).title;
            }
            return "";
        }

        @Override
        public int getPosition(@NonNull String key) {
            if (!StringUtil.isNumeric(key.trim())) return -1;
            CCThread thread = (CCThread) threadCache.get(Long.parseLong(key));
            if (thread == null) return -1;
            return mDiffer.getCurrentList().indexOf(thread);
        }
    }

    /**
     * Only thread rows return item details, so touch-driven selection can start only on those
     * rows.
     */
    public class SearchListItemDetailsLookup extends ItemDetailsLookup<String> {

        @Override
        public ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view == null) return null;

            if (mRecyclerView.getChildViewHolder(view) instanceof MailListThreadViewHolder) {
                return ((MailListThreadViewHolder) mRecyclerView.getChildViewHolder(view)).getItemDetails();
            }

            return null;
        }
    }

}
