/*
 * Binds one row of a security bottom menu, either while composing (compose fragment, viewType 0)
 * or for a rendered message (message holder, viewType 1). An Expires row shows the current expiry
 * and opens a time picker. The picked time goes into the compose fragment's PGP state or into the
 * message's render state, and for a message it is also sent to the link manager. Any other row
 * opens a single-choice dialog; choosing from the crypt list sets the compose fragment's
 * encryption mode and runs the refresh runnable.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreEMLCache;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderBottomSecurityBottomMenuOptionBinding;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.fragments.SnoozeBottomSheet;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import managers.CanaryCoreLinkManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCPGPRenderState;

import objects.CCMessage;

import shared.CCLocalizationManager;

public class SecurityBottomMenuOptionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only the message constructor sets this. When it is non-null, setExpiry sends the new expiry
     * to the link manager.
     */
    ThreadMessageViewHolder threadMessageViewHolder;
    ComposeFragment composeFragment;
    public ViewHolderBottomSecurityBottomMenuOptionBinding outlets;
    int viewType;
    /**
     * Refers to the message holder's render state object, so changes made here are seen by that
     * holder.
     */
    CCPGPRenderState pgpRenderState;
    /**
     * Must be supplied through setRunnableRefresh before a crypt option is picked, because the
     * choice handler runs it.
     */
    Runnable refresh;

    public SecurityBottomMenuOptionViewHolder(@NonNull View itemView, ComposeFragment composeFragment, int viewType) {
        super(itemView);
        this.composeFragment = composeFragment;
        this.viewType = viewType;
        outlets = ViewHolderBottomSecurityBottomMenuOptionBinding.bind(itemView);
    }

    public SecurityBottomMenuOptionViewHolder(@NonNull View itemView, ThreadMessageViewHolder threadMessageViewHolder, int viewType) {
        super(itemView);
        this.threadMessageViewHolder = threadMessageViewHolder;
        pgpRenderState = this.threadMessageViewHolder.pgpRenderState;
        this.viewType = viewType;
        outlets = ViewHolderBottomSecurityBottomMenuOptionBinding.bind(itemView);
    }

    //Return list as String Arraylist
    private ArrayList<String> optionsForPref(String pref) {
        ArrayList<String> options = new ArrayList<>();
        if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_LAST_USED)) {
            options.addAll(Arrays.asList(CCLocalizationManager.STR(R.string.PGP), CCLocalizationManager.STR(R.string.Securesend)));
        }
        return options;
    }

    /**
     * Expiry is in seconds, and 0 means never. The cast truncates before multiplying, so 90.7 is
     * shown as Date(90000).
     */
    public void setExpiry(double expiry) {
        outlets.textInfo.setVisibility(View.VISIBLE);
        if (expiry == 0) outlets.textInfo.setText(CCLocalizationManager.STR(R.string.Never));
        else {
            Date date = new Date((long) expiry * 1000);
            String dateString = CanaryCoreUtilitiesManager.kUtils().threadDateDescription(date);
            outlets.textInfo.setText(dateString);
        }
        // Only the message path sends the expiry to the link manager; compose-side expiries stay
        // in the fragment's state.
        if (threadMessageViewHolder != null) {
            updateExpiry(expiry);
        }
    }

    public void setRunnableRefresh(Runnable rf) {
        this.refresh = rf;
    }

    /**
     * The dialog is built once per bind from the compose fragment's activity, so this path needs
     * composeFragment set. Each tap on the row shows that same dialog through the current
     * activity.
     */
    public void setupBottomSheet(CCPreferenceBottomMenuOption item) {
        String pref = item.pref;
        ArrayList<String> options = optionsForPref(pref);
        int selected = setupSelectedValue(item, options);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(composeFragment.getActivity());
        builder.setTitle(item.name)
                .setSingleChoiceItems(options.toArray(new CharSequence[0]), selected, (dialog, i) -> {
                            String option = options.get(i);
                            outlets.textInfo.setText(option);
                            if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_LAST_USED)) {
                                int s = options.indexOf(option);
                                // The mode is the option index plus one, so PGP gives 1 and
                                // Securesend gives 2; setupSelectedValue undoes this offset.
                                composeFragment.encryptionMode = s + 1;
                                refresh.run();

                            }
                            dialog.cancel();
                        }
                )
                .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialogInterface, i) -> dialogInterface.cancel());
        AlertDialog dialog = builder.create();
        outlets.layout.setOnClickListener(v -> CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            activity.showDialog(dialog);
        }));
    }

    /**
     * Returns the index to pre-check, or -1 for none. With no pref or no compose fragment it shows
     * Unassigned. Encryption mode 0 gives -1 and empty text; mode 2 gives index 1 and shows
     * Securesend.
     */
    public int setupSelectedValue(CCPreferenceBottomMenuOption item, ArrayList<String> options) {
        if (item.pref == null || composeFragment == null) {
            outlets.textInfo.setText(CCLocalizationManager.STR(R.string.Unassigned));
            return -1;
        }
        int s = composeFragment.encryptionMode - 1;
        if (s != -1) {
            String text = options.get(s);
            outlets.textInfo.setText(text);
        } else outlets.textInfo.setText("");
        return s;
    }

    public void updateExpiry(double expiry) {
        // If no cached message matches the header's mid, no update is sent.
        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(threadMessageViewHolder.header.mid);
        if (message != null) {
            CanaryCoreLinkManager.kLinks().updateExpiryForUsername(message.session, message.linkObjectId(), expiry, (object, error) -> {
                // Only a reply with no error and a non-null result stores the new link metadata
                // under the message's mid and records the expiry in the render state.
                if (error == null && object != null) {
                    CanaryCoreLinkManager.kLinks().setMetadata(object, threadMessageViewHolder.header.mid);
                    pgpRenderState.expiry = expiry;
                }
            });
        }
    }

    public void updatewithItem(CCPreferenceBottomMenuOption item) {
        outlets.textTitle.setVisibility(View.VISIBLE);
        outlets.textInfo.setVisibility(View.VISIBLE);

        outlets.textTitle.setText(item.name);
        // Expires rows are found by comparing the title with the localized Expires string, so both
        // must come from the same resource.
        if (item.name.equals(CCLocalizationManager.STR(R.string.Expires))) {
            if (composeFragment != null && viewType == 0) {
                setExpiry(composeFragment.pgpState.expiry);
            } else if (viewType == 1) {
                setExpiry(pgpRenderState.expiry);
            }
            outlets.layout.setOnClickListener(v -> {
                // The picker reports milliseconds. The value is shown directly as a date, then
                // divided by 1000 to store seconds, and setExpiry turns it back into milliseconds
                // for display.
                SnoozeBottomSheet snoozeBottomSheet = new SnoozeBottomSheet(expiry -> {
                    if (expiry == 0) outlets.textInfo.setText(CCLocalizationManager.STR(R.string.Never));
                    else {
                        Date date = new Date(expiry);
                        String datestr = CanaryCoreUtilitiesManager.kUtils().threadDateDescription(date);
                        outlets.textInfo.setText(datestr);
                    }
                    if (viewType == 0 && composeFragment != null) {
                        composeFragment.pgpState.expiry = expiry / 1000;
                        setExpiry(composeFragment.pgpState.expiry);
                    } else if (viewType == 1) {
                        pgpRenderState.expiry = expiry / 1000;
                        setExpiry(pgpRenderState.expiry);
                    }
                }, 1);
                // When composing, the sheet is shown from the compose fragment's activity;
                // otherwise it is shown from the message holder's activity, under a different tag.
                if (composeFragment != null) {
                    snoozeBottomSheet.show(composeFragment.getActivity().getSupportFragmentManager(), "Expire");
                } else {
                    snoozeBottomSheet.show(threadMessageViewHolder.fragmentActivity.getSupportFragmentManager(), "Revoke-ReAuthorize");
                }
            });
        }
        else {
            setupBottomSheet(item);
        }
    }

}
