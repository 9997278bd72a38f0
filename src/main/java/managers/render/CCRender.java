/*
 * Renders one mail message, identified by its mid, into HTML and signature or encryption state.
 * validate queues work on a shared serial executor. validateOnQueue gates each run by a per-mid
 * failure throttle and an instance lock, then chooses among link-based secure mail, PGP
 * decryption, inline or detached signatures, already rendered HTML, or a fetch from the server
 * folder. Decryption and link paths pass their MIME result to handleDecryptedParser, which stores
 * it on the message, caches attachments, persists it and verifies any signature. The branches
 * finish by notifying the render manager and the delegates, then calling unlock; the failure map
 * and the queue are static and shared by all instances.
 */
package managers.render;

import async.SerialExecutor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreEMLCache;
import caches.CanaryCoreKeyCache;

import classes.CCMimeHelper;

import com.google.common.io.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreThemeManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPContentAndSignature;

import objects.CCKey;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCPGPDecryptionResult;
import objects.CCSession;
import objects.WeakValueHashTable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.openpgp.PGPException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCResourceManager;
import shared.blocks.CCAccessCompletionBlock;
import shared.impls.CCAnalyticsManagerImplementation;

import webviews.CCHTMLHelper;

/**
 * Holds the render state for one mid. The public flags are written while a run proceeds and are
 * read by delegates when they receive a success or failure callback.
 */
public class CCRender {

    private static String TAG = "[RENDER]";
    public String mid;
    public boolean isSigned;
    public boolean isVerified;
    public boolean isEncrypted;
    public boolean isDecrypted;
    /**
     * Set by lock and cleared by unlock under this instance's monitor, so at most one validation
     * runs per instance at a time.
     */
    public boolean isValidating;
    public String html;
    public RenderState state;
    public CCMessage msg;
    /**
     * Seconds since the epoch, taken when validateOnQueue wins the lock.
     */
    public double lastValidatedTime;

    /**
     * Delegates are held with weak values, so entries can come back null; the notify and progress
     * loops remove those as they go.
     */
    public WeakValueHashTable<CCRenderDelegate> delegates = new WeakValueHashTable<>();

    /**
     * Maps a mid to the time, in whole seconds, of its last failed render; canRender reads it to
     * throttle retries. Shared by all instances and created lazily by permissions().
     */
    public static ConcurrentHashMap<String,Long> perms;

    /**
     * One serial executor shared by all renders, created lazily by queue(), so validateOnQueue
     * calls run one after another rather than in parallel.
     */
    public static SerialExecutor q;

