package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderPreferenceSwitchBinding;

/**
 * View holder class
 */
public class PreferenceSwitchViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * Required view binding
	 */
	public ViewHolderPreferenceSwitchBinding outlets;

	/**
	 * Returns a new switch view holder instance
	 * @param view View to use
	 */
	public PreferenceSwitchViewHolder(@NonNull View view)
	{
		super(view);
		// The binding is public so the adapter can set the bound views directly.
		this.outlets = ViewHolderPreferenceSwitchBinding.bind(view);
	}
}
