/*
 * Preference row that uses an error layout to show a mailbox address, and keeps its fix button
 * view so the owner can attach behaviour after binding.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import io.dallelin.android.R;

public class CCPreferenceError extends Preference
{
    /**
     * Shown as the row title; null when inflated from XML, which the TextView shows as empty text.
     */
    public String email;

    public TextView title;
    /**
     * Only looked up here and given no click handler in this class, so it stays null until the
     * first bind.
     */
    public TextView fixButton;

    public CCPreferenceError(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.initialize();
    }

    public CCPreferenceError(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    public CCPreferenceError(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CCPreferenceError(@NonNull Context context, String email)
    {
        super(context);
        this.email = email;
        this.initialize();
    }

    public void initialize() { setLayoutResource(R.layout.view_pgp_error); }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        title = (TextView) holder.itemView.findViewById(R.id.mailboxName);
        title.setText(email);
        fixButton = (TextView) holder.itemView.findViewById(R.id.FixTextButton);
    }

}
