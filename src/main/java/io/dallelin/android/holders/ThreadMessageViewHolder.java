/*
 * Binds one message of a conversation thread into a recycler row and switches it between three
 * layouts, chosen from type by updateHeaders: closed preview, open with the rendered body, or
 * expanded with address chips. updateWithHeader is the entry point: it stores the header, adds
 * delete actions to the shared more-options sheet, works out the suspicious-sender flag and scan
 * result, and then calls refresh. refresh either loads the body into the web view or asks the
 * render manager to render the mid with this holder as delegate. Both render paths end in
 * updateRenderState, which sets pgpState and the security box. The web view touch listener hands
 * vertical drags to the parent list unless the page is pinched or zoomed, and attachments are
 * filtered before they fill a list that ends in a save or download item.
 */
package io.dallelin.android.holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreEMLCache;
import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.TimeConverter;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCColorManagerAndroid;
import core.webviews.CCWebView;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.AttachmentListAdapter;
import io.dallelin.android.adapters.ReadByReceiptAdapter;
import io.dallelin.android.databinding.ViewHolderThreadMessageBinding;
import io.dallelin.android.decoration.OverlapDecoration;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.objects.blocks.CCIMAPRemoveHeader;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Observer;

import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreHumanErrorManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreUtilitiesManager;
import managers.CanaryCoreVadeSecureManager;
import managers.offline.CanaryCoreMoveManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.blocks.CCPGPSearchForUserCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCPGPRenderState;
import managers.render.CCRender;
import managers.render.CCRenderDelegate;
import managers.render.CanaryCoreRenderManager;
import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCComposeData;
import objects.CCContact;
import objects.CCFolder;
import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;
import objects.CCVadeSecureResult;
import objects.attachments.CCAttachment;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;

import webviews.CCWebViewDelegate;

/**
 *  Contains all view handles for the below described element, and exposes callbacks and common methods
 *  to manipulate that view.
 */
public class ThreadMessageViewHolder extends RecyclerView.ViewHolder implements CCWebViewDelegate, CCRenderDelegate {

    /**
     * The reference to the binding object for accessing underlying views
     */
    public ViewHolderThreadMessageBinding outlets;

    /**
     * A reference to the given header model
     */
    public CCHeader header;

    /**
     * The enum describing the message types, either closed, open or expanded
     */
    public int type = 0;

    /**
     * Whether or not the thread message is with a suspicious address
     */
    private boolean isSenderSuspicious;

    /**
     * Current state of the PGP actions available
     */
    int pgpState;

    /**
     * Whether or not the holder should be allowed to show the remote content button
     */
    public boolean shouldShowRemoteContentButton = true;

    /**
     * An internal search status to check if a search for a PGP key is happening
     * if it is we don't want to call for another
     */
    boolean hasTriggeredPGPSearch;

    /**
     * Built fresh by updateRenderState from each render; its state, info and button flags decide
     * the security box, icon and setting button.
     */
    public CCPGPRenderState pgpRenderState;

    /**
     * Set through the delegate callback; setHolderOpen and setHolderExpanded show the more-options
     * button only while this is true, and setHolderClose always hides it.
     */
    private boolean canShowMoreOption;

    /**
     * Called right after a delete or delete-forever move is queued, so it must be set before
     * either sheet action can run, because both handlers call it without a null check.
     */
    public CCIMAPRemoveHeader block;
    /**
     * Keeps downloadAll from starting a second fetch while one is pending; the fetch callback
     * clears it.
     */
    private boolean isDownloadingAttachments;
    /**
     * True when refreshAttachments found every listed attachment already available; it picks
     * between saving to a folder and downloading.
     */
    private boolean shouldShowSaveAllBtn;
    /**
     * Rows of the attachment list: CCAttachment items plus, when there are two or more, a trailing
     * String label that acts as the save or download all item; the click handler tells them apart
     * by type.
     */
    ArrayList attachments;
    /**
     * Set once the show-more button is tapped, so later refreshes list every attachment at once
     * instead of the first two.
     */
    private boolean showAllAttachments;
    /**
     * Scan result loaded per mid in updateWithHeader; shown as a banner only for senders other
     * than self or an alias.
     */
    private CCVadeSecureResult vadeResult;

    /**
     * Y of the previous move event, in the web view's own coordinates, used to work out the drag
     * delta for nested scrolling.
     */
    private int mLastTouchY;
    /**
     * Reused two-element out-arrays for the nested scroll dispatch calls; index 1 carries the
     * vertical amount.
     */
    private int[] mScrollConsumed;
    private int[] mScrollOffset;
    /**
     * Vertical shift the parent applied during the current gesture; reset on each ACTION_DOWN and
     * added to every copied event so its coordinates stay consistent.
     */
    private int mNestedOffsetY;
    /**
     * Touch-down and latest move Y, compared by isSpecialTopOrBottomCase to find the drag
     * direction.
     */
    private float mDownY;
    private float mReleaseY;

    /**
     * Kept as a field so unsetupNotifications can remove the same instance that setupNotifications
     * registered.
     */
    Observer observer;
    /**
     * Unique keys of attachments the web view reports in its attachmentsToIgnore list;
     * filterAttachments drops non-PGP attachments whose key is listed here.
     */
    private ArrayList<String> attachmentsToIgnore;
    /**
     * More-options sheet built once per holder with print, share and show original;
     * updateWithHeader and updateMoreOption append further actions to it on each call.
     */
    private CCBottomSheet bottomSheet;
    AttachmentListAdapter adapter;
    /**
     * Shows read receipts for the message; the constructor lays it out as a horizontal row.
     */
    ReadByReceiptAdapter readByAdapter;
    FragmentActivity fragmentActivity;

