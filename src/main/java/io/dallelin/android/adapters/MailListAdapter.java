/*
 * Shows a mixed list of mail threads, section headers and two kinds of card rows in a
 * RecyclerView, and manages multi-selection of the thread rows. submitList rebuilds a
 * tid-to-thread cache and thread count, decides whether every row must be rebound, and hands the
 * list to an AsyncListDiffer. Each committed list runs updateDisplayInfo, which copies the list
 * and active folder into the shared CCMailTableDataSource on the view model's refresh queue and
 * clears the rebind flag. onAttachedToRecyclerView builds a SelectionTracker keyed by thread id
 * strings, adds scroll listeners that auto-select threads when the auto-cleaner is on, and
 * registers notification observers. submitList and the selection methods read mRecyclerView and
 * tracker without null checks, so attachment has to happen before them.
 */
package io.dallelin.android.adapters;

import Importance.CanaryCoreImportanceManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreThreadCache;

import classes.CCMailTableDataSource;
import classes.CCMailTableSelectionSource;
import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.fragments.MailListFragment;
import io.dallelin.android.holders.FeatureCardsViewHolder;
import io.dallelin.android.holders.InboxCopilotViewHolder;
import io.dallelin.android.holders.MailListSectionViewHolder;
import io.dallelin.android.holders.MailListThreadViewHolder;
import io.dallelin.android.models.MailListViewModel;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreGlobalActionsManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.jsoup.internal.StringUtil;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;

/**
 * Also acts as the selection source for its CCMailTableDataSource, which asks it for the selected
 * and visible threads and to clear the selection.
 */
public class MailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CCMailTableSelectionSource {
	public static final int kMailListTypeThread = 0;
	public static final int kMailListTypeHeader = 1;
	public static final int kMailListTypeFeatures = 3;
	public static final int kMailListTypeCopilot = 4;
	/**
	 * How many rows past the fully visible edge are checked while scrolling; with the last fully
	 * visible row at 10, the downward check covers rows 7 through 10.
	 */
	public static final int ScrollWindowCheckSize = 3;
	Context context;
	private final MailListFragment fragment;
	private final MailListViewModel viewModel;
	private final Observer mailListObserver;
	MultiSelectionBlock multiSelectionBlock;
	public CCMailTableDataSource data;
	boolean needsScrollToTop = false;
	/**
	 * Selected tracker keys in the order they were selected, kept in step by the tracker observer;
	 * selectedThreadsForDataSource copies it before iterating.
	 */
	List<String> selectedItems = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Keys the user deselected, so scroll auto-selection does not pick them again; emptied only
	 * when autoSelectBulkMail finds the auto-cleaner off.
	 */
	HashSet<String> deselected = new HashSet<String>();
	/**
	 * While true, areContentsTheSame reports every row as changed. submitList sets it and
	 * updateDisplayInfo clears it after the list is committed.
	 */
	boolean shouldReloadVisibleRows = false;
	/**
	 * Core refreshModseq at the last commit; submitList forces a full rebind when the core value
	 * has moved on.
	 */
	private int renderedModseq = 0;
	RecyclerView mRecyclerView;
	SelectionTracker<String> tracker;
	/**
	 * Maps tid to thread for the most recently submitted list, which can be ahead of the differ's
	 * current list until the diff commits; the key provider uses it to turn keys into positions.
	 */
	private Map threadCache;
	/**
	 * Thread count of the last non-null submitted list, compared with the selection size to drive
	 * the select-all state.
	 */
	private int numThreads = 0;
	public boolean isSwiping;
	/**
	 * Set when the pinned header's collapse icon is tapped so the next diff rebinds that header;
	 * cleared when the pinned header is bound again.
	 */
	private boolean pinSectionChanged;
	/**
	 * Held so the auto-cleaner observer can be removed on detach.
	 */
	private Observer observer;

	/**
	 * Rows count as the same item when equals holds; whether their contents changed depends on the
	 * item type.
	 */
	private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
		@Override
		public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
			// force a rebind of every row if this is flagged
			if (MailListAdapter.this.shouldReloadVisibleRows) {
				return false;
			}

