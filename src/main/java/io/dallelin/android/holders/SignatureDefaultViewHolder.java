/*
 * Binds one row of a signature-defaults list: a card holding a switch labelled with an alias
 * mailbox, a session username or the localized "All" entry. Each update method stores that label
 * in mailbox, sets the switch text and changes only its left padding. updateBackground rounds just
 * the card corners that sit at the ends of a group of rows. While registered, an observer on the
 * switch-state-change notification sets the switch from posted values; updateNotifications removes
 * the holder's current observer before adding a fresh one.
 */
package io.dallelin.android.holders;

import static shared.CCLocalizationManager.STR;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.CornerFamily;

import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderSignatureDefaultBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import objects.CCAlias;
import objects.CCNullSafety;
import objects.CCSession;

public class SignatureDefaultViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSignatureDefaultBinding  outlets;
    /**
     * Label of the bound row; the observer compares it with the localized "All" string to decide
     * whether an integer payload applies to this row.
     */
    public String                             mailbox;
    /**
     * The observer currently registered with the notification service, or null when none is;
     * removal needs this exact instance.
     */
    private Observer                          observer;

    public SignatureDefaultViewHolder(@NonNull View itemView, Context mContext) {
        super(itemView);

        outlets = ViewHolderSignatureDefaultBinding.bind(itemView);

        // Starts fully rounded, as for a row standing alone; updateBackground later replaces this
        // according to the row's position.
        setCornerRadius(10, 10, 10, 10);
    }

    /**
     * Rebuilds the card's existing shape model with all four corners rounded; each radius goes
     * through marginInPx, so arguments are in margin units, not raw pixels.
     */
    private void setCornerRadius(
        int topLeft, int topRight, int bottomRight, int bottomLeft
    ) {
        outlets.layoutCard.setShapeAppearanceModel(
            outlets.layoutCard.getShapeAppearanceModel().toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, CCResourceManagerAndroid.marginInPx(topLeft))
                .setTopRightCorner(CornerFamily.ROUNDED, CCResourceManagerAndroid.marginInPx(topRight))
                .setBottomRightCorner(CornerFamily.ROUNDED, CCResourceManagerAndroid.marginInPx(bottomRight))
                .setBottomLeftCorner(CornerFamily.ROUNDED, CCResourceManagerAndroid.marginInPx(bottomLeft))
                .build()
        );
    }

    public void setupNotifications() {
        Observer observer = (obj, arg) -> {
            if (arg instanceof Integer) {
                // An integer of 1 means checked and any other integer means unchecked, but only
                // rows passing the nullOrEquals test against the "All" label react.
                boolean isAll = ((Integer) arg) == 1;

                if (CCNullSafety.nullOrEquals(mailbox, STR(R.string.All))) {
                    outlets.switchMaterial.setChecked(isAll);
                }

            } else if (arg instanceof Boolean) {
                // A Boolean payload sets the switch on every registered row, whatever its mailbox.
                boolean select = ((Boolean) arg).booleanValue();

                outlets.switchMaterial.setChecked(select);
            }
        };

        CanaryCoreNotificationService.kNotifications().addObserver(
            CanaryCoreNotificationService.kNotificationSwitchStateChange, observer
        );

        // Kept so unSetupNotifications can remove this exact lambda.
        this.observer = observer;
    }

    public void unSetupNotifications() {
        if (observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(
                CanaryCoreNotificationService.kNotificationSwitchStateChange, observer
            );
            // Cleared so a repeated call does nothing.
            observer = null;
        }
    }

    /**
     * First row gets rounded top corners, last row gets rounded bottom corners, a row that is both
     * gets all four, and middle rows are square; e.g. isFirst=true, isLast=false gives (10, 10, 0,
     * 0).
     */
    public void updateBackground(boolean isFirst, boolean isLast) {
        if (isFirst && isLast) {
            setCornerRadius(10, 10, 10, 10);

        } else if (isFirst) {
            setCornerRadius(10, 10, 0, 0);

        } else if (isLast) {
            setCornerRadius(0, 0, 10, 10);

        } else {
            setCornerRadius(0, 0, 0, 0);
        }
    }

    public void updateNotifications() {
        // Removing first leaves at most one observer from this holder registered when the holder
        // is rebound.
        unSetupNotifications();
        setupNotifications();
    }

    public void updateWithAlias(CCAlias alias) {
        mailbox = alias.mailbox;

        outlets.switchMaterial.setText(alias.mailbox);
        // Alias rows get 32 units of left padding, while "All" and session rows get 16, so aliases
        // sit indented; the other padding sides are kept.
        outlets.switchMaterial.setPadding(
            CCResourceManagerAndroid.marginInPx(32),
            outlets.switchMaterial.getPaddingTop(),
            outlets.switchMaterial.getPaddingRight(),
            outlets.switchMaterial.getPaddingBottom()
        );
    }

    public void updateWithAll() {
        // Stores the localized label itself, which the observer's integer branch compares against.
        mailbox = STR(R.string.All);

        outlets.switchMaterial.setText(STR(R.string.All));
        outlets.switchMaterial.setPadding(
            CCResourceManagerAndroid.marginInPx(16),
            outlets.switchMaterial.getPaddingTop(),
            outlets.switchMaterial.getPaddingRight(),
            outlets.switchMaterial.getPaddingBottom()
        );
    }

    public void updateWithSession(CCSession session) {
        mailbox = session.username();

        outlets.switchMaterial.setText(session.username());
        outlets.switchMaterial.setPadding(
            CCResourceManagerAndroid.marginInPx(16),
            outlets.switchMaterial.getPaddingTop(),
            outlets.switchMaterial.getPaddingRight(),
            outlets.switchMaterial.getPaddingBottom()
        );
    }
}