    /**
     * Fetches link-based secure mail from the link service and renders either the decrypted
     * message or a generated "unauthorized" message. Delegates are first told to show a progress
     * bar.
     */
    private void fetchWithLinks(){
        this.showProgressBar();
        CanaryCoreLinkManager.kLinks().fetchEmail(this.msg.session, this.msg.linkObjectId(), this.msg.linkObjectKey(), (encrypted, decrypted, key, unauthro, jsLinks) -> {
            if (decrypted != null) {
                // Attachments listed under "files" in the link metadata are registered with the
                // attachment cache under this mid and the link key before the body is rendered.
                msg.encryptedLinksAtts = CCNullSafety.jsonObjToArrayList(jsLinks, "files");
                CanaryCoreAttachmentCache.kFiles().ensureCanaryCryptAttachments(msg.encryptedLinksAtts, mid, msg.linkObjectKey(), msg.session);
                msg.linkUnauthorizedMessage = null;
                msg.linkEncryptedData = encrypted;
                msg.linkDecryptedMessage = decrypted;
                msg.linkDecryptedKey = key;
                msg.simpleRepresentation = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Secure_email));

                if (msg.isSecureMail()) {
                    CanaryCoreRelationsManager.kRelations().setSummary(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Secure_email)), msg.uniqueMessageId());
                    CanaryCoreLinkManager.kLinks().setMetadata(jsLinks, msg.uniqueMessageId());
                }
                // The updated summary and link fields are persisted, and the key cache modseq for
                // this message is bumped.
                CCFolderSynchronizationManager.kSync().persistMessage(msg);
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(msg.uniqueMessageId());
                // Link-decrypted content is rendered as signed and verified (both true).
                this.handleDecryptedParser(decrypted, new ArrayList(), true, true);
            }
            else {
                // A denied request clears the decrypted attachments, the link attachment list, the
                // encrypted payload and the stored metadata, and replaces the body with a message
                // built by unauthorizedMessage.
                if (unauthro) {
                    CCRealm.kRealm().removeDecryptedAttachmentForMid(this.mid);
                    msg.encryptedLinksAtts = null;
                    msg.linkUnauthorizedMessage = this.unauthorizedMessage();
                    msg.linkEncryptedData = null;
                    CanaryCoreLinkManager.kLinks().removeMetadataForMid(mid);
                }
            }

            // This test reads the fields on msg, including any left by an earlier run, not just
            // this callback's arguments. If neither a decrypted nor an unauthorized message is
            // present, the render fails with code 1008.
            if (msg.linkDecryptedMessage == null && msg.linkUnauthorizedMessage == null) {
                state = RenderState.RENDER_ERROR;
                notifyRenderFailedWithError(ERR(1008, "Failed to decrypt item"));
                this.unlock();
            }
            else {
                // An unauthorized message, when present, takes precedence over the decrypted one
                // as the content to render.
                if (this.msg.linkUnauthorizedMessage != null) {
                    msg.simpleRepresentation = CCLocalizationManager.STR(LocalStrings.Secure_email);
                    if (msg.isSecureMail()) {
                        CanaryCoreRelationsManager.kRelations().setSummary(CCLocalizationManager.STR(LocalStrings.Secure_email), msg.uniqueMessageId());
                    }
                    CCFolderSynchronizationManager.kSync().persistMessage(msg);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(msg.uniqueMessageId());

                    this.handleDecryptedParser(msg.linkUnauthorizedMessage != null ? msg.linkUnauthorizedMessage : msg.linkDecryptedMessage, new ArrayList(), false, true);
                }
                else {
                    msg.simpleRepresentation = CCLocalizationManager.STR(LocalStrings.Secure_email);
                    if (msg.isSecureMail()) {
                        CanaryCoreRelationsManager.kRelations().setSummary(CCLocalizationManager.STR(LocalStrings.Secure_email), msg.uniqueMessageId());
                    }
                    CCFolderSynchronizationManager.kSync().persistMessage(msg);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(msg.uniqueMessageId());

                    this.handleDecryptedParser(msg.linkUnauthorizedMessage != null ? msg.linkUnauthorizedMessage : msg.linkDecryptedMessage, new ArrayList(), false, true);
                }
            }
        });
    }

    /**
     * Only the mid is set here; msg is loaded lazily from the EML cache in validateOnQueue.
     */
    public CCRender(String mid){
        this.mid = mid;
    }

    /**
     * Short alias for errorWithCode, used by every failure path in this class.
     */
    public Error ERR(int code, String msg) {
        return errorWithCode(code, msg);
    }

    /**
     * Returns true when the mid has no recorded failure, or when more than 10 seconds have passed
     * since it. Example: a failure stored at 1000 s blocks a check at 1010 s (10 is not > 10) and
     * allows one at 1011 s.
     */
    public static boolean canRender(String mid) {
        long lastFail = ObjectUtils.defaultIfNull(permissions().get(mid), 0L);
        if(lastFail == 0) {
            return true;
        }

        // Both sides are whole seconds, because the milliseconds are integer-divided by 1000
        // before the subtraction.
        return ( System.currentTimeMillis() / 1000L - lastFail) > 10;
    }

    /**
     * Stores the current time in seconds, which blocks canRender for this mid for the next 10
     * seconds.
     */
    public static void didFailRender(String mid) {
        permissions().put(mid, System.currentTimeMillis() / 1000L);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers share one map.
     */
    public static synchronized ConcurrentHashMap<String,Long> permissions(){
        if (perms==null){
            perms = new ConcurrentHashMap();
        }
        return perms;
    }

    /**
     * Synchronized lazy creation of the single "canary.render" serial executor.
     */
    public static synchronized SerialExecutor queue(){
        if (q==null){
            q = new SerialExecutor("canary.render");
        }
        return q;
    }

    /**
     * Removing the entry makes canRender return true at once for this mid.
     */
    public static void resetRender(String midKey){
        permissions().remove(midKey);
    }

    /**
     * Clears this render's failure record so the next validate is not throttled.
     */
    public void allow() {
        this.kAllow(mid);
    }
    public void kAllow(String mid) {
        resetRender(mid);
    }

    /**
     * Instance wrappers over the static throttle methods, used by validateOnQueue and
     * fetchWithKey.
     */
    public boolean kCheck(String mid) {
        return canRender(mid);
    }

    public void kFail(String mid) {
        didFailRender(mid);
    }

    /**
     * Asks the link service whether the account may read this link object. On denial the method
     * renders the unauthorized message itself and never calls block. On success it stores the link
     * metadata and hands control to block.
     */
    public void checkWithLinks(CCAccessCompletionBlock block){
        CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kAnalyticsPropertyReadSecureMail);
        // The event is tracked before the access check, so it is recorded whether or not access is
        // granted.
        CanaryCoreLinkManager.kLinks().hasAccess(this.msg.session, this.msg.linkObjectId(), (success, jsObj, errMsg) -> {
            if (!success) {
                this.msg.linkUnauthorizedMessage = this.unauthorizedMessage();
                this.msg.linkDecryptedMessage = null;
                this.msg.linkDecryptedKey = null;

                // The message is persisted only when it held an encrypted payload, so messages
                // that had nothing to clear are not written again.
                if (this.msg.linkEncryptedData != null) {
                    this.msg.linkEncryptedData = null;
                    CCFolderSynchronizationManager.kSync().persistMessage(this.msg);
                }

                this.msg.encryptedLinksAtts = null;
                this.msg.encryptedAtts = null;
                CCRealm.kRealm().removeDecryptedAttachmentForMid(this.mid);
                CanaryCoreLinkManager.kLinks().removeMetadataForMid(mid);
                // The unauthorized text is rendered through the normal parser as unsigned and
                // verified (false, true).
                this.handleDecryptedParser(this.msg.linkUnauthorizedMessage, new ArrayList(), false, true);
            }
            else {
                this.msg.linkUnauthorizedMessage = null;

                if (this.msg.isSecureMail())  {
                    CanaryCoreLinkManager.kLinks().setMetadata(jsObj, this.msg.uniqueMessageId());
                }
                // The errMsg argument is always null here, because this call is reached only on
                // success.
                block.call(success, jsObj, null);
            }
        });
    }
    /**
     * Decrypts msg.encryptedData with the PGP manager and maps each outcome to a render state and
     * error code: 1003 secret key needed, 1004 no parseable keys, 1005 generic, 1006 permission,
     * 1007 decrypt failed, 1008 key info absent. Successful content goes on to
     * handleDecryptedData.
     */
    public void decrypt() {
        // The render manager decides whether this mid may be decrypted; if not, the method fails
        // with code 1006 and unlocks without touching the state field.
        if (!CanaryCoreRenderManager.kRender().canDecryptForMid(this.mid)) {
            this.notifyRenderFailedWithError(ERR(1006, "Permission error"));
            this.unlock();
        }
        else {
            // A message decrypted in an earlier run is reused together with its stored signed and
            // valid flags, which skips PGP work and any password prompt.
            if (this.msg.decryptedMessage != null) {
                this.handleDecryptedParser(this.msg.decryptedMessage, this.msg.decryptedAtts, this.msg.isRenderSigned, this.msg.isRenderValid);
            }
            else {
                // Ask the delegates whether a password prompt can be shown
                boolean canPrompt = false;
                // Prompting is allowed if at least one live delegate allows it; null weak entries
                // are skipped.
                for (CCRenderDelegate del : delegates.values()) {
                    if (del == null) {
                        continue;
                    }
                    canPrompt |= del.canPromptForPassword();
                }

                WeakReference weakSelf = new WeakReference(this);
                double startTime = System.currentTimeMillis() / 1000L;
                // The fourth argument is this mid; errorForMid below reads the failure reason that
                // the PGP manager records under that mid when it returns null.
                CCPGPDecryptionResult decrypted = CanaryCorePGPManager.kPGP().decryptData(this.msg.encryptedData, null, this.msg.encryptedAtts, this.mid, canPrompt);
                if (decrypted == null) {
                    // The error string is compared against fixed constants. A key-info-absent
                    // error maps to RENDER_ERROR with code 1008, a missing secret key to
                    // RENDER_NEED_SECRET_KEY with code 1003, and any other error to code 1007 with
                    // the state left unchanged.
                    if (CanaryCorePGPManager.kPGP().errorForMid(this.mid).equals(CanaryCorePGPManager.kPGPKeyInfoAbsent)) {
                        String error = "Found no encryption key id in encrypted data";
                        this.state = RenderState.RENDER_ERROR;
                        this.notifyRenderFailedWithError(ERR(1008, error));
                    }
                    else if (CanaryCorePGPManager.kPGP().errorForMid(this.mid).equals(CanaryCorePGPManager.kPGPSecretKeyMissing)) {
                        String error = "Found no encryption key id in encrypted data";
                        this.state = RenderState.RENDER_NEED_SECRET_KEY;
                        this.notifyRenderFailedWithError(ERR(1003, error));
                    }
                    else {
                        String error = "Could not decrypt message";
                        this.notifyRenderFailedWithError(ERR(1007, error));
                    }

                    this.unlock();
                    return;
                }

                // Even a non-null result can lack decrypted content; that case fails with code
                // 1007.
                CCPGPContentAndSignature pgpContent = decrypted.contentAndSignature;
                if (pgpContent == null) {
                    String error = "Could not decrypt message";
                    this.state = RenderState.RENDER_ERROR;
                    this.notifyRenderFailedWithError(ERR(1007, error));
                    this.unlock();
                    return;
                }

                byte[] message = pgpContent.getDecryptedContent();
                PGPException err = pgpContent.exception;

                // A missing passphrase is reported through the success path with state
                // RENDER_NEED_PASSPHRASE, not as a failure, and the run stops there.
                if (err != null && err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPPassPhraseMissing)) {
                    this.state = RenderState.RENDER_NEED_PASSPHRASE;

                    this.notifyRenderSucceeded();
                    this.unlock();
                    return;
                }

                // The exception is matched by its localized message text, so these checks depend
                // on the PGP manager using exactly these constant strings.
                if (err != null && err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPNoPrivateKeyForMessage)) {
                    this.state = RenderState.RENDER_NEED_SECRET_KEY;
                    this.notifyRenderFailedWithError(ERR(1003, "Need secret key"));
                    this.unlock();
                    return;
                }

                if (err != null && err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPErrorNoKeys)) {
                    this.state = RenderState.RENDER_NO_KEYS;
                    this.notifyRenderFailedWithError(ERR(1004, "No parseable keys"));
                    this.unlock();
                    return;
                }

                // Once content exists, three outcomes remain: no exception means verify and
                // render; a missing-signature exception means try clear-signed parsing; any other
                // exception fails with code 1005.
                if (message != null) {
                    if (err == null) {
                        // When verification fails because the public key is missing, the signature
                        // and decrypted bytes are kept on msg. handleDecryptedParser later
                        // re-validates them through validateData.
                        boolean verified = CanaryCorePGPManager.kPGP().verifySignature(pgpContent);

                        if (!verified) {
                            if (pgpContent.exception != null && pgpContent.exception.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPMissingPublicKey)) {
                                this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                                msg.signature = pgpContent.getSignatureData();
                                msg.decryptedData = pgpContent.getDecryptedContent();
                            }
                        }

                        this.handleDecryptedData(message, null, decrypted.attachments, true, verified);
                        return;
                    }
                    else if (err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPMissingSignature)) {
                        String txt = new String(message, StandardCharsets.UTF_8);
                        if (txt.contains("-----BEGIN PGP SIGNATURE-----")) {
                            // Splits clear-signed text into the signed data and the signature,
                            // then validates them; the signed part, not the full armored text,
                            // becomes the content to render.
                            CanaryCorePGPManager.kPGP().extractClearSignedParts(message, (signedData, sig) -> {
                                if (signedData != null && sig != null) {
                                    CanaryCorePGPManager.kPGP().validateData(signedData, sig, (signData, err2) -> {
                                        if (err2 == null) {
                                            this.handleDecryptedData(signedData, null, decrypted.attachments, true, signData);
                                        }
                                        else {
                                            if (err2.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPMissingPublicKey)) {
                                                this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                                                this.msg.signature = sig;
                                                this.msg.decryptedData = signedData;
                                                this.handleDecryptedData(signedData, null, decrypted.attachments, true, false);
                                            }
                                            else {
                                                this.handleDecryptedData(signedData, null, decrypted.attachments, true, false);
                                            }
                                        }
                                    });
                                }
                                else {
                                    // If the parts cannot be split, the whole message is rendered
                                    // as unsigned and verified (false, true).
                                    this.handleDecryptedData(message, null, decrypted.attachments, false, true);
                                }
                            });
                        }
                        else {
                            // Content without a clear-sign header is rendered the same way, as
                            // unsigned and verified.
                            this.handleDecryptedData(message, null, decrypted.attachments, false, true);
                        }
                    }
                    else {
                        String error = "generic error";
                        this.state = RenderState.RENDER_ERROR;
                        this.notifyRenderFailedWithError(ERR(1005, error));
                        this.unlock();
                        return;
                    }
                }
                else {
                    String error = "generic error";
                    this.state = RenderState.RENDER_ERROR;
                    this.notifyRenderFailedWithError(ERR(1005, error));
                    this.unlock();
                    return;
                }
            }
        }
    }

    /**
     * Checks link access first; decryption of the stored link payload happens only inside the
     * success block. A payload that does not parse as MIME leads to the unauthorized message being
     * rendered instead.
     */
    public void decryptWithLinks(){
        this.checkWithLinks((success, jsObj, errMsg) -> CanaryCoreLinkManager.kLinks().decrypt(msg.session, this.msg.linkObjectId(), this.msg.linkObjectKey(), this.msg.linkEncryptedData, (decrypted, key) -> {
            // A null result from readMimeMessage is treated as loss of access rather than as a
            // parse error.
            MimeMessage eml = CCMimeHelper.readMimeMessage(decrypted);
            if (eml!=null) {
                CanaryCoreAttachmentCache.kFiles().ensureCanaryCryptAttachments(this.msg.encryptedLinksAtts, this.mid, this.msg.linkObjectKey(), this.msg.session);
                this.msg.linkUnauthorizedMessage = null;
                this.msg.linkDecryptedMessage = eml;
                this.msg.linkDecryptedKey = key;
            }
            else {
                this.msg.linkUnauthorizedMessage = this.unauthorizedMessage();
            }
            // The unauthorized message takes precedence when both fields are set.
            this.handleDecryptedParser(this.msg.linkUnauthorizedMessage != null ? this.msg.linkUnauthorizedMessage : this.msg.linkDecryptedMessage, new ArrayList(), false, true);
        }));
    }

    /**
     * Builds an Error whose message carries the code and description; for example, code 1006 with
     * "Permission error" gives "com.canary.render.new ==> code : 1006 Permission error".
     */
    public Error errorWithCode(int code, String description) {
        Error er = new Error("com.canary.render.new ==> " + "code : " + code + " " + description);
        return er;
    }


    /**
     * Loads the message body from its server folder using the rendering key, then either
     * completes, verifies a detached signature, or decrypts, depending on what the fetch filled in
     * on msg. A null key fails at once with code 1001.
     */
    public void fetchWithKey(CCKey key) {
        if (key == null) {
            this.state = RenderState.RENDER_ERROR;
            String error = "Missing message key uid";
            CCLog.d(TAG, "lock: [" + this.mid + "][" + this + "] No Key");
            notifyRenderFailedWithError(ERR(1001, error));
            this.unlock();
        }
        else {
            CCLog.d(TAG, "lock: [" + this.mid + "][" + this + "] Fetch [folder=" + key.folder + ", uid=" + key.uid + "]");
            // The callback holds this render only weakly, so a render released while the fetch
            // runs is not kept alive by it.
            WeakReference weakSelf = new WeakReference(this);
            double start = System.currentTimeMillis() / 1000L;
            // The folder comes from the key's folder and session; the trailing 10 and false are
            // passed through to renderMessage as they stand.
            CCFolderSynchronizationManager.kSync().renderMessage(this.msg, CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session), (msg) -> {
                CCLog.d(TAG, "fetchWithKey: [" + this.mid + "][" + (System.currentTimeMillis() / 1000L - start) + "] Fetch");
                // The check is written as instanceof, so it also yields null when the reference
                // has been cleared.
                CCRender strongSelf = weakSelf.get() instanceof CCRender ? (CCRender)weakSelf.get() : null;
                if (strongSelf != null) {

                    // Fetched HTML means the body is ready: the state becomes completed, and an
                    // encrypted message is marked decrypted.
                    if (strongSelf.msg.htmlData != null) {
                        strongSelf.state = RenderState.RENDER_COMPLETED;
                        if (strongSelf.isEncrypted) {
                            strongSelf.isDecrypted = true;
                        }

                        // A signature on the fetched message is verified before success is
                        // reported; handleDetachedSignature then notifies and unlocks.
                        if (strongSelf.msg.signature != null) {
                            this.handleDetachedSignature();
                        }
                        else {
                            strongSelf.notifyRenderSucceeded();
                            strongSelf.unlock();
                        }
                    }
                    else if (strongSelf.msg.encryptedData != null || strongSelf.msg.encryptedPartialData != null) {
                        strongSelf.decrypt();
                    }
                    else {
                        // A fetch that yields neither HTML nor encrypted data records a failure,
                        // which throttles the mid for 10 seconds, and notifies with a null error.
                        this.kFail(strongSelf.mid);
                        strongSelf.notifyRenderFailedWithError(null);
                        strongSelf.unlock();
                    }
                }
                else {
                    // This branch runs when the weak reference has been cleared.
                    this.kFail(this.mid);
                    this.notifyRenderFailedWithError(null);
                    this.unlock();
                }
            }, 10, false);
        }
    }

    /**
     * Parses decrypted bytes into a MimeMessage using the account's IMAP mail session, then passes
     * it with the decrypted attachments to handleDecryptedParser. _kData, when non-null, is parsed
     * instead of data.
     */
    public void handleDecryptedData(byte[] data, byte[] _kData, ConcurrentHashMap<String, MimeBodyPart> attachments, boolean isSigned, boolean isValid) {
        try {
            // The session is looked up by msg.session, so the account for that username must be
            // present for parsing to proceed; any exception here ends in the generic 1005 failure
            // below.
            MimeMessage msg = new MimeMessage(CanaryCoreAccountsManager.kAccounts().accountForUsername(this.msg.session).imap().getSession(), new ByteArrayInputStream(_kData!=null ? _kData : data));
            // Non-multipart content is rebuilt as a multipart/alternative with one text/html part
            // built from the raw bytes, giving later steps a multipart body.
            if (!(msg.getContent() instanceof MimeMultipart)) {
                MimeMultipart content = new MimeMultipart("alternative");
                MimeBodyPart body = new MimeBodyPart();
                body.setContent(new String(_kData!=null ? _kData : data), "text/html");
                content.addBodyPart(body);
                msg.setContent(content);
                msg.saveChanges();
            }

            // Only the values of the attachment map are kept; the keys are dropped.
            ArrayList<MimeBodyPart> atts = new ArrayList<>();
            if (attachments!=null) {
                attachments.forEach((String s, MimeBodyPart entry) -> {
                    try {
                        MimeBodyPart e = entry;
                        atts.add(e);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }


            this.handleDecryptedParser(msg, atts, isSigned, isValid);
        }
        catch (Exception er) {
            er.printStackTrace();
            String error = "generic error";
            this.state = RenderState.RENDER_ERROR;
            this.notifyRenderFailedWithError(ERR(1005, error));
            this.unlock();
        }
    }

    /**
     * Central sink for decrypted or link content. It stores the message on msg so a later decrypt
     * can reuse it, sets the HTML, persists, registers attachments, and then decides how to verify
     * a signature. Each path through it ends by notifying and calling unlock.
     */
    public void handleDecryptedParser(MimeMessage message, ArrayList<MimeBodyPart> attachments, boolean isSigned, boolean isVerified) {
        this.msg.decryptedMessage = message;
        this.msg.decryptedAtts = attachments;
        this.msg.isRenderSigned = isSigned;
        this.msg.isRenderValid = isVerified;
        this.isDecrypted = true;
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.msg.session);
        // A session that cannot be found is treated as non-Exchange.
        boolean isExchange = session != null && session.useExchange;

        // Link-based secure mail splices the text into the existing HTML around its placeholder
        // div; other messages use the extracted text as the whole HTML. A text extraction failure
        // leaves an empty string.
        if (this.msg.linkObjectId() != null) {
            this.handleParserForSecureMail(message);
        }
        else {
            String text = "";
            try {
                text = CCMimeHelper.getText(message);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            this.msg.setHtmlString(text);
        }

        // The message is persisted after the HTML is set and before signature checks, so the body
        // is saved even if verification fails.
        CCFolderSynchronizationManager.kSync().persistMessage(this.msg);
        MimeBodyPart attachedSignature = null;
        try {
            // Takes the first part whose content type contains application/pgp-signature as the
            // attached signature.
            for (Object o : CCMimeHelper.getParts(message, p -> p instanceof Part)) {
                Part part = (Part) o;
                if (part.getContentType().toLowerCase().contains("application/pgp-signature")) {
                    attachedSignature = (MimeBodyPart) part;
                    break;
                }
            }

            // Inline parts and attachments are registered with the attachment cache. Once a
            // signature part has been found, any later signature-typed parts replace it instead of
            // being cached.
            for (Part p : CCMimeHelper.getInlineAttachments(message)) {
                if (attachedSignature != null && p.getContentType().toLowerCase().contains("application/pgp-signature")) {
                    attachedSignature = (MimeBodyPart) p;
                }
                else {
                    CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(p, this.mid, isExchange);
                }
            }

            for (Part p : CCMimeHelper.getAttachments(message)) {
                if (attachedSignature != null && p.getContentType().toLowerCase().contains("application/pgp-signature")) {
                    attachedSignature = (MimeBodyPart) p;
                }
                else {
                    CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(p, this.mid, isExchange);
                }
            }

            // Attachments passed in from decryption are registered without a signature check.
            for (MimeBodyPart p : attachments) {
                CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(p, this.mid, isExchange);
            }

            // An attached signature is checked only when the content was not already both signed
            // and verified; the signed data is taken from the message's multipart/signed section.
            if ((!isSigned || !isVerified) && attachedSignature != null) {
                this.isSigned = true;

                // Only a stream-valued signature part can be read; otherwise the message is
                // reported as signed but unverified.
                if (attachedSignature.getContent() instanceof InputStream) {
                    InputStream stream = (ByteArrayInputStream) attachedSignature.getContent();
                    byte[] sigData = IOUtils.toByteArray(stream);
                    byte[] dataDS = this.retrieveSignedData(message);
                    this.msg.isRenderSigned = true;
                    // Errors other than bad signed data or a missing public key leave the state
                    // and isVerified as they were before the call; success is reported in every
                    // case.
                    CanaryCorePGPManager.kPGP().validateEML(dataDS, sigData, (isValid2, err) -> {
                        if (err == null) {
                            this.state = RenderState.RENDER_COMPLETED;
                            this.isVerified = isValid2;
                        }
                        else {
                            if (err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPErrorBadSignedData)) {
                                this.state = RenderState.RENDER_BAD_SIGNATURE;
                                this.isVerified = false;
                            }
                            else if (err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPMissingPublicKey)) {
                                this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                                this.isVerified = false;
                            }
                        }

                        this.notifyRenderSucceeded();
                        this.unlock();
                    });
                }
                else {
                    this.isVerified = false;
                    this.notifyRenderSucceeded();
                    this.unlock();
                }
            }
            else {
                // These fields are set by decrypt when verification lacked the public key;
                // validating them here updates the state once the key is present.
                if (this.msg.signature != null && this.msg.decryptedData != null) {
                    CanaryCorePGPManager.kPGP().validateData(this.msg.decryptedData, this.msg.signature, (signData, err) -> {
                        if (err == null) {
                            this.state = RenderState.RENDER_COMPLETED;
                            this.isVerified = signData;
                        }
                        else {
                            if (err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPErrorBadSignedData)) {
                                this.state = RenderState.RENDER_BAD_SIGNATURE;
                                this.isVerified = false;
                            }
                            else if (err.getLocalizedMessage().equals(CanaryCorePGPManager.kPGPMissingPublicKey)) {
                                this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                                this.isVerified = false;
                            }
                        }

                        this.notifyRenderSucceeded();
                        this.unlock();
                    });
                }
                else {
                    // With nothing further to verify, the flags from the caller are copied as they
                    // are.
                    this.isSigned = isSigned;
                    this.isVerified = isVerified;
                    this.notifyRenderSucceeded();
                    this.unlock();
                }
            }
        }
        catch (IOException | MessagingException er) {
            er.printStackTrace();
            String error = "generic error";
            this.state = RenderState.RENDER_ERROR;
            this.notifyRenderFailedWithError(ERR(1005, error));
            this.unlock();
        }
    }

    /**
     * Verifies msg.signature against msg.signedData; missing signed data is reported as a bad
     * signature, through the success path.
     */
    public void handleDetachedSignature() {
        double startTime = System.currentTimeMillis() / 1000L;
        this.isSigned = true;
        CCMessage msg = this.msg;
        byte[] dataDS = msg.signedData;
        String uid = this.msg.uniqueMessageId();
        byte[] sigData = msg.signature;
        // Verification is asynchronous; the callback sets state and isVerified, then notifies and
        // unlocks.
        if (dataDS != null) {
            CanaryCorePGPManager.kPGP().validateData(dataDS, sigData, (isValid2, err) -> {
                CCLog.d(TAG, "[" + this.mid + "][" + (System.currentTimeMillis() / 1000L - startTime) + "] Verify");
                if (err == null) {
                    this.state = RenderState.RENDER_COMPLETED;
                    this.isVerified = isValid2;
                }
                else {
                    if (CanaryCorePGPManager.kPGPErrorBadSignedData.equals(err.getLocalizedMessage())) {
                        this.state = RenderState.RENDER_BAD_SIGNATURE;
                        this.isVerified = false;
                    }
                    else if (CanaryCorePGPManager.kPGPMissingPublicKey.equals(err.getLocalizedMessage())) {
                        this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                        this.isVerified = false;
                    }
                }

                this.notifyRenderSucceeded();
                this.unlock();
            });
        }
        else {
            // Without signed data there is nothing to verify against, so the state becomes
            // RENDER_BAD_SIGNATURE and isVerified false.
            this.state = RenderState.RENDER_BAD_SIGNATURE;
            this.isVerified = false;
            this.notifyRenderSucceeded();
            this.unlock();
        }
    }

    /**
     * Returns true when the message is link-based and one of the link flows has taken over the
     * render. Otherwise it returns false so that validateOnQueue continues with its PGP, signature
     * and HTML checks.
     */
    public boolean handleLinks() {
        // An already decrypted link message is re-rendered only after access is confirmed again.
        if (this.msg.linkDecryptedMessage != null) {
            this.checkWithLinks((success, jsObj, errMsg) -> this.handleDecryptedParser(this.msg.linkDecryptedMessage, new ArrayList(), false, true));
            return true;
        }
        else if (this.msg.linkObjectId() != null && this.msg.linkObjectKey() != null && this.msg.linkObjectId().length() > 0 && this.msg.linkObjectKey().length() > 0) {
            if (this.msg.linkEncryptedData != null) {
                this.decryptWithLinks();
            }
            else {
                this.fetchWithLinks();
            }
            return true;
        }
        return false;
    }

    /**
     * Renders secure-mail text into the message's existing HTML by replacing the contents of its
     * placeholder div; without a matching div, the plain text becomes the whole HTML.
     */
    public void handleParserForSecureMail(MimeMessage decryptedMessage) {
        AtomicReference<String> txt = new AtomicReference<>("");
        try {
            txt.set(CCMimeHelper.getText(decryptedMessage));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The full HTML representation is parsed so that the placeholder div can be found and
        // edited in place.
        Document doc = CCHTMLHelper.documentForHTML(this.msg.fullHtmlRepresentation());
        AtomicBoolean didReplace = new AtomicBoolean(false);
        CCHTMLHelper.iterateDocument(doc, (node, depth) -> {
            try {
                Element elm = node.getClass().equals(Element.class) ? (Element) node : null;
                // The didReplace flag limits the replacement to the first matching div.
                if (elm != null && !didReplace.get() && elm.tagName().equals("div")) {
                    // The placeholder is a div whose name attribute equals the link object id;
                    // nullSafeEquals handles a missing attribute.
                    if (CCNullSafety.nullSafeEquals(elm.attributes().get("name"), this.msg.linkObjectId())) {
                        // Secure mail gets the raw decrypted text; other link mail is wrapped in
                        // the Secure_Container.html template.
                        if (msg.isSecureMail()) {
                            elm.html(txt.get());
                            didReplace.set(true);
                        }
                        else {
                            URL url = CCResourceManager.kResources().getUrlForResource("Secure_Container.html");
                            String template = Resources.toString(url, StandardCharsets.UTF_8);
                            // The template placeholders are filled with a border color chosen by
                            // dark mode ("#ccc" or "#ddd") and with the outer HTML of the
                            // decrypted text's body.
                            template = template.replace("[[BORDER_COLOR]]", CanaryCoreThemeManager.kTheme().isDarkMode() ? "#ccc" : "#ddd");
                            template = template.replace("[[DECRYPTED_BODY]]", CCHTMLHelper.documentForHTML(txt.get()).body().outerHtml());
                            elm.html(template);
                            didReplace.set(true);
                        }

                    }
                }
            }
            catch (IOException er) {
                er.printStackTrace();
            }
        });
        // The whole edited document is written back only when a placeholder was found.
        if (didReplace.get()) {
            this.msg.setHtmlString(doc.outerHtml());
        }
        else {
            this.msg.setHtmlString(txt.get());
        }

    }

    /**
     * Renders a clear-signed message as escaped text and verifies its signature asynchronously;
     * the callback notifies and unlocks.
     */
    public void handleSignedMessage() {
        double startTime = System.currentTimeMillis() / 1000L;
        this.isSigned = true;
        // Escaping comes first, so the inserted <br/> tags are not escaped. For example, "a\r\nb<"
        // becomes "a<br/>b&lt;".
        String translatedMessage = Entities.escape(new String(this.msg.signedMessage)).replaceAll("\r\n", "\n").replaceAll("\n", "<br/>");

        this.msg.setHtmlString(translatedMessage);

        // Error strings are compared null-safely here. Errors other than the two known ones leave
        // state and isVerified unchanged.
        CanaryCorePGPManager.kPGP().validateData(this.msg.signedMessage, this.msg.signedMessageSignature, (isValid2, err) -> {
            CCLog.d(TAG, "[" + this.mid + "][" + (System.currentTimeMillis() / 1000L - startTime) + "] Verify");
            if (err == null) {
                this.state = RenderState.RENDER_COMPLETED;
                this.isVerified = isValid2;
            }
            else {
                if (CCNullSafety.nullSafeEquals(err.getLocalizedMessage(), CanaryCorePGPManager.kPGPErrorBadSignedData)) {
                    this.state = RenderState.RENDER_BAD_SIGNATURE;
                    this.isVerified = false;
                }
                else if (CCNullSafety.nullSafeEquals(err.getLocalizedMessage(), CanaryCorePGPManager.kPGPMissingPublicKey)) {
                    this.state = RenderState.RENDER_NEED_PUBLIC_KEY;
                    this.isVerified = false;
                }
            }

            this.notifyRenderSucceeded();
            this.unlock();
        });
    }

    /**
     * Returns false when a validation is already running on this instance, which makes
     * validateOnQueue skip the run.
     */
    public boolean lock() {
        synchronized (this) {
            if (this.isValidating) {
                return false;
            }
            else {
                CCLog.d(TAG, "lock: [" + this.mid + "][" + this + "] Begin");
                this.isValidating = true;
                return true;
            }
        }
    }

    /**
     * The render manager is told first, then each live delegate; null weak entries are removed
     * during the loop.
     */
    public void notifyRenderFailedWithError(Error error) {
        CanaryCoreRenderManager.kRender().renderDidFail(this, error);

        this.delegates.values().forEach((del) -> {
            if (del == null) {
                this.delegates.remove(del);
            }
            else {
                del.renderDidFail(this, error);
            }
        });
    }

    /**
     * Besides the manager and the delegates, a renderSucceeded notification carrying the mid is
     * posted.
     */
    public void notifyRenderSucceeded() {
        CanaryCoreRenderManager.kRender().renderDidSucceed(this);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.renderSucceeded, this.mid);

        this.delegates.values().forEach((del) -> {
            if (del == null) {
                this.delegates.remove(del);
            }
            else {
                del.renderDidSucceed(this);
            }
        });
    }

    /**
     * The delegate is held weakly, so the caller must keep its own reference for callbacks to keep
     * arriving.
     */
    public void registerDelegate(CCRenderDelegate delegate) {
        this.delegates.add(delegate);
    }

    /**
     * Serializes each multipart/signed section that contains a nested multipart, and asks the
     * relations manager to extract the signed data from it. The method returns the value last set
     * by that callback before the loops end, or null if none was set.
     */
    public byte[] retrieveSignedData(MimeMessage decryptedMessage) {
        AtomicReference<byte[]> response = new AtomicReference<>();

        ArrayList<?> parts = CCMimeHelper.partsForMimeType(decryptedMessage, "multipart/signed");
        for (Object o : parts) {
            MimeMultipart d = o instanceof MimeMultipart ? (MimeMultipart) o : null;
            if (d!=null) {
                // The whole outer section d is written out, not the inner part, for each nested
                // multipart found.
                for (Object inner : CCMimeHelper.getParts(d, p -> true)) {
                    if (inner instanceof MimeMultipart) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            d.writeTo(stream);
                            byte[] data = stream.toByteArray();
                            CanaryCoreRelationsManager.kRelations().extractSignedDataFromData(data, (dat) -> {
                                response.set(dat);
                            });
                        }
                        catch (IOException | MessagingException er) {
                            er.printStackTrace();
                        }
                    }
                }
            }

        }

        return response.get();
    }

    /**
     * Builds a plain-text MimeMessage explaining why content is unavailable. It says the device is
     * offline, or that the account is disconnected (formatted with the session name twice), or
     * that access is denied.
     */
    public MimeMessage unauthorizedMessage() {
        String text = CCConnectivity.kConnectivity().isConnected() ? (!CanaryCoreLinkManager.kLinks().getSession(this.msg.session).isAuthenticated() ? MessageFormat.format(CCLocalizationManager.STR(LocalStrings.Account_is_disconnected_for_0_To_view_this_email_please_connect_via_Settings_Accounts_1), new Object[]{this.msg.session, this.msg.session}) : CCLocalizationManager.STR(LocalStrings.You_do_not_have_access_to_this_content)) : CCLocalizationManager.STR(LocalStrings.You_appear_to_be_offline);
        MimeMessage msg = CCMimeHelper.mimeMessageFromPlainText(text);
        return msg;
    }

    /**
     * Releasing the lock lets the next validateOnQueue call for this instance proceed.
     */
    public void unlock() {
        synchronized (this) {
            this.isValidating = false;
            CCLog.d(TAG, "unlock: [" + this.mid + "] End");
        }
    }

    /**
     * Asks each live delegate to show its progress bar, pruning null weak entries.
     */
    private void showProgressBar() {

        this.delegates.values().forEach((del) -> {
            if (del == null) {
                this.delegates.remove(del);
            }
            else {
                del.showProgressBarForCanaryCrypt(true);
            }
        });
    }

    /**
     * Schedules validateOnQueue on the shared serial queue. Only a weak reference is captured, so
     * a render dropped before its turn is skipped.
     */
    public void validate() {
        WeakReference weakSelf = new WeakReference(this);
        queue().executeAsync(() -> {
            CCRender strongSelf = weakSelf.get() != null ? (CCRender)weakSelf.get() : null;
            if (strongSelf != null) {
                strongSelf.validateOnQueue();
            }
        });
    }

    /**
     * Runs one render pass. It proceeds only if the mid is not throttled and the instance lock is
     * free; otherwise it logs and returns.
     */
    public void validateOnQueue() {
        // kCheck is evaluated first, so a throttled mid never takes the lock.
        if (this.kCheck(this.mid) && this.lock()) {
            this.lastValidatedTime = System.currentTimeMillis() / 1000L;
            // The message is loaded from the EML cache on first use; if none is cached, the lock
            // is released and nothing is reported.
            if (this.msg == null) {
                CCMessage msg = CanaryCoreEMLCache.kEML().messageForMid(this.mid);
                this.msg = msg;
                if (this.msg == null) {
                    this.unlock();
                    return;
                }

                // isEncrypted is taken from the message only when it is first loaded; later runs
                // keep the value, which the encrypted branch below may set to true.
                this.isEncrypted = this.msg.isEncrypted();
            }

            // Link handling has priority; the remaining checks run only for non-link messages.
            if (!this.handleLinks()) {
                if (this.msg.encryptedData == null && this.msg.encryptedPartialData == null) {
                    // Without encrypted data, the cases are tried in order: clear-signed text with
                    // its signature, a detached signature, ready HTML, and finally a fetch by key.
                    if (this.msg.signedMessage != null && this.msg.signedMessageSignature != null) {
                        this.isSigned = true;
                        this.handleSignedMessage();
                    }
                    else if (this.msg.signature != null) {
                        this.isSigned = true;
                        // An armored signature can be verified directly; otherwise the message is
                        // fetched first, and fetchWithKey verifies the signature once the body is
                        // present.
                        if (CanaryCorePGPManager.kPGP().containsArmoredData(this.msg.signature)) {
                            this.handleDetachedSignature();
                        }
                        else {
                            CCKey key = CanaryCoreKeyCache.kKeys().renderingKey(this.mid);
                            this.fetchWithKey(key);
                        }
                    }
                    else if (this.msg.htmlData != null) {
                        this.state = RenderState.RENDER_COMPLETED;
                        if (this.isEncrypted) {
                            this.isDecrypted = true;
                        }

                        this.notifyRenderSucceeded();
                        this.unlock();
                    }
                    else {
                        // A missing rendering key makes fetchWithKey fail with code 1001.
                        CCKey key = CanaryCoreKeyCache.kKeys().renderingKey(this.mid);
                        this.fetchWithKey(key);
                    }
                }
                else {
                    // Full or partial encrypted data marks the render as encrypted before
                    // decryption starts.
                    this.isEncrypted = true;
                    this.decrypt();
                }
            }
        }
        else {
            // Reached when the mid is throttled or another validation holds the lock.
            CCLog.d(TAG, "fetchWithKey: [" + this.mid + "] Ignoring");
        }
    }
}
