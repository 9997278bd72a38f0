/*
 * Shows one editable alias row for a session and applies the edit when the keyboard's Done action
 * fires. updateAlias stores the alias and session, labels the default alias and fills the text
 * field. The editor listener compares the typed text with the alias mailbox, ignoring case, then
 * replaces or removes the alias through the alias manager and mirrors each change to the Firestore
 * manager. The caller's RefreshBlock runs after every Done so the list can redraw.
 */
package io.dallelin.android.holders;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderAliasesBinding;

import managers.CanaryCoreAliasManager;
import managers.CanaryCoreFirestoreManager;

import objects.CCAlias;
import objects.CCSession;

import shared.CCLocalizationManager;

public class AliasesViewHolder extends RecyclerView.ViewHolder {
    CCSession session;
    CCAlias alias;
    boolean isDefault;
    ViewHolderAliasesBinding outlets;

    public interface RefreshBlock {
        void refresh();
    }

    public AliasesViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderAliasesBinding.bind(itemView);
    }

    public void updateAlias(CCAlias alias, CCSession session, RefreshBlock block) {
        this.alias = alias;
        alias.displayedModseq = alias.modseq;

        this.session = session;
        this.isDefault = alias.isDefault;

        // The label is hidden and its text cleared for non-default aliases, so a recycled holder
        // does not show another row's "Default".
        if(this.isDefault) {
            outlets.isDefault.setVisibility(View.VISIBLE);
            outlets.isDefault.setText(CCLocalizationManager.STR(R.string.Default));
        } else {
            outlets.isDefault.setVisibility(View.GONE);
            outlets.isDefault.setText("");
        }

        outlets.alias.setHint(CCLocalizationManager.STR(R.string.Add_Alias));
        if(alias.mailbox != null) {
            outlets.alias.setText(alias.mailbox);
        } else {
            // The field is cleared rather than left alone when there is no mailbox, so text from a
            // recycled row does not remain.
            outlets.alias.getText().clear();
        }

        outlets.alias.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String s = outlets.alias.getText() != null? outlets.alias.getText().toString() : "";

                if(!s.equalsIgnoreCase(alias.mailbox)) {
                    if (alias != null) {
                        CanaryCoreAliasManager.kAlias().removeAlias(alias);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(alias);
                    }

                    // Non-empty text creates a new alias, passing the text as its first two
                    // arguments, plus the session username and the old signature, or "--" when
                    // there is none. Empty text leaves the alias removed with nothing created.
                    if (s.length() > 0) {
                        CCAlias alias1 = CCAlias.aliasWithName(s, s, session.username(), alias.signature != null? alias.signature : "--", false);

                        CanaryCoreAliasManager.kAlias().registerAlias(alias1);
                        CanaryCoreFirestoreManager.kFirestore().createdItem(alias1);
                    } else {
                        CanaryCoreAliasManager.kAlias().removeAlias(alias);
                        CanaryCoreFirestoreManager.kFirestore().deletedItem(alias);
                    }
                }

                outlets.alias.clearFocus();
                outlets.alias.setSelected(false);

                block.refresh();

                return true;
            }
            // Other editor actions return false, so the default handling for them still runs.
            return false;
        });
    }
}
