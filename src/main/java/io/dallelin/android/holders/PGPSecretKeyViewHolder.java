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
import io.dallelin.android.databinding.ViewHolderPgpSecretKeyBinding;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import managers.pgp.CanaryCorePGPManager;
import managers.pgp.enumerations.CCPGPKeySource;
import managers.pgp.objects.CCPGPKeyRing;

import org.bouncycastle.openpgp.PGPSecretKey;

import shared.CCLocalizationManager;

/**
 * View holder class
 */
public class PGPSecretKeyViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * View binding
	 */
    ViewHolderPgpSecretKeyBinding outlets;
	/**
	 * Local secret and public key reference
	 */
	public CCPGPKeyRing secretKeys;

	/**
	 * Returns the key selection details from this view item
	 * @return Selection details
	 */
	public ItemDetailsLookup.ItemDetails<String> getItemDetails()
	{
		// The selection key is the key ID as text; secretKeys must already be bound by
		// updateWithKey.
		return new ItemDetailsLookup.ItemDetails()
		{
			@Override public int getPosition() { return getAdapterPosition(); }
			@Nullable @Override public Object getSelectionKey() { return String.valueOf(secretKeys.getKeyId()); }
		};
	}

	/**
	 * Returns a new instance of the view handler
	 * @param view View to use
	 */
    public PGPSecretKeyViewHolder(@NonNull View view)
    {
        super(view);

        // Setup views
        this.outlets = ViewHolderPgpSecretKeyBinding.bind(view);
        // Each label is kept to one line so long values do not change the row height.
        this.outlets.emailAddress.setSingleLine();
        this.outlets.expiry.setSingleLine();
        this.outlets.keyId.setSingleLine();
        this.outlets.keyType.setSingleLine();
    }

	/**
	 * Has a password for this key view?
	 * @return Boolean value
	 */
	public boolean hasPassword()
	{
		// Is this a valid secret key?
		Iterator<PGPSecretKey> keyIterator = this.secretKeys.getSecret().getSecretKeys();

		// Only the first secret key in the ring is checked; a ring with no secret keys reports no
		// password.
		if (keyIterator.hasNext())
			return CanaryCorePGPManager.kPGP().hasPassphraseForKeyID(keyIterator.next().getKeyID());

		return false;
	}

	/**
	 * Clears the password for this view
	 */
	public void clearPasswords()
	{
		// Is this a valid secret key?
		Iterator<PGPSecretKey> keyIterator = this.secretKeys.getSecret().getSecretKeys();

		// Unlike hasPassword, this clears the passphrase of every secret key in the ring, not just
		// the first.
		while (keyIterator.hasNext())
		{
			PGPSecretKey sk = keyIterator.next();
			CanaryCorePGPManager.kPGP().clearPasswordForKeyIdentifier(sk.getKeyID(), false);
		}
	}

	/**
	 * Updates this row with this key
	 * @param secretKeys CCPGPKeyRing CCPGPKeyRing to use
	 */
	public void updateWithKey(CCPGPKeyRing secretKeys, boolean showSource, int keySource, boolean isSelected)
	{
		// Make present and setup
		this.outlets.moreImage.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.round_keyboard_arrow_right_24, R.color.material_on_background_disabled));
		// Kept for getItemDetails, hasPassword and clearPasswords, which all read the ring last
		// bound here.
		this.secretKeys = secretKeys;

		// Are these secret keys or public keys?
		if (secretKeys.hasSecret() && secretKeys.hasPublic())
			this.outlets.keyType.setText("Secret/Public");
		else
			this.outlets.keyType.setText("Secret");

		// Is there a user id for the keys?
		Iterator<String> userIDIterator = secretKeys.getSecret().getPublicKey().getUserIDs();

		// Only the first user ID is shown. getSecret() is dereferenced here, so the bound ring
		// must have a secret part.
		if (userIDIterator.hasNext())
			this.outlets.emailAddress.setText(userIDIterator.next());
		else
			this.outlets.emailAddress.setText("(Empty)");

		// When do these keys expire?
		Date keyExpirationDate = secretKeys.expirationDate();

		// Do the keys have an expiry date?
		if (keyExpirationDate != null)
		{
			// Always day first with a four-digit year, whatever the device locale.
			DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			this.outlets.expiry.setText(CCLocalizationManager.STR(R.string.Expires) + " " + format.format(keyExpirationDate));
		}
		else
			this.outlets.expiry.setText(CCLocalizationManager.STR(R.string.Perpetual));

		// Show the source next to the key ID?
		if (showSource)
		{
			// Show the source name
			long key = secretKeys.getSecret().getPublicKey().getKeyID();

			// A negative keySource means no source name, so only the hex ID is shown.
			if (keySource >= 0)
				this.outlets.keyId.setText(Long.toHexString(key) + " - " + CCPGPKeySource.getName(keySource));

			else
				this.outlets.keyId.setText(Long.toHexString(key));
		}
		else
		{
			long key = secretKeys.getSecret().getPublicKey().getKeyID();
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
