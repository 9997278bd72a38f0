/*
 * Shows a move dialog that lists folders from the threads' own account first, then from each other
 * enabled account, grouped into one section per account. A search field filters the list. The
 * constructor resolves the account from the first thread, builds the flattened list and the
 * adapter, and wraps the caller's selection callback so the wrapper passes on only its first call.
 * onCreateDialog binds the adapter and the search field. onDestroyView calls the wrapper with a
 * null folder, so the caller hears of a dismissal only if no choice went through the wrapper
 * first.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import classes.CCSection;
import classes.blocks.SectionTitleBlock;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.R;
import io.dallelin.android.adapters.MoveMenuAdapter;
import io.dallelin.android.databinding.FragmentMoveMenuBinding;
import io.dallelin.android.fragments.blocks.SelectionBlock;

import java.util.ArrayList;

import managers.CanaryCoreAccountsManager;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCSession;
import objects.CCThread;

import render.UniqueArray;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class MoveMenuFragment extends DialogFragment {

    ArrayList<CCThread> threads;
    FragmentMoveMenuBinding outlets;
    MoveMenuAdapter adapter;
    CCSession session;
    SelectionBlock selectionBlock;
    /**
     * Set by the first call to selectionBlock. Later calls, including the one from onDestroyView,
     * are then ignored.
     */
    boolean selected = false;

    /**
     * Used when the framework recreates the dialog. Fields stay null then, and onCreateDialog
     * dismisses when there is no adapter.
     */
    public MoveMenuFragment() {

    }
    public MoveMenuFragment(ArrayList<CCThread> threads, SelectionBlock onSelection) {
        // The account comes from the first thread's session name. An empty list or a null first
        // element leaves session null.
        if (threads.size() > 0 && threads.get(0) != null) session = CanaryCoreAccountsManager.kAccounts().accountForUsername(threads.get(0).session);

        this.threads = threads;

        if (session == null) dismiss();
        ArrayList flatNodes = populateFolders(session);
        this.adapter = new MoveMenuAdapter(flatNodes, getContext(), this.threads, this, onSelection);

        this.selectionBlock = (folder, run) -> {
            if (selected) return;

            selected = true;
            onSelection.call(folder, run);
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        outlets = FragmentMoveMenuBinding.inflate(getActivity().getLayoutInflater(), null, false);
        View view = outlets.getRoot();

        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.titleDesc.setHint(CCLocalizationManager.STR(R.string.Search));
        builder.setTitle(CCLocalizationManager.STR(R.string.Move));
        outlets.search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke re-runs the adapter's filter with the full current text.
                if(adapter != null)
                    adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        if(adapter == null) dismiss();
        outlets.recyclerview.setAdapter(adapter);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (selectionBlock != null) selectionBlock.call(null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view under a fixed name each time the dialog resumes.
        CCAnalyticsManager.kAnalytics().trackScreen("MoveMenuFragment", getContext());
    }

    /**
     * Depth-first, parent before children. For example, Inbox with child Work and grandchild Old
     * gives [Inbox, Work, Old]. A folder that is not a CCFolder, has a negative type or is the
     * local starred folder is left out together with all its descendants.
     */
    public ArrayList<CCFolderObject> populateArray(CCFolderObject folder) {
        ArrayList<CCFolderObject> folderNode = new ArrayList<>();
        if (folder instanceof CCFolder) {
            if (((CCFolder) folder).type() >= 0 && ! ((CCFolder) folder).isLocalStarredFolder()) {
                folderNode.add(folder);

                for (CCFolder childFolder : ((CCFolder) folder).childFolders()) {
                    folderNode.addAll(populateArray(childFolder));
                }
            }
        }
        return folderNode;
    }

    /**
     * The given session's folders are gathered first and the other enabled accounts follow,
     * skipping the same session instance by reference.
     */
    public ArrayList populateFolders(CCSession session) {
        UniqueArray<CCFolderObject> source = new UniqueArray<>();

        for (CCFolderObject folder : session.menuFolders()) {
            source.addObjects(populateArray(folder));
        }

        for (CCSession anotherSession : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            if (session == anotherSession) continue;
            for (CCFolderObject folder : anotherSession.menuFolders()) {
                source.addObjects(populateArray(folder));
            }
        }

        // Section titles come from the folder's session display name, falling back to sessionName.
        // Items that are not a CCFolder with a session get a null title.
        ArrayList<CCSection> sections = CCSection.sectionsFromItems(source.iterable(), new SectionTitleBlock() {
            @Override
            public String call(Object object) {
                if ( object instanceof CCFolder && ((CCFolder) object).session() != null)
                    return ((CCFolder) object).session().displayName != null ? ((CCFolder) object).session().displayName : ((CCFolder) object).session().sessionName();
                else return null;
            }
        });

        // Flattened so each section object precedes its folders, for example [SectionA, f1, f2,
        // SectionB, f3], which is the list the adapter receives.
        ArrayList<Object> nodes = new ArrayList<>();
        for (CCSection section : sections) {
            nodes.add(section);
            nodes.addAll(section.items);
        }
        return nodes;
    }
}
