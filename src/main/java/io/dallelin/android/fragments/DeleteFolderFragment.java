/*
 * Shows a dialog that lets the user pick one of the session's folders and delete it on the server.
 * onCreateDialog fills a dropdown with each folder's path from session.fullFolderMap.
 * onItemSelected maps the picked position back to the folder at the same index and stores it in
 * folderToDelete. Pressing Delete runs deleteFolder, which asks for a second confirmation, shows a
 * progress dialog, and deletes through the Exchange client or the folder synchronization manager.
 * On failure a new delete dialog opens with the error text shown above the picker, so the user can
 * try again.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import async.Executor;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.DeleteFolderFragmentBinding;

import java.util.ArrayList;

import managers.mailcorefolderoperations.CCFolderSynchronizationManager;

import objects.CCFolder;
import objects.CCSession;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class DeleteFolderFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    DeleteFolderFragmentBinding outlets;
    CCFolder folderToDelete;
    CCSession session;
    /**
     * Localized text of the error passed to the two-argument constructor; it stays null when there
     * was none, which keeps the info line hidden.
     */
    String errorMessage;

    public DeleteFolderFragment() {
    }

    /**
     * Used to reopen the dialog after a failed delete; a null error leaves errorMessage null.
     */
    public DeleteFolderFragment(CCSession session, Exception error) {
        this.session = session;
        if (error != null) {
            this.errorMessage = error.getLocalizedMessage();
        }
    }

    /**
     * Runs only from the positive button. Each path ends either by dismissing the progress window
     * or by opening a fresh delete dialog that carries the error.
     */
    private void deleteFolder() {
        CanaryCorePanesManager.kPanes().showDeleteFolderAlert(session.username(), folderToDelete.localizedDisplayName(), (dialog, which) -> {
            CanaryCorePanesManager.kPanes().showProgressDialog(CCLocalizationManager.STR(R.string.Synchronizing_with_the_server));

            if (session.useExchange) {
                try {
                    session.exchange().deleteFolder(folderToDelete.exchangeFolderId, (error) -> {
                        if (error == null) {
                            // The Exchange callback is not assumed to run on the main thread, so
                            // UI work is posted there.
                            Executor.executeOnMainThread(() -> {
                                CanaryCorePanesManager.kPanes().dismissProgressWindow();
                            });
                        } else {
                            Executor.executeOnMainThread(() -> {
                                CanaryCorePanesManager.kPanes().showFolderDeleteDialog(session,error);
                            });
                        }
                    });
                } catch (Exception ex) {
                    // An exception thrown while starting the request reaches the user only as a
                    // generic message; the stack trace is just printed.
                    CanaryCorePanesManager.kPanes().showFolderDeleteDialog(session, new Exception("Error deleting folder"));
                    ex.printStackTrace();
                }
                // Returns here so an Exchange account does not also go through the synchronization
                // manager below.
                return;
            }

            // Non-Exchange accounts: the manager takes a success callback and a failure callback,
            // and each posts its UI work to the main thread.
            CCFolderSynchronizationManager.kSync().deleteFolderOnServer(folderToDelete, () -> {
                Executor.executeOnMainThread(() -> {
                    CanaryCorePanesManager.kPanes().dismissProgressWindow();
                });
            }, (error) -> {
                Executor.executeOnMainThread(() -> {
                    CanaryCorePanesManager.kPanes().showFolderDeleteDialog(session, error);
                });
            });
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts with no folder picked until the dropdown reports a selection.
        folderToDelete = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        builder.setTitle(CCLocalizationManager.STR(R.string.Delete));

        // Add action buttons
        builder.setPositiveButton(CCLocalizationManager.STR(R.string.Delete), (dialog, id) -> {
            deleteFolder();
        });
        builder.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, id) -> {

        });

        outlets = DeleteFolderFragmentBinding.inflate(getActivity().getLayoutInflater(), null, false);
        ConstraintLayout ontent = outlets.getRoot();

        if (errorMessage != null) {
            outlets.info.setVisibility(View.VISIBLE);
            outlets.info.setText(errorMessage);
        }

        // Holds one path per folder, in fullFolderMap order, and onItemSelected depends on that
        // order matching dropdown positions. A null session or folder map leaves the list empty.
        ArrayList<String> folderPaths = new ArrayList<>();
        if (session != null) {
            if (session.fullFolderMap != null) {
                for (CCFolder folder: session.fullFolderMap) {
                    folderPaths.add(folder.path());
                }
            }
        }

        // The adapter is built with the current activity, supplied by the panes manager, as its
        // context.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, folderPaths);
            outlets.pickFolder.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        });

        // Setup the dropdown
        outlets.pickFolder.setOnItemSelectedListener(this);

        builder.setView(ontent);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the same list the paths were built from; for example, position 2 picks
        // the third folder in fullFolderMap.
        folderToDelete = session.fullFolderMap.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("DeleteFolderFragment", getContext());
    }
}
