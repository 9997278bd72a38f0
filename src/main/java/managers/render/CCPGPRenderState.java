/*
 * Turns a finished message render into what a security banner needs: whether to show a lock icon
 * and its colour, an info message, and an info button with a mode code saying whether a secret
 * key, public key or passphrase is missing. For link-based secure mail it instead yields revoke or
 * re-authorize action text, ownership, revocation and expiry. The constructor reads the render's
 * PGP flags, the automatic-PGP setting and the message's link fields, follows exactly one branch
 * to fill local variables, and then copies them all into the public fields.
 */
package managers.render;

import javax.mail.internet.MimeMessage;

import managers.CanaryCoreUtilitiesManager;
import managers.pgp.CanaryCorePGPManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class CCPGPRenderState {

    /**
     * OpenPGP is Encrypted
     */
    public boolean isEncrypted;

    /**
     * OpenPGP is Decrypted
     */
    public boolean isDecrypted;

    /**
     * OpenPGP has Signature
     */
    public boolean hasSignature;

    /**
     * OpenPGP Signature Is Valid
     */
    public boolean isSignatureValid;

    /**
     * Show Info Button
     */
    public boolean showInfoButton;

    /**
     * Show Lock Icon
     */
    public boolean showLockIcon;

    /**
     * Lock Icon Color
     */
    public String lockIconColor;

    /**
     * Text Message
     */
    public String info;

    /**
     * Render State
     */
    public int state;

    /**
     * Render Auto encryption state
     */
    public boolean isAuto;

    /**
     * Info Action State
     */
    public boolean showInfoActionButton;

    /**
     * Secure Send State
     */
    public boolean isSecureSend;

    /**
     * Info Action state
     */
    public String infoAction;

    /**
     * Is owner of secure send message
     */
    public boolean isLinkOwner;

    /**
     * Secure send revoked
     */
    public boolean isLinkRevoked;

    /**
     * Secure send message expiry
     */
    public double expiry;

    /**
     * render and render.msg are dereferenced directly, so both must be non-null; color is used as
     * the lock colour only for undecrypted messages, while decrypted and secure-mail cases use the
     * global highlight colour.
     */
    public CCPGPRenderState(final CCRender render, final String color) {

        // Initialize Parameters
        final boolean isEncrypted = render.isEncrypted;
        final boolean isDecrypted = render.isDecrypted;
        final boolean isSigned = render.isSigned;
        final boolean isVerified = render.isVerified;

        final CanaryCorePGPManager pgpManager = CanaryCorePGPManager.kPGP();
        final boolean isAuto = pgpManager.isPGPAutomatic();

        // Check for Link Message
        final MimeMessage decrypted = render.msg.linkDecryptedMessage;
        // Either attached link message makes this a link message, which skips every PGP branch
        // even when the render is also marked encrypted.
        final boolean isLinkMessage = (decrypted != null) || (render.msg.linkUnauthorizedMessage != null);

        // Initialize Threads of Execution
        final boolean isUndecryptedSymmetric = isEncrypted && !isDecrypted;
        final boolean isDecryptedSymmetric = isEncrypted && isDecrypted;

        // Fallback Info Update
        String infoText = "";

        // Default Parameter Assignments
        String infoAction = "";

        // Initialize Target Parameters
        // mode: 0 none, 1 needs secret key, 2 needs public key, 3 needs passphrase
        String tempLockColor = null;
        // Expiry stays 0 unless the viewer owns a secure-mail link.
        double expiry = 0;
        int mode = 0;
        boolean infoButton = false;
        boolean infoActionButton = false;
        boolean lockIcon = false;
        boolean secureSend = false;
        boolean linkRevoked = false;
        boolean linkOwner = false;

        // Branch order: non-link manual PGP, non-link auto, then secure mail; a link message that
        // is not secure mail leaves every default unchanged.
        if (!isLinkMessage) {
            if (!isAuto) {
                // PGP Branch of Execution
                if (isUndecryptedSymmetric) {
                    // Only these three render states set anything here; any other state leaves
                    // empty text, no icon and mode 0.
                    if (render.state == RenderState.RENDER_NEED_SECRET_KEY) {
                        infoText = CCLocalizationManager.STR(LocalStrings.Add_secret_key_to_decrypt_message);
                        tempLockColor = color;
                        lockIcon = true;
                        infoButton = true;
                        mode = 1;
                    } else if (render.state == RenderState.RENDER_NEED_PASSPHRASE) {
                        infoText = CCLocalizationManager.STR(LocalStrings.Add_passphrase_for_secret_key);
                        tempLockColor = color;
                        lockIcon = true;
                        infoButton = true;
                        mode = 3;
                    } else if (render.state == RenderState.RENDER_ERROR) {
                        // A decryption error shows text only, with no lock icon or button, and
                        // mode stays 0.
                        infoText = CCLocalizationManager.STR(LocalStrings.Decryption_Error);
                    }
                } else if (render.state == RenderState.RENDER_NEED_PUBLIC_KEY) {
                    // When the body is decrypted, the public-key hint is prefixed, giving the
                    // encrypted-signed text, then " - ", then the hint.
                    String standardText = CCLocalizationManager.STR(LocalStrings.Add_sender_s_public_key_to_verify_signature);
                    infoText = isDecrypted ?
                            CCLocalizationManager.STR(LocalStrings.Security_Encrypted_Signed) + " - " + standardText :
                            standardText;
                    // No lock icon is set here, so a decrypted message still missing the sender's
                    // key shows the button but no lock.
                    infoButton = true;
                    mode = 2;
                } else if (isDecrypted) {
                    // OpenPGP Public Key encryption
                    lockIcon = true;
                    // Decrypted PGP always gets the highlight colour, whatever the signature
                    // outcome.
                    tempLockColor = CanaryCoreUtilitiesManager.kUtils().globalHighlightColor();
                    if (isSigned) {
                        infoText = isVerified ?
                                CCLocalizationManager.STR(LocalStrings.Security_Encrypted_Signed) :
                                CCLocalizationManager.STR(LocalStrings.Security_Encrypted_Invalid_Signature);
                    } else {
                        infoText = CCLocalizationManager.STR(LocalStrings.Security_Encrypted_No_Signature);
                    }
                } else if (isSigned) {
                    // Signed-Only
                    infoText = isVerified ? CCLocalizationManager.STR(LocalStrings.Security_Signed) : CCLocalizationManager.STR(LocalStrings.Security_Invalid_Signature);
                }
            } else {
                // Standard Auto Branch of Execution
                if (isUndecryptedSymmetric) {
                    // Auto mode sets no mode code and no button; render.state is not consulted.
                    infoText = CCLocalizationManager.STR(LocalStrings.Decryption_Error);
                    tempLockColor = color;
                    lockIcon = true;
                } else if (isDecryptedSymmetric) {
                    infoText = CCLocalizationManager.STR(LocalStrings.Encrypted);
                    tempLockColor = CanaryCoreUtilitiesManager.kUtils().globalHighlightColor();
                    lockIcon = true;
                }
            }
        } else if (render.msg.isSecureMail()) {
            // Secure Send Special Branch of Execution
            infoText = CCLocalizationManager.STR(LocalStrings.Secure_email);
            // Secure mail always shows the lock in the highlight colour, whether or not the viewer
            // owns the link.
            tempLockColor = CanaryCoreUtilitiesManager.kUtils().globalHighlightColor();
            lockIcon = true;
            secureSend = true;

            // Only the link owner gets an action button and an expiry; other viewers see just the
            // secure-email text.
            if (render.msg.isLinkOwner()) {
                linkOwner = true;
                expiry = render.msg.getExpiry();

                // Revocation replaces the secure-email text with the revoked text and offers
                // re-authorization instead of revoke.
                if (render.msg.isLinkRevoked()) {
                    infoAction = CCLocalizationManager.STR(LocalStrings.Re_Authorize);
                    infoText = CCLocalizationManager.STR(LocalStrings.Revoked);
                    linkRevoked = true;
                } else {
                    infoAction = CCLocalizationManager.STR(LocalStrings.Revoke);
                }
                infoActionButton = true;
            }
        }

        // Disable Info Button
        infoButton = infoButton & !isAuto;

        // OpenPGP Paramters
        this.isEncrypted = isEncrypted;
        // Raw render flags are copied through unchanged, including in the link and auto branches.
        this.isDecrypted = isDecrypted;
        this.hasSignature = isSigned;
        this.isSignatureValid = isVerified;

        // Action Properties
        this.showInfoButton = infoButton;
        this.showLockIcon = lockIcon;
        this.lockIconColor = tempLockColor;
        this.info = infoText;
        // Holds the local mode code (0 to 3), not the render's own RenderState value.
        this.state = mode;
        this.isAuto = isAuto;

        // OpenPGP Secure Send State
        this.showInfoActionButton = infoActionButton;
        this.isSecureSend = secureSend;
        this.infoAction = infoAction;
        this.isLinkOwner = linkOwner;
        this.isLinkRevoked = linkRevoked;
        // 0 for non-owners and for every non-secure-mail message.
        this.expiry = expiry;
    }
}
