/*
 * Builds the row list for one conversation and publishes it through LiveData: the thread itself,
 * an optional summary row, then each message header, with a scheduled send-later entry placed
 * before its header. Callers set the thread through updateWithThread, which rebuilds the list on a
 * serial executor. setModel only changes which snapshot the next rebuild reads.
 */
package io.dallelin.android.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import async.SerialExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreSendLaterManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCHeader;
import objects.CCSendLaterMessage;
import objects.CCThread;

public class ThreadViewModel extends ViewModel {
    private boolean isModal = false;
    private SerialExecutor executor = new SerialExecutor("canary.app.threadModel");
    private MutableLiveData<List<Object>> liveData = new MutableLiveData<>();
    public CCThread thread;

    /**
     * The snapshot uses the active folder's type, or -3 when modal or when the fallback callback
     * runs. With no thread, no snapshot is taken and the list is empty.
     */
    private ArrayList<Object> headers() {
        ArrayList<Object> list = new ArrayList<>();

        AtomicReference<CCThread> snapshot = new AtomicReference<>();
        if (thread != null) {
            CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> {
                if (isModal) {
                    snapshot.set(thread.snapshotForType(-3));
                } else {
                    snapshot.set(thread.snapshotForType(activeFolder.type()));
                }
            }, () -> {
                snapshot.set(thread.snapshotForType(-3));
            });
        }

        if (snapshot.get() != null) {
            // thread is read again here; if it has been cleared since the snapshot was taken, the
            // snapshot becomes the first row.
            CCThread updatedThread = thread;
            if (updatedThread == null) {
                updatedThread = snapshot.get();
            }

            list.add(updatedThread);
            Object summary = null;
            boolean removeSummary = false;

            // When both the summary remote flag and the preference are on, a stored summary result
            // is shown; otherwise the root message id takes the summary row.
            if (CanaryCoreRemoteConfigManager.kRemotes().getBool("copilot_summary")
                    && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY)) {
                if (CanaryCoreCopilotManager.kCopilot().summaryResultForTid(updatedThread.tid) != null) {
                    summary = CanaryCoreCopilotManager.kCopilot().summaryResultForTid(updatedThread.tid);
                    list.add(summary);
                } else {
                    summary = updatedThread.rootMid();
                    list.add(summary);
                }
            }

            // requestHeaders and finishedWithHeaders bracket the header read on the snapshot.
            snapshot.get().requestHeaders();
            for (CCHeader header : snapshot.get().headers()) {
                CCSendLaterMessage sendLater = CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(header.mid);
                if (sendLater != null) {
                    list.add(sendLater);
                    removeSummary = true;
                }

                list.add(header);
            }
            // Any send-later entry removes the summary row; for example, [thread, summary,
            // sendLater, header] becomes [thread, sendLater, header].
            if (removeSummary) {
                list.remove(summary);
            }
            snapshot.get().finishedWithHeaders();
        }

        return list;
    }

    public MutableLiveData<List<Object>> getLiveData() {
        return liveData;
    }

    public void refresh() {
        // postValue is used because the list is built on the executor thread.
        executor.executeAsync(() -> {
            liveData.postValue(headers());
        });
    }

    /**
     * Takes effect only on the next refresh.
     */
    public void setModel(boolean modal) {
        isModal = modal;
    }

    public void updateWithThread(CCThread thread) {
        this.thread = thread;
        refresh();
    }
}
