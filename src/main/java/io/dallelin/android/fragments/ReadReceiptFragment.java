/*
 * Shows the history of tracked sent messages whose headers are still in the header cache, and
 * opens the matching thread when a row is tapped. refresh builds the list and advances the
 * tracker's last-tracked time. onCreateView runs refresh before handing the list to the adapter,
 * and onReceiptClick reads the same list to resolve the tapped position.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ReadReceiptsAdapter;
import io.dallelin.android.databinding.FragmentReadReceiptBinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCThread;

import shared.CCAnalyticsManager;

/**
 * Fragment to display read receipts for sent messages
 */
public class ReadReceiptFragment extends CCFragment implements ReadReceiptsAdapter.ReceiptOnClickListener {

    // MARK: Interface

    private FragmentReadReceiptBinding outlets;

    // MARK: Data

    private List<CCTrackingStruct> trackingItems;

    /**
     * Calls refresh before the adapter is created, so trackingItems is non-null when it is
     * submitted; the adapter receives the list as built at that moment.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        outlets = FragmentReadReceiptBinding.inflate(inflater, container, false);
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow hands off to the host activity's back handling.
        outlets.toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

        ConstraintLayout root = outlets.getRoot();

        // Load receipts
        refresh();

        // Setup recycler view
        RecyclerView receiptsRecyclerView = outlets.receiptsRecyclerView;

        ReadReceiptsAdapter adapter = new ReadReceiptsAdapter(getContext(), this);
        adapter.submitList(trackingItems);
        receiptsRecyclerView.setAdapter(adapter);
        receiptsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return root;
    }

    /**
     * Copies the tracker's history into a CopyOnWriteArrayList, whose iterator walks a snapshot,
     * so removing entries inside the loop does not throw ConcurrentModificationException. Items
     * whose mid has no cached header are dropped, but their timestamps still count toward
     * lastTime: with a stored time of 100 and items stamped 150 (no header) and 120, only the 120
     * item stays and the stored time becomes 150.
     */
    @Override
    public void refresh() {

        trackingItems = new CopyOnWriteArrayList<>();
        trackingItems.addAll(CanaryCoreTrackingManager.kTrack().getTrackingMessageHistory());

        long lastTime = CanaryCoreTrackingManager.kTrack().lastTrackedTime;
        for (CCTrackingStruct item : trackingItems) {
            if (CanaryCoreHeaderCache.kHeaders().headerForMid(item.mid) == null) {
                trackingItems.remove(item);
            }

            lastTime = Math.max(item.timeStamp, lastTime);
        }
        CanaryCoreTrackingManager.kTrack().setLastTrackedTime(lastTime);
    }

    /**
     * Looks up the tapped row by position in trackingItems, and does nothing unless both a key and
     * a thread exist for its mid. The active folder is set from the key's session and folder
     * before this fragment leaves the panes; then the thread gets that folder's type, is made
     * active and is scrolled to.
     */
    @Override
    public void onReceiptClick(int position) {

        CCTrackingStruct item = trackingItems.get(position);

        if (item != null) {
            CCKey cckey = CanaryCoreKeyCache.kKeys().validKeyForMid(item.mid);

            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(item.mid);

            if (thread != null && cckey != null) {

                CCFolder cNewFolder = CanaryCoreAccountsManager.kGetFolder(cckey.session, cckey.folder);

                CanaryCoreActiveManager.kCore().setActiveFolderObject(cNewFolder);
                CanaryCorePanesManager.kPanes().removeFragment(this);

                thread.setActiveType(cNewFolder.type());
                CanaryCoreActiveManager.kCore().setActiveThread(thread);

                CanaryCoreViewManager.kViews().scrollToThread(thread);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext());
    }
}
