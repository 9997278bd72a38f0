/*
 * Android side of the link manager: password-based AES-256 encryption and decryption through the
 * JNCryptor library, creation of short Firebase Dynamic Links for referral invitations, and
 * handling of one Firestore payments listener. The cryptor is a lazily created static instance
 * shared by every manager object. The two crypto methods return null on the failures they catch.
 * setupPaymentsListener asks the session for the purchase username to open a listener, and
 * removePaymentsListener detaches it. Both lock on this, so only one registration is held at a
 * time.
 */
package core.shared;

import android.net.Uri;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Base64;

import managers.CanaryCoreAlertDialogManager;
import managers.blocks.DynamicLinkMailBoxBlock;
import managers.pgp.objects.CCAlertAction;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;
import shared.impls.CCLinkManagerImplementation;

public class CCLinkManagerAndroid extends CCLinkManagerImplementation {
    /**
     * Shared by all instances and created on first use by getCryptorNative.
     */
    private static AES256JNCryptor cryptorNative;

    /**
     * Synchronized so that concurrent first calls do not each build a cryptor.
     */
    private synchronized AES256JNCryptor getCryptorNative() {
        if(cryptorNative == null) cryptorNative = new AES256JNCryptor();
        return cryptorNative;
    }

    @Override
    public byte[] decryptData(byte[] data, String password) {
        try {
            // Returns the plaintext, or null when anything in the try throws, including a wrong
            // password, malformed input, or a null password failing at toCharArray.
            return getCryptorNative().decryptData(data, password.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String encryptData(byte[] data, String password) {
        try {
            // The ciphertext comes back as standard Base64 text, while decryptData takes raw
            // bytes, so callers must decode before decrypting. Only CryptorException is caught, so
            // a null password throws out of the method rather than returning null.
            return Base64.getEncoder().encodeToString(getCryptorNative().encryptData(data, password.toCharArray()));
        } catch (CryptorException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void generateDynamicLink(String invitedID, DynamicLinkMailBoxBlock completion) {
        // The invited ID is concatenated straight into the query string of the deep link that the
        // short link points to.
        String deepLink = "https://install.app.example/refer?invited_id=" + invitedID;
        // Builds a short link on the install domain with minimum app versions for Android and iOS;
        // the result arrives asynchronously in the listener below.
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(deepLink))
                .setDomainUriPrefix("https://install.app.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .setMinimumVersion(186)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.ios")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .setMinimumVersion("3.44")
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener((l) -> {
                    if (l.isSuccessful()) {
                        CCLog.d("[Referral][Link generate] ", "Success");
                        // On success the caller gets true and the short link's string form.
                        completion.call(true, l.getResult().getShortLink().toString());
                    } else {
                        CCLog.d("[Referral][Link generate] Failed:", "No URL");
                        // On failure the user sees a localized alert with a single OK action whose
                        // handler is empty, and the caller still receives false with a null link.
                        ArrayList<CCAlertAction> actions = new ArrayList<>();
                        actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Ok), () -> {

                        }));

                        CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Failed), CCLocalizationManager.STR(LocalStrings.Could_not_send_invitation), actions);
                        completion.call(false, null);
                    }
                });
    }

    /**
     * Current payments snapshot registration, or null; read and written only under this instance's
     * lock.
     */
    ListenerRegistration listener;

    @Override
    public void removePaymentsListener() {
        synchronized (this) {
            if (listener != null) {
                listener.remove();
                listener = null;
            }
        }
    }

    @Override
    public void setupPaymentsListener() {
        synchronized (this) {
            // Any existing registration is removed first, so repeated setup calls never stack
            // listeners.
            if (listener != null) {
                listener.remove();
                listener = null;
            }

            // Without a purchase username no listener is opened, and the field stays null.
            if (CCPurchaseManager.kPurchase().username() == null || CCPurchaseManager.kPurchase().username().length() == 0) return;
            // The session hands back its registration as Object, so it is cast back to the
            // Firestore type here.
            listener = (ListenerRegistration) getSession(CCPurchaseManager.kPurchase().username()).paymentsListener();
        }
    }
}