			// Check if it's a CCThread item
			if (oldItem instanceof CCThread && newItem instanceof CCThread) {
				CCThread oldThread = (CCThread) oldItem;
				CCThread newThread = (CCThread) newItem;
				// For the same tid, a row is current only when the modseq last rendered on the old
				// item matches the new item's modseq(). Threads with different tids fall through
				// to equals.
				if (oldThread.tid == newThread.tid) {
					return oldThread.lastRenderedModseq == newThread.modseq();
				}
			}

			if (oldItem instanceof CCSection && newItem instanceof CCSection) {
				CCSection oldSection = (CCSection) oldItem;
				CCSection newSection = (CCSection) newItem;
				// If either header is the localized Pinned title, a pending collapse toggle marks
				// it changed even when the titles match.
				if (oldSection.title.equalsIgnoreCase(CCLocalizationManager.STR(LocalStrings.Pinned)) || newSection.title.equalsIgnoreCase(CCLocalizationManager.STR(LocalStrings.Pinned))) {
					return oldSection.title.equals(newSection.title) && !MailListAdapter.this.pinSectionChanged;
				}

				return oldSection.title.equals(newSection.title);
			}

			// List items count as unchanged when they hold the same elements in any order.
			if (oldItem instanceof ArrayList && newItem instanceof ArrayList) {
				return CCNullSafety.compareListUnordered((ArrayList<?>) oldItem, (ArrayList<?>) newItem);
			}

