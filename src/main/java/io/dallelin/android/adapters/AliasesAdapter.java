/*
 * Lists the mail aliases of one session, sorted, with one blank alias appended last. refresh reads
 * the aliases from the alias manager, sorts a copy and diffs it against the shown list with
 * AliasesDiffCallback, then makes it the shown list. The constructor runs refresh once, and each
 * bound holder gets it as a callback for reloading.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.AliasesViewHolder;

import java.util.ArrayList;
import java.util.Collections;

import managers.CanaryCoreAliasManager;

import objects.CCAlias;
import objects.CCSession;

import org.apache.commons.lang3.ObjectUtils;

public class AliasesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    CCSession session = null;
    /**
     * Replaced by refresh, never changed in place, so the list a diff callback holds as its old
     * side keeps its contents.
     */
    ArrayList<CCAlias> displayed = null;

    public AliasesAdapter(CCSession session) {
        super();

        this.session = session;
        displayed = new ArrayList<>();

        this.refresh();
    }

    public CCAlias getItem(int position) {
        return this.displayed.get(position);
    }

    @Override
    public int getItemCount() {
        return this.displayed.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CCAlias alias = this.displayed.get(position);

        AliasesViewHolder vh = (AliasesViewHolder) holder;
        vh.updateAlias(alias, this.session, () -> this.refresh());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_holder_aliases, parent, false);
        return new AliasesViewHolder(itemView);
    }

    public void refresh() {
        ArrayList<CCAlias> aliases = CanaryCoreAliasManager.kAlias().aliasesForSession(this.session.username());
        // Sorting a clone leaves the manager's list in its own order.
        final ArrayList<CCAlias> nAliases = (ArrayList<CCAlias>) ObjectUtils.defaultIfNull(aliases.clone(), new ArrayList<CCAlias>());

        // Orders by name, then by mailbox when names match: two aliases named Work with mailboxes
        // beta and alpha end up alpha first, then beta.
        Collections.sort(nAliases, (a, b) -> (a.name.compareTo(b.name) == 0) ? a.mailbox.compareTo(b.mailbox) : a.name.compareTo(b.name));

        // Trailing empty alias for the "add new" row
        CCAlias newAlias = new CCAlias();
        newAlias.session = this.session.username();

        nAliases.add(newAlias);

        // calculateDiff runs on the calling thread; the constructor's call sees an empty old list,
        // so every row is an insertion.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new AliasesDiffCallback(this.displayed, nAliases));
        diffResult.dispatchUpdatesTo(this);

        this.displayed = nAliases;
    }
}
