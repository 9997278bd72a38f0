/*
 * Runs the compose screen: chip fields for To, Cc and Bcc, a subject line and an HTML body editor
 * in a WebView are filled from a reply, forward, draft, template or builder source, and the edited
 * state becomes a MIME message that is sent now, scheduled, or saved as a draft. A
 * CCComposeGenerator parses the source once in setupInternals and is also the baseline isModified
 * compares the form against. The toArray, ccArray and bccArray lists are not live:
 * updateRecptArrays rebuilds them from the chip views before PGP checks, template swaps and
 * sending use them. Saving, sending and copilot adjustments read the body back asynchronously
 * through fetchHtmlWithCompletion and carry on in its callback. The _isChangedAfterDraftSave flag,
 * set by the edit listeners, drives the sixty-second auto-save and the back-button choices.
 * Sending builds the EML, checks size and warnings, then signs, encrypts or link-wraps it in
 * sendNow before queueBlock hands it to the sending or send-later manager.
 */
package io.dallelin.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import async.Executor;
import async.ParallelExecutor;

import caches.CanaryCoreEMLCache;

import classes.CCMimeHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.common.io.Resources;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;

import core.classes.CCCameraHelper;
import core.managers.CanaryCorePanesManager;
import core.objects.CCSafeClickListener;
import core.shared.CCComposeAttachmentAndroid;
import core.shared.CCImageManagerAndroid;
import core.shared.CCResourceManagerAndroid;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.AttachmentListAdapter;
import io.dallelin.android.adapters.ContactAutoCompleteAdapter;
import io.dallelin.android.adapters.FromListAdapter;
import io.dallelin.android.databinding.FragmentComposeBinding;
import io.dallelin.android.fragments.blocks.AdjustCopilotDismissBlock;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;
import io.dallelin.android.fragments.blocks.CCCopilotOperationString;
import io.dallelin.android.objects.CCChipSpan;
import io.dallelin.android.objects.CCEditorToolBarController;
import io.dallelin.android.objects.enumerations.CCChipSpanType;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreDraftsManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreImageManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CCEncryptionManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.kComposeGenerateType;

import objects.CCAlias;
import objects.CCComposeAttachment;
import objects.CCComposeBuilder;
import objects.CCComposeData;
import objects.CCComposeGenerator;
import objects.CCComposePGP;
import objects.CCContact;
import objects.CCCopilotAdjustOperation;
import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSendLaterMessage;
import objects.CCSession;
import objects.CCTemplate;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCAuthManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCComposeAttachmentImplementation;
import shared.impls.CanaryCoreContactManagerImplementation;

import webviews.CCHTMLHelper;

/**
 * The panes manager holds this fragment as its current compose pane from onResume until onDestroy.
 * As the adjust-copilot delegate it gets adjust and proofread results through
 * didPressAdjustOperation, which routes them to adjustTextForOperation.
 */
public class ComposeFragment extends CCFragment implements CCCopilotAdjustDelegate {
    /**
     * Run after a draft save attempt ends, including when validateBuilderSize stops the save
     * before anything is written.
     */
    public interface CCComposeDraftCompletionBlock {
        void call();
    }

    /**
     * Localized header labels ending in a colon and a space. getCurrentFrom removes exactly
     * fromPrefix.length() characters from the toolbar subtitle, so that subtitle has to start with
     * this prefix.
     */
    public static String toPrefix = CCLocalizationManager.STR(R.string.To) + ": ";
    public static String ccPrefix = CCLocalizationManager.STR(R.string.Cc) + ": ";
    public static String bccPrefix = CCLocalizationManager.STR(R.string.Bcc) + ": ";
    public static String fromPrefix = CCLocalizationManager.STR(R.string.From) + ": ";

    private int prevTop = 0;
    public CCMessage message;
    public boolean didShowGeneratePane;
    /**
     * Inline attachments shown in the body. setupInternals takes them from the generator, or an
     * empty map when it has none, and both builders pass them on as inlineDisplayedAttachments.
     */
    public ConcurrentHashMap contentDictionary;
    boolean shouldScrollToBody;
    public CCSession fromSession;

    public String subject;
    /**
     * Read from the encryption manager in onCreate. The crypt-mode check needs the value 2, and
     * the PGP sign and encrypt checks need the value 1.
     */
    public int encryptionMode = 0;
    /**
     * Optional compose data. When it is set, isModified compares the form with the generator
     * instead of treating it as a blank message. Its atts are added to the attachment list and
     * enableEncryption can turn crypt mode on.
     */
    public CCComposeData dataObject;

    /**
     * Holds the PGP state and the user's sign and encrypt toggles. validatePGPPublicKey fills the
     * enabled, hidden and missing-key fields, and onCreateView seeds the two active toggles from
     * preferences.
     */
    public CCComposePGP pgpState;
    public Set pgpItems;
    public Set attachItems;
    public ArrayList inlineForwardedAttachments;
    boolean shouldFocusOnBody;
    public boolean hasInitialized;
    /**
     * Used by deleteSavedDraftIfNeeded for type 4 and passed to the sending manager with every
     * immediate send.
     */
    public String draftMid;
    /**
     * Message-ID reused by every draft save and send, so repeated saves of this compose keep a
     * single ID. It starts from the loaded message for types 4 and 8 or from the generator;
     * otherwise the first built message supplies it.
     */
    public String originalMessageID;
    /**
     * Result of parsing the compose source. Besides filling the form, its to, cc, bcc, subject,
     * sender and attachments are what isModified compares the current fields against.
     */
    CCComposeGenerator generator;

    /**
     * Images inserted into the body, keyed by their cached file URL. That same URL is what
     * insertImage puts into the editor. Builders receive the map as inlineDraggedAttachments.
     */
    public ConcurrentHashMap addedImages;
    public boolean isCanaryCryptActive;

    public boolean canEdit;
    public CCHeader header;
    public int type;
    public CCAlias fromAlias;

    private CCTemplate lastUsedTemplate;
    private ListPopupWindow suggestionPopup;
    private ContactAutoCompleteAdapter toAdapter;
    private ContactAutoCompleteAdapter ccAdapter;
    private ContactAutoCompleteAdapter bccAdapter;
    /**
     * Addresses the auto-recipient rule added for the current sender. They are kept so that
     * updateForAutoRecipient can take them out again when the sender changes.
     */
    private ArrayList<InternetAddress> autoRecipients;
    /**
     * 1 means the auto-recipients went into Cc and 2 means Bcc, as updateForAutoRecipient sets it.
     */
    private int autoRecipientType;
    /**
     * Recipient lists of InternetAddress values; receipientMailboxes also accepts plain Strings in
     * them. They only match the chip fields right after updateRecptArrays has run.
     */
    public ArrayList toArray;
    public ArrayList ccArray;
    public ArrayList bccArray;
    /**
     * Sessions and aliases offered in the sender popup, taken from the generator's fromAccounts.
     */
    public ArrayList displayedAccounts;

    public FragmentComposeBinding outlets;
    private CCEditorToolBarController toolBarController;
    private AttachmentListAdapter attachmentListAdapter;
    private ListPopupWindow popupWindow;

    /**
     * Set only on the builder constructor path. When it is present, setupInternals parses it
     * instead of header and message.
     */
    CCComposeBuilder composer;
    /**
     * Scheduled send time in milliseconds, on the same scale as Calendar.getTimeInMillis. 0 means
     * send immediately.
     */
    private long sendLaterTime = 0;

    /**
     * Single-thread scheduler that calls AutoSaveDraft every 60 seconds. It is shut down on back
     * press, in onDestroy and after an immediate send.
     */
    private ScheduledExecutorService autoSaveDraftTimer;
    /**
     * Dirty flag set by the field, body and attachment listeners. AutoSaveDraft clears it when a
     * save starts. The back handler and the auth callback only save while it is true.
     */
    boolean _isChangedAfterDraftSave;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<Uri> getPreviewImage;
    /**
     * Camera output file waiting for the TakePicture result. It is reset after every result and in
     * onActivityResult.
     */
    private File photo;
    /**
     * Sender subtitle restored from saved state. updateAccountName shows it once and then empties
     * it.
     */
    private String senderEmail;
    /**
     * Body captured when the pane is paused from the back alert. While it is non-null
     * AutoSaveDraft does nothing, and setupInternals loads it instead of the generated body.
     */
    private String pausedHtml;
    /**
     * True only for the no-argument constructor. onCreate then takes message state from the top
     * compose fragment and pushes this instance.
     */
    private boolean needsReplace;
    boolean isCCEnabled;

    /**
     * Body read back from the cache file by restoreSavedHtml. setupInternals uses it once in place
     * of the generated body and then empties it.
     */
    private String html;
    /**
     * Random id that names the cache file compose_html_<key>.html, which holds the body across
     * instance-state saves.
     */
    private String htmlStateKey;
    /**
     * Set by the generator for types other than 0 and 6. The copilot requests use reply generation
     * only when this is true and type is 1 or 2.
     */
    private boolean isReplyHasHTML;

    private AdjustCopilotDismissBlock mDismissBlock;

    /**
     * The framework re-creates fragments through the public no-argument constructor. needsReplace
     * makes onCreate copy the state of the top compose fragment.
     */
    public ComposeFragment() {
        this.needsReplace = true;
    }

    /**
     * setupWithMessageHeader runs with no header and type 1, so originalMessageID stays null. The
     * type then ends as 0, and setupInternals uses the generator's baseHtml unchanged for that
     * type.
     */
    public ComposeFragment(CCComposeData data) {
        this.setupWithMessageHeader(null, 1);
        this.dataObject = data;
        this.type = 0;
    }

    /**
     * Loads the message for the header's mid from the EML cache when there is one, and prepares
     * the original Message-ID for types 4 and 8.
     */
    public ComposeFragment(CCHeader header, int type) {
        this.setupWithMessageHeader(header, type);
    }

    /**
     * Stores the builder and sets type 6. For that type setupInternals takes header, message and
     * To from the builder's parse.
     */
    public ComposeFragment(CCComposeBuilder composeBuilder) {
        this.setupWithComposeBuilder(composeBuilder);
    }

    public interface ComposeDataBlock {
        void get(CCComposeData data);
    }

