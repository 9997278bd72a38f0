/*
 * Shows a colour swatch row in a preferences list. A preference built with a session takes that
 * session's display colour, or the app accent colour when the session has none, and the swatch is
 * painted from that value each time the row is bound. Equality and hashing use the session and the
 * colour, so two rows for the same session with the same colour compare equal.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import core.shared.CCColorManagerAndroid;

import io.dallelin.android.R;

import java.util.Objects;

import objects.CCSession;

import shared.CCLocalizationManager;

public class CCPreferenceColor extends Preference
{
    /**
     * Null for preferences inflated from XML, in which case initialize leaves colorVal at 0, a
     * fully transparent ARGB value.
     */
    public CCSession session = null;
    public TextView title;
    public ImageView color;
    public int colorVal;

    public CCPreferenceColor(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public CCPreferenceColor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCPreferenceColor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * initialize runs only after session is assigned, because it reads the session's colour;
     * super(context) alone would leave colorVal at 0.
     */
    public CCPreferenceColor(@NonNull Context context, CCSession session)
    {
        super(context);
        this.session = session;
        this.initialize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceColor that = (CCPreferenceColor) o;
        return Objects.equals(session, that.session) && Objects.equals(colorVal, that.colorVal);
    }

    @Override
    public int hashCode() { return Objects.hash(session, colorVal); }

    public void initialize()
    {
        if(session != null)
        {
            // displayColor is a hex string converted to an ARGB int; a null value falls back to
            // the colorAccent resource.
            this.colorVal = session.displayColor != null ? CCColorManagerAndroid.hexToColor(session.displayColor).toArgb() : getContext().getColor(R.color.colorAccent);
        }
        setLayoutResource(R.layout.view_color_pref);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        title = (TextView) holder.itemView.findViewById(R.id.color_title);
        title.setText(CCLocalizationManager.STR(R.string.Color));
        color = (ImageView) holder.itemView.findViewById(R.id.color_preview);
        this.preview_color(colorVal);
    }

    /**
     * Requires color to have been found by onBindViewHolder first; callers can pass a different
     * value to repaint the swatch without changing colorVal.
     */
    public void preview_color(int colorVal)
    {
        color.setImageDrawable(new ColorDrawable(colorVal));
    }
}