			return oldItem.equals(newItem);
		}

		@Override
		public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
			return oldItem.equals(newItem);
		}
	};

	/**
	 * Computes diffs off the main thread; submitList and the list listener feed it and react to
	 * its commits.
	 */
	private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<Object>(this, DIFF_CALLBACK);

	public MailListAdapter(Context context, MultiSelectionBlock multiSelectionBlock, MailListFragment fragment, MailListViewModel viewModel) {
		super();

		this.fragment = fragment;
		this.viewModel = viewModel;

		// On a reload-visible-rows notification, resubmits the view model's current value on the
		// main thread and forces every row to rebind.
		this.mailListObserver = (o, arg) -> {
			Executor.executeOnMainThread(() -> {
				List<Object> list = viewModel.getLiveData().getValue();
				submitList(list, true);
			});
		};

		data = new CCMailTableDataSource();
		data.selectionSource = this;
		data.ignoreSections = true;

		this.context = context;
		this.multiSelectionBlock = multiSelectionBlock;
		this.threadCache = new ConcurrentHashMap();

		// Every committed list refreshes the data source; the direct call sets it up for the
		// initial empty list.
		mDiffer.addListListener((previousList, currentList) -> updateDisplayInfo());
		updateDisplayInfo();
	}

	/**
	 * Builds the multi-selection bar title, or returns null before the tracker exists. With the
	 * auto-cleaner off it reads like "3 " plus the Thread_Selected string. With it on and nothing
	 * selected, it says no bulk mail when the list is empty or the last row is fully visible (20
	 * items with row 19 fully shown), and otherwise asks the user to keep scrolling.
	 */
	private String autoCleanTitle() {
		if (tracker == null) {
			return null;
		}

		if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled()) {
			int selectedCount = tracker.getSelection().size();

			if (selectedCount > 0) {
				return "" + selectedCount + " " + CCLocalizationManager.STR(R.string.Thread_Selected);
			} else {
				if (mDiffer.getCurrentList().size() == 0) {
					return CCLocalizationManager.STR(R.string.No_Bulk_Mail_Found);
				}

				// if the last item is fully visible then there is no
				// more available bulk mail
				LinearLayoutManager layout = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
				int visibleIndex = layout.findLastCompletelyVisibleItemPosition();

				if (mDiffer.getCurrentList().size() - 1 == visibleIndex) {
					// there are no more to show
					return CCLocalizationManager.STR(R.string.No_Bulk_Mail_Found);
				} else {
					return CCLocalizationManager.STR(R.string.Keep_Scrolling);
				}
			}
		} else {
			return "" + tracker.getSelection().size() + " " + CCLocalizationManager.STR(R.string.Thread_Selected);
		}
	}

	/**
	 * Collects the tid key of every thread row in the current list, skipping headers and cards,
	 * and selects them all at once.
	 */
	private void autoSelectAllMail() {
		ArrayList<String> selectList = CCNullSafety.newList();

		for (var i = 0 ; i < mDiffer.getCurrentList().size() ; i++) {
			Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);

			if (object instanceof CCThread) {
				CCThread thread = (CCThread) object;
				selectList.add("" + thread.tid);
			}
		}

		// Selection runs in a posted runnable, after the current pass of the RecyclerView has
		// finished.
		mRecyclerView.post(() -> {
			tracker.setItemsSelected(selectList, true);
		});
	}

	/**
	 * Runs when the auto-cleaner setting changes. Turning it off forgets earlier deselections;
	 * turning it on selects every thread on screen that can be unsubscribed, from the first partly
	 * visible row to the last fully visible one.
	 */
	private void autoSelectBulkMail() {
		if (!CanaryCoreActiveManager.kCore().isAutoCleanerEnabled()) {
			deselected.clear();
			return;
		}

		LinearLayoutManager layout = (LinearLayoutManager) getRecyclerView().getLayoutManager();

		int min = layout.findFirstVisibleItemPosition();
		int max = layout.findLastCompletelyVisibleItemPosition();
		ArrayList<String> selectList = CCNullSafety.newList();

		// The i >= 0 test stops the loop at once when the layout reports no position (-1).
		for (var i = min ; (i <= max && i >= 0) ; i++) {
			Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);

			if (object instanceof CCThread) {
				CCThread thread = (CCThread) object;
				if (thread.canUnsubscribe()) {
					selectList.add("" + thread.tid);
				}
			}
		}

		mRecyclerView.post(() -> {
			tracker.setItemsSelected(selectList, true);
		});
	}

	/**
	 * Runs while scrolling down and selects unsubscribable threads near the bottom that the user
	 * has not deselected.
	 */
	private void autoSelectFromBottomIfNeeded() {
		LinearLayoutManager layout = (LinearLayoutManager) mRecyclerView.getLayoutManager();

		// Positions are read inside the posted runnable so they reflect the layout after the
		// scroll; the auto-cleaner is checked again because it may have changed by then.
		mRecyclerView.post(() -> {
			int visibleIndex = layout.findLastCompletelyVisibleItemPosition();

			// we always want to check the bottom 3 rows, so run that logic here
			int min = Math.max(0, (visibleIndex - ScrollWindowCheckSize));

			for (var i = min ; i <= visibleIndex ; i++) {
				Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);

				if (object instanceof CCThread) {
					CCThread thread = (CCThread) object;
					String key = "" + thread.tid;
					if (tracker.isSelected(key) == false) {
						if (thread.canUnsubscribe()) {
							if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() && !isDeselected(key)) {
								tracker.select(key);
							}
						}
					}
				}
			}

			multiSelectionBlock.updateTitle(autoCleanTitle());
		});
	}

	/**
	 * Runs while scrolling up, or on scroll callbacks with no vertical movement, and does the same
	 * selection near the top of the screen.
	 */
	private void autoSelectFromTopIfNeeded() {
		LinearLayoutManager layout = (LinearLayoutManager) mRecyclerView.getLayoutManager();

		mRecyclerView.post(() -> {
			int visibleIndex = layout.findFirstCompletelyVisibleItemPosition();

			// we always want to check the top 3 rows, so run that logic here
			int min = Math.min((mDiffer.getCurrentList().size() - 1), (visibleIndex + ScrollWindowCheckSize));

			// reversed because we are coming from the top to make sure any overflow enumerates correctly
			for (var i = min ; i >= visibleIndex ; i--) {
				Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);

				if (object instanceof CCThread) {
					CCThread thread = (CCThread) object;
					String key = "" + thread.tid;
					if (tracker.isSelected(key) == false) {
						if (thread.canUnsubscribe()) {
							if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() && !isDeselected(key)) {
								tracker.select(key);
							}
						}
					}
				}
			}

			multiSelectionBlock.updateTitle(autoCleanTitle());
		});
	}

	/**
	 * Falls back to the fragment's RecyclerView before the adapter has been attached.
	 */
	private RecyclerView getRecyclerView() {
		if (mRecyclerView != null) {
			return mRecyclerView;
		}

		return fragment.outlets.recyclerview;
	}

	private boolean isDeselected(String trimmed) {
		return deselected.contains(trimmed);
	}

	/**
	 * Editing mode stays on while the auto-cleaner is enabled or anything is selected. Select-all
	 * is shown as set when the selection size equals numThreads, which includes an empty selection
	 * over a list with no threads.
	 */
	private void updateEditing() {
		if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() || tracker.getSelection().size() > 0) {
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
	 * The data source argument is ignored; the whole selection is cleared.
	 */
	@Override
	public void clearSelectionForDataSource(@Nullable Object dataSource) {
		resetTracker();
	}

	public Object getItem(int position) {
		return CCNullSafety.getList(mDiffer.getCurrentList(), position);
	}

	@Override
	public int getItemCount() {
		return mDiffer.getCurrentList().size();
	}

	/**
	 * The id is the row position, so it changes whenever rows move.
	 */
	@Override
	public long getItemId(int position) {
		return new Long(position);
	}

	/**
	 * Threads and headers map by class. The string "Important" gives the copilot card and any
	 * other string a feature card, and any other object also falls back to the copilot type.
	 */
	@Override
	public int getItemViewType(int position) {
		super.getItemViewType(position);
		Object object = CCNullSafety.getList(mDiffer.getCurrentList(), position);

		if (object instanceof CCThread) {
			return kMailListTypeThread;
		} else if (object instanceof CCSection) {
			return kMailListTypeHeader;
		} else if (object instanceof String) {
			if (((String) object).equals("Important")) {
				return kMailListTypeCopilot;
			} else {
				return kMailListTypeFeatures;
			}
		}

		return kMailListTypeCopilot;
	}

	public List getItems() {
		return mDiffer.getCurrentList();
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		mRecyclerView = recyclerView;
		// Only numeric keys, which are thread tids, can change state and none while a swipe is in
		// progress; only rows of thread type can be selected by position, so headers and cards
		// never join the selection.
		tracker = new SelectionTracker.Builder<>("mySelectionTracker", mRecyclerView, new MailListItemKeyProvider(0), new MailListItemDetailsLookup(), StorageStrategy.createStringStorage()).withSelectionPredicate(new SelectionTracker.SelectionPredicate<String>() {
			@Override
			public boolean canSelectMultiple() {
				return true;
			}

			@Override
			public boolean canSetStateForKey(@NonNull String key, boolean nextState) {
				return StringUtil.isNumeric(key) && !isSwiping;
			}

			@Override
			public boolean canSetStateAtPosition(int position, boolean nextState) {
				return getItemViewType(position) == kMailListTypeThread;
			}
		}).build();

		// Keeps selectedItems and deselected in step with the tracker and refreshes the editing
		// state and title after every change.
		tracker.addObserver(new SelectionTracker.SelectionObserver() {
			@Override
			public void onItemStateChanged(@NonNull Object key, boolean selected) {
				super.onItemStateChanged(key, selected);

				if (key != null && key instanceof String) {
					if (selected) {
						if (!selectedItems.contains(key)) {
							CCNullSafety.putList(selectedItems, key);
						}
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
		});

		// Each scroll runs auto-selection in the direction of movement, then lets the data source
		// load more local threads when the bottom is near.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled()) {
					if (dy > 0) {
						autoSelectFromBottomIfNeeded();
					} else {
						autoSelectFromTopIfNeeded();
					}
				}

				synchronizeLocallyIfNeeded();
			}
		});

		// The notification observers reach the adapter only through this weak reference, so they
		// do not keep it alive themselves.
		var ref = new WeakReference(MailListAdapter.this);
		observer = (o, arg) -> Executor.executeOnMainThread(() -> {
			((MailListAdapter) ref.get()).updateEditing();
			((MailListAdapter) ref.get()).autoSelectBulkMail();
		});

		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.AutoCleanerDidChange, observer);
		// A true argument selects every thread and false clears the selection; arguments of any
		// other type are ignored.
		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.SelectAllMail, (o, arg) -> Executor.executeOnMainThread(() -> {
			if (arg instanceof Boolean) {
				Boolean value = (Boolean) arg;
				if (value) {
					((MailListAdapter) ref.get()).autoSelectAllMail();
				} else {
					((MailListAdapter) ref.get()).resetTracker();
				}
			}
		}));

		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.mailListReloadVisibleRows, mailListObserver);
	}

	/**
	 * Binds by holder type and reads the item at the same position, so the holder created for a
	 * type must match the item there.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof MailListSectionViewHolder) {
			MailListSectionViewHolder sectionHolder = (MailListSectionViewHolder) holder;
			CCSection section = (CCSection) mDiffer.getCurrentList().get(position);
			sectionHolder.updateWithSection(section);
			if (CCNullSafety.nullSafeEqualsIgnoreCase(section.title, CCLocalizationManager.STR(LocalStrings.Pinned))) {
				// Binding the pinned header clears the pending toggle; the tap listener flips the
				// stored collapse preference, marks the header changed and asks the views to
				// refresh so the list is rebuilt.
				pinSectionChanged = false;
				sectionHolder.setCollapsibleIconClickListener(v -> {
					CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(CanaryCorePreferencesManager.KEY_PREFS_PINNED_SECTION);
					pinSectionChanged = true;
					CanaryCoreViewManager.kViews().refreshMailSelectionView();
					CanaryCoreViewManager.kViews().refreshViewsIfNeeded();
				});
			}
		} else if (holder instanceof MailListThreadViewHolder) {
			MailListThreadViewHolder threadHolder = (MailListThreadViewHolder) holder;
			CCThread thread = (CCThread) mDiffer.getCurrentList().get(position);
			// The selected state comes from the tracker using the same tid string the key provider
			// returns.
			threadHolder.updateWithThread(thread, tracker.isSelected("" + thread.tid));
		} else if (holder instanceof FeatureCardsViewHolder) {
			FeatureCardsViewHolder featureCard = (FeatureCardsViewHolder) holder;
			featureCard.updateWithFeatures();
		} else {
			InboxCopilotViewHolder copilotCard = (InboxCopilotViewHolder) holder;
			copilotCard.updateWithItems(CanaryCoreImportanceManager.kImportance().importantCacheItems());
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Unknown view types get the copilot layout, matching the fallback in getItemViewType.
		if (viewType == kMailListTypeHeader) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_mail_list_section, parent, false);
			return new MailListSectionViewHolder(view);
		} else if (viewType == kMailListTypeThread) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_mail_list_thread, parent, false);
			return new MailListThreadViewHolder(view, context);
		} else if (viewType == kMailListTypeFeatures) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_inbox_feature_card, parent, false);
			return new FeatureCardsViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_inbox_copilot, parent, false);
			return new InboxCopilotViewHolder(view);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		// Removes the auto-cleaner and reload observers registered in onAttachedToRecyclerView.
		CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.AutoCleanerDidChange, observer);
		CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.mailListReloadVisibleRows, mailListObserver);
		super.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);

		// Thread rows listen for changes only while on screen; the detach callback unregisters
		// what is registered here.
		if (holder instanceof MailListThreadViewHolder) {
			MailListThreadViewHolder threadHolder = (MailListThreadViewHolder) holder;
			threadHolder.registerObserver();
		}
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);

		if (holder instanceof MailListThreadViewHolder) {
			MailListThreadViewHolder threadHolder = (MailListThreadViewHolder) holder;
			threadHolder.unregisterObserver();
		}
	}

	public void removeItem(int index) {

	}

	/**
	 * Copies the current list, drops every thread row with this tid and resubmits without a forced
	 * rebind; nothing is submitted when no row matched.
	 */
	public void removeThreadImmediately(@Nullable CCThread thread) {
		if (thread == null) {
			return;
		}

		List list = new ArrayList(mDiffer.getCurrentList());

		if (list.removeIf(item -> item instanceof CCThread && ((CCThread) item).tid == thread.tid)) {
			submitList(list, false);
		}
	}

	/**
	 * Clears both the tracker and the mirrored key list.
	 */
	public void resetTracker() {
		tracker.clearSelection();
		selectedItems.clear();
	}

	public void restoreItem(int index) {
	}

	/**
	 * Each selected key is parsed as a tid and looked up in the global thread cache, not in this
	 * adapter's list, so selected threads that have scrolled out of the list are still returned.
	 */
	@Override
	public ArrayList<CCThread> selectedThreadsForDataSource(@Nullable Object dataSource) {
		ArrayList<CCThread> threads = new ArrayList<>();

		for (String key : new ArrayList<String>(selectedItems)) {
			if (key != null) {
				CCNullSafety.putList(threads, CanaryCoreThreadCache.kThreads().threadForTid(Long.parseLong(key)));
			}
		}

		return threads;
	}

	/**
	 * Prepares adapter state for a new list and then hands it to the differ on the main thread.
	 */
	public void submitList(List<Object> items, boolean shouldReVisitVisibleRows) {
		CCLog.v("[MailList]", "Showing " + (items != null ? items.size() : 0) + " threads");

		// When the list is already at the top, the commit will scroll back to the top so that new
		// rows arriving above stay in view.
		if (!mRecyclerView.canScrollVertically(-1)) {
			needsScrollToTop = true;
		}

		// The thread cache and count are rebuilt from the new list before the differ commits it.
		threadCache.clear();
		if (items != null) {
			int count = 0;
			for (Object i : items) {
				if (i instanceof CCThread) {
					count++;
					threadCache.put(((CCThread) i).tid, i);
				}
			}

			numThreads = count;
			multiSelectionBlock.setSelectAll(tracker.getSelection().size() == numThreads);
		}

		// The flag is only ever set here and cleared by updateDisplayInfo; it is set when forced,
		// when the displayed folder is no longer active, or when the core refreshModseq differs
		// from the last committed one.
		shouldReloadVisibleRows = shouldReloadVisibleRows || shouldReVisitVisibleRows || !CanaryCoreActiveManager.kCore().isFolderActive(data.displayedFolder) || renderedModseq != CanaryCoreActiveManager.kCore().refreshModseq;

		Executor.executeOnMainThread(() -> {
			// An empty or null list submits null to the differ, which clears every row.
			if (items == null || items.size() == 0) {
				mDiffer.submitList(null);
			} else {
				mDiffer.submitList(items);
			}
		});
	}

	/**
	 * Plain view model updates are observed only while the fragment's view exists and do not force
	 * a full rebind.
	 */
	public void subscribeToUI() {
		viewModel.getLiveData().observe(fragment.getViewLifecycleOwner(), items -> {
			submitList(items, false);
		});
	}

	/**
	 * Asks the data source whether the last fully visible row is close enough to the end to load
	 * more, and if so synchronizes the displayed folder locally.
	 */
	public void synchronizeLocallyIfNeeded() {
		LinearLayoutManager layout = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		int visibleIndex = layout.findLastCompletelyVisibleItemPosition();

		if (data.shouldSynchronizeLocallyForIndex(visibleIndex)) {
			if (data.displayedFolder != null) {
				data.displayedFolder.synchronizeLocally();
			}
		}
	}

	/**
	 * Runs after each committed list on the view model's refresh queue, publishes the data source
	 * to the global actions manager, and scrolls to the top on the main thread if needed.
	 */
	public void updateDisplayInfo() {
		viewModel.runOnRefreshQueue(() -> {
			data.displayedHeaders = mDiffer.getCurrentList();
			data.displayedThreadType = CanaryCoreActiveManager.kCore().activeThreadType();
			data.displayedFolderType = CanaryCoreActiveManager.kCore().activeFolderType();

			// Checked before displayedFolder is replaced, so it compares the folder that was shown
			// with the currently active one.
			boolean folderWasSwitched = !CanaryCoreActiveManager.kCore().isFolderActive(data.displayedFolder);

			CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
				data.displayedModseq = folder.modseq();
				data.displayedFolder = folder;
			}, () -> {
				// With no active folder the modseq is set to -1 and the folder to null.
				data.displayedModseq = -1;
				data.displayedFolder = null;
			});

			CanaryCoreGlobalActionsManager.kActions().dataSource = data;

			// Resetting here ends the full-rebind period that submitList started and records which
			// refreshModseq has been rendered.
			shouldReloadVisibleRows = false;
			renderedModseq = CanaryCoreActiveManager.kCore().refreshModseq;

			Executor.executeOnMainThread(() -> {
				if (mRecyclerView != null && (folderWasSwitched || needsScrollToTop)) {
					LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
					llm.scrollToPosition(0);

					needsScrollToTop = false;
				}
			});
		});
	}

	/**
	 * Returns the thread rows currently on screen, partly visible ones included, and leaves out
	 * headers and cards.
	 */
	@Override
	public ArrayList<CCThread> visibleThreadsForDataSource(@Nullable Object dataSource) {
		ArrayList<CCThread> threads = new ArrayList();

		if (mRecyclerView == null) {
			return CCNullSafety.newList();
		}

		LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
		int firstItem = layoutManager.findFirstVisibleItemPosition();
		int lastItem = layoutManager.findLastVisibleItemPosition();

		// No laid-out rows gives an empty list; a failure during the lookup returns the threads
		// found so far.
		if (firstItem == RecyclerView.NO_POSITION || lastItem == RecyclerView.NO_POSITION) {
			return threads;
		}

		for (int i = firstItem ; i <= lastItem ; i++) {
			try {
				Object object = CCNullSafety.getList(mDiffer.getCurrentList(), i);
				if (object instanceof CCThread) {
					threads.add((CCThread) object);
				}
			} catch (Exception e) {
				return threads;
			}
		}

		return threads;
	}

	/**
	 * Maps rows to tracker keys: a thread row's key is its tid as a string, and other rows get the
	 * empty string.
	 */
	public class MailListItemKeyProvider extends ItemKeyProvider<String> {
		MailListItemKeyProvider(int scope) {
			super(scope);
		}

		@Override
		public String getKey(int position) {
			Object object = mDiffer.getCurrentList().get(position);

			if (object instanceof CCThread) {
				CCThread thread = (CCThread) object;
				return "" + thread.tid;
			}

			if (object instanceof CCSession) {
				CCSection section = (CCSection) object;
				return "" + section.title;
			}

			return "";
		}

		/**
		 * Reverses the mapping through threadCache; key "42" finds thread 42 and returns its index
		 * in the current list. Non-numeric keys, unknown tids and threads not yet in the committed
		 * list give -1.
		 */
		@Override
		public int getPosition(@NonNull String key) {
			if (!StringUtil.isNumeric(key.trim())) {
				return -1;
			}

			CCThread thread = (CCThread) threadCache.get(Long.parseLong(key));
			if (thread != null) {
				return mDiffer.getCurrentList().indexOf(thread);
			}
			return -1;
		}
	}

	/**
	 * Finds the row under a touch and returns its holder's item details; the result is null when
	 * no row is under the touch point, and any holder that is not a thread, header or feature card
	 * is treated as the copilot card.
	 */
	public class MailListItemDetailsLookup extends ItemDetailsLookup<String> {
		@Nullable
		@Override
		public ItemDetails<String> getItemDetails(@NonNull MotionEvent motionEvent) {
			View view = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
			if (view == null) {
				return null;
			}

			if (mRecyclerView.getChildViewHolder(view) instanceof MailListThreadViewHolder) {
				MailListThreadViewHolder holder = (MailListThreadViewHolder) mRecyclerView.getChildViewHolder(view);
				return holder.getItemDetails();
			}

			if (mRecyclerView.getChildViewHolder(view) instanceof MailListSectionViewHolder) {
				MailListSectionViewHolder holder = (MailListSectionViewHolder) mRecyclerView.getChildViewHolder(view);
				return holder.getItemDetails();
			}

			if (mRecyclerView.getChildViewHolder(view) instanceof FeatureCardsViewHolder) {
				FeatureCardsViewHolder holder = (FeatureCardsViewHolder) mRecyclerView.getChildViewHolder(view);
				return holder.getItemDetails();
			}

			InboxCopilotViewHolder holder = (InboxCopilotViewHolder) mRecyclerView.getChildViewHolder(view);
			return holder.getItemDetails();
		}
	}
}