    /**
     * Default constructor for the class, sets up all handles for the views, as well
     * as setup of any observation or listeners
     * @param itemView contains a reference to the root element of this view
     * @param activity The fragment activity for current activity
     */
    public ThreadMessageViewHolder(View itemView, FragmentActivity activity) {
        super(itemView);
        fragmentActivity = activity;
        // The binding must exist before any listener below is set up, since every handler reaches
        // its views through outlets.
        outlets = ViewHolderThreadMessageBinding.bind(itemView);
        attachments = new ArrayList();
        adapter =  new AttachmentListAdapter();
        readByAdapter = new ReadByReceiptAdapter(true);
        // Read-by avatars sit in a horizontal row, with an OverlapDecoration given an offset of
        // -20.
        outlets.readBy.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        outlets.readBy.addItemDecoration(new OverlapDecoration(-20));

        // Allocated once and reused across move events, so nested scroll dispatch allocates
        // nothing per event.
        mScrollConsumed = new int[2];
        mScrollOffset = new int[2];
        // Decides for each move whether the web view or the enclosing list handles a vertical
        // drag. With two pointers or a zoomed page, and not pushing past a scrolled edge, the
        // parent is told not to intercept and the drag goes through nested scrolling. Otherwise
        // the parent may intercept and the raw event goes to the web view.
        outlets.webview.setOnTouchListener((v, e) -> {
            CCWebView childView = outlets.webview;
            boolean returnValue = false;
            // A copy is taken so the offsetLocation calls below shift only the copy, while
            // branches that forward e pass the untouched original.
            MotionEvent event = MotionEvent.obtain(e);
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mNestedOffsetY = 0;
            }
            int eventY = (int) event.getY();
            // Shifts the copy by the offset gathered so far in this gesture, so it lines up with
            // where the view now sits on screen.
            event.offsetLocation(0, mNestedOffsetY);
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // A pinch or zoomed page keeps the drag inside the web view, unless the finger
                    // pushes past the top or bottom the page has already reached.
                    if ((event.getPointerCount() == 2 || isWebViewZoomed()) &&
                            !isSpecialTopOrBottomCase(e)) {
                        outlets.webview.getParent().requestDisallowInterceptTouchEvent(true);
                        // Positive delta means the finger moved up; for example, a last Y of 300
                        // and a current Y of 280 asks for 20 pixels of scroll.
                        int deltaY = mLastTouchY - eventY;
                        // The parent gets first claim on the delta. What it consumes is taken off,
                        // so 20 requested with 8 consumed leaves 12, and the touch and event
                        // positions are moved by how far the view itself shifted.
                        if (outlets.webview.dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                            deltaY -= mScrollConsumed[1];
                            mLastTouchY = eventY - mScrollOffset[1];
                            event.offsetLocation(0, -mScrollOffset[1]);
                            mNestedOffsetY += mScrollOffset[1];

                        }
                        // The web view handles the adjusted copy, then the leftover delta is
                        // offered to the parent as unconsumed scroll; any further shift is folded
                        // into the offset and the last Y.
                        returnValue = childView.onTouchEvent(event);
                        if (childView.dispatchNestedScroll(0, mScrollOffset[1], 0, deltaY, mScrollOffset)) {
                            event.offsetLocation(0, mScrollOffset[1]);
                            mNestedOffsetY += mScrollOffset[1];
                            mLastTouchY -= mScrollOffset[1];
                        }
                    }
                    else {
                        // A one-finger drag on an unzoomed page, or a drag at an edge, lets the
                        // parent list intercept, so the thread scrolls instead of the page.
                        outlets.webview.getParent().requestDisallowInterceptTouchEvent(false);
                        returnValue = outlets.webview.onTouchEvent(e);
                    }
                    break;
                    
                case MotionEvent.ACTION_DOWN:
                    // On touch-down this call only records the start Y for later direction checks;
                    // its return value is ignored.
                    isSpecialTopOrBottomCase(e);
                    returnValue = outlets.webview.onTouchEvent(e);
                    outlets.webview.allowCheckForZoom();
                    break;

            }
            // ACTION_UP and other actions return false here, so Android goes on to the web view's
            // own onTouchEvent.
            return returnValue;
        });
        // Tapping load-content lifts remote blocking for this web view and loads the same mid
        // again after resetRendering. The cleared flag keeps setHolderOpen from showing the button
        // again on the next bind.
        outlets.loadContent.setOnClickListener((v) -> {
           outlets.loadContent.setVisibility(View.GONE);
            outlets.webview.resetRendering();
            outlets.webview.blockRemoteContent = false;
            shouldShowRemoteContentButton = false;
            outlets.webview.setActiveMid(header.mid);
        });
        // Makes this holder receive the web view's CCWebViewDelegate callbacks.
        outlets.webview.setCCDelegate(this);
        // Shared by the security setting button and the info holder. A locked encryption feature
        // shows the premium pane; pgpState 1 or 2 opens preferences with FROM set to COMPOSE;
        // pgpState 3 renders the mid again with this holder as delegate; any other state does
        // nothing.
        View.OnClickListener encryptionListener = (v) -> {
            if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return;
            }
            if (pgpState == 1 || pgpState == 2) {
                CanaryCorePanesManager.kPanes().withCurrentActivity((activity1) -> {
                    Intent i = new Intent(activity1, PreferencesActivity.class);
                    i.putExtra("FROM", "COMPOSE");
                    activity1.startActivity(i);
                });
            }
            else if (pgpState == 3) {
                showProgress();
                CanaryCoreRenderManager.kRender().renderMid(header.mid, this);
            }
        };
        outlets.secureSetting.setOnClickListener(encryptionListener);
        outlets.infoHolder.setOnClickListener(encryptionListener);
        // A draft goes back and reopens in compose with mode 4, and a scheduled message goes back
        // and opens its schedule editor. Any other message gets a sheet offering reply (mode 1),
        // reply all (mode 2) and forward (mode 3).
        outlets.reply.setOnClickListener((v) -> {
            if (header.hasDrafts()) {
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 4);
            } else if (CanaryCoreSendLaterManager.kSendLater().isMidScheduled(header.mid)) {
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                CanaryCorePanesManager.kPanes().editScheduleSendForMid(header.mid, true);
            } else {
                final CCBottomSheet sheet = new CCBottomSheet();
                sheet.addAction(CCLocalizationManager.STR(R.string.Reply), () -> {
                    CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 1);
                    sheet.dismiss();
                });
                // Reply all is offered only when allRecipients has more than one entry.
                if (header.allRecipients().size() > 1) {
                    sheet.addAction(CCLocalizationManager.STR(R.string.Reply_All), () -> {
                        CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 2);
                        sheet.dismiss();
                    });
                }
                sheet.addAction(CCLocalizationManager.STR(R.string.Forward), () -> {
                    CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 3);
                    sheet.dismiss();
                });
                CanaryCorePanesManager.kPanes().withCurrentActivity((a) -> {
                    sheet.show(a.getSupportFragmentManager(), "Forward/Reply");
                });
            }
        });
        // Print, Share and Show Original are added once per holder here; the delete and
        // scheduled-send actions are appended later, per bind.
        bottomSheet = new CCBottomSheet();
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Print), ()-> {
            outlets.webview.printForSender(header);
            bottomSheet.dismiss();
        });
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Share), ()-> {
            // Share writes the message's cached EML text to a temp file in the cache directory and
            // hands it to the share chooser. An IOException is only logged, and the sheet closes
            // either way.
            try {
                File tmpFile = createTempFile("canary", ".eml", CanaryCoreEMLCache.kEML().emlForMessageID(header.mid));
                shareFile(tmpFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bottomSheet.dismiss();
        });
        bottomSheet.addAction(CCLocalizationManager.STR(R.string.Show_Original), ()-> {
            CanaryCorePanesManager.kPanes().OpenShowOriginalFragment(header.mid);
            bottomSheet.dismiss();

        });
        outlets.moreOption.setOnClickListener((v)-> {
            CanaryCorePanesManager.kPanes().syncFragmentTransactions();
            // isAdded guards against showing the sheet while it is already attached.
            if (!bottomSheet.isAdded()) {
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity1 -> {
                    bottomSheet.show(activity1.getSupportFragmentManager(), "MoreOptions");
                });
            }
        });
        // A tap on the trailing String item runs save or download all; any other row is cast to
        // CCAttachment and opened by the attachment cache.
        CCItemClickSupport clickSupport = CCItemClickSupport.addTo(outlets.attachmentsRv);
        clickSupport.setOnItemClickListener((recyclerView, position, view) -> {
            Object object = CCNullSafety.getList(attachments, position);
            if (object instanceof String) {
                didPressSaveAllBtn();
                return;
            }

            CCAttachment attachment = (CCAttachment) object;

            CanaryCoreAttachmentCache.kFiles().openAttachment(attachment, itemView.getContext());
        });
        setupNotifications();
    }

    /**
     * Reads the sender contact's own remote-content setting; a sender with no contact gets false,
     * so remote content then depends only on the global preference.
     */
    private boolean canShowRemoteForSender() {
        int senderID = header.senderId();

        CCContact contact = CanaryCoreContactManager.kContacts().contactForId(senderID);
        if (contact != null) {
            return contact.showRemoteContent;
        } else return false;
    }

    /**
     * Writes body into a new, uniquely named file in the current activity's cache directory. For
     * example, name canary and extension .eml give a file such as canary followed by random digits
     * and .eml. getBytes uses the platform default charset.
     */
    private File createTempFile(String name, String extension, String body) throws IOException {
        File tmpFile;
        Activity context = CanaryCorePanesManager.kPanes().getCurrentActivity();
        File cacheDir = context.getCacheDir();
        tmpFile = File.createTempFile(name, extension, cacheDir);
        FileOutputStream writer = new FileOutputStream(tmpFile);
        writer.write(body.getBytes());
        writer.close();
        return tmpFile;
    }

    /**
     * Moves this header from the folder of the thread's active type to the account's trash. The
     * selection view refreshes on the main thread once the move completes, while block is called
     * at once without waiting.
     */
    private void didPressDeleteHeader(CCThread thread) {
        CCSession s = CanaryCoreAccountsManager.kAccounts().accountForUsername(header.session);
        CCFolder sourceFolder = s.folderForType(thread.activeType());
        CCFolder trash = s.trash();
        CanaryCoreMoveManager.kMover().moveHeader(header, sourceFolder, trash, () -> {
            Executor.executeOnMainThread(() ->
                    CanaryCoreViewManager.kViews().refreshMailSelectionView());
        });
        this.block.call();
    }

    /**
     * Removes the header from the trash folder, passing the trash's own type as its source type;
     * the refresh and block run in the same order as in the move-to-trash path.
     */
    private void didPressDeleteHeaderForever() {
        CCSession s = CanaryCoreAccountsManager.kAccounts().accountForUsername(header.session);
        CCFolder trash = s.trash();
        CanaryCoreMoveManager.kMover().removeHeader(header, trash, trash.folderType(),() -> {
            Executor.executeOnMainThread(() ->
                    CanaryCoreViewManager.kViews().refreshMailSelectionView());
        });
        this.block.call();
    }

    /**
     * The trailing item acts on the label chosen in refreshAttachments: save all when everything
     * is available, download otherwise.
     */
    private void didPressSaveAllBtn() {
        if(shouldShowSaveAllBtn) {
            saveAll();
        } else {
            downloadAll();
        }
    }

    /**
     * The completion clears the guard and rebuilds the list on the main thread. That rebuild works
     * out shouldShowSaveAllBtn again, so the item can turn into save all.
     */
    private void downloadAll() {
        if(isDownloadingAttachments) {
            return;
        }
        isDownloadingAttachments = true;
        // attachments may still hold the trailing String label; filterAttachments drops every item
        // that is not a CCAttachment.
        ArrayList<CCAttachment> filtered = filterAttachments(attachments);
        CanaryCoreAttachmentCache.kFiles().fetchAttachments(filtered, ((attachment, success) -> {
            isDownloadingAttachments = false;
            Executor.executeOnMainThread(this::refreshAttachments);
        }));
    }

    /**
     * Returns a copy of the list without non-attachment items, without PGP payload files and
     * without attachments the web view ignores. A .asc or .pgp file is dropped when its MIME type
     * contains application/pgp-signature, when encryptedAtts has an entry for its name minus the
     * suffix, or when the message has a decrypted body.
     */
    private ArrayList<CCAttachment> filterAttachments(ArrayList<CCAttachment> list) {
        // Removals go to the copy while the loop walks the original, so the list being iterated is
        // never changed during the loop.
        ArrayList<CCAttachment> filtered = new ArrayList<>(list);
        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(header.mid);
        for (Object item : list) {
            if (!(item instanceof CCAttachment)) {
                filtered.remove(item);
                continue;
            }
            CCAttachment att = (CCAttachment) item;
            boolean isPGPData = att.filename != null
                    && (att.filename.endsWith(".asc") || att.filename.endsWith(".pgp"));
            String filename = att.filename;
            if (isPGPData) {
                // Strips the four-character suffix, so report.pdf.asc becomes report.pdf, the key
                // looked up in encryptedAtts.
                filename = att.filename.substring(0, att.filename.length() - 4);
                boolean isPGPEncrypted = att.mimeType != null && att.mimeType.toLowerCase().contains("application/pgp-signature");
                // message is read only when the MIME check fails, so a cached message must exist
                // for any .asc or .pgp file whose type lacks the signature marker.
                if (isPGPEncrypted || (message.encryptedAtts != null
                        && message.encryptedAtts.get(filename) != null) || (message.decryptedMessage != null)) {
                    filtered.remove(att);
                }
            }
            else if (this.attachmentsToIgnore != null
                && this.attachmentsToIgnore.contains(att.uniqueKey())) {
                filtered.remove(att);
            }
        }
        return filtered;
    }

    /**
     * Reports whether a move drags against an edge the web view has already reached. For example,
     * down at 400 and move at 350 gives a difference of 50, an upward finger move, so the result
     * is isScrolledToBottom; a downward move returns isScrolledToTop. Down events and zero
     * movement return false.
     */
    private boolean isSpecialTopOrBottomCase(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = e.getY();  // get initial position
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            mReleaseY = e.getY();  //get new position
            if (mDownY - mReleaseY > 0) {
                // Up Scroll check for bottom case
                return outlets.webview.isScrolledToBottom();
            }
            else if (mDownY - mReleaseY < 0) {
                // Down Scroll
                return outlets.webview.isScrolledToTop();
            }
        }
        return false;
    }

    /**
     * Sets up the web view for the current header and loads it. Tracking is allowed unless the
     * sender is self or an alias. Remote content is blocked only when the global preference is off
     * and the sender contact does not allow it. setActiveMid is called after these flags are set.
     */
    private void renderWebView() {

        outlets.webview.showMoreButton = outlets.viewAll;
        outlets.webview.allowsTracking = !header.isSelfOrAliasSender();
        outlets.webview.blockRemoteContent = !(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT))
                && !canShowRemoteForSender();
        // With remote content allowed, the load-content button and its flag are cleared, since
        // there is nothing left to load.
        if (!outlets.webview.blockRemoteContent) {
            outlets.loadContent.setVisibility(View.GONE);
            shouldShowRemoteContentButton = false;
        }
        outlets.webview.setActiveMid(header.mid);
    }

    /**
     * Turns the file into a content URI through FileProvider. The authority string must match a
     * provider the app declares, or getUriForFile throws.
     */
    private void shareFile(File file) {
        // Use the FileProvider to get a content URI
        Uri fileUri = FileProvider.getUriForFile(
                CanaryCorePanesManager.kPanes().getCurrentActivity(),
                "io.dallelin.android.fileprovider",
                file);
        // Create and start the share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the app chosen in the chooser read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        CanaryCorePanesManager.kPanes().getCurrentActivity().startActivity(
                Intent.createChooser(shareIntent, "Share file using"));
    }

    /**
     * The toast is posted to the main thread, so this can be called from any thread, such as the
     * save-all loop.
     */
    private void showToastForMessage(String message) {
        Executor.executeOnMainThread(() -> {
            Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Adds a list of contacts to a chip group
     * @param group the chip group in which the contacts should be added
     * @param addresses the list of {@see InternetAddress} in which to add the chips
     * @return boolean describing the state of the contacts being added
     */
    public boolean addContactsToInternetAddress(ChipGroup group, ArrayList<InternetAddress> addresses) {
        // An empty list returns false at once, so the caller hides that address row.
        if (addresses.isEmpty()) {
            return false;
        }
        // Inflate and add Chip views into the ChipGroup
        group.removeAllViews();
        // The return value only reports that the list was not empty, not whether chips were added,
        // since chips are built inside the activity callback.
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> {

            for (InternetAddress address : addresses) {
                // Null entries are skipped; a null sender from header.sender() gives a group with
                // no chips while the method still returns true.
                if (address != null) {
                    Chip chip = new Chip(activity);
                    CCContact contact = new CCContact(address.getPersonal(), address.getAddress());
                    chip.setText((String) CCNullSafety.ifNullThenDefault(address.getPersonal(), address.getAddress()));
                    chip.setEllipsize(TextUtils.TruncateAt.END);
                    chip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    chip.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    chip.setChipBackgroundColorResource(R.color.colorBackground);
                    chip.setChipStrokeColor(CanaryCoreContextManager.kApplicationContext().getColorStateList(R.color.transparent));
                    chip.setTextColor(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.highlightColor));
                    // Each chip opens its own sheet: compose to this address, copy the address, or
                    // open the contact profile. While profiles are locked, that entry carries a
                    // Pro label and opens the premium pane instead.
                    chip.setOnClickListener((view) -> {
                        final CCBottomSheet sheet = new CCBottomSheet();
                        sheet.addAction(CCLocalizationManager.STR(R.string.Compose), () -> {
                            CCComposeData obj = new CCComposeData();
                            ArrayList<InternetAddress> mails = new ArrayList<>();
                            mails.add(address);
                            obj.receipients = mails;
                            CanaryCorePanesManager.kPanes().showComposePaneForDataObject(obj);
                            sheet.dismiss();
                        });

                        sheet.addAction(CCLocalizationManager.STR(R.string.Copy) + "  (" + address.getAddress() + ")", () -> {
                            CanaryCorePanesManager.kPanes().copyToClipboard("Email", address.getAddress());
                            sheet.dismiss();
                        });
                        sheet.addAction(CCLocalizationManager.STR(R.string.Profile) + (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeContactProfiles) ?
                                "" : " (" + CCLocalizationManager.STR(R.string.Pro) + ")"), () -> {
                            if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeContactProfiles)) {
                                CanaryCorePanesManager.kPanes().showPremiumPane();
                                sheet.dismiss();
                                return;
                            }
                            CanaryCorePanesManager.kPanes().showContact(contact);
                            sheet.dismiss();
                        });
                        sheet.show(activity.getSupportFragmentManager(), "Forward/Reply");
                    });

                    // Turns off Material's extra minimum touch-target padding so chips sit close
                    // together in the group.
                    chip.setEnsureMinTouchTargetSize(false);
                    group.addView(chip);
                }
            }
        });
        return true;
    }

    /**
     * Only holders whose type is not 0, the closed state, may prompt for a password.
     */
    @Override
    public boolean canPromptForPassword() {
        return type != 0;
    }

    /**
     * Only ever shows the button: false records the flag but leaves the current visibility alone,
     * so hiding is left to setHolderClose.
     */
    @Override
    public void canShowMoreOption(boolean canShowMoreOptions) {
        this.canShowMoreOption = canShowMoreOptions;
        if(canShowMoreOptions)
            outlets.moreOption.setVisibility(View.VISIBLE);
    }

    /**
     * This is called to fetch and update the PGP Key for an address,
     * it only does this if the user is in Auto PGP Fetch Mode
     */
    public void fetchAutoPublicKeyIfNeeded() {
        // hasTriggeredPGPSearch allows one search at a time per holder. The mid is captured so
        // that, if the holder is bound to another header before the search ends, the result is not
        // rendered into the wrong message. On success the mid is rendered with the web view, not
        // this holder, as the render target.
        if (CanaryCorePGPManager.kPGP().shouldSearchAutomatically() && !hasTriggeredPGPSearch) {
            hasTriggeredPGPSearch = true;
            final String mid = header.mid;
            CanaryCorePGPManager.kPGP().searchForUser(header.senderEmail(), new CCPGPSearchForUserCompletionBlock() {
                @Override
                public void call(boolean success) {
                    hasTriggeredPGPSearch = false;
                    if (success && mid.equals(header.mid)) {
                        showProgress();
                        CanaryCoreRenderManager.kRender().renderMid(mid, outlets.webview);
                    }
                }
            });
        }
    }

    /**
     * The change is posted to the main thread, so render callbacks on any thread may call it.
     */
    @Override
    public void hideProgress() {
        Executor.executeOnMainThread(() ->  {
            outlets.progress.setVisibility(View.GONE);
        });
    }

    public boolean isWebViewZoomed() {
        return outlets.webview.isZoomed();
    }

    /**
     * Fills the from, to, cc and bcc chip groups and the time label for the expanded layout;
     * header must be set. The sender list always has one element, possibly null.
     */
    public void prepareExpandedHeader(String dateString) {
        ArrayList<InternetAddress> senderList = new ArrayList<>();
        senderList.add(header.sender());

        boolean flag = addContactsToInternetAddress(outlets.from, senderList);
        if (!flag) {
            // Hide the group if the list is empty
            outlets.fromGroup.setVisibility(View.GONE);
        }

        flag = addContactsToInternetAddress(outlets.to, header.receipients());
        if (!flag) {
            // Hide the group if the list is empty
            outlets.toGroup.setVisibility(View.GONE);
        }

        flag = addContactsToInternetAddress(outlets.cc, header.cc());
        if (!flag) {
            // Hide the group if the list is empty
            outlets.ccGroup.setVisibility(View.GONE);
        }

        flag = addContactsToInternetAddress(outlets.bcc, header.bcc());
        if (!flag) {
            // Hide the group if the list is empty
            outlets.bccGroup.setVisibility(View.GONE);
        }

        outlets.time.setText(dateString);
    }

    /**
     * Rebinds everything taken from header: the date label and reply icon for a draft, a scheduled
     * send or a received time, then sender name and avatar, recipients, layout and content. Open
     * and expanded holders (type > 0) load the body into the web view; closed ones ask the render
     * manager to render the mid with this holder as delegate. Does nothing when header is null.
     */
    public void refresh() {
        if (header != null) {
            String date = "";
            if (header.hasDrafts()) {
                date = CCLocalizationManager.STR(R.string.Draft);
                outlets.reply.setImageDrawable(CanaryCorePanesManager.kPanes()
                        .getCurrentActivity().getDrawable(R.drawable.edit_square_20px));
            } else if (CanaryCoreSendLaterManager.kSendLater().isMidScheduled(header.mid)) {
                date = "Send Later";
                outlets.reply.setImageDrawable(CanaryCorePanesManager.kPanes()
                        .getCurrentActivity().getDrawable(R.drawable.edit_square_20px));
            } else {
                date = CanaryCoreUtilitiesManager.kUtils().dateDescription(
                        TimeConverter.getInstance().secondsToDate(header.receivedTime));
                outlets.reply.setImageDrawable(CanaryCorePanesManager.kPanes().
                        getCurrentActivity().getDrawable(R.drawable.round_reply_24));
            }

            CCContact contact = CanaryCoreContactManager.kContacts().contactForId(header.senderId());
            if (contact != null) {
                outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
                String name;
                // A suspicious sender, or one without a display name, is labeled with the mailbox
                // address.
                if (isSenderSuspicious || contact.displayName() == null) {
                    name = contact.mailbox();
                } else {
                    name = contact.displayName();
                }
                outlets.sender.setText(name);
                // The background check may later update the box and the sender name again once it
                // decides.
                if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForImpersonationAttacks())
                   updateForSuspicious(contact);
            }
            outlets.recipients.setText(header.getCleanRecipients());
            outlets.date.setText(date);
            // Installs the render-state block before any render starts below, so the web view's
            // result reaches updateRenderState.
            setRenderState();
            updateHeaders();
            if (type > 0) {
                renderWebView();
            } else {
                showProgress();
                CanaryCoreRenderManager.kRender().renderMid(header.mid, this);
            }
            outlets.attachmentsRv.setAdapter(this.adapter);
            outlets.readBy.setAdapter(this.readByAdapter);
            header.renderedModseq = CanaryCoreKeyCache.kKeys().modseqForMid(header.mid);

        }
    }

    /**
     * Rebuilds the attachment list from the cache. The web view's ignore list is copied first
     * because filterAttachments reads it. Save all is chosen only when every attachment is
     * downloaded, or is an encrypted attachment whose data is cached; the first one that is
     * neither switches to download all.
     */
    public void refreshAttachments() {
        attachmentsToIgnore = new ArrayList<>(outlets.webview.attachmentsToIgnore);
        attachments = filterAttachments(CanaryCoreAttachmentCache.kFiles().attachmentsForMid(header.mid));
        shouldShowSaveAllBtn = true;

        for (Object attachment : attachments) {
            if(!(attachment instanceof CCAttachment)) {
                continue;
            }
            CCAttachment file = (CCAttachment) attachment;
            byte[] attachmentData = CanaryCoreAttachmentCache.kFiles().
                    getEncyptedAttachmentDataForUniqueId(file.uniqueID);
            if (file.isDownloaded() || (file.isCanaryCryptAttachment() && attachmentData != null)) {
                continue;
            } else {
                shouldShowSaveAllBtn = false;
                break;
            }
        }

        String btnText = shouldShowSaveAllBtn ? "Save all" : "Download all";

        // One attachment shows no extra item; two show both plus the save or download item, and
        // the show-more button stays hidden.
        if (attachments.size() <= 2) {
            outlets.btnShowMore.setVisibility(View.GONE);
            if (attachments.size() > 1) {
                attachments.add(btnText);
            }
            adapter.updateItems(attachments);
            return;
        }
        if(showAllAttachments) {
            attachments.add(btnText);
            adapter.updateItems(attachments);
            outlets.btnShowMore.setVisibility(View.GONE);
            return;
        }

        // The tap appends the label and then adds every item from index 2 onward, so the adapter
        // ends with all attachments followed by the label.
        outlets.btnShowMore.setOnClickListener((v) -> {
            showAllAttachments = true;
            attachments.add(btnText);
            // After the label is appended the list has at least four items here, so fromIndex is
            // 2.
            int fromIndex = Math.min(2, attachments.size());
            adapter.addItems(attachments.subList(fromIndex, attachments.size()));
            outlets.btnShowMore.setVisibility(View.GONE);
        });
        // With 5 attachments the button reads +3 more attachments while the first two are listed.
        final String showMore = "+"+ (attachments.size() - 2) +" more attachments";
        outlets.btnShowMore.setText(showMore);
        adapter.updateItems(attachments.subList(0, Math.min(2, attachments.size())));

        outlets.btnShowMore.setVisibility(View.VISIBLE);

    }

    /**
     * Hides progress, then on the main thread updates the layout and security state only if the
     * render still matches the bound header's mid, so a late result for a recycled holder is
     * dropped.
     */
    @Override
    public void renderDidFail(CCRender render, Error error) {
        hideProgress();
        Executor.executeOnMainThread(() -> {
            if (CCNullSafety.nullSafeEquals(render.mid, header.mid)) {
                updateHeaders();
                updateRenderState(render);
            }
        });
    }

    /**
     * Same mid check as the failure path; success and failure update the view the same way here.
     */
    @Override
    public void renderDidSucceed(CCRender render) {
        hideProgress();
        Executor.executeOnMainThread(() -> {
            if (CCNullSafety.nullSafeEquals(render.mid, header.mid)) {
                updateHeaders();
               updateRenderState(render);
            }
        });
    }

    /**
     * Asks for a folder with the document-tree picker (request code 9999) and registers an
     * observer for the save-all notification, whose payload is used as the tree URI. Each filtered
     * attachment becomes a new document named after it, which is renamed to add its extension, and
     * gets the local file's bytes. A failing file shows a toast and the loop goes on.
     */
    public void saveAll() {
        CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> {
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 9999);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CanaryCoreNotificationService.kNotifications()
                    .addObserver(CanaryCoreNotificationService.kNotificationSaveAllAttachment, (v, uri) -> {
                        CCLog.d("[SaveFiles]", "URL " + uri);
                        ArrayList<CCAttachment> list = filterAttachments(
                                CanaryCoreAttachmentCache.kFiles().attachmentsForMid(header.mid));
                        DocumentFile dirFile = DocumentFile.fromTreeUri(CanaryCoreContextManager.kApplicationContext(), (Uri) uri);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) instanceof CCAttachment) {
                                CCAttachment attachment = (CCAttachment) list.get(i);
                                File file = new File(attachment.path());
                                DocumentFile newFile = dirFile.createFile("application/random", attachment.name());
                                try (OutputStream out = CanaryCoreContextManager.kApplicationContext().getContentResolver().openOutputStream(newFile.getUri())) {
                                    // The extension is added by renaming after creation, so name
                                    // report and extension pdf become report.pdf.
                                    newFile.renameTo(newFile.getName() + "." + attachment.extension());
                                    out.write(Files.readAllBytes(file.toPath()));
                                } catch (Exception e) {
                                    showToastForMessage("Error: " +  e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Removes every observer of this notification, not only this one, so at
                        // most one save-all waits for a folder.
                        CanaryCoreNotificationService.kNotifications()
                                .removeAllObserver(CanaryCoreNotificationService.kNotificationSaveAllAttachment);
                    });
        });

    }

    /**
     * Closed layout: only the compact header with a preview of the summary. Body, reply,
     * attachments, progress, more options, load-content and read-by views are all hidden.
     */
    public void setHolderClose() {
        outlets.openHeader.setVisibility(View.VISIBLE);
        outlets.expandedHeader.setVisibility(View.GONE);
        outlets.preview.setText(header.summary());
        outlets.details.setVisibility(View.GONE);
        outlets.preview.setVisibility(View.VISIBLE);
        outlets.viewAll.setVisibility(View.GONE);
        outlets.toText.setVisibility(View.GONE);
        outlets.recipients.setVisibility(View.GONE);
        outlets.webview.setVisibility(View.GONE);
        outlets.reply.setVisibility(View.GONE);
        outlets.progress.setVisibility(View.GONE);
        outlets.moreOption.setVisibility(View.GONE);
        outlets.attachmentsRv.setVisibility(View.GONE);
        outlets.btnShowMore.setVisibility(View.GONE);
        outlets.loadContent.setVisibility(View.GONE);
        outlets.readByView.setVisibility(View.GONE);
    }

    /**
     * Expanded layout swaps the compact header for the full address header; unlike setHolderOpen
     * it leaves details, recipients, progress and load-content as they were.
     */
    public void setHolderExpanded() {
        outlets.viewAll.setVisibility(outlets.webview.showViewAllButton ? View.VISIBLE : View.GONE);
        outlets.preview.setVisibility(View.GONE);
        outlets.toText.setVisibility(View.VISIBLE);
        outlets.webview.setVisibility(View.VISIBLE);
        outlets.reply.setVisibility(View.VISIBLE);
        outlets.attachmentsRv.setVisibility(View.VISIBLE);
        outlets.openHeader.setVisibility(View.GONE);
        outlets.expandedHeader.setVisibility(View.VISIBLE);
        if (canShowMoreOption) {
            outlets.moreOption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Open layout: compact header with a details label, recipients line, body and attachments.
     * Progress shows only while the header has no summary yet, the card's click listener is
     * cleared, and load-content follows shouldShowRemoteContentButton.
     */
    public void setHolderOpen() {
        outlets.viewAll.setVisibility(outlets.webview.showViewAllButton ? View.VISIBLE : View.GONE);
        outlets.details.setText(CCLocalizationManager.STR(R.string.Details));
        outlets.details.setVisibility(View.VISIBLE);
        outlets.preview.setVisibility(View.GONE);
        outlets.recipients.setVisibility(View.VISIBLE);
        outlets.toText.setVisibility(View.VISIBLE);
        outlets.webview.setVisibility(View.VISIBLE);
        outlets.reply.setVisibility(View.VISIBLE);
        if (header.summary() != null && header.summary().length() > 0) {
            outlets.progress.setVisibility(View.GONE);
        } else {
            outlets.progress.setVisibility(View.VISIBLE);
        }
        outlets.attachmentsRv.setVisibility(View.VISIBLE);
        outlets.openHeader.setVisibility(View.VISIBLE);
        outlets.expandedHeader.setVisibility(View.GONE);
        if (canShowMoreOption) {
            outlets.moreOption.setVisibility(View.VISIBLE);
        }
        outlets.msgCard.setOnClickListener(null);
        outlets.loadContent.setVisibility(shouldShowRemoteContentButton ? View.VISIBLE : View.GONE);
    }


    /**
     * Registers the block the web view calls with its render result; it hides progress and applies
     * the security state like the render callbacks, but without their mid check.
     */
    public void setRenderState () {
        outlets.webview.setRenderStateBlock((render) -> {
            hideProgress();
            updateRenderState(render);
        });
    }

    /**
     * Called to subscribe to all notifications to which this class should listen
     */
    public void setupNotifications() {
        // When PGP keys are added, an open holder (type 1) with pgpState 1, 2 or 3 refreshes,
        // which loads its body again so the new keys can apply.
        observer = (observable, body) -> {
            if (type == 1) {
                if (pgpState == 1 || pgpState == 2 || pgpState == 3) {
                    refresh();
                }
            }
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPGPKeysAdded, observer);
    }

    public void showInfo(String infoString) {
        outlets. secureTag.setText(infoString);
    }

    public void showProgress() {
        Executor.executeOnMainThread(() ->  {
            outlets.progress.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Does nothing; this holder's progress is driven only by showProgress and hideProgress.
     */
    @Override
    public void showProgressBarForCanaryCrypt(boolean shouldShow) {

    }

    /**
     * Turns the security box into a warning with the banner text, a visible error icon and a
     * yellow tint. updateRenderState calls it only when neither a suspicious sender nor PGP info
     * takes priority.
     */
    public void showVadeResult(CCVadeSecureResult result) {
        outlets.secureTag.setText(result.banner());
        Drawable dr = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_error_24);
        outlets.secureIcon.setImageDrawable(dr);
        outlets.secureIcon.setVisibility(View.VISIBLE);
        outlets.secureBox.setBackgroundColor(CCColorManagerAndroid.hexToColor(CanaryCoreUtilitiesManager.kUtils().globalYellowColor(0.2)).toArgb());
    }

    /**
     * Removes all notifications observations for the given view holder
     */
    public void unsetupNotifications() {
        // The observer lambda refers to this holder, so until it is removed, notifications can
        // still refresh the holder.
        if (observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPGPKeysAdded, observer);
        }
    }

    /**
     * Checks in the background whether the sender address is suspicious
     * and updates the warning box and sender name if so
     * @param contact the contact under review
     */
    public void updateForSuspicious(CCContact contact) {

        // The suspicious check runs on the view manager's background executor, and view changes go
        // back to the main thread. When the sender is flagged, the label becomes the contact's
        // mailbox and the box takes the warning color; otherwise nothing is changed here.
        CanaryCoreViewManager.kViews().executor().executeAsync( () -> {

            // Check if the sender address is suspicious
            if (header != null) {
                isSenderSuspicious = CanaryCoreHumanErrorManager.kHumanError().isAddressSuspicious(header.sender());
            }

            if (isSenderSuspicious) {
                // If so, show a warning
                String hex = "#ff2d55";
                hex.replace("#", "#" + Integer.toHexString((int) ((0.2) * 255)));
                Executor.executeOnMainThread(() -> {
                    outlets.secureBox.setBackgroundColor(CCColorManagerAndroid.hexToColor(hex).toArgb());
                    String name;
                    if (isSenderSuspicious || contact.displayName() == null) {
                        name = contact.mailbox();
                    } else {
                        name = contact.displayName();
                    }
                    outlets.sender.setText(name);
                });

            }
        });
    }

    /**
     * type 2 builds the expanded address header with a thread-style date, or Draft, and shows it;
     * type 1 shows the open layout; any other value shows the closed one.
     */
    public void updateHeaders() {
        if (type == 2) {
            String date = "";
            if (header.hasDrafts()) {
                date = CCLocalizationManager.STR(R.string.Draft);
            } else {
                date = CanaryCoreUtilitiesManager.kUtils().threadDateDescription(TimeConverter.getInstance().secondsToDate(header.receivedTime));
            }
            prepareExpandedHeader(date);
            setHolderExpanded();
        } else if (type == 1) {
            setHolderOpen();
        } else {
            setHolderClose();
        }
    }

    /**
     * A scheduled message gets Send Now, which goes back and then sends, and Cancel Send Later,
     * which cancels, dismisses and then goes back.
     */
    public void updateMoreOption(CCHeader msgHeader) {
        if (CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(msgHeader.mid) != null) {
            // Add actions
            bottomSheet.addAction(CCLocalizationManager.STR(LocalStrings.Send_Now), () -> {
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                CanaryCorePanesManager.kPanes().sendNowForMid(header.mid);
                bottomSheet.dismiss();
            });
            bottomSheet.addAction(CCLocalizationManager.STR(LocalStrings.Cancel_Send_Later), () -> {
                CanaryCoreSendLaterManager.kSendLater().cancelSendForMid(header.mid, true);
                bottomSheet.dismiss();
                CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
            });
        }
    }

    /**
     * With tracking data, the read-by row shows and opens the receipts list when tapped, and the
     * view-all button ends at the more-options button. Without it, the row hides and the button is
     * anchored to the parent start. -1 is ConstraintLayout's unset value.
     */
    public void updateReceipts() {
        CCTrackingStruct trackingStruct = CanaryCoreTrackingManager.kTrack().getTrackerForMid(header.mid);
        readByAdapter.updateWithTracker(trackingStruct);
        MaterialButton viewAll = outlets.viewAll;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) viewAll.getLayoutParams();
        if (trackingStruct != null) {
            outlets.readByView.setVisibility(View.VISIBLE);
            outlets.readByViewClick.setOnClickListener(view -> {
                CanaryCorePanesManager.kPanes().openReceiptsList(trackingStruct.mid);
            });
            params.endToStart = outlets.moreOption.getId();
            params.startToStart = -1;
        }
        else {
            outlets.readByView.setVisibility(View.GONE);
            params.endToStart = -1;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        // Setting the params back is what makes the changed constraints take effect.
        viewAll.setLayoutParams(params);
    }

    /**
     * Builds a CCPGPRenderState from the render and derives the whole security box from it.
     * pgpState is reset to 0 first, so any nonzero state passes the comparison below, and state 2
     * starts the automatic key fetch.
     */
    public void updateRenderState(CCRender render) {
        CCLog.d("[RENDER]", "[" + render.mid + "] [" + render.isEncrypted + "," + render.isDecrypted + "," + render.isSigned + "," + render.isVerified);
        pgpState = 0;

        Drawable addKeyButton = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_add_24);
        Drawable editKeyButton = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.ic_settings_white_24dp);


        pgpRenderState = new CCPGPRenderState(render, "#0000FF");
        if(pgpState != pgpRenderState.state) {
            pgpState = pgpRenderState.state;
            if (pgpRenderState.state == 2) {
                fetchAutoPublicKeyIfNeeded();
            }
        }
        boolean showVade = !header.isSelfOrAliasSender() && vadeResult != null && vadeResult.shouldShowBanner();

        // Banner text follows a fixed priority: suspicious sender first, then PGP info, then the
        // scan banner.
        if (isSenderSuspicious) {
            showInfo(header.sender().getPersonal() + " does not usually use this email address.");
        } else if (pgpRenderState.info != null && !pgpRenderState.info.isEmpty()) {
            showInfo(pgpRenderState.info);
        } else if (showVade) {
            showVadeResult(vadeResult);
        }

        if (type == 1) {
            outlets.secureBox.setVisibility(View.VISIBLE);
        }

        outlets.secureIcon.setVisibility(showVade || pgpRenderState.showLockIcon ? View.VISIBLE : View.GONE);
        
        outlets.secureSetting.setVisibility(pgpRenderState.showInfoActionButton || pgpRenderState.showInfoButton ? View.VISIBLE : View.GONE);
        // The box shows whenever any of the three banners applies.
        outlets.secureBox.setVisibility(showVade || isSenderSuspicious
                || (pgpRenderState.info != null && !pgpRenderState.info.isEmpty()) ? View.VISIBLE : View.GONE);


        // Secure send shows a settings icon and replaces the shared encryption listener with one
        // that opens encryption settings. The info button case shows an add icon and keeps the
        // listener set in the constructor.
        if (pgpRenderState.isSecureSend) {
            outlets.secureSetting.setImageDrawable(editKeyButton);
            outlets.secureSetting.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().showEncryptionSettings(this);
            });
        }
        else if (pgpRenderState.showInfoButton) {
            outlets.secureSetting.setImageDrawable(addKeyButton);
        }
        else if (isSenderSuspicious || showVade) {
            outlets.secureTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main driving call to DI a header on a recycler view holder
     * @param header the given header, should be of type {@see CCHeader}
     * @param overrideType the integer describing the internal thread meta data type, either opened,
     *                     closed, or expanded
     */
    public void updateWithHeader(CCHeader header, int overrideType) {
        // Negative types are clamped to 0, the closed layout.
        if (overrideType < 0) {
            overrideType = 0;
        }

        this.header = header;

        // The thread as the shown folder holds it: its active type is that folder's.
        final CCThread base = CanaryCoreThreadCache.kThreads().threadForMid(header.mid);
        final CCThread t = base == null ? null : base.snapshotForType(CanaryCoreActiveManager.kCore().activeFolderType());

        if (t != null) {

            // When the thread's active type is 6 the sheet gets Delete Forever, which removes the
            // header from the account's trash. Any other type gets Delete, which moves it to
            // trash, and no delete action is added when the thread is not cached.
            if (t.activeType() != 6) {
                bottomSheet.addAction(CCLocalizationManager.STR(R.string.Delete), () -> {
                    didPressDeleteHeader(t);
                    bottomSheet.dismiss();
                });
            }
            if (t.activeType() == 6) {
                bottomSheet.addAction(CCLocalizationManager.STR(R.string.Delete_Forever), () -> {
                    didPressDeleteHeaderForever();
                    bottomSheet.dismiss();
                });
            }
        }

        // Set after the delete actions and before refresh, since refresh and updateHeaders branch
        // on it.
        type = overrideType;

        outlets.toText.setText(CCLocalizationManager.STR(R.string.To) + ": ");

        // Resets the box color and lock icon on each bind, so a recycled holder does not keep the
        // previous message's look.
        String themeColor = CanaryCoreUtilitiesManager.kUtils().globalHighlightColor(0.2);
        outlets.secureBox.setBackgroundColor(CCColorManagerAndroid.hexToColor(themeColor).toArgb());
        Drawable dr = CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.round_lock_24);
        dr.setTint(CanaryCoreContextManager.kApplicationContext().getColor(R.color.systemBlueColor));
        outlets.secureIcon.setImageDrawable(dr);

        updateReceipts();

        // Worked out here only when impersonation checks are on; otherwise isSenderSuspicious
        // keeps its previous value.
        if (header != null && CanaryCoreHumanErrorManager.kHumanError().shouldCheckForImpersonationAttacks()) {
            isSenderSuspicious = CanaryCoreHumanErrorManager.kHumanError().isAddressSuspicious(header.sender());
        }

        if (header != null) {
            vadeResult = CanaryCoreVadeSecureManager.kVadeSecure().ensureForMid(header.mid);
        }

        // A suspicious sender gets the warning color; any other sender gets the highlight color
        // again.
        if (!isSenderSuspicious) {
            outlets.secureBox.setBackgroundColor(CCColorManagerAndroid.hexToColor(CanaryCoreUtilitiesManager.kUtils().globalHighlightColor(0.2)).toArgb());
        } else {
            String hex = "#ff2d55";
            hex.replace("#", "#" + Integer.toHexString((int) ((0.2) * 255)));
            outlets.secureBox.setBackgroundColor(CCColorManagerAndroid.hexToColor(hex).toArgb());
        }
        // Scheduled-send actions and refresh run last, after type, the suspicious flag and the
        // scan result are set, because refresh and updateRenderState read them.
        updateMoreOption(header);
        refresh();
    }

    @Override
    public void webViewInvertUpdated(boolean darkModeEnabled) {
        // Matches the web view background to the inverted content: black with dark mode on, white
        // otherwise.
        outlets.webview.setBackgroundColor((darkModeEnabled) ?  Color.BLACK : Color.WHITE);
    }
}