    /**
     * Sets soft input back to ADJUST_PAN after onCreate's ADJUST_RESIZE, drops the panes manager's
     * reference, and stops the auto-save scheduler so no save fires once the view is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        CanaryCorePanesManager.kPanes().composeFragment = null;
        if (this.autoSaveDraftTimer != null) {
            this.autoSaveDraftTimer.shutdown();
        }
    }

    /**
     * Registers this fragment again on every resume, so the panes manager always points at the
     * visible compose pane.
     */
    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("ComposeFragment", this.getContext());
        CanaryCorePanesManager.kPanes().composeFragment = this;
    }

    /**
     * Restores state, registers the two camera launchers, inherits state from the top compose
     * fragment when re-created, and builds the back-press flow and the auth save callback.
     * registerForActivityResult has to be called here, before the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate and onCreateView restore from the same key. The first call deletes the
        // cache file and clears the key, so the second finds no file and leaves html as the first
        // call read it.
        if (savedInstanceState != null) {
            // restore edit text state
            this.senderEmail = savedInstanceState.getString("senderEmail");
            // restore compose HTML state
            restoreSavedHtml(savedInstanceState.getString("htmlStateKey"));
        }

        // Lets the window resize above the keyboard while composing; onDestroy switches it back to
        // panning.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Register the permissions callback, which handles the user's choice of taking pic from camera.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // Only a granted permission starts the capture. The camera helper supplies the file
            // and URI, and getPreviewImage then has the camera write into that URI.
            if (isGranted) {
                CCCameraHelper.takePicture(ComposeFragment.this.getContext(), (error, photoURI, photoFile) -> {
                    ComposeFragment.this.photo = photoFile;
                    ComposeFragment.this.getPreviewImage.launch(photoURI);
                });
            }
        });

        getPreviewImage = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> {
            // The result is true only when the camera saved the photo. The photo goes into the
            // body as an inline image keyed by its cached URL, not into the attachment list.
            if (result) {
                if (photo != null) {
                    CCComposeAttachmentAndroid attachment = new CCComposeAttachmentAndroid(this.photo, true);
                    String cachedURL = attachment.getCachedFileUrl();
                    if (cachedURL != null) {
                        this.addedImages.put(cachedURL, attachment);
                        this._isChangedAfterDraftSave = true;
                        this.outlets.msgWebview.insertImage(cachedURL);
                    }
                }
                ensureAttsViews();
            }
            // Cleared on both success and cancel, so a later result can never reuse an old file.
            photo = null;
        });

        if (this.needsReplace) {
            // Re-created instances take message, header, type and data from the top compose
            // fragment. Pushing this instance afterwards makes it the new top of the stack.
            ComposeFragment oldFragment = CanaryCorePanesManager.kPanes().getTopComposeFragment();
            if(oldFragment != null) {
                this.message = oldFragment.message;
                this.header = oldFragment.header;
                this.type = oldFragment.type;
                this.dataObject = oldFragment.dataObject;
            }
            CanaryCorePanesManager.kPanes().pushComposeFragment(this);
        }

        // Order of steps: close the sender popup, stop auto-save, then decide. Nothing differs
        // from the source, or nothing changed since the last draft save: discard without asking.
        // Otherwise a send-later or draft alert offers save, discard or pause.
        this.backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                if (autoSaveDraftTimer != null) {
                    autoSaveDraftTimer.shutdown();
                }

                if (!isModified()) {
                    CanaryCorePanesManager.kPanes().discardComposePane();
                } else {
                    // The form differs from its source, but every change is already in the last
                    // draft save, so the pane closes without a prompt.
                    if (!_isChangedAfterDraftSave) {
                        CanaryCorePanesManager.kPanes().discardComposePane();
                        return;
                    }

                    // A scheduled message gets the send-later alert. Its save choice runs the
                    // whole send path again with the stored time, which schedules the message or,
                    // for type 7, reschedules it.
                    if (sendLaterTime > 0) {
                        CanaryCorePanesManager.kPanes().showSaveSendLaterComposeAlert(
                                (action, id) -> {
                                    // An account without a scheduled folder cannot queue a later
                                    // send. The alert explains this and the compose pane stays
                                    // open.
                                    if (fromSession!=null && fromSession.scheduled() == null) {
                                        CCLog.v("[SendLater]", "Not queuing since session [" + fromSession.username() + "] has no send later folder");
                                        CanaryCorePanesManager.kPanes().showNoSendLaterAlert();
                                        return;
                                    }

                                    rescheduleSendLater();
                                },
                                (action, id) -> {
                                    CanaryCorePanesManager.kPanes().discardComposePane();

                                },
                                (action, id) -> {
                                    CanaryCorePanesManager.kPanes().pauseComposePane();
                                });

                        return;
                    }
                    CanaryCorePanesManager.kPanes().showSaveDraftComposeAlert(
                            (action, id) -> {
                                // Same guard for draft saving when the account has no drafts
                                // folder.
                                if (fromSession!=null && fromSession.drafts() == null) {
                                    CCLog.d("saveDraftWithData: ", "[DRAFTS] Not queuing since session [" + fromSession.username() + "] has no draft folder");
                                    CanaryCorePanesManager.kPanes().showNoDraftAlert();
                                    return;
                                }
                                CanaryCorePanesManager.kPanes().saveAndHideComposePane();
                            },
                            (action, id) -> {
                                // Discarding also purges any draft this compose already saved,
                                // through deleteSavedDraftIfNeeded.
                                CanaryCorePanesManager.kPanes().discardComposePane();
                                deleteSavedDraftIfNeeded();
                            },
                            (action, id) -> {
                                // Pausing keeps the current body in pausedHtml. setupInternals
                                // restores it later, and AutoSaveDraft stays idle meanwhile.
                                fetchHtmlWithCompletion(html -> {
                                    pausedHtml = html;
                                    CanaryCorePanesManager.kPanes().pauseComposePane();
                                });
                            });
                }
            }
        };

        // Initial suggestion adapters. updateFromSession passes each one the sender session, and
        // refreshFields replaces the To adapter with a new one.
        this.toAdapter = new ContactAutoCompleteAdapter(this.getContext());
        this.ccAdapter = new ContactAutoCompleteAdapter(this.getContext());
        this.bccAdapter = new ContactAutoCompleteAdapter(this.getContext());

        this.encryptionMode = CCEncryptionManager.kEncrypt().getCurrentEncryptionMode();
        // If the auth manager calls back while there are unsaved edits, the current form is built
        // into a draft and handed to the drafts manager.
        CCAuthManager.kAuth().setComposeCallback(() -> {
            if (_isChangedAfterDraftSave) {
                fetchHtmlWithCompletion(html -> {
                    CCComposeBuilder builder = createDraftDataFromHtml(html);
                    if (builder != null) {
                        CanaryCoreDraftsManager.kDrafts().saveCurrentComposeMailAsDraft(builder);
                    }
                });
            }
        });
    }

    /**
     * Opens the copilot once per fragment instance for types 1 and 2, unless the header is a
     * newsletter. didShowGeneratePane stops a second view creation from opening it again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.header == null || (!this.header.isNewsletter())) {
            if (CanaryCoreCopilotManager.kCopilot().canShowCopilot()) {
                if (this.type == 1 || this.type == 2) {
                    if (!didShowGeneratePane) {
                        didShowGeneratePane = true;
                        openCopilot();
                    }
                }
            }
        }
    }

    /**
     * Crypt mode is on when preferences or the data object ask for encryption, and only if the
     * encryption feature is unlocked; isCanaryCryptActive() also needs encryptionMode 2. After
     * inflation this wires the toolbar, fields and listeners, then fills the form through setup,
     * refreshFields and setupInternals.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // restore compose HTML state
            restoreSavedHtml(savedInstanceState.getString("htmlStateKey"));
        }

        // Handle canary crypt affairs.
        isCanaryCryptActive = (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT) ||
                (this.dataObject != null && this.dataObject.enableEncryption)) && CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption);

        // Any inflation failure is logged and the fragment gets no view, so none of the setup
        // below runs.
        try {
            outlets = FragmentComposeBinding.inflate(inflater, container, false);
        } catch (Exception e) {
            CCLog.e("[WebView]:", e.toString());
            return null;
        }

        ConstraintLayout view = outlets.getRoot();
        this.outlets.toolbar.inflateMenu(R.menu.compose_menu);
        // The copilot and schedule menu items become visible only when their managers allow them.
        if (CanaryCoreCopilotManager.kCopilot().canShowCopilotButton()) {
            this.outlets.toolbar.getMenu().findItem(R.id.copilot).setVisible(true);
            this.outlets.toolbar.getMenu().findItem(R.id.copilot).setTitle("AI");
        }

        if (CanaryCoreSendLaterManager.kSendLater().canUseSendLater()) {
            this.outlets.toolbar.getMenu().findItem(R.id.scheduleSend).setVisible(true);
        }

        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), this.outlets.toolbar);
        this.outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(this.getContext(), R.drawable.ic_arrow_back_white_24dp));
        this.outlets.toolbar.setNavigationOnClickListener(new CCSafeClickListener(() -> this.getActivity().onBackPressed()));
        this.initialiseToolbarLocal();
        MenuItem scheduleSend = this.outlets.toolbar.getMenu().findItem(R.id.scheduleSend);
        this.outlets.toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            // The body is read asynchronously, and sendHelperWithHtml carries on in the callback.
            if (id == R.id.comp_send) {
                item.setTitle(CCLocalizationManager.STR(R.string.Send));
                logSendL1("Clicked Send Button");
                fetchHtmlWithCompletion(this::sendHelperWithHtml);
                return true;
            } else if (id == R.id.enter_prompt) {
                openCopilot();
                return true;
            } else if (id == R.id.adjust) {
                // Adjust needs the copilot button to be allowed. A locked copilot opens the
                // premium pane instead. Results come back to this fragment as the adjust delegate.
                if (!CanaryCoreCopilotManager.kCopilot().canShowCopilotButton()) {
                    return false;
                }

                if (!CanaryCoreCopilotManager.kCopilot().canShowCopilot()) {
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return false;
                }

                CanaryCorePanesManager.kPanes().showAdjustCopilot(
                    this,
                    true
                );

                return true;
            } else if (id == R.id.proofread) {
                didPressProofread();
                return true;
            } else if (id == R.id.scheduleSend) {
                if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeSendLater)) {
                    // Not premium
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return false;
                }

                // The sheet reports a new time, or 0 to clear it. Clearing the schedule of an
                // existing header also cancels its queued send and marks the form dirty, so the
                // change gets saved.
                SnoozeBottomSheet snoozeLaterDialog = new SnoozeBottomSheet(time -> {
                    this.setSendLaterTime(time, scheduleSend);
                    // Cancelling the schedule of an existing message
                    if (time == 0 && this.header != null) {
                        CanaryCoreSendLaterManager.kSendLater().cancelSendForMid(this.header.mid, false);
                        this._isChangedAfterDraftSave = true;
                    }
                }, 2, (this.sendLaterTime > 0), this.sendLaterTime);
                snoozeLaterDialog.show(this.getActivity().getSupportFragmentManager(), "Schedule Send");
                return true;
            }

            return false;
        });

        this.outlets.txtTo.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (this.outlets.txtTo.getCompoundDrawables() == null) {
                    return false;
                }
                // Only an ACTION_UP on the right-hand drawable (index 2) toggles the Cc and Bcc
                // rows. With a right edge at 1000 px and a 72 px drawable, touches at x 928 or
                // more count.
                if (this.outlets.txtTo.getCompoundDrawables() != null && this.outlets.txtTo.getCompoundDrawables()[2] != null && event.getRawX() >= (this.outlets.txtTo.getRight() - this.outlets.txtTo.getCompoundDrawables()[2].getBounds().width())) {
                    this.isCCEnabled = !this.isCCEnabled;
                    this.outlets.textCcParent.setVisibility(this.isCCEnabled ? View.VISIBLE : View.GONE);
                    this.outlets.ccDivider.setVisibility(this.outlets.textCcParent.getVisibility());
                    this.outlets.textBccParent.setVisibility(this.isCCEnabled ? View.VISIBLE : View.GONE);
                    this.outlets.bccDivider.setVisibility(this.outlets.textBccParent.getVisibility());
                    // The arrow flips to match whether the rows are open.
                    this.outlets.txtTo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, this.isCCEnabled ? R.drawable.ic_arrow_drop_up_black_24dp : R.drawable.ic_arrow_drop_down_black_24dp, 0);
                    return true;
                }
            }
            return false;
        });

        this.outlets.textSub.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every subject edit updates the title and this.subject, which isModified reads,
                // and marks the form dirty.
                updateTitle(s.toString());
                _isChangedAfterDraftSave = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The toolbar controller drives formatting, encryption, template and signature actions on
        // the editor WebView.
        this.toolBarController = new CCEditorToolBarController(this.outlets.msgWebview, this.outlets.editToolbar, this.outlets.editToolbarEncryption, this);
        this.outlets.txtTo.setOnChipClickListener((chip, motionEvent) ->  {
            CCContact contact = (CCContact)chip.getData();
            this.openContactProfile(contact);
        });

        this.outlets.txtBcc.setOnChipClickListener((chip, motionEvent) ->  {
            CCContact contact = (CCContact)chip.getData();
            this.openContactProfile(contact);
        });

        this.outlets.txtCc.setOnChipClickListener((chip, motionEvent) ->  {
            CCContact contact = (CCContact)chip.getData();
            this.openContactProfile(contact);
        });

        // Keys are validated before the settings open, so the pane matches the current recipients.
        // The first callback toggles encryption and, in PGP state 0, sets signing to match it. The
        // second callback flips signing alone.
        this.toolBarController.addEncryptionSettingClickListener(() -> {
            validatePGPPublicKey();
            CanaryCorePanesManager.kPanes().showEncryptionSettings(this,
                    ()->{pgpState.encryptActive = !pgpState.encryptActive; if (pgpState.state == 0) {pgpState.signActive = pgpState.encryptActive;}}, ()-> {pgpState.signActive = ! pgpState.signActive;});
        });

        this.toolBarController.addTemplateClickListener(() -> {
            CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(this);
            // The editor is hidden while the template step runs and made visible again at the end
            // of this listener. A locked feature shows the premium pane and restores visibility
            // right away.
            this.outlets.msgWebview.setVisibility(View.INVISIBLE);

            if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeTemplates)) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                this.outlets.msgWebview.setVisibility(View.VISIBLE);
                return;
            }


            // Template handling edits views, so it is forced onto the main thread.
            this.outlets.msgWebview.setTemplate(template -> Executor.ensureOnMainThread(() -> {
                CCTemplate t = (CCTemplate)template;

                // The arrays have to match the chips before the previous template's recipients are
                // removed and the new ones added.
                updateRecptArrays();

                // Switching templates first undoes what the previous one added: its subject, only
                // if still unchanged, then its recipients, then its attachments. The attachments
                // are matched by passing removeItems fresh objects built from the same file URIs.
                if (lastUsedTemplate != null) {
                    String subject = (this.outlets.textSub.getText() != null) ? this.outlets.textSub.getText().toString() : "";
                    // if subject came from the last template then clear it
                    if (subject.equals(lastUsedTemplate.getSubject())) {
                        this.outlets.textSub.setText("");
                    }

                    // remove all
                    toArray.removeAll(addressesFromSession(lastUsedTemplate.getTo()));
                    bccArray.removeAll(addressesFromSession(lastUsedTemplate.getBcc()));
                    ccArray.removeAll(addressesFromSession(lastUsedTemplate.getCc()));

                    // Attachments
                    if (!lastUsedTemplate.getAttachmentURLs().isEmpty()) {
                        ArrayList<CCComposeAttachmentAndroid> attachments = new ArrayList<>();

                        for (URI uri : lastUsedTemplate.getAttachmentURLs()) {
                            File file = new File(uri);
                            CCComposeAttachmentAndroid attachment = new CCComposeAttachmentAndroid(file, false);
                            attachment.setFilepath(file.getAbsolutePath());

                            attachments.add(attachment);
                        }
                        attachmentListAdapter.removeItems(attachments);
                    }
                }


                // New recipients are added to the lists, which still hold the user's own entries.
                toArray.addAll(addressesFromSession(t.getTo()));
                ccArray.addAll(addressesFromSession(t.getCc()));
                bccArray.addAll(addressesFromSession(t.getBcc()));

                // Each field is cleared and refilled. The newline terminator registered in
                // refreshFields turns every appended address into a chip.
                this.outlets.txtCc.setText("");
                ccArray.forEach(cc -> {
                    this.outlets.txtCc.append(((InternetAddress) cc).getAddress() + "\n");
                });
                this.outlets.txtBcc.setText("");
                bccArray.forEach(bcc -> {
                    this.outlets.txtBcc.append(((InternetAddress) bcc).getAddress() + "\n");
                });
                this.outlets.txtTo.setText("");
                toArray.forEach(to -> {
                    this.outlets.txtTo.append(((InternetAddress)to).getAddress() + "\n");
                });

                String subject = (this.outlets.textSub.getText() != null) ? this.outlets.textSub.getText().toString() : "";
                // The template subject only fills an empty subject, so typed text is never
                // replaced.
                if (t.getSubject() != null && !t.getSubject().isEmpty() && CCNullSafety.nullOrEmpty(subject)) {
                    this.outlets.textSub.setText(t.getSubject());
                }

                if (!t.getAttachmentURLs().isEmpty()) {
                    for (URI uri : t.getAttachmentURLs()) {
                        File file = new File(uri);
                        CCComposeAttachmentAndroid attachment = new CCComposeAttachmentAndroid(file, false);
                        attachment.setFilepath(file.getAbsolutePath());

                        this.attachmentListAdapter.addItem(attachment);
                    }
                    ensureAttsViews();
                }

                // Update last used template
                lastUsedTemplate = t;
            }));
            this.outlets.msgWebview.setVisibility(View.VISIBLE);
            this.outlets.msgWebview.requestFocus();
        });

        // The editor is hidden while the signatures screen opens, then shown and focused again.
        this.toolBarController.addSignatureClickListener(() -> {
            CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(this);
            this.outlets.msgWebview.setVisibility(View.INVISIBLE);
            this.outlets.msgWebview.openSignaturesFragment();
            this.outlets.msgWebview.setVisibility(View.VISIBLE);
            this.outlets.msgWebview.requestFocus();
        });

        // Order matters. setup creates the lists and pgpState, the preference toggles are seeded,
        // refreshFields wires the chip fields, and setupInternals fills them, which needs the
        // adapters and listeners already in place.
        this.setup();
        // The user's default sign and encrypt toggles. validatePGPPublicKey later ties signActive
        // to encryption in PGP state 2.
        pgpState.encryptActive = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ENCRYPT_MESSAGE);
        pgpState.signActive = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SIGN_MESSAGE);
        this.loadContactsIfNeeded();
        this.refreshFields();
        this.updateToolbarItems();
        setupAutoDraftTimer();
        setupInternals();
        ensureAttsViews();

        updateSendButton();

        // Applies any schedule to the menu icon and title. For type 7, setupInternals has just
        // loaded the stored time.
        this.setSendLaterTime(this.sendLaterTime, scheduleSend);

        this.outlets.toText.setText(CCLocalizationManager.STR(R.string.To));
        this.outlets.bccText.setText(CCLocalizationManager.STR(R.string.Bcc));
        this.outlets.ccText.setText(CCLocalizationManager.STR(R.string.Cc));
        this.outlets.textSub.setHint(CCLocalizationManager.STR(R.string.Subject));

        return view;
    }

    /**
     * The body goes to a cache file instead of the Bundle, and only its key is stored there. An
     * empty body or a missing view writes nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save edit text state
        if (this.outlets != null) {

            // Save compose HTML to the cache directory
            String currentHtml = this.outlets.msgWebview.getHtml();
            if (currentHtml != null && !currentHtml.isEmpty()) {
                String currentKey = outState.getString("htmlStateKey");
                // If the Bundle already carries a different key, that older file is deleted, so
                // only this instance's file is left.
                if (currentKey != null && this.htmlStateKey != null && !currentKey.equals(this.htmlStateKey)) {
                    // Delete the previously stored file to avoid storage bloat.
                    File oldFile = new File(requireContext().getCacheDir(), "compose_html_" + currentKey + ".html");
                    if (oldFile.exists() && !oldFile.delete()) {
                        CCLog.e("[ComposeFragment]", "Failed to delete existing cached HTML file: " + oldFile.getAbsolutePath());
                    }
                }

                // The key is created once and then reused, so later saves overwrite the same file.
                if (this.htmlStateKey == null) {
                    this.htmlStateKey = UUID.randomUUID().toString();
                }

                File cachedHtmlFile = new File(requireContext().getCacheDir(),
                        "compose_html_" + this.htmlStateKey + ".html");

                try (FileOutputStream outputStream = new FileOutputStream(cachedHtmlFile)) {
                    outputStream.write(currentHtml.getBytes(StandardCharsets.UTF_8));
                    // The key goes into the Bundle only after the write succeeds.
                    outState.putString("htmlStateKey", this.htmlStateKey);
                } catch (IOException e) {
                    CCLog.e("[ComposeFragment]", "Failed to cache compose HTML: " + e.getMessage());
                }
            }

            // sender email
            String senderEmail = this.outlets.toolbarSubtitle.getText().toString();
            // The subtitle text is saved so that a re-created fragment shows the same sender
            // through updateAccountName.
            outState.putString("senderEmail", senderEmail);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the file and gallery pickers started in setupBottomSheetForAddFiles. Several
     * selections arrive as ClipData and a single one as getData. Any OK result refreshes the
     * attachment strip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 1001 comes from the Add File action. These files are listed as attachments, with
            // duplicate checks.
            if (requestCode == 1001 && data != null) {
                if (data.getClipData() != null) { // clipData is non-null if multiple files are selected
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri fileUri = data.getClipData().getItemAt(i).getUri();
                        this.addAttachment(fileUri.toString());
                    }
                } else if (data.getData() != null) {
                    // getData() is non-null if a single file is selected
                    Uri uri = data.getData();
                    this.addAttachment(uri.toString());
                }
            } else if (requestCode == 1003 && data != null) {
                if (data.getClipData() != null) { // clipData is non-null if multiple files are selected
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri fileUri = data.getClipData().getItemAt(i).getUri();
                        this.addAttachmentPhoto(fileUri.toString());
                    }
                } else if (data.getData() != null) {
                    // getData() is non-null if a single file is selected
                    Uri uri = data.getData();
                    this.addAttachmentPhoto(uri.toString());
                }
            }

            ensureAttsViews();
        }

        this.photo = null;
    }

    public long sendLaterTime() {
        return this.sendLaterTime;
    }

    /**
     * Loads contacts on a background thread when the contact manager has not loaded them yet.
     */
    private void loadContactsIfNeeded() {
        ParallelExecutor.kAsync().executeAsync(() -> {
            if (!CanaryCoreContactManager.kContacts().isContactsLoaded()) {
                CanaryCoreContactManager.kContacts().loadContact();
            }
        });
    }

    /**
     * Sets the localized Send title on the send menu item.
     */
    private void initialiseToolbarLocal() {
        MenuItem item = this.outlets.toolbar.getMenu().findItem(R.id.comp_send);
        item.setTitle(CCLocalizationManager.STR(R.string.Send));
    }

    /**
     * Re-parses only the sender side. The current session is kept if it is still in the new
     * account list. Otherwise the generator's alias and session replace it, and the subtitle is
     * refreshed.
     */
    public void refreshSenders() {
        generator = new CCComposeGenerator(this.header, this.message, null, null, this.dataObject, this.type);
        generator.parseSender();

        // Update sender dependencies
        this.displayedAccounts = generator.fromAccounts;
        if (this.fromSession == null || !this.displayedAccounts.contains(this.fromSession)) {
            this.fromAlias = generator.fromAlias;

            this.updateFromSession(generator.fromSession);
            updateAccountName();
        }
    }

    /**
     * Points the three suggestion adapters at the session, picks the signature, revalidates PGP
     * keys and reapplies auto-recipients. Every sender change goes through here.
     */
    private void updateFromSession(CCSession session) {
        this.fromSession = session;
        this.toAdapter.updateFromSession(session);
        this.ccAdapter.updateFromSession(session);
        this.bccAdapter.updateFromSession(session);

        // Signature choice: the alias's quoted signature, else the session's, else an empty
        // string.
        String signatureHtml = "";
        if (this.fromAlias != null && this.fromAlias.quotedSignature() != null) {
            signatureHtml = this.fromAlias.quotedSignature();
        } else if (this.fromSession != null && this.fromSession.quotedSignature() != null){
            signatureHtml = this.fromSession.quotedSignature();
        }

        this.outlets.msgWebview.setSignature(signatureHtml);
        // A new sender can change which keys exist, so the PGP state is recomputed.
        // Auto-recipients from an earlier sender are removed first when any were recorded.
        this.validatePGPPublicKey();

        String username = "";
        if (this.fromSession != null) {
            username = this.fromSession.username();
        }

        // Handle auto-recipient
        updateForAutoRecipient(username, this.autoRecipients != null);
    }

    /**
     * The first argument is the username. Old auto-recipients are removed only when shouldRemove
     * is true, then the new sender's list is added to Cc or Bcc by its type, and both fields are
     * rebuilt from the lists.
     */
    private void updateForAutoRecipient(String session, boolean shouldRemove) {
        if (shouldRemove) {
            // The arrays are synced with the chips first, so the user's own edits survive the
            // removal.
            updateRecptArrays();

            if (this.autoRecipientType == 1) { // CC
                this.ccArray.removeAll(this.autoRecipients);
                this.outlets.txtCc.setText("");
            } else if (this.autoRecipientType == 2) { // BCC
                this.bccArray.removeAll(this.autoRecipients);
                this.outlets.txtBcc.setText("");
            }
        }

        // Example: leaving a sender whose rule Cc'd one address for a sender with no rule removes
        // that address. If Cc and Bcc end up empty, the rows close.
        this.autoRecipients = CanaryCoreAutoRecipientManager.kAutoRecipients().autoRecipientNamesForSession(session);
        if (CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(session) == 1) { // CC
            this.autoRecipientType = 1;
            this.ccArray.addAll(this.autoRecipients);
        } else if (CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(session) == 2) { // BCC
            this.autoRecipientType = 2;
            this.bccArray.addAll(this.autoRecipients);
        }

        this.outlets.txtCc.setText("");
        this.ccArray.forEach(cc -> {
            this.outlets.txtCc.append(((InternetAddress)cc).getAddress() + "\n");
        });
        this.outlets.txtBcc.setText("");
        this.bccArray.forEach(bcc -> {
            this.outlets.txtBcc.append(((InternetAddress)bcc).getAddress() + "\n");
        });

        // The rows open whenever Cc or Bcc holds an address, and the To field's arrow follows.
        this.isCCEnabled = (!this.ccArray.isEmpty() || !this.bccArray.isEmpty());

        this.outlets.textCcParent.setVisibility(this.isCCEnabled ? View.VISIBLE : View.GONE);
        this.outlets.ccDivider.setVisibility(this.outlets.textCcParent.getVisibility());
        this.outlets.textBccParent.setVisibility(this.isCCEnabled ? View.VISIBLE : View.GONE);
        this.outlets.bccDivider.setVisibility(this.outlets.textBccParent.getVisibility());
        this.outlets.txtTo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, this.isCCEnabled ? R.drawable.ic_arrow_drop_up_black_24dp : R.drawable.ic_arrow_drop_down_black_24dp, 0);
    }

    /**
     * The subtitle shows the alias mailbox, else the session username, else an empty string.
     */
    public void updateAccountName() {
        this.outlets.toolbarSubtitle.setText(this.fromAlias != null ? this.fromAlias.mailbox : (this.fromSession != null ? this.fromSession.username() : ""));
        // A restored sender email wins once after re-creation and is then cleared, so later sender
        // changes display normally.
        if (!(this.senderEmail == null || this.senderEmail.isEmpty())) {
            this.outlets.toolbarSubtitle.setText(this.senderEmail);
            this.senderEmail = "";
        }
    }

    /**
     * Builds the form from the parsed source: recipients, subject, sender, body by type,
     * attachments, inline content, styling, focus and, for type 7, the stored send time. It has to
     * run after setup and refreshFields.
     */
    public void setupInternals() {
        this.outlets.textSub.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // A builder from the builder constructor takes priority. Otherwise header, message, data
        // object and type are parsed.
        if (this.composer != null) {
            this.generator = new CCComposeGenerator(this.composer);
        } else {
            this.generator = new CCComposeGenerator(this.header, this.message, null, null, this.dataObject, this.type);
        }

        this.generator.parse();

        // Generator recipients are added to whatever the lists already hold.
        if (this.generator.to != null) {
            this.toArray.addAll(this.generator.to);
        }
        if (this.generator.cc != null) {
            this.ccArray.addAll(this.generator.cc);
        }
        if (this.generator.bcc != null) {
            this.bccArray.addAll(this.generator.bcc);
        }

        this.outlets.txtTo.addChipTerminator(' ', 2);
        // The newline terminator turns each appended line into a chip.
        this.toArray.forEach(to -> {
            this.outlets.txtTo.append(((InternetAddress)to).getAddress() + "\n");
        });

        this.ccArray.forEach(cc -> {
            this.outlets.txtCc.append(((InternetAddress)cc).getAddress() + "\n");
        });

        this.bccArray.forEach(bcc -> {
            this.outlets.txtBcc.append(((InternetAddress)bcc).getAddress() + "\n");
        });
        // The rows open only when the source had Cc or Bcc. updateFromSession below may open them
        // for auto-recipients.
        this.isCCEnabled = (this.generator.cc != null && this.generator.cc.size() > 0) || (this.generator.bcc != null && this.generator.bcc.size() > 0);
        this.refreshFields();

        this.outlets.textSub.setText(this.generator.subject);
        updateTitle(this.generator.subject);

        // Focus and scroll go to the body when the generator says so, for example when the
        // recipients are already filled.
        this.shouldFocusOnBody = this.generator.shouldFocusOnBody;
        this.shouldScrollToBody = this.generator.shouldFocusOnBody;
        this.fromAlias = this.generator.fromAlias;
        this.updateFromSession(this.generator.fromSession);
        this.displayedAccounts = this.generator.fromAccounts;
        this.updateAccountName();

        String baseHtml;
        // Type 6 takes header, message and To from the builder's parse. Type 0 uses the base body
        // as is. Other types parse the quoted original with its blockquote hidden.
        if (this.type == 6) {
            baseHtml = this.generator.baseHtml;
            this.header = this.generator.header;
            this.message = this.generator.message;
            this.toArray = this.generator.to;
        } else if (this.type == 0) {
            baseHtml = this.generator.baseHtml;
        } else {
            baseHtml = this.generator.parseHTMLAndHideBlockquote(false);
            this.isReplyHasHTML = this.generator.isReplyHasHTML;
        }

        // A body restored from the cache file replaces the generated one, once.
        if (this.html != null && !this.html.isEmpty()) {
            baseHtml = this.html;
            this.html = "";
        }

        this.attachmentListAdapter.addItems(this.generator.attachments);
        this.inlineForwardedAttachments.addAll(this.generator.inlineForwardedAttachments);
        // Falls back to an empty map so builders never receive a null inline map.
        this.contentDictionary = this.generator.contentDictionary != null ? this.generator.contentDictionary : new ConcurrentHashMap();
        if (this.generator.addedImages != null) {
            this.addedImages = this.generator.addedImages;
        }
        if (this.generator.originalMessageID != null) {
            this.originalMessageID = this.generator.originalMessageID;
        }

        {
            this.outlets.scrollView.setSmoothScrollingEnabled(true);
            // On every key press the editor script is asked for the caret position. The JSON
            // result's top value is treated as dp.
            this.outlets.msgWebview.setOnKeyDownListener(() -> {
                this.outlets.msgWebview.evaluateJavascript("$('#editor').caret('position')", (caret) -> {
                    // evaluateJavascript returns the string "null" when the script gives no value.
                    if (caret.equals("null")) {
                        return;
                    }
                    if (this.outlets.scrollView==null) {
                        return;
                    }
                    JsonObject object = JsonParser.parseString(caret).getAsJsonObject();
                    int top = object.get("top").getAsInt();

                    int pixels = convertDpToPixel(top);
                    final Rect bounds = new Rect();
                    this.outlets.scrollView.getDrawingRect(bounds);
                    // Scroll delta = WebView top − ScrollView top + caret px − current scroll top.
                    // For example, 300 − 0 + 200 − 250 scrolls 250 px down.
                    this.outlets.scrollView.post(() -> this.outlets.scrollView.smoothScrollBy(0, this.outlets.msgWebview.getTop() - this.outlets.scrollView.getTop() + pixels - bounds.top));
                });
            });

            // The editor script calls getSuggestions through this object under the name
            // AndroidInterface.
            this.outlets.msgWebview.addJavascriptInterface(new WebAppInterface(this.getContext()), "AndroidInterface");
            // Any body edit marks both the HTML and the form as modified.
            this.outlets.msgWebview.setOnTextChangeListener((text) -> {
                this.outlets.msgWebview.isHTMLModified = true;
                this._isChangedAfterDraftSave = true;
            });

            // Restore paused HTML
            if (this.pausedHtml != null) {
                // A paused body wins over the generated one and is consumed, so a later setup
                // builds normally.
                String restoredHTML = this.pausedHtml;
                this.pausedHtml = null;
                this.outlets.msgWebview.setHtml(restoredHTML);
            } else {
                // Set HTML
                this.outlets.msgWebview.setHtml(baseHtml);
            }
        }

        // Builders marked as drafts start dirty, so auto-save and the back handler will save them.
        if (this.composer != null) {
            if (this.composer.isDraft) {
                this._isChangedAfterDraftSave = true;
            }
        }

        try {
            String css = Resources.toString(Resources.getResource("compose.css"), Charsets.UTF_8);
            this.outlets.msgWebview.loadCSS(css);

            // A dark-mode preference of 2 follows the system night mode on API 30 and later, where
            // isNightModeActive exists. Other values add the invert stylesheet only when the theme
            // is dark.
            if (CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE) == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (this.getContext().getResources().getConfiguration().isNightModeActive()) {
                        String invert = Resources.toString(Resources.getResource("invert.css"), Charsets.UTF_8);
                        this.outlets.msgWebview.loadCSS(invert);
                    } else {
                        // Remove any invert styling
                        Document doc = Jsoup.parse(this.outlets.msgWebview.getHtml());
                        // Outside night mode, any invert element left in the body is removed and
                        // the HTML set again.
                        Element invertElement = doc.getElementById("canary-invert");
                        if (invertElement != null) {
                            invertElement.remove();
                            this.outlets.msgWebview.setHtml(doc.root().outerHtml());
                        }
                    }
                }
            } else if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                String invert = Resources.toString(Resources.getResource("invert.css"), Charsets.UTF_8);
                this.outlets.msgWebview.loadCSS(invert);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.outlets.msgWebview.setAutoDirection();

        if (CanaryCoreUtilitiesManager.kUtils().isRightToLeft()) {
            this.outlets.msgWebview.setRTL();
        }

        // Attachments carried by the data object join those from the generator.
        if (this.dataObject != null && this.dataObject.atts != null && this.dataObject.atts.size() > 0) {
            this.attachmentListAdapter.addItems(this.dataObject.atts);
        }

        this.outlets.toolbarSubtitle.setOnClickListener(v -> {
            this.showAccountsPopupMenu();
        });

        if (this.generator.shouldFocusOnBody) {
            this.outlets.msgWebview.requestFocus();
        } else {
            this.outlets.txtTo.requestFocus();
        }

        // Type 7 loads the stored send time for the header's mid. With no stored message the time
        // stays 0.
        if (this.type == 7) {
            CCSendLaterMessage message = CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(this.header.mid);
            this.sendLaterTime = (message != null) ? message.timeStamp : 0;
        }

        // Asks for the soft keyboard after setup so the focused field can be typed into.
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Goes through setupWithMessageHeader with no header and type 6, so originalMessageID starts
     * null and comes from the generator later.
     */
    public void setupWithComposeBuilder(CCComposeBuilder builder) {
        this.composer = builder;
        this.setupWithMessageHeader(null, 6);
    }

    public void setupWithMessageHeader(CCHeader header, int type) {
        this.setup();
        this.type = type;

        // A header without a mid leaves header and message as they were.
        if (header != null && header.mid != null) {
            this.header = header;
            this.message = CanaryCoreEMLCache.kEML().messageForMid(this.header.mid);
        }

        // prepare original message id
        if (this.type == 4 || this.type == 8) {
            // Only types 4 and 8 with a loaded message reuse its Message-ID. Otherwise it is
            // cleared, so saving and sending generate one.
            if (this.header != null && this.message != null) {
                this.originalMessageID = this.message.getUnderlyingMessage().getMessageID();
            } else {
                this.originalMessageID = null;
            }
        } else {
            this.originalMessageID = null;
        }
    }

    /**
     * Creates each missing list, adapter, set and PGP state while leaving existing ones as they
     * are, so repeated calls from constructors and onCreateView keep their contents. pgpItems and
     * attachItems are synchronized wrappers.
     */
    public void setup() {
        if (this.toArray == null) {
            this.toArray = new ArrayList();
        }

        if (this.ccArray == null) {
            this.ccArray = new ArrayList();
        }

        if (this.bccArray == null) {
            this.bccArray = new ArrayList();
        }

        if (this.attachmentListAdapter == null) {
            this.attachmentListAdapter = new AttachmentListAdapter(true, false);
        }

        if (this.inlineForwardedAttachments == null) {
            this.inlineForwardedAttachments = new ArrayList();
        }

        if (this.pgpState == null) {
            this.pgpState = new CCComposePGP();
        }

        if (this.pgpItems == null) {
            this.pgpItems = Collections.synchronizedSet(new HashSet());
        }

        if (this.attachItems == null) {
            this.attachItems = Collections.synchronizedSet(new HashSet());
        }

        if (this.addedImages == null) {
            this.addedImages = new ConcurrentHashMap();
        }

        this.canEdit = true;
    }

    /**
     * Wires each chip field with space, comma and newline terminators, a suggestion adapter and
     * the chip tokenizer. Layout changes revalidate keys and mark the form dirty, losing focus
     * chipifies leftover text, and text changes mark the form dirty and recheck Send.
     */
    public void refreshFields() {
        this.outlets.txtTo.addChipTerminator(' ', 2);
        this.outlets.txtTo.addChipTerminator(',', 2);
        this.outlets.txtTo.addChipTerminator('\n', 2);
        // Replaces the To adapter. updateFromSession has to run afterwards for it to get the
        // sender session, as setupInternals does.
        this.toAdapter = new ContactAutoCompleteAdapter(this.getContext());
        this.outlets.txtTo.setAdapter(this.toAdapter);
        this.outlets.txtTo.setChipTokenizer(getChipTokenizer());
        this.outlets.txtTo.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.validatePGPPublicKey();
            this._isChangedAfterDraftSave = true;
        });
        this.outlets.txtTo.setOnFocusChangeListener((v, hasFocus) -> {
            this.outlets.txtTo.chipifyAllUnterminatedTokens();
        });
        this.outlets.txtTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ComposeFragment.this._isChangedAfterDraftSave = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                ComposeFragment.this.updateSendButton();
            }
        });

        this.outlets.txtCc.addChipTerminator(' ', 2);
        this.outlets.txtCc.addChipTerminator(',', 2);
        this.outlets.txtCc.addChipTerminator('\n', 2);
        this.outlets.txtCc.setAdapter(this.ccAdapter);
        this.outlets.txtCc.setChipTokenizer(getChipTokenizer());
        this.outlets.txtCc.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.validatePGPPublicKey();
            this._isChangedAfterDraftSave = true;
        });
        this.outlets.txtCc.setOnFocusChangeListener((v, hasFocus) -> {
            this.outlets.txtCc.chipifyAllUnterminatedTokens();
        });
        this.outlets.txtCc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ComposeFragment.this._isChangedAfterDraftSave = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                ComposeFragment.this.updateSendButton();
            }
        });

        this.outlets.txtBcc.addChipTerminator(' ', 2);
        this.outlets.txtBcc.addChipTerminator(',', 2);
        this.outlets.txtBcc.addChipTerminator('\n', 2);
        this.outlets.txtBcc.setAdapter(this.bccAdapter);
        this.outlets.txtBcc.setChipTokenizer(getChipTokenizer());
        this.outlets.txtBcc.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.validatePGPPublicKey();
            this._isChangedAfterDraftSave = true;
        });
        this.outlets.txtBcc.setOnFocusChangeListener((v, hasFocus) -> {
            this.outlets.txtBcc.chipifyAllUnterminatedTokens();
        });
        this.outlets.txtBcc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ComposeFragment.this._isChangedAfterDraftSave = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                ComposeFragment.this.updateSendButton();
            }
        });

        // Makes the editor background fully transparent.
        this.outlets.msgWebview.setBackgroundColor(0x00000000);
    }

    /**
     * Tokenizer shared by the three chip fields. It decides the label, data and icon of each chip,
     * and whether typed text becomes a valid or an error chip.
     */
    private SpanChipTokenizer getChipTokenizer() {
        SpanChipTokenizer tokenizer = new SpanChipTokenizer<>(this.getContext(), new ChipSpanChipCreator() {
            @Override
            public ChipSpan createChip(Context context, CharSequence text, Object data) {
                // Suggested contacts show their display name, or their mailbox when that is null.
                if (data instanceof CCContact) {
                    CCContact contact = (CCContact) data;
                    text = (contact.displayName() != null) ? contact.displayName() : contact.mailbox();
                } else if (text != null && data == null) {
                    boolean s = false;
                    try {
                        s = CanaryCoreContactManagerImplementation.isValidEmail(text.toString());
                        InternetAddress[] addresses = InternetAddress.parse(text.toString());
                        if (addresses.length < 1 || !s) {
                            return errorChip(text, context);
                        }

                        InternetAddress address = addresses[0];
                        CCContact contact = new CCContact(address.getPersonal(), address.getAddress());
                        // The label uses the parsed full name, or the typed text when there is
                        // none.
                        text = CCNullSafety.ifNullThenDefault(contact.fullName(), text);
                        data = contact;
                    } catch (AddressException e) {
                        e.printStackTrace();
                        return errorChip(text, context);
                    }
                }

                Drawable icon = null;

                if (data instanceof CCContact) {
                    byte[] image = CanaryCoreImageManager.kImages().roundedImageForContact((CCContact) data);
                    icon = CCImageManagerAndroid.bytesToDrawableConverter(image, ComposeFragment.this.getContext());
                }

                // Contacts without a rounded image fall back to the launcher icon.
                if (icon == null) {
                    icon = ContextCompat.getDrawable(ComposeFragment.this.getContext(), R.mipmap.ic_launcher);
                }

                ChipSpan chip = new CCChipSpan(context, text, icon, data);
                ((CCChipSpan) chip).setType(CCChipSpanType.kTypeValid);
                chip.setIconBackgroundColor(android.R.color.transparent);

                return chip;
            }

            @Override
            public void configureChip(ChipSpan chip, ChipConfiguration chipConfiguration) {
                ComposeFragment.this.configureChipExplicit(chip, chipConfiguration);
                ((ChipSpan) chip).setShowIconOnLeft(true);
            }
        }, ChipSpan.class);

        return tokenizer;
    }

    /**
     * Error chips carry no contact data, so addressesFromNacho later tries to parse their text and
     * drops it if parsing fails.
     */
    public ChipSpan errorChip(CharSequence text, Context context) {
        ChipSpan chip = new CCChipSpan(context, text, null, null);
        ((CCChipSpan) chip).setType(CCChipSpanType.kTypeError);
        chip.setTextColor(Color.RED);

        return chip;
    }

    /**
     * A value of -1 means the configuration leaves that setting unset, and it is skipped.
     * Horizontal spacing is split between both sides: 8 px becomes 4 left and 4 right.
     */
    public void configureChipExplicit(ChipSpan chip, ChipConfiguration chipConfiguration) {
        int horizontalSpacing = chipConfiguration.getChipHorizontalSpacing();
        int textSize = chipConfiguration.getChipTextSize();
        int chipHeight = chipConfiguration.getChipHeight();
        // Despite its name, this variable holds the vertical spacing and is applied as vertical
        // spacing.
        int horizontalChipSpacing = chipConfiguration.getChipVerticalSpacing();
        int maxAvailableWidth = chipConfiguration.getMaxAvailableWidth();
        if (horizontalSpacing != -1) {
            horizontalSpacing /= 2;
            chip.setLeftMargin(horizontalSpacing);
            chip.setRightMargin(horizontalSpacing);
        }
        chip.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.textColor));

        // Error chips get a transparent background so only their red text shows. Valid chips use
        // the light or dark chip colour of the current theme.
        if (chip instanceof CCChipSpan && ((CCChipSpan) chip).getType() == CCChipSpanType.kTypeError) {
            chip.setBackgroundColor(ColorStateList.valueOf(0x00000000));
        } else {
            if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                chip.setBackgroundColor(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.chipColorDark)));
            } else {
                chip.setBackgroundColor(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.chipColorLight)));
            }
        }
        if (textSize != -1) {
            chip.setTextSize(textSize);
        }
        if (chipHeight != -1) {
            chip.setChipHeight(chipHeight);
        }
        if (horizontalChipSpacing != -1) {
            chip.setChipVerticalSpacing(horizontalChipSpacing);
        }
        if (maxAvailableWidth != -1) {
            chip.setMaxAvailableWidth(maxAvailableWidth);
        }
    }

    private void openContactProfile(CCContact chip) {
        if(chip != null) {
            CanaryCorePanesManager.kPanes().showContact(chip);
        }
    }

    /**
     * Called when the encryption settings change; it recomputes the PGP state for the current
     * sender and recipients.
     */
    public void composeEncryptionNeedsStateUpdate() {
        this.validatePGPPublicKey();
    }

    /**
     * The popup is built once, anchored under the editor and sharing the To adapter, then reused
     * for every suggestion request from the body.
     */
    private void showSuggestionsPopup() {
        // Create ListPopupWindow if not already created
        if (this.suggestionPopup == null) {
            this.suggestionPopup = new ListPopupWindow(getContext());
            this.suggestionPopup.setAdapter(toAdapter);
            this.suggestionPopup.setModal(false); // Non-blocking popup
            if (this.outlets.msgWebview != null) {
                this.suggestionPopup.setAnchorView(this.outlets.msgWebview);
            } else {
                CCLog.e("SuggestionPopup", "Anchor view is null");
                return; // Stop if anchor view is invalid
            }

            // get current screen size (depends on orientation)
            int l = getContext().getResources().getDisplayMetrics().widthPixels * 2 / 3;

            // Width is two thirds of the current screen width, e.g. 720 px on a 1080 px screen.
            this.suggestionPopup.setWidth(l);
            this.suggestionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Picking a contact inserts an @-mention mailto link into the body and adds the
            // contact to To, unless it is already in To or Cc.
            this.suggestionPopup.setOnItemClickListener((parent, view, position, id) -> {
                CCContact contact = (CCContact) (this.toAdapter.getItem(position));

                if (contact != null) {
                    String name = contact.displayName();


                    String mailto = "<a href=\"mailto:" + contact.mailbox() + "\" class=\"Canary-Contact\">@" + name + "</a>";
                    this.outlets.msgWebview.insertMailToLink(mailto);

                    InternetAddress name2 = contact.mc_address();

                    // Existing recipients stop here after the link is inserted, so no duplicate
                    // chip is made.
                    if (this.ccArray.contains(name2)) {
                        dismissSuggestions();
                        return;
                    }

                    if (this.toArray.contains(name2)) {
                        dismissSuggestions();
                        return;
                    }

                    this.toArray.add(name2);

                    // To is rebuilt from the list, and each line becomes a chip.
                    this.outlets.txtTo.setText("");

                    this.toArray.forEach(to -> {
                        this.outlets.txtTo.append(((InternetAddress)to).getAddress() + "\n");
                    });

                    dismissSuggestions();
                }
            });
        }

        // Filter.filter works asynchronously, so this count can still reflect the previous query's
        // results.
        if (this.toAdapter != null && this.toAdapter.getCount() > 0) {
            if (!this.suggestionPopup.isShowing()) {
                this.suggestionPopup.show();
            }
        } else {
            CCLog.e("SuggestionPopup", "Adapter is empty, cannot show suggestions");
        }
    }

    private void dismissSuggestions() {
        if (this.suggestionPopup != null && this.suggestionPopup.isShowing()) {
            this.suggestionPopup.dismiss();
        }
    }

    /**
     * Bridge the editor script calls while the user types a mention in the body.
     */
    public class WebAppInterface {
        private Context context;

        public WebAppInterface(Context c) {
            this.context = c;
        }

        /* Filters the contact suggestions for the typed input and shows them */
        @JavascriptInterface
        public void getSuggestions(String input) {
            // JavascriptInterface methods run on a WebView background thread, so filtering and
            // showing the popup move to the main thread.
            Executor.executeOnMainThread(() -> {
                ComposeFragment.this.toAdapter.getFilter().filter(input);
                showSuggestionsPopup();
            });
        }
    }

    /**
     * Reports whether the form differs from its source. this.subject has to be non-null, which
     * setupInternals ensures through updateTitle.
     */
    public boolean isModified() {
        boolean isEmpty = ((this.header == null) && (this.dataObject == null));

        // A blank compose, with neither header nor data, counts as modified once anything is
        // entered: a recipient, a subject, an attachment or an edited body.
        if (isEmpty == true) {
            boolean to = (this.toArray.size() > 0);
            boolean cc = (this.ccArray.size() > 0);
            boolean bcc = (this.bccArray.size() > 0);
            boolean sub = (!this.subject.isEmpty());
            boolean att = (this.attachmentListAdapter.getAttachments().size() > 0);
            boolean html = this.outlets.msgWebview.isHTMLModified;

            if (to || cc || bcc || sub || att || html) { return true; }

            return false;
        }

        // For other sources each field is compared with the generator's parse, using list equality
        // (order included). A changed sender also counts.
        boolean to = (!this.toArray.equals(this.generator.to));
        boolean cc = (!this.ccArray.equals(this.generator.cc));
        boolean bcc = (!this.bccArray.equals(this.generator.bcc));
        boolean sub = (!this.subject.equals(this.generator.subject));
        boolean from = (!this.fromSession.equals(this.generator.fromSession));
        boolean att = (!this.attachmentListAdapter.getAttachments().equals(this.generator.attachments));
        boolean html = this.outlets.msgWebview.isHTMLModified;

        if (to || cc || bcc || sub || from || att || html) { return true; }

        return false;
    }

    public void updateToolbarItems() {
        if(this.toolBarController != null) {
            this.toolBarController.refresh();
            // Crypt mode relabels the title and uses a higher surface tone for the toolbar
            // background.
            if(this.isCanaryCryptActive()) {
                this.outlets.toolbarTitle.setText("Secure Message");
                this.outlets.toolbarLayout.setBackgroundColor(SurfaceColors.SURFACE_5.getColor(getContext()));
            } else {
                this.outlets.toolbarTitle.setText(CCLocalizationManager.STR(R.string.New_Message));
                this.outlets.toolbarLayout.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(getContext()));
            }
        }
    }

    /**
     * Lists the displayed accounts under the subtitle. A pick changes the sender and reapplies
     * signature, keys and auto-recipients.
     */
    private void showAccountsPopupMenu() {
        // Create ListPopupWindow
        this.popupWindow = new ListPopupWindow(this.getContext());
        this.popupWindow.setAnchorView(this.outlets.toolbarSubtitle);

        // Create adapter
        FromListAdapter adapter = new FromListAdapter(this.displayedAccounts, this.getContext());
        this.popupWindow.setAdapter(adapter);

        // get current screen size (depends on orientation)
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // The window manager's display width replaces the metrics width when it can be read. The
        // popup takes four sixths of it, e.g. 720 px of 1080.
        try {
            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            width = wm.getDefaultDisplay().getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.popupWindow.setWidth((width * 4) / 6);

        // Set the item click listener
        this.popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);

            // Choosing an alias looks up its owning session by username. Choosing a session clears
            // the alias, so the signature and keys come from the session.
            if (item instanceof CCAlias) {

                this.fromAlias = (CCAlias)item;
                this.fromSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(((CCAlias)item).session);

            }

            if (item instanceof CCSession) {
                this.fromAlias = null;
                this.fromSession = (CCSession)item;
            }

            // The subtitle is updated before updateFromSession, which needs the new alias and
            // session in place.
            updateAccountName();
            this.updateFromSession(this.fromSession);

            // Dismiss the popup window after selection
            this.popupWindow.dismiss();
        });

        // Show the popup window
        this.popupWindow.show();
    }

    /**
     * For example, 10 dp at density 2.625 gives 26.25, rounded to 26 px.
     */
    private int convertDpToPixel(int dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float pixels = dp * metrics.density;
        return Math.round(pixels);
    }

    /**
     * Runs on the scheduler thread. The flag checks are synchronized, and the save is posted to
     * the main thread because it reads the views and the WebView.
     */
    public void AutoSaveDraft() {
        synchronized (this) {
            // Skips when nothing changed since the last save, or when the pane is paused with its
            // body held in pausedHtml.
            if(!this._isChangedAfterDraftSave) {
                return;
            }
            if (pausedHtml != null) {
                return;
            }

            // The flag is cleared before the save starts, so edits made during the save mark it
            // again for the next run.
            this._isChangedAfterDraftSave = false;

            Executor.executeOnMainThread(() -> {
                // After saving, a delayed mail-list refresh is requested.
                saveDraftWithCompletion(() -> CanaryCorePanesManager.kPanes().refreshMailListDelayed());
            });
        }
    }

    public void setupAutoDraftTimer() {
        // Make sure we dont create the timer twice
        if (this.autoSaveDraftTimer == null || this.autoSaveDraftTimer.isShutdown()) {
            // A new scheduler is made only when there is none or the old one was shut down, so
            // repeated calls never run two.
            this.autoSaveDraftTimer = Executors.newSingleThreadScheduledExecutor();
            // The first run comes 60 seconds after scheduling, then 60 seconds after each run
            // ends.
            this.autoSaveDraftTimer.scheduleWithFixedDelay(this::AutoSaveDraft, 60, 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Offers file, gallery and camera sources. File and gallery results come back to
     * onActivityResult under 1001 and 1003; camera photos come through getPreviewImage.
     */
    public void setupBottomSheetForAddFiles() {
        // Create bottom sheet
        CCBottomSheet bottomSheet = new CCBottomSheet();
        // Add actions
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Add_File),
                () -> {
                    // Any file type, several allowed.
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    fileIntent.setType("*/*");

                    startActivityForResult(fileIntent, 1001);
                    bottomSheet.dismiss();
                });
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Add_Photo),
                () -> {
                    // Gallery images, several allowed; they are inserted into the body.
                    Intent photoGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoGalleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    photoGalleryIntent.setType("image/*");

                    startActivityForResult(photoGalleryIntent, 1003);
                    bottomSheet.dismiss();
                });
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Take_Photo),
                () -> {
                    // check if permission granted
                    if (this.getActivity().checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // Permission has already been granted
                        CCCameraHelper.takePicture(ComposeFragment.this.getContext(), (error, photoURI, photoFile) -> {
                            // With permission already granted the capture starts directly.
                            // Otherwise the permission launcher asks first and starts the capture
                            // only if permission is granted.
                            if (error == null && photoFile != null) {
                                ComposeFragment.this.photo = photoFile;
                                getPreviewImage.launch(photoURI);
                            } else {
                                CCLog.e("[takePicture]", error != null?error.getMessage():"photo is null");
                            }
                        });
                    } else {
                        // ask for camera permission and conditionally add attachment photo
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                    }
                    bottomSheet.dismiss();
                });
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Cancel),
                () -> bottomSheet.dismiss());
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> bottomSheet.show(activity.getSupportFragmentManager(), "Add/Files"));
    }

    /**
     * Crypt mode needs both encryptionMode 2 and the flag computed in onCreateView.
     */
    public boolean isCanaryCryptActive() {
        return (this.encryptionMode == 2 && this.isCanaryCryptActive);
    }

    /**
     * Each PGP check needs mode 1, the availability set by validatePGPPublicKey and the user's
     * toggle. Only the encrypt check also tolerates a null pgpState.
     */
    public boolean isPGPSignActive() {
        return this.encryptionMode == 1 && this.pgpState.signEnabled && this.pgpState.signActive;
    }

    public boolean isPGPEncryptionActive() {
        return (this.encryptionMode == 1 && this.pgpState != null && this.pgpState.encryptEnabled && this.pgpState.encryptActive);
    }

    /**
     * Recomputes what PGP allows for the current sender and recipients, then refreshes the
     * encryption button. It syncs the recipient arrays with the chips first.
     */
    public void validatePGPPublicKey() {
        updateRecptArrays();

        this.pgpState.state = CanaryCorePGPManager.kPGP().pgpState();
        // State 0 hides and disables both signing and encryption.
        if (this.pgpState.state == 0) {
            this.pgpState.encryptEnabled = false;
            this.pgpState.encryptHidden = true;
            this.pgpState.signEnabled = false;
            this.pgpState.signHidden = true;
        } else {
            // Encryption starts enabled only if the alias, or the session when there is no alias,
            // has a public key ring.
            if (this.fromAlias != null) {
                this.pgpState.encryptEnabled = this.fromAlias.encryptionKey() != null;
            } else {
                this.pgpState.encryptEnabled = this.fromSession != null && this.fromSession.encryptionKey() != null;
            }
            this.pgpState.signHidden = false;

            // Recipients
            ArrayList<String> mailboxes = this.receipientMailboxes();

            // Display names and lower-cased mailboxes of everyone missing a key. The sets remove
            // duplicates.
            Set names = new HashSet();
            Set set = new HashSet();

            // Make sure encryption is possible from us
            if (this.fromAlias != null && this.fromAlias.encryptionKey() == null) {
                names.add((this.fromAlias.name != null) ? this.fromAlias.name : this.fromAlias.mailbox);
                set.add(this.fromAlias.mailbox.toLowerCase());
            }
            if (this.fromSession != null && this.fromSession.encryptionKey() == null) {
                names.add((this.fromSession.yourName != null) ? this.fromSession.yourName : this.fromSession.username());
                set.add(this.fromSession.username().toLowerCase());
            }

            // Every recipient needs a public key. With one recipient that has a key and one that
            // has none, encryptEnabled becomes true & true & false = false, and the second mailbox
            // is listed as missing. With no recipients, only the sender key counts.
            for (String mailbox: mailboxes) {
                // PGP
                boolean hasPublicKey = CanaryCorePGPManager.kPGP().hasPublicKeyForSender(mailbox);
                if (!hasPublicKey) {
                    String name = CanaryCoreContactManager.kContacts().displayNameForMailbox(mailbox);
                    names.add(CCNullSafety.ifNullThenDefault(name, mailbox));
                    set.add(mailbox.toLowerCase());
                }
                this.pgpState.encryptEnabled &= hasPublicKey;
            }

            this.pgpState.missingKeys = new ArrayList<>(names);
            this.pgpState.missingMailboxes = new ArrayList<>(set);

            // Missing keys are looked up asynchronously. If they now exist, the whole check runs
            // again with the new keys.
            CanaryCorePGPManager.kPGP().hasPublicKeyForSenders(this.pgpState.missingMailboxes, (hasKeys) -> {
                if (hasKeys) {
                    this.validatePGPPublicKey();
                }
            });

            // Signing needs the sender's secret key ring. Its key id and the signing email are
            // stored for the settings pane.
            PGPSecretKeyRing keys = (this.fromAlias != null) ? this.fromAlias.decryptionKey() : ((this.fromSession != null) ? this.fromSession.decryptionKey() : null);
            this.pgpState.signEnabled = (keys != null);
            this.pgpState.encryptHidden = false;

            if (keys != null) {
                CCPGPKeyRing ring = new CCPGPKeyRing(keys);
                this.pgpState.signingKeyID = ring.getKeyId();
            } else {
                this.pgpState.signingKeyID = null;
            }

            this.pgpState.signingEmail = (this.fromAlias != null) ? this.fromAlias.mailbox : ((this.fromSession != null) ? this.fromSession.username() : null);

            // In state 2 signing is hidden and follows encryption: it is allowed only if
            // encryption is, and active exactly when encryption is.
            if (this.pgpState.state == 2) {
                this.pgpState.signEnabled &= this.pgpState.encryptEnabled;
                this.pgpState.signHidden = true;
                this.pgpState.signActive = this.pgpState.encryptActive;
            }
        }

        // The encryption button shows when either PGP or links can be used.
        if (CCEncryptionManager.kEncrypt().canUsePGP() || CCEncryptionManager.kEncrypt().canUseLinks()) { this.toolBarController.setEncryptionButtonVisibility(true); }
        else { this.toolBarController.setEncryptionButtonVisibility(false); }

        String color = "#FFA500";
        Color.parseColor(color);
        this.toolBarController.updateEncryptButton();
    }

    /**
     * Snapshots the form into a draft builder. Recipients come from the chips, not the arrays, so
     * they match what is on screen.
     */
    public CCComposeBuilder createDraftDataFromHtml(String html) {
        CCComposeBuilder builder = new CCComposeBuilder();
        builder.to = getCurrentTo();
        builder.cc = getCurrentCC();
        builder.bcc = getCurrentBCC();
        builder.subject = String.valueOf(this.outlets.textSub.getText());
        builder.baseHtml = html;
        builder.header = this.header;
        builder.message = this.message;
        builder.type = this.type;
        builder.fromAlias = this.fromAlias;
        builder.fromSession = this.fromSession;
        builder.attachments = this.attachmentListAdapter.getAttachments();
        builder.inlineForwardedAttachments = this.inlineForwardedAttachments;
        builder.inlineDisplayedAttachments = this.contentDictionary;
        builder.inlineDraggedAttachments = this.addedImages;
        builder.isDraft = true;

        if (this.originalMessageID != null) {
            builder.originalMessageID = this.originalMessageID;
        }

        return builder;
    }

    /**
     * Reads the body asynchronously and then saves it. completion runs even when the save is
     * skipped for size.
     */
    public void saveDraftWithCompletion(CCComposeDraftCompletionBlock completion) {
        this.fetchHtmlWithCompletion(html -> this.saveDraftHelperWithHtml(html, completion));
    }

    /**
     * Builds the draft EML, checks its size, fixes its Message-ID and saves it on a background
     * thread.
     */
    public void saveDraftHelperWithHtml(String html, CCComposeDraftCompletionBlock completion) {
        // Strips the editor's contenteditable attributes before the HTML is stored.
        html = html.replaceAll("contenteditable=\"true\"", "");

        // utility function
        CCComposeBuilder compose = this.createDraftDataFromHtml(html);

        // build
        WeakReference<ComposeFragment> weakSelf = new WeakReference<>(this);

        // The build runs asynchronously, and the fragment is reached through a weak reference.
        compose.generateEMLWithCallbackBlock(builderResult -> {
            ComposeFragment strongSelf = weakSelf.get();

            MimeMessage message = builderResult.builder;
            CCSession fromSession = builderResult.session;
            ArrayList attachmentEntities = builderResult.attachments;

            // validate builderIsValidSize
            if (!strongSelf.validateBuilderSize(message, attachmentEntities)) {
                // An oversized draft is not saved, but completion still runs so callers such as
                // auto-save can carry on.
                if (completion != null) {
                    completion.call();
                }
                return;
            }

            // Check for message ID
            if (this.originalMessageID != null) {
                // The stored ID is reused so every save of this compose shares one Message-ID; the
                // first save stores the generated ID instead. Sessions where isOutlook() is true
                // also get a second header holding the ID in angle brackets.
                try {
                    message.setHeader("Message-ID", this.originalMessageID);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                // canary-message-id stuff
                if (fromSession.isOutlook()) {
                    try {
                        message.setHeader("Message-ID", this.originalMessageID);
                        message.setHeader("Canary-Message-ID", "<" + CCMimeHelper.getMessageID(message) + ">");
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.originalMessageID = CCMimeHelper.getMessageID(message);
            }

            // Save draft interface.
            AtomicReference<MimeMessage> ref1 = new AtomicReference<>(message);
            AtomicReference<String> ref2 = new AtomicReference<>(fromSession.username());

            // The save itself runs off the main thread with the message and sender username.
            ParallelExecutor.kAsync().executeAsync(() -> CanaryCoreDraftsManager.kDrafts().saveDraftWithData(ref1.get(), ref2.get(), null, false, false));

            // compute relation hash
            String messageID = CCMimeHelper.getMessageID(message);
            // The key is the message id joined to the username with "_", the same key
            // deleteSavedDraftIfNeeded hashes to find this draft.
            if (messageID != null) {
                CanaryCoreRelationsManager.MID_HASH(messageID + "_" + fromSession.username());
            }

            if (completion != null) { completion.call(); }
        }, false);
    }

    /**
     * First word of the sender name: "Ada Lovelace" gives "Ada". A missing name gives an empty
     * string. fromSession must be set.
     */
    public String senderName() {
        if (fromSession.yourName == null) {
            return "";
        }
        String[] nameParts = fromSession.yourName.split(" ");
        if(nameParts.length > 0){
            return nameParts[0];
        }
        return "";
    }

    /**
     * Personal name of the first To address, which is null when only an address was given, or an
     * empty string when To is empty. Reads toArray, so it reflects the last updateRecptArrays.
     */
    public String sendingTo(){
        if(this.toArray.size() == 0) {
            return "";
        } else {
            InternetAddress toAddr = (InternetAddress)this.toArray.get(0);
            return toAddr.getPersonal();
        }
    }

    public String getSubject() {
        return String.valueOf(this.outlets.textSub.getText());
    }

    /**
     * Getters for the three fields parse the chips each time they are called, so each call
     * reflects what is currently on screen.
     */
    public ArrayList getCurrentTo() {
        ArrayList addresses = this.addressesFromNacho(this.outlets.txtTo);
        return addresses;
    }

    public ArrayList getCurrentCC() {
        ArrayList addresses = this.addressesFromNacho(this.outlets.txtCc);
        return addresses;
    }

    public ArrayList getCurrentBCC() {
        ArrayList addresses = this.addressesFromNacho(this.outlets.txtBcc);
        return addresses;
    }

    public ArrayList getCurrentFrom() {
        StringBuilder fromString = new StringBuilder(this.outlets.toolbar.getSubtitle().length()).append(this.outlets.toolbar.getSubtitle());
        String input = fromString.toString();
        input = input.substring(ComposeFragment.fromPrefix.length());

        ArrayList addresses = this.addressesFromText(input);

        return addresses;
    }

    public ArrayList<InternetAddress> addressesFromText(String input) {
        List nonLatestList = new ArrayList();
        ArrayList<InternetAddress> addresses = new ArrayList<>();

        if (input.contains(",")) {
            String[] array = input.split(",");
            List list = Arrays.asList(array);

            nonLatestList = list.subList(0, list.size()-1);
        } else {
            nonLatestList.add(input);
        }

        nonLatestList.forEach(potential -> {
            try {
                InternetAddress[] add = InternetAddress.parse((String)potential);
                if(add != null) {
                    for(InternetAddress a: add) {
                        addresses.add(a);
                    }
                }

            } catch (AddressException e) {
                e.printStackTrace();
            }
        });

        return addresses;
    }

    /**
     * Contact chips keep their display name as the personal name. Other chips are parsed from
     * their text, and text that fails to parse is dropped after logging.
     */
    public ArrayList<InternetAddress> addressesFromNacho(NachoTextView nacho) {
        ArrayList<InternetAddress> addresses = new ArrayList<>();
        List<Chip> chips = nacho.getAllChips();

        chips.forEach(chip -> {
            if(chip.getData() != null && chip.getData() instanceof CCContact) {
                CCContact contact = (CCContact)(chip.getData());

                InternetAddress internetAddress = new InternetAddress();
                try {
                    // If the name cannot be encoded, the address alone is kept.
                    internetAddress.setPersonal(contact.displayName());
                    internetAddress.setAddress(contact.mailbox());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    internetAddress.setAddress(contact.mailbox());
                }

                addresses.add(internetAddress);
            } else {
                // no contact, will try to parse as email
                try {
                    InternetAddress[] add = InternetAddress.parse(chip.getText().toString());
                    if(add != null) {
                        for(InternetAddress a: add) {
                            addresses.add(a);
                        }
                    }
                } catch (AddressException e) {
                    e.printStackTrace();
                }
            }
        });

        return addresses;
    }

    /**
     * Known contacts give their stored address. Unknown mailboxes become addresses whose personal
     * name is the mailbox itself.
     */
    public ArrayList<InternetAddress> addressesFromSession(ArrayList<String> mailboxes) {
        ArrayList<InternetAddress> addresses = new ArrayList<>();

        mailboxes.forEach(mailbox -> {
            CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(mailbox);

            if (contact != null) {
                InternetAddress internetAddress = contact.mc_address();
                addresses.add(internetAddress);
            } else {
                try {
                    InternetAddress internetAddress = new InternetAddress();
                    internetAddress.setAddress(mailbox);
                    internetAddress.setPersonal(mailbox);
                    addresses.add(internetAddress);
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        });

        return addresses;
    }

    /**
     * Gated like the adjust action: the button must be allowed, and a locked copilot shows the
     * premium pane. A sender session is also required.
     */
    private void openCopilot() {
        if (!CanaryCoreCopilotManager.kCopilot().canShowCopilotButton()) {
            return;
        }

        if (!CanaryCoreCopilotManager.kCopilot().canShowCopilot()) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }
        if (this.fromSession != null) {
            // Reply generation is used only for types 1 and 2 with an HTML reply. The generated
            // subject fills only an empty subject, and the result text goes to the editor as a
            // prompt.
            CanaryCorePanesManager.kPanes()
                    .showCopilot(this.header, (this.type == 1 || this.type == 2) && this.isReplyHasHTML ? kComposeGenerateType.kGenerateReply : kComposeGenerateType.kGenerateNew, this.sendingTo(), this.fromSession.username(), this.senderName(), data -> {
                        if (data != null) {
                            String subject = data.get("subject");
                            String oldSubject = (this.outlets.textSub.getText() != null) ? this.outlets.textSub.getText().toString() : "";
                            if (subject != null && !subject.isEmpty() && oldSubject.isEmpty()) {
                                this.outlets.textSub.setText(subject);
                            }

                            this._isChangedAfterDraftSave = true;

                            this.outlets.msgWebview.setPrompt(data.get("result"));
                        }
                    });
        }
    }

    /**
     * Proofreading is adjustment operation type 5 and goes through the same path as the other
     * adjustments.
     */
    private void didPressProofread() {
        if (!CanaryCoreCopilotManager.kCopilot().canShowCopilotButton()) {
            return;
        }

        // Check if copilot can be shown and if not display premium pane
        if (!CanaryCoreCopilotManager.kCopilot().canShowCopilot()) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }

        if(this.fromSession != null) {
            CCCopilotAdjustOperation operation = new CCCopilotAdjustOperation();
            operation.type = 5;
            adjustTextForOperation(operation);
        }
    }

    /**
     * Stores the time and switches the schedule icon between filled and outline, then updates the
     * title: "Send Later" while a time is set.
     */
    public void setSendLaterTime(long time, MenuItem scheduleSend){
        this.sendLaterTime = time;
        boolean hasSendLater = time > 0;

        if (scheduleSend != null) {
            int icon = hasSendLater ? R.drawable.ic_schedule_send_filled_ios : R.drawable.ic_schedule_send_outline_ios;
            scheduleSend.setIcon(icon);
        }
        this.updateTitle("");
    }

    /**
     * The title shows the fixed "Send Later" text while scheduled, otherwise the subject, or the
     * localized New Message text for an empty subject.
     */
    public void updateTitle(String subject) {
        this.subject = subject;

        if (this.sendLaterTime > 0) {
            this.outlets.toolbarTitle.setText("Send Later");
            return;
        }

        this.outlets.toolbarTitle.setText((this.subject != null && this.subject.length() > 0) ? this.subject : CCLocalizationManager.STR(R.string.New_Message));
    }

    /**
     * Makes the three lists match the chip fields exactly. Anything added to the lists without a
     * chip is dropped here.
     */
    public void updateRecptArrays() {
        this.toArray.clear();
        this.ccArray.clear();
        this.bccArray.clear();

        this.toArray.addAll(getCurrentTo());
        this.ccArray.addAll(getCurrentCC());
        this.bccArray.addAll(getCurrentBCC());
    }

    /**
     * Send is enabled when any field holds at least one parseable address. The icon is copied
     * before tinting, so the gray filter applies only to this copy.
     */
    public void updateSendButton() {
        boolean to = getCurrentTo().size() > 0;
        boolean cc = getCurrentCC().size() > 0;
        boolean bcc = getCurrentBCC().size() > 0;
        boolean allGood = to || cc || bcc;

        Drawable icon = CCUtilityManagerAndroid.copyOfImage(this.getActivity().getDrawable(R.drawable.ic_send_black_24dp));
        if (allGood) {
            icon.setColorFilter(null);
        } else {
            icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }

        this.outlets.toolbar.getMenu().findItem(R.id.comp_send).setIcon(icon);
        this.outlets.toolbar.getMenu().findItem(R.id.comp_send).setEnabled(allGood);
    }

    public void didPressSaveDraftButton() {
        WeakReference<ComposeFragment> ref = new WeakReference(this);
        // Saves without a completion through the weak reference; the weak reference has to resolve
        // when the HTML arrives.
        fetchHtmlWithCompletion((html) -> ref.get().saveDraftHelperWithHtml(html, null));
    }

    /**
     * Reads the full editor document and passes the HTML to completion on the WebView callback. It
     * depends on the view being present.
     */
    public void fetchHtmlWithCompletion(CCComposeFetchHtmlBlock completion) {
        if (this.outlets != null) {
            this.outlets.msgWebview.getSettings().setJavaScriptEnabled(true);
            logSendL1("Fetching HTML from webview");

            // The script URI-encodes the whole document, so the callback gets a JSON string
            // literal of safe characters in quotes. Decoding it and cutting the first and last
            // character leaves the HTML: "\"%3Cp%3Ehi%3C%2Fp%3E\"" becomes "<p>hi</p>".
            // encodeURIComponent writes a plus sign as %2B, so URLDecoder's plus-to-space rule
            // never alters the body.
            this.outlets.msgWebview.evaluateJavascript("(function(){return encodeURIComponent(document.documentElement.outerHTML);})();", value -> {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logSendL1("Failed to decode HTML: " + e.getMessage());
                    e.printStackTrace();
                }

                logSendL1("HTML fetched " + value.length() + " characters");
                completion.fetch(value.substring(1, value.length() - 1));
            });
        } else {
            // Without a view nothing is fetched and completion never runs.
            logSendL1("outlets is null, cannot fetch HTML");
        }
    }

    public interface CCComposeFetchHtmlBlock {
        void fetch(String html);
    }

    /**
     * Runs the whole send path again with the stored time, so the message is scheduled, or
     * rescheduled for type 7.
     */
    public void rescheduleSendLater() {
        fetchHtmlWithCompletion(this::sendHelperWithHtml);
    }

    /**
     * Builds the message from the form, checks recipients and the encrypted-reply case, and then
     * runs sendBlock. sendBlock generates the EML, handles size, Message-ID, builder warnings and
     * past schedules, and calls sendNow with queueBlock as the last step.
     */
    public void sendHelperWithHtml(String html) {
        logSendL2("SendHelperWithHtml Sending with HTML: " + html.length() + " characters");
        html = html.replaceAll("contenteditable=\"true\"", "");

        CCComposeBuilder compose = new CCComposeBuilder();
        compose.to = this.getCurrentTo();
        compose.cc = this.getCurrentCC();
        compose.bcc = this.getCurrentBCC();
        this.updateRecptArrays();

        compose.subject = String.valueOf(this.outlets.textSub.getText());
        compose.baseHtml = html;
        compose.header = this.header;
        compose.message = this.message;
        compose.type = this.type;
        compose.fromAlias = this.fromAlias;
        compose.fromSession = this.fromSession;
        compose.attachments = this.attachmentListAdapter.getAttachments();
        compose.inlineForwardedAttachments = this.inlineForwardedAttachments;
        compose.inlineDisplayedAttachments = this.contentDictionary;
        compose.inlineDraggedAttachments = this.addedImages;

        if (this.sendLaterTime > 0) {
            logSendL2("SendHelperWithHtml Scheduling for later at: " + this.sendLaterTime);
            compose.sendLaterTime = this.sendLaterTime;
        }

        // Keys are revalidated and the sign and encrypt decisions are taken once; every later
        // dialog and path uses these captured values.
        this.validatePGPPublicKey();
        boolean shouldEncrypt = isPGPEncryptionActive();
        boolean shouldSign = isPGPSignActive();

        // Make send block
        SendBlock sendBlock = () -> {
            logSendL2("SendHelperWithHtml send block call. shouldEncrypt: " + shouldEncrypt + ", shouldSign: " + shouldSign);

            // Last step for the finished message: record the encryption mode, then either hand the
            // bytes to the send-later manager or send now and close the pane.
            QueueBlock queueBlock = (session, message, messageID) -> {
                logSendL2("SendHelperWithHtml queue block call for user: " + session.username() + ", messageID: " + messageID);

                CCEncryptionManager.kEncrypt().setLastUsedEncryptionMode(this.encryptionMode);

                if(this.sendLaterTime > 0) {
                    byte[] messageData = CCMimeHelper.getData(message);

                    if (!this.isCanaryCryptActive()) {
                        Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().showProgressDialog(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Preparing))));
                    }

                    // Type 7 replaces an existing schedule by its mid; other types create a new
                    // one. Success closes the compose pane, while failure only dismisses the
                    // progress dialog so the user can try again.
                    if (this.type == 7) {
                        // Reschedule message
                        logSendL2("SendHelperWithHtml rescheduling for mid: " + this.header.mid);
                        CanaryCoreSendLaterManager.kSendLater().rescheduleForMid(this.header.mid, messageData, this.sendLaterTime, this.fromSession, messageID, (status) -> {
                            if (status) {
                                Executor.executeOnMainThread(() -> {
                                    CanaryCorePanesManager.kPanes().dismissProgressWindow();
                                    CanaryCorePanesManager.kPanes().hideComposePane();
                                });
                            } else {
                                Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().dismissProgressWindow());
                            }
                        });
                    } else {
                        // Send message later
                        logSendL2("SendHelperWithHtml scheduling for later with time: " + this.sendLaterTime);
                        CanaryCoreSendLaterManager.kSendLater().schedule(messageData, this.sendLaterTime, this.fromSession, messageID, (status) -> {
                            if (status) {
                                Executor.executeOnMainThread(() -> {
                                    CanaryCorePanesManager.kPanes().dismissProgressWindow();
                                    CanaryCorePanesManager.kPanes().hideComposePane();
                                });
                            } else {
                                Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().dismissProgressWindow());
                            }
                        });
                    }
                    return;
                }

                // Track CanaryCrypt messages
                if (shouldEncrypt) { CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSentEncrypted); }
                // PGP encryption and crypt mode each record the encrypted-send event.
                if (this.isCanaryCryptActive()) { CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSentEncrypted); }
                if (CanaryCoreTrackingManager.kTrack().shouldTrackMessage()) { CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSentTrackedEmail); }

                // Sending an existing header now cancels any pending scheduled send of it first.
                if (this.header != null) {
                    logSendL2("SendHelperWithHtml canceling send later before send message for mid: " + this.header.mid);
                    CanaryCoreSendLaterManager.kSendLater().cancelSendForMid(this.header.mid, false);
                }

                logSendL2("SendHelperWithHtml sending message with session: " + this.fromSession.username());
                WeakReference weakSession = new WeakReference(this.fromSession.username());

                // Success removes the last compose draft; failure is only logged.
                CanaryCoreSendingManager.kSender().sendMessageWithSession(this.fromSession.username(), message, compose, this.draftMid, null, (valid, total) -> {
                }, () -> {
                    logSendL1("SendHelperWithHtml message sent successfully for user: " + (weakSession.get() != null ? (String)weakSession.get() : "") + ", messageID: " + messageID);
                    CanaryCoreDraftsManager.kDrafts().removeLastComposeMailDraft();
                }, (error) -> {
                    logSendL1("SendHelperWithHtml message send failed for user: " + (weakSession.get() != null ? (String)weakSession.get() : "") + ", error: " + error.getMessage());
                }, CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ARCHIVE_ON_SEND), 0, null);

                // The scheduler is stopped and the pane hidden right after queuing, without
                // waiting for the send result.
                Executor.executeOnMainThread(() -> {
                    if (this.autoSaveDraftTimer != null && !this.autoSaveDraftTimer.isShutdown()) {
                        this.autoSaveDraftTimer.shutdownNow();
                        this.autoSaveDraftTimer = null;
                    }
                    CanaryCorePanesManager.kPanes().hideComposePane();
                });
            };

            // In crypt mode attachments are built separately, for the link step in sendNow.
            compose.separateAttachments = this.isCanaryCryptActive();

            compose.generateEMLWithCallbackBlock(builderResult -> {
                MimeMessage message = builderResult.builder;
                CCSession fromSession = builderResult.session;
                ArrayList attachmentEntities = builderResult.attachments;

                // validate builderIsValidSize
                if (!this.validateBuilderSize(message, attachmentEntities)) {
                    // An oversized message stops here; validateBuilderSize has already shown the
                    // warning.
                    return;
                }

                // Same Message-ID reuse as in saveDraftHelperWithHtml, so the sent message keeps
                // the ID its drafts used.
                if (this.originalMessageID != null) {
                    try {
                        message.setHeader("Message-ID", this.originalMessageID);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                    // canary-message-id stuff
                    if (fromSession.isOutlook()) {
                        try {
                            message.setHeader("Message-ID", this.originalMessageID);
                            message.setHeader("Canary-Message-ID", "<" + CCMimeHelper.getMessageID(message) + ">");
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    this.originalMessageID = CCMimeHelper.getMessageID(message);
                }

                Calendar calendar = Calendar.getInstance();

                // Builder warnings (5 = missing attachments) need a confirmation first
                if (builderResult.optionalError == 5 || builderResult.optionalError == 6 || builderResult.optionalError == 7) {
                    // Builder warnings 5, 6 and 7 ask first. Warning 5 is titled Missing
                    // Attachments and the others "Are you sure?". Yes goes straight to sendNow.
                    Executor.executeOnMainThread(() -> {
                        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                            alert.setMessage(builderResult.optionalErrorMessage);
                            alert.setTitle((builderResult.optionalError == 5) ? "Missing Attachments" : "Are you sure?");
                            alert.setCancelable(false);
                            alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialog, which) -> {
                                this.sendNow(compose, message, attachmentEntities, fromSession, shouldSign, shouldEncrypt, queueBlock);
                            });
                            alert.setNegativeButton(CCLocalizationManager.STR(R.string.No),
                                    (dialog, which) -> {
                                        dialog.cancel();
                                    });

                            activity.showDialog(alert.create());
                        });
                    });
                    return;
                }

                // send later check
                if (this.sendLaterTime != 0 && this.sendLaterTime < calendar.getTimeInMillis()) {
                    // A schedule already in the past, e.g. 09:00 when Send is pressed at 09:05,
                    // offers Send Now or Edit. Send Now clears the time and resets the sent date
                    // to network time.
                    Executor.executeOnMainThread(() -> {
                        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                            alert.setMessage("Select a valid time for sending later or send immediately.");
                            alert.setTitle("Mail Scheduling Error");
                            alert.setCancelable(false);
                            alert.setPositiveButton("Send Now", (dialog, which) -> {
                                this.sendLaterTime = 0;
                                // reset date
                                try {
                                    message.setSentDate(CanaryCoreDrawingManager.kTimer().networkDate());
                                } catch (MessagingException e) {
                                    CCLog.e("[Compose]", "Failed to reset date " + e.getMessage());
                                }
                                this.sendNow(compose, message, attachmentEntities, fromSession, shouldSign, shouldEncrypt, queueBlock);
                            });
                            alert.setNegativeButton(CCLocalizationManager.STR(R.string.Edit), (dialog, which) -> {
                                dialog.cancel();
                            });
                            activity.showDialog(alert.create());
                        });
                    });
                } else {
                    this.sendNow(compose, message, attachmentEntities, fromSession, shouldSign, shouldEncrypt, queueBlock);
                }
            }, CanaryCoreTrackingManager.kTrack().shouldTrackMessage());
        };

        // Codes 1, 2 and 3 (missing recipients, invalid recipients, missing sender) show a warning
        // and stop. Code 4, no subject, shows an alert that can go on through sendBlock.
        int validation = compose.validate();

        if (validation > 0) {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this.getActivity());
            alert.setTitle(CCLocalizationManager.STR(R.string.Warning));
            alert.setPositiveButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {});
            if (validation == 1) {
                alert.setMessage(CCLocalizationManager.STR(R.string.Missing_Recipient_s));
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                    androidx.appcompat.app.AlertDialog dialog = alert.create();
                    activity.showDialog(dialog);
                });
                return;
            }
            else if (validation == 2) {
                alert.setMessage(CCLocalizationManager.STR(R.string.Invalid_Recipient_s));
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                    androidx.appcompat.app.AlertDialog dialog = alert.create();
                    activity.showDialog(dialog);
                });
                return;
            }
            else if (validation == 3) {
                alert.setMessage(CCLocalizationManager.STR(R.string.Missing_Sender));
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                    androidx.appcompat.app.AlertDialog dialog = alert.create();
                    activity.showDialog(dialog);
                });
                return;
            }
            else if (validation == 4) {
                CanaryCorePanesManager.kPanes().showNoSubjectAlert(sendBlock);
                return;
            }
        }

        // Sending an unencrypted reply to an encrypted header or message needs confirmation first.
        if (!shouldEncrypt && (((this.header != null && this.header.encrypted) || (this.message != null && (this.message.encryptedData != null || this.message.isEncrypted()) ))) ) {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this.getActivity());
            alert.setMessage(CCLocalizationManager.STR(R.string.You_are_sending_an_unencrypted_reply_to_an_encrypted_email_Proceed_anyway));
            alert.setTitle(CCLocalizationManager.STR(R.string.Security_Warning));
            alert.setCancelable(false);
            alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialog, which) -> {
                sendBlock.call();
            });
            alert.setNegativeButton(CCLocalizationManager.STR(R.string.No),
                    (dialog, which) -> {
                        dialog.cancel();
                    });

            AlertDialog dialog = alert.create();
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                activity.showDialog(dialog);
            });
            return;
        }
        sendBlock.call();
    }

    public interface SendBlock {
        void call();
    }

    public interface QueueBlock {
        void call(CCSession session, MimeMessage message, String messageID);
    }

    /**
     * Picks one of four ways to finish the built message: crypt-mode linking, PGP sign and
     * encrypt, sign only, encrypt only, or none. All run in background tasks or callbacks and end
     * by handing the message and its Message-ID to queueBlock.
     */
    public void sendNow(CCComposeBuilder builder, MimeMessage message, ArrayList attachmentEntities, CCSession session, boolean shouldSign, boolean shouldEncrypt, QueueBlock queueBlock) {
        // Crypt mode applies unless the text of the To list contains the one fixed address written
        // here.
        boolean encryptToCanaryUsers = this.isCanaryCryptActive() && !(builder.to.toString().contains("hello@vendor.example"));

        if (encryptToCanaryUsers) {

            Executor.executeOnMainThread(() -> {
                CanaryCorePanesManager.kPanes().showProgressDialog(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Preparing)));
            });

            // The link manager converts the message and its separated attachments, using the PGP
            // expiry. On success, the message it returns is queued instead of the original.
            CanaryCoreLinkManager.kLinks().linkifyEML(message, attachmentEntities, null, session.username(), this.pgpState.expiry, (data, error) -> {

                Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().dismissProgressWindow());

                if (data != null && error == null) {
                    CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kAnalyticsPropertySendSecureMail);

                    if (attachmentEntities != null && attachmentEntities.size() > 0) {
                        CCAnalyticsManager.kAnalytics().trackEvent(CCAnalyticsManagerImplementation.kAnalyticsPropertySendSecureAttachments, attachmentEntities.size());
                    }

                    String messageID = CCMimeHelper.getMessageID(message);
                    queueBlock.call(session, data, messageID);
                } else {
                    // A failed conversion only shows an alert; nothing is queued.
                    Executor.executeOnMainThread(() -> {
                        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                            alert.setTitle(CCLocalizationManager.STR(R.string.Secure_email));
                            alert.setMessage(CCLocalizationManager.STR(R.string.Could_not_generate_secure_email));
                            alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
                            alert.setCancelable(false);
                            activity.showDialog(alert.create());
                        });
                    });
                }
            });
        } else if (shouldSign && shouldEncrypt) {
            // Sign then encrypt, in the PGP/MIME layout: a multipart/signed holding the original
            // root and a detached signature.asc, then the whole signed message encrypted into a
            // multipart/encrypted.
            ParallelExecutor.kAsync().executeAsync(() -> {
                try {
                    ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
                    message.writeTo(emlStream);

                    // The relations manager picks out the bytes to sign from the serialized
                    // message. Null bytes end the path without queuing.
                    CanaryCoreRelationsManager.kRelations().extractMultipartToSign(emlStream.toByteArray(), signBytes -> {
                        try {
                            if (signBytes != null) {
                                byte[] signedData = CanaryCorePGPManager.kPGP().signFileDetached(signBytes, new CCPGPKeyRing(this.signatureKey()), null);
                                // A failed signature shows an alert and nothing is sent.
                                if (signedData == null) {
                                    CCLog.d("[PGP]", "Failed to sign data");
                                    Executor.executeOnMainThread(() -> {
                                        CanaryCorePanesManager.kPanes().showSignFailedAlert();
                                    });
                                    return;
                                }

                                MimeMultipart signingContainer = new MimeMultipart("signed");

                                MimeBodyPart signingCarrier = new MimeBodyPart();
                                MimeMultipart root = CCMimeHelper.getRoot(message);
                                // Without a root multipart there is nothing to wrap, so nothing is
                                // queued.
                                if (root == null) {
                                    CCLog.d("[PGP] Compose", "Didn't find a root MimeMultiPart");
                                    return;
                                }
                                signingCarrier.setContent(root, root.getContentType());
                                signingContainer.addBodyPart(signingCarrier);

                                MimeBodyPart signatureCarrier = new MimeBodyPart();
                                DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(signedData, "application/pgp-signature"));
                                signatureCarrier.setDataHandler(dataHandler);
                                signatureCarrier.setDisposition(Part.ATTACHMENT);
                                signatureCarrier.setFileName("signature.asc");
                                signingContainer.addBodyPart(signatureCarrier);

                                // saveChanges updates the headers for the new content before the
                                // message is serialized again.
                                message.setContent(signingContainer);
                                message.saveChanges();

                                ByteArrayOutputStream signedStream = new ByteArrayOutputStream();
                                message.writeTo(signedStream);

                                byte[] signedMessageData = signedStream.toByteArray();

                                // Encrypts to the keys from encryptionKeys: sender, recipients and
                                // master keys.
                                byte[] encryptionData = CanaryCorePGPManager.kPGP().encrypt(signedMessageData, this.encryptionKeys(), true);

                                MimeBodyPart encryptionCarrier = new MimeBodyPart();
                                DataHandler encDataHandler = new DataHandler(new ByteArrayDataSource(encryptionData, "application/octet-stream"));
                                encryptionCarrier.setDataHandler(encDataHandler);
                                encryptionCarrier.setFileName("encrypted.asc");
                                encryptionCarrier.setDisposition(Part.ATTACHMENT);

                                // The application/pgp-encrypted control part, holding Version: 1,
                                // comes before the encrypted data, the order multipart/encrypted
                                // requires.
                                MimeBodyPart pgpInfoPart = new MimeBodyPart();
                                pgpInfoPart.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n", "application/pgp-encrypted")));

                                Multipart msg2 = new MimeMultipart("encrypted");
                                msg2.addBodyPart(pgpInfoPart);
                                msg2.addBodyPart(encryptionCarrier);

                                message.setContent(msg2);
                                message.saveChanges();

                                String messageID = CCMimeHelper.getMessageID(message);
                                queueBlock.call(session, message, messageID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else if (shouldSign) {
            // Same signing steps as above without the encryption layer; the multipart/signed
            // message is queued directly.
            ParallelExecutor.kAsync().executeAsync(() -> {
                try {
                    ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
                    message.writeTo(emlStream);

                    CanaryCoreRelationsManager.kRelations().extractMultipartToSign(emlStream.toByteArray(), signBytes -> {
                        try {
                            if (signBytes != null) {
                                byte[] signedData = CanaryCorePGPManager.kPGP().signFileDetached(signBytes, new CCPGPKeyRing(this.signatureKey()), null);
                                if (signedData == null) {
                                    CCLog.d("[PGP]", "Failed to sign data");
                                    Executor.executeOnMainThread(() -> {
                                        CanaryCorePanesManager.kPanes().showSignFailedAlert();
                                    });
                                    return;
                                }

                                MimeMultipart signingContainer = new MimeMultipart("signed");

                                MimeBodyPart signingCarrier = new MimeBodyPart();
                                MimeMultipart root = CCMimeHelper.getRoot(message);
                                if (root == null) {
                                    CCLog.d("[PGP] Compose", "Didn't find a root MimeMultiPart");
                                    return;
                                }
                                signingCarrier.setContent(root, root.getContentType());
                                signingContainer.addBodyPart(signingCarrier);

                                MimeBodyPart signatureCarrier = new MimeBodyPart();
                                DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(signedData, "application/pgp-signature"));
                                signatureCarrier.setDataHandler(dataHandler);
                                signatureCarrier.setDisposition(Part.ATTACHMENT);
                                signatureCarrier.setFileName("signature.asc");
                                signingContainer.addBodyPart(signatureCarrier);

                                message.setContent(signingContainer);
                                message.saveChanges();

                                String messageID = CCMimeHelper.getMessageID(message);
                                queueBlock.call(session, message, messageID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else if (shouldEncrypt) {
            // Encrypts the whole serialized message and wraps it in the same two-part
            // multipart/encrypted layout.
            ParallelExecutor.kAsync().executeAsync(() -> {
                try {
                    ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
                    message.writeTo(emlStream);

                    byte[] raw = emlStream.toByteArray();
                    byte[] encryptionData = CanaryCorePGPManager.kPGP().encrypt(raw, this.encryptionKeys(), true);

                    MimeBodyPart encryptionCarrier = new MimeBodyPart();
                    DataHandler encDataHandler = new DataHandler(new ByteArrayDataSource(encryptionData, "application/octet-stream"));
                    encryptionCarrier.setDataHandler(encDataHandler);
                    encryptionCarrier.setFileName("encrypted.asc");
                    encryptionCarrier.setDisposition(Part.ATTACHMENT);

                    MimeBodyPart pgpInfoPart = new MimeBodyPart();
                    pgpInfoPart.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n", "application/pgp-encrypted")));

                    Multipart msg2 = new MimeMultipart("encrypted");
                    msg2.addBodyPart(pgpInfoPart);
                    msg2.addBodyPart(encryptionCarrier);

                    message.setContent(msg2);
                    message.saveChanges();

                    String messageID = CCMimeHelper.getMessageID(message);
                    queueBlock.call(session, message, messageID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            // Plain messages are queued unchanged on a background thread.
            ParallelExecutor.kAsync().executeAsync(() -> {
                String messageID = CCMimeHelper.getMessageID(message);
                queueBlock.call(session, message, messageID);
            });
        }
    }

    /**
     * The alias's secret key ring when an alias is chosen, else the session's, else null.
     */
    public PGPSecretKeyRing signatureKey() {
        if (this.fromAlias != null) {
            return this.fromAlias.decryptionKey();
        }

        if (this.fromSession != null) {
            return this.fromSession.decryptionKey();
        }

        return null;
    }

    /**
     * Returns the sender's encryption key, every recipient key found and the manager's master
     * keys. The set removes duplicates. The sender key ring must exist, which encryptEnabled
     * already requires before any encrypt path runs.
     */
    ArrayList<PGPPublicKey> encryptionKeys() {
        CCPGPKeyRing keyOfSender = null;
        if (this.fromAlias != null) {
            keyOfSender = this.fromAlias.encryptionKey();
        } else if (this.fromSession != null) {
            keyOfSender = this.fromSession.encryptionKey();
        }

        Set extractedKeys = new HashSet();
        extractedKeys.add(keyOfSender.getEncryptionKey());

        ArrayList extractedKeys2 = new ArrayList();
        for (CCPGPKeyRing key: CanaryCorePGPManager.kPGP().keysForMailboxes(this.receipientMailboxes())) {
            if (key != null) {
                CCNullSafety.putList(extractedKeys2, key.getEncryptionKey());
            }
        }
        extractedKeys.addAll(extractedKeys2);
        extractedKeys.addAll(CanaryCorePGPManager.kPGP().getMasterKeys());

        return new ArrayList<>(extractedKeys);
    }

    /**
     * Normalizes text for signing. Example: "\r\nA\nB\r\n\r\n" becomes "A\r\nB". CRLF is first
     * turned into LF so that the LF-to-CRLF step does not double existing pairs. All leading blank
     * lines go, but only one trailing blank line. Empty input or any failure gives null.
     */
    public byte[] prepareDataForSigning(byte[] data) {
        try {
            String text = new String(data);
            if (text.isEmpty()) {
                return null;
            }

            // Normalise all line endings to CRLF
            String normalized = text.replace("\r\n", "\n").replace("\n", "\r\n");

            // Strip leading empty lines
            while (normalized.startsWith("\r\n")) {
                normalized = normalized.substring("\r\n".length());
            }

            // Strip a trailing empty line
            if (normalized.endsWith("\r\n\r\n")) {
                normalized = normalized.substring(0, normalized.length() - "\r\n\r\n".length());
            }

            return normalized.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lowercase is not applied here. Each list element that is a String or InternetAddress
     * contributes one mailbox, in To, Cc, Bcc order; any other element type is skipped.
     */
    public ArrayList<String> receipientMailboxes() {
        ArrayList<String> mailboxes = new ArrayList<>();

        this.toArray.forEach(val -> {
            if (val instanceof String) {
                mailboxes.add((String) val);
            } else if (val instanceof InternetAddress) {
                mailboxes.add(((InternetAddress) val).getAddress());
            }
        });

        this.ccArray.forEach(val -> {
            if (val instanceof String) {
                mailboxes.add((String) val);
            } else if (val instanceof InternetAddress) {
                mailboxes.add(((InternetAddress) val).getAddress());
            }
        });

        this.bccArray.forEach(val -> {
            if (val instanceof String) {
                mailboxes.add((String) val);
            } else if (val instanceof InternetAddress) {
                mailboxes.add(((InternetAddress) val).getAddress());
            }
        });

        return mailboxes;
    }

    /**
     * Adds the message and attachment sizes and rejects totals above 20 MiB. Example: 15 MiB plus
     * 8 MiB is 23, so the warning shows and false is returned. Exactly 20 still passes.
     */
    public boolean validateBuilderSize(MimeMessage message, ArrayList attachments) {
        long messageSize = this.getSizeOfMessage(message);
        long attsSize = this.getSizeOfAttachment(attachments);

        double size = (double)(messageSize + attsSize);
        size = size / (1024.0 * 1024.0);

        boolean tooLarge = true;

        if (size > 20.0) { tooLarge = false; }

        if (!tooLarge) {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this.getActivity());
            alert.setTitle(CCLocalizationManager.STR(R.string.Warning));
            alert.setMessage(CCLocalizationManager.STR((int)R.string.Message_Too_Large));
            alert.setPositiveButton(CCLocalizationManager.STR((int)R.string.Cancel), (dialog, which) -> {
            });
            // The warning is shown on the main thread, since build callbacks may call this from
            // elsewhere.
            Executor.executeOnMainThread(alert::show);
            return false;
        }

        return true;
    }

    /**
     * Counts bytes by writing the message into a stream that discards them. Any failure gives -1.
     */
    public long getSizeOfMessage(MimeMessage message) {
        try {
            CountingOutputStream counter = new CountingOutputStream(new NullOutputStream());
            message.writeTo(counter);
            return counter.getByteCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Body parts add the bytes available from their data-source stream. Every other element must
     * be a CCComposeAttachmentImplementation, whose filesize is added, or the cast throws. A null
     * list counts 0.
     */
    public long getSizeOfAttachment(ArrayList attachments) {
        if(attachments == null) {
            return 0;
        }

        AtomicLong count = new AtomicLong(0);

        attachments.forEach(att -> {
            if(att instanceof MimeBodyPart) {
                MimeBodyPart part = (MimeBodyPart)att;
                try {
                    InputStream stream = part.getDataHandler().getDataSource().getInputStream();
                    count.addAndGet(stream.available());
                    stream.close();
                } catch (MessagingException | IOException e) {
                    e.printStackTrace();
                }
            } else { // NOT MIMEBODYPART
                CCComposeAttachmentImplementation attachment = (CCComposeAttachmentImplementation)att;

                count.addAndGet(attachment.filesize);
            }
        });

        return count.get();
    }

    public void logSend(String message, String level) {
        StringBuilder builder = new StringBuilder().append("[").append(level).append("][Compose] ").append(message);
        if (outlets != null && outlets.textSub.getText() != null) {
            builder.append(".");
            builder.append(" Subject: ").append(outlets.textSub.getText());
        }
        if (fromSession != null) {
            builder.append(".");
            builder.append(" From: ").append(fromSession.username());
        }
        if (fromAlias != null) {
            builder.append(".");
            builder.append(" From Alias: ").append(fromAlias.name);
        }
        CCLog.d("[Send-Debug]", builder.toString());
    }

    public void logSendL1(String message) { logSend(message, "L1"); }

    public void logSendL2(String message) { logSend(message, "L2"); }

    /**
     * Inserts the picked image into the body, keyed by its cached URL. Nothing happens when the
     * attachment or its cached URL is missing.
     */
    private void addAttachmentPhoto(String uri) {
        CCComposeAttachment.newAttachment(uri, true, (error, attachment) -> {
            if (attachment != null) {
                String cachedURL = attachment.getCachedFileUrl();

                if (cachedURL != null) {
                    this.addedImages.put(cachedURL, attachment);
                    this._isChangedAfterDraftSave = true;

                    this.outlets.msgWebview.insertImage(cachedURL);
                }
            }
        });
    }

    /**
     * Adds the file to the attachment list unless it matches one already there; a match shows a
     * toast instead.
     */
    private void addAttachment(String uri) {
        CCComposeAttachment.newAttachment(uri, (error, attachment) -> {
            if (attachment != null) {
                AtomicBoolean isUnique = new AtomicBoolean(true);

                attachmentListAdapter.getAttachments().forEach(item -> {
                    if (item instanceof CCComposeAttachmentAndroid) {
                        CCComposeAttachmentAndroid obj = (CCComposeAttachmentAndroid)item;
                        // An existing item is a duplicate when its URI string equals the new URI
                        // or, when it has no URI, when the filenames match. Only
                        // CCComposeAttachmentAndroid items are compared.
                        boolean duplicate = (obj.uri != null) ? CCNullSafety.nullOrEquals(obj.uri.toString(), uri) : CCNullSafety.nullOrEquals(obj.getFilename(), attachment.getFilename());
                        isUnique.set(!duplicate & isUnique.get());
                    }
                });

                if (isUnique.get()) {
                    this._isChangedAfterDraftSave = true;

                    attachmentListAdapter.addItem(attachment);
                } else {
                    Toast.makeText(this.getContext(), CCLocalizationManager.STR(R.string.Attachment_already_exists), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows the attachment strip and rebinds its adapter when there are items, and hides it
     * otherwise.
     */
    private void ensureAttsViews() {
        if (this.attachmentListAdapter.getItemCount() > 0) {
            this.outlets.attachments.setVisibility(View.VISIBLE);
            this.outlets.attachments.setAdapter(this.attachmentListAdapter);
        } else {
            this.outlets.attachments.setVisibility(View.GONE);
        }
    }

    /***
     * Adjustment operation delegate methods
     ***/
    @Override
    public void didPressRedraft() { }

    /**
     * Accepts either an operation object or an Integer tag that the utilities manager maps to an
     * operation. Any other type fails the Integer cast.
     */
    @Override
    public void didPressAdjustOperation(Object obj) {
        if (obj instanceof CCCopilotAdjustOperation) {
            adjustTextForOperation((CCCopilotAdjustOperation) obj);
        } else {
            adjustTextForOperation(CanaryCoreUtilitiesManager.kUtils().copilotAdjustOperationForTag((Integer)obj));
        }
    }

    @Override
    public void dismissAdjustCopilot() {
        // Runs the block the adjust pane registered through onAdjustCopilotDismiss, if there is
        // one.
        if (this.mDismissBlock != null) {
            this.mDismissBlock.onDismiss();
        }
    }

    @Override
    public void onAdjustCopilotDismiss(AdjustCopilotDismissBlock block) {
        this.mDismissBlock = block;
    }

    /**
     * Reads the body text, checks its length, settles a locale, then asks the panes manager to run
     * the operation. A returned subject fills only an empty subject, and the result goes to the
     * editor as a prompt.
     */
    private void adjustTextForOperation(CCCopilotAdjustOperation operation) {
        this.getComposeTextWithCompletion(text -> {
            // Fewer than five words show the "say a bit more" alert instead.
            if (CanaryCoreUtilitiesManager.kUtils().getNumberOfWords(text) < 5) {
                CanaryCorePanesManager.kPanes().showCopilotSayABitMoreAlert();
                return;
            }

            // Without a chosen locale, the language detected in the text picks one, with the app's
            // active language code as the fallback when that maps to nothing.
            if (CCNullSafety.nullOrEmpty(operation.selectedLocale)) {
                operation.selectedLocale =
                        CCLocalizationManager.kLocale()
                                .localeForLanguage(
                                        CanaryCoreCopilotManager.kCopilot().languageForText(text));

                if (operation.selectedLocale.isEmpty()) {
                    operation.selectedLocale =
                            CCLocalizationManager.kLocale().activeLanguageCode();
                }
            }

            // Reply generation only for types 1 and 2 with an HTML reply, the same rule as
            // openCopilot. fromSession must be set.
            CanaryCorePanesManager.kPanes()
                    .showCopilotForOperation(
                            text,
                            this.header,
                            this.type != 1 && this.type != 2
                                    ? kComposeGenerateType.kGenerateNew
                                    : isReplyHasHTML ? kComposeGenerateType.kGenerateReply
                                    : kComposeGenerateType.kGenerateNew,
                            this.sendingTo(),
                            this.fromSession.username(),
                            this.senderName(),
                            data -> {
                                if (data instanceof HashMap) {
                                    Map<String, String> subjectMap = (HashMap) data;
                                    String subject = subjectMap.get("subject");
                                    String oldSubject =
                                            (this.outlets.textSub.getText() != null)
                                                    ? this.outlets.textSub.getText().toString()
                                                    : "";

                                    if (subject != null
                                            && !subject.isEmpty()
                                            && oldSubject.isEmpty()) {
                                        this.outlets.textSub.setText(subject);
                                    }

                                    this.outlets.msgWebview.setPrompt(subjectMap.get("result"));
                                }
                            },
                            operation);
        });
    }

    public void getComposeTextWithCompletion(CCCopilotOperationString block) {
        WeakReference weakSelf = new WeakReference<>(this);
        // Takes only the editable body part of the fetched document. If the fragment is gone when
        // the HTML arrives, the block is never called.
        this.fetchHtmlWithCompletion(html -> {
            ComposeFragment strongSelf = (ComposeFragment) weakSelf.get();
            if (strongSelf != null) {
                if (html != null) {
                    html = CCHTMLHelper.getCanaryBodyFromHTML(CCHTMLHelper.documentForHTML(html));
                    block.call(html);
                } else {
                    block.call("");
                }
            }
        });
    }

    /**
     * Restores the compose HTML state from the cache directory.
     *
     * @param key The key used to identify the compose HTML state.
     */
    private void restoreSavedHtml(String key) {
        // The file is deleted in finally even when reading fails, and the key is cleared, so the
        // next onSaveInstanceState creates a new file name.
        if (key != null) {
            File cachedHtmlFile = new File(requireContext().getCacheDir(),
                    "compose_html_" + key + ".html");
            if (cachedHtmlFile.exists()) {
                try {
                    String html = FileUtils.readFileToString(cachedHtmlFile, StandardCharsets.UTF_8);
                    this.html = html;
                } catch (IOException e) {
                    CCLog.e("[ComposeFragment]", "Failed to restore compose HTML: " + e.getMessage());
                } finally {
                    cachedHtmlFile.delete();
                    this.htmlStateKey = null;
                }
            }
        }
    }

    private void deleteSavedDraftIfNeeded() {
        // Type 4 with a draft mid purges that draft directly.
        if (this.type == 4 && !CCNullSafety.nullOrEmpty(this.draftMid)) {
            String sessionUsername = this.fromSession.username();

            String mid = draftMid;
            CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(mid, sessionUsername);
            CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(sessionUsername);

        } else { // Handle other cases
            // Other types derive the mid by hashing originalMessageID + "_" + username, the key
            // saveDraftHelperWithHtml builds, then purge old drafts. Both branches need
            // fromSession to be set.
            if (this.type != 4 && !CCNullSafety.nullOrEmpty(this.originalMessageID)) {
                String sessionUsername = this.fromSession.username();
                String uniqueId = this.originalMessageID + "_" + sessionUsername;
                String mid = CanaryCoreRelationsManager.MID_HASH(uniqueId);
                CanaryCoreDraftsManager.kDrafts().enqueuePurgeableMid(mid, sessionUsername);
                CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(sessionUsername);
            }
        }
    }
}
