/*
 * Preference row showing a session's link connection state: connected in green and disabled,
 * authenticating in blue and disabled, or disconnected in blue and enabled so the row can be
 * tapped to connect. The state is read from the link session found for the session's username at
 * construction, and applied on each bind. The three state methods do nothing until a bind has
 * found both text views.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import io.dallelin.android.R;

import java.util.Objects;

import managers.CanaryCoreLinkManager;

import objects.CCSession;

import shared.CCLinkSession;
import shared.CCLocalizationManager;

public class CCPreferenceStatus extends Preference {

    public CCSession session;
    /**
     * Fetched once in the constructor; later state changes reach the row only through a new bind
     * or a direct call to a state method.
     */
    public CCLinkSession linkSession;
    public TextView title;
    public TextView statusText;

    public CCPreferenceStatus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public CCPreferenceStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public CCPreferenceStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * session must be non-null, since its username is read immediately.
     */
    public CCPreferenceStatus(Context context, CCSession session) {
        super(context);
        this.session = session;
        this.linkSession = CanaryCoreLinkManager.kLinks().getSession(session.username());
        this.setLayoutResource(R.layout.view_status_pref);
        // Enabled when there is no link session or it is not authenticated, so an unconnected row
        // starts clickable.
        if(this.linkSession == null || !this.linkSession.isAuthenticated()) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
    }

    public void connected() {
        if(statusText != null && title != null) {
            statusText.setTextColor(getContext().getColor(R.color.systemGreenColor));
            this.setEnabled(false);
            title.setText(R.string.Status);
            statusText.setText(R.string.Connected);
        }
    }

    public void connecting() {
        if(statusText != null && title != null) {
            statusText.setTextColor(getContext().getColor(R.color.systemBlueColor));
            this.setEnabled(false);
            title.setText(R.string.Status);
            statusText.setText(R.string.Authenticating);
            // Appending keeps the localized word and adds the ellipsis, giving text such as
            // Authenticating...
            statusText.append("...");
        }
    }

    public void disconnected() {
        if(statusText != null && title != null) {
            statusText.setTextColor(getContext().getColor(R.color.systemBlueColor));
            this.setEnabled(true);
            // Builds text such as Status (Disconnected) from two localized strings.
            title.setText(CCLocalizationManager.STR(R.string.Status) + " (" + CCLocalizationManager.STR(R.string.Disconnected) + ")");
            statusText.setText(R.string.Connect);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceStatus that = (CCPreferenceStatus) o;
        return Objects.equals(session, that.session) && Objects.equals(linkSession, that.linkSession) && Objects.equals(title, that.title) && Objects.equals(statusText, that.statusText);
    }

    @Override
    public int hashCode() { return Objects.hash(title, session); }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        title = (TextView) holder.itemView.findViewById(R.id.status_title);
        statusText = (TextView) holder.itemView.findViewById(R.id.statusText);

        // The state update is posted to the current thread's looper, so it runs after this bind
        // returns rather than inside it.
        if(linkSession != null && linkSession.isAuthenticated()) {
            new Handler().post(this::connected);
        } else if(linkSession != null && linkSession.isAuthenticating()) {
            new Handler().post(this::connecting);
        } else {
            new Handler().post(this::disconnected);
        }
    }

}
