package io.dallelin.android.holders;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderPgpPublicKeyBinding;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import managers.pgp.enumerations.CCPGPKeySource;
import managers.pgp.objects.CCPGPKeyRing;

import shared.CCLocalizationManager;

/**
 * View holder subclass for PGP Keys
 */
public class PGPPublicKeyViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * View binding
	 */
    ViewHolderPgpPublicKeyBinding outlets;
	/**
	 * Cached keys
	 */
    public CCPGPKeyRing publicKeys;

	/**
	 * Returns a new view holder
	 * @param view View to use
	 */
	public PGPPublicKeyViewHolder(@NonNull View view)
    {
        super(view);
        this.outlets = ViewHolderPgpPublicKeyBinding.bind(view);
        // Each label is kept to one line so a long user ID or source name does not change the row
        // height.
        this.outlets.emailAddress.setSingleLine();
        this.outlets.expiry.setSingleLine();
        this.outlets.keyId.setSingleLine();
        this.outlets.keyType.setSingleLine();
    }

	/**
	 * Returns the key selection details from this view item
	 * @return Selection details
	 */
	public ItemDetailsLookup.ItemDetails<String> getItemDetails()
    {
        // The selection key is the key ID as text, so a selection follows the key ring rather than
        // the row position; publicKeys must already be bound by updateWithKey.
        return new ItemDetailsLookup.ItemDetails()
        {
            @Override public int getPosition() { return getAdapterPosition(); }
            @Nullable @Override public Object getSelectionKey() { return String.valueOf(publicKeys.getKeyId()); }
        };
    }

	/**
	 * Updates this view with a key ring
	 * @param publicKeys CCPGPKeyRing to use
	 * @param showSource Shows the source
	 */
	public void updateWithKey(CCPGPKeyRing publicKeys, boolean showSource, int keySource, boolean isSelected)
	{
        // Setup views
        this.outlets.moreImage.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.round_keyboard_arrow_right_24, R.color.material_on_background_disabled));
        // Kept so getItemDetails can report the ID of the ring last bound to this row.
        this.publicKeys = publicKeys;
        this.outlets.keyType.setText("Public");

        // Is there a user id for the keys?
        String userID = publicKeys.userID();

        // A ring with no user ID shows "(Empty)" so a recycled row never keeps the previous row's
        // address.
        if (userID != null)
            this.outlets.emailAddress.setText(userID);
        else
            this.outlets.emailAddress.setText("(Empty)");

        // Which dates are these keys valid?
        Date keyCreationDate = publicKeys.creationDate();
        Date keyExpirationDate = publicKeys.expirationDate();

        // Do the keys have an expiry date?
        if (keyExpirationDate != null)
        {
            // Always day first with a four-digit year, whatever the device locale.
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            this.outlets.expiry.setText(CCLocalizationManager.STR(R.string.Expires)+ " " + format.format(keyExpirationDate));
        }
        else
            this.outlets.expiry.setText(CCLocalizationManager.STR(R.string.Perpetual));

        // Show the source next to the key ID?
        if (showSource)
        {
            // Show the source name
            long key = publicKeys.getKeyId();
            // Lowercase hex without leading zeros: an ID of 0x0ABC shows "abc", while a negative
            // ID shows all 16 digits.
            this.outlets.keyId.setText(Long.toHexString(key) + " - " + CCPGPKeySource.getName(keySource));
        }
        else
        {
            long key = publicKeys.getKeyId();
            this.outlets.keyId.setText(Long.toHexString(key));
        }


        // Is there an expiry date?
        if (keyExpirationDate == null)
        {
            // Icon rules: no expiry gives a green check; a past expiry gives a red cross; a future
            // expiry gives a blue plus when the source is shown and a green check otherwise.
            Drawable drawable = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_done_24);
            drawable.setTint(Color.GREEN);
            this.outlets.checkMarkImage.setImageDrawable(drawable);
        }
        else if (keyExpirationDate.before(new Date()))
        {
            Drawable drawable = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_close_24);
            drawable.setTint(Color.RED);
            this.outlets.checkMarkImage.setImageDrawable(drawable);
            // Replaces the "Expires" text set above, so this step must stay after the expiry
            // label.
            this.outlets.expiry.setText(CCLocalizationManager.STR(R.string.Expired));
        }
        else if (showSource)
        {
            Drawable drawable = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_add_24);
            drawable.setTint(Color.BLUE);
            this.outlets.checkMarkImage.setImageDrawable(drawable);
        }
        else
        {
            Drawable drawable = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_done_24);
            drawable.setTint(Color.GREEN);
            this.outlets.checkMarkImage.setImageDrawable(drawable);
        }

        // Is this item selected?
        if (isSelected)
        {
            // Set the layout background
            int color = ContextCompat.getColor(CanaryCorePanesManager.kPanes().getCurrentActivity(), R.color.colorSelection);
            // Both outcomes set a colour, so a recycled row never keeps the selection tint.
            this.outlets.constraintLayout.setBackgroundColor(color);
            return;
        }

        // Set the layout background
        int color = ContextCompat.getColor(CanaryCorePanesManager.kPanes().getCurrentActivity(), android.R.color.transparent);
        this.outlets.constraintLayout.setBackgroundColor(color);
	}
}
