/*
 * Tells DiffUtil how the alias list changed between two snapshots: rows match when the aliases are
 * equal, and a matched row counts as unchanged only when the old alias's displayedModseq equals
 * the new alias's modseq.
 */
package io.dallelin.android.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import objects.CCAlias;

class AliasesDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are held by reference and read during the diff, so neither should change until it
     * ends.
     */
    private ArrayList<CCAlias> oldAliases, newAliases;

    public AliasesDiffCallback(ArrayList<CCAlias> mOldAliases, ArrayList<CCAlias> mNewAliases) {
        this.oldAliases = mOldAliases;
        this.newAliases = mNewAliases;
    }

    @Override
    public int getOldListSize() {
        return this.oldAliases.size();
    }

    @Override
    public int getNewListSize() {
        return this.newAliases.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return (this.oldAliases.get(oldItemPosition)).equals(this.newAliases.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        CCAlias oldNotification = this.oldAliases.get(oldItemPosition);
        CCAlias newNotification = this.newAliases.get(newItemPosition);

        return (oldNotification.displayedModseq == newNotification.modseq);
    }
}
