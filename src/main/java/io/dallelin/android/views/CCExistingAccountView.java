/*
 * Inflates a standalone account row and fills it from an Android Account. With an account it shows
 * the account name and an avatar built from a contact carrying that name. With null it shows a
 * localized add-account label, a fixed avatar background and a tinted add icon. The account passed
 * last, including null, is kept in the account field.
 */
package io.dallelin.android.views;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewExistingAccountBinding;

import objects.CCContact;

import shared.CCLocalizationManager;

public class CCExistingAccountView {

    public View rootView;
    Account account;
    Context context;
    ViewExistingAccountBinding outlets;

    public CCExistingAccountView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params are ignored until a caller attaches
        // rootView to a container.
        View view = inflater.inflate(R.layout.view_existing_account, null);
        outlets = ViewExistingAccountBinding.bind(view);
        rootView = view;
        this.context = context;
    }

    // Public Methods

    public void update(Account account) {
        this.account = account;

        if (account != null) {
            outlets.username.setText(account.name);
            outlets.avatar.updateWithContact(new CCContact(null, account.name), this.context);
        }
        else {
            outlets.username.setText(CCLocalizationManager.STR(Integer.valueOf(R.string.Add_Account)));
            // This colour is resolved through the current activity from the panes manager, not
            // through the stored context.
            outlets.avatar.setExplicitBGColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.material_on_background_emphasis_high_type));
            Drawable image = CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_add_black_24dp, R.color.navBackground);
            outlets.avatar.setImageDrawable(image);
        }
    }
}
