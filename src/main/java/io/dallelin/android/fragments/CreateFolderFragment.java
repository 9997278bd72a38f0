/*
 * Shows a dialog where the user types a new folder name and picks a parent from a spinner, then
 * creates the folder on the account's server. The spinner's first entry is the account itself (top
 * level), followed by the paths of every eligible folder. Those folders are also stored in
 * addFolderCache, keyed one below their spinner position, so onItemSelected can turn a position
 * back into the parent folder. On Create, an Exchange session creates the folder by parent id and
 * any other session creates it by a full path built from the parent. Success dismisses the
 * progress window, and failure reopens the create dialog.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.R;
import io.dallelin.android.databinding.CreateFolderFragmentBinding;

import java.util.ArrayList;
import java.util.HashMap;

import managers.mailcorefolderoperations.CCFolderSynchronizationManager;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCSession;

import static async.Executor.executeOnMainThread;
import static core.managers.CanaryCorePanesManager.kPanes;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;

public class CreateFolderFragment extends DialogFragment implements 
    AdapterView.OnItemSelectedListener {

    CreateFolderFragmentBinding outlets;
    CCSession session;
    String errorMessage;
    /**
     * Keys are zero-based indexes into the filtered folder list, so spinner position p maps to key
     * p - 1.
     */
    private final HashMap<Integer, CCFolder> addFolderCache = new HashMap<>();
    /**
     * Null means the folder is created at the top level of the account.
     */
    CCFolder parent;

    /**
     * With this constructor, session and errorMessage stay null, so onCreateDialog hides the error
     * text and lists no parent folders.
     */
    public CreateFolderFragment() {}
    public CreateFolderFragment(CCSession session, String errorMessage) {
        this.session = session;
        this.errorMessage = errorMessage;
    }

    /**
     * Example: a parent path "Projects" with delimiter "/" and name "Work" gives "Projects/Work".
     * With no parent, the session's main prefix is put directly in front of the name.
     */
    private String folderPath(String name) {
        if (parent != null) {
            return parent.path() + session.mainDelimiter() + name;
        }
        return session.mainPrefix() + name;
    }

    private void createFolderWithName(String name) {
        // Exchange identifies the parent by its exchangeFolderId rather than by a path. Both
        // outcomes are posted to the main thread because the pane calls act on the UI.
        if (session != null && session.useExchange) {
            session.exchange().createFolder(name, parent != null ? parent.exchangeFolderId : null, e -> {
                if (e == null) {
                    executeOnMainThread(() -> kPanes().dismissProgressWindow());
                } else {
                    executeOnMainThread(() -> kPanes().showFolderCreateDialog(session, name));
                }
            });
            // Returning here keeps an Exchange session from also going through the sync manager
            // below.
            return;
        }

        // On failure the dialog is reopened and the attempted name is passed along.
        CCFolderSynchronizationManager.kSync().createFolder(folderPath(name), session,
                () -> executeOnMainThread(() -> kPanes().dismissProgressWindow()),
                e -> executeOnMainThread(() -> kPanes().showFolderCreateDialog(session, name)));
    }

    // Collects the folder and its children, stopping at folders of a non-zero type
    private void filterFolder(CCFolder folder, ArrayList<CCFolder> filteredFolders) {
        // Traversal is depth-first and parent-before-child, which fixes the spinner order. A
        // type-0 child under a non-zero-type folder is never reached, because the whole subtree is
        // skipped.
        if (folder.type() == 0) {
            filteredFolders.add(folder);
            for (CCFolder subFolder : folder.childFolders()) {
                filterFolder(subFolder, filteredFolders);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new dialog starts at the top level, matching the spinner's first entry.
        parent = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(STR(R.string.Add_Folder));
        builder.setPositiveButton(STR(R.string.Create), (dialog, which) -> {
            String name = outlets.folderName.getText().toString();
            // Only a fully empty string is rejected. A name made only of spaces still goes on to
            // creation.
            if (name.isEmpty()) {
                kPanes().showFolderCreateDialog(session, STR(R.string.Please_enter_a_valid_name_for_the_folder));
                return;
            }
            // The progress window opened here is closed by the success callbacks in
            // createFolderWithName.
            kPanes().showProgressDialog(STR(R.string.Creating_folder));
            createFolderWithName(name);
        });
        builder.setNegativeButton(STR(R.string.Cancel), (dialog, which) -> {});

        LayoutInflater inflater = getActivity().getLayoutInflater();
        outlets = CreateFolderFragmentBinding.inflate(inflater, null, false);
        ConstraintLayout rootView = outlets.getRoot();
        if (errorMessage != null) {
            outlets.info.setText(errorMessage);
            outlets.info.setVisibility(View.VISIBLE);
        }

        // Index 0 is the account's username, and folder i of the filtered list sits at index i +
        // 1.
        ArrayList<String> parentOptions = new ArrayList<>();
        // Cleared so a recreated dialog does not keep folders from an earlier folder list.
        addFolderCache.clear();
        int folderIndex = 0;
        if (session != null) {
            parentOptions.add(session.username());

            ArrayList<CCFolder> filteredFolders = new ArrayList<>();
            for (CCFolderObject folderObject : session.menuFolders()) {
                if (folderObject instanceof CCFolder) {
                    CCFolder folder = (CCFolder) folderObject;
                    filterFolder(folder, filteredFolders);
                }
            }
    
            for (CCFolder filteredFolder : filteredFolders) {
                parentOptions.add(filteredFolder.path());
                addFolderCache.put(folderIndex, filteredFolder);
                folderIndex += 1;
            }
        }

        kPanes().withCurrentActivity(activity -> {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, parentOptions);
            outlets.pickParent.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        });

        // Selection changes keep the parent field in step with the spinner.
        outlets.pickParent.setOnItemSelectedListener(this);
        outlets.folderName.setHint(STR(R.string.New_folder_name));

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            this.parent = null;
        } else {
            // Example: position 3 reads key 2, which is the third folder in the filtered list.
            this.parent = addFolderCache.get(position - 1);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onResume() {
        super.onResume();

        kAnalytics().trackScreen("CreateFolderFragment", getContext());
    }
}
