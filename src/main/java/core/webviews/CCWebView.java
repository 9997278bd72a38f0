/*
 * Displays one email message's HTML in a WebView and adds the related actions: printing, link and
 * image context menus, saving images to Downloads, and tracking zoom and scroll. setActiveMid
 * selects a message and asks the render manager to render it. The render callbacks pass the
 * message to renderMessage, which queues a parsing task. parsingTaskCompleted stores the full and
 * pruned HTML and loads one of them. activeMid is the shared key that drops image, render and
 * parse results for any other message. isParsing and fullHTML stop the same message from being
 * parsed twice, and ready and jsTasks decide whether image-swap scripts are also queued.
 */
package core.webviews;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import async.Executor;

import classes.TimeConverter;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.holders.ThreadMessageViewHolder;
import io.dallelin.android.objects.blocks.CCRenderStateBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import managers.CanaryCoreParsingManager;
import managers.CanaryCoreRelationsManager;
import managers.blocks.CompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CCRender;
import managers.render.CCRenderDelegate;
import managers.render.CanaryCoreRenderManager;

import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCParsingTask;
import objects.attachments.CCAttachment;
import objects.blocks.CCParsingDelegate;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;

import webviews.CCHTMLParser;
import webviews.CCWebViewDelegate;

public class CCWebView extends WebView implements CCParsingDelegate, CCRenderDelegate {
    /**
     * Cleared by loadHtml before each load.
     */
    public boolean isLoaded;
    /**
     * True from the moment renderMessage queues a parse until parsingTaskCompleted runs, so a
     * second render callback cannot queue a duplicate task; resetRendering and a message change
     * also clear it.
     */
    public boolean isParsing;
    /**
     * Whole seconds since the epoch, set by loadHtml; the integer division drops milliseconds, so
     * 1700000000999 ms becomes 1700000000.
     */
    public long startTime;
    /**
     * Negated into the parsing task's second tracker-blocking flag in renderMessage.
     */
    public boolean allowsTracking;
    public boolean blockRemoteContent;
    /**
     * Recomputed on every setActiveMid as the negation of the block-tracking preference, then
     * negated again into task.blockTrackers, so that flag ends up equal to the preference.
     */
    public boolean allowsGlobalTracking;
    public boolean ignoreInvert;
    /**
     * Filled from the parsing result just before the view holder is told to refresh its
     * attachments.
     */
    public ArrayList<String> attachmentsToIgnore;
    /**
     * Raw set of Runnables for image swaps queued while the page is not ready; setActiveMid and
     * renderMessage each replace it with a new synchronized set.
     */
    public Set jsTasks;
    /**
     * Mirrors task.didPrune and is cleared once the user asks for the full mail.
     */
    public boolean showViewAllButton;
    public Button showMoreButton;
    public boolean userInteractionEnabled;
    /**
     * Scale recorded while canCheckScale is false; later zoom-outs count as unzoomed only at or
     * below this baseline.
     */
    private float initScale;
    private boolean canCheckScale = false;
    /**
     * onMeasure only acts on heights strictly between LAYER_HEIGHT_LIMIT - LAYER_ROUNDING and
     * LAYER_HEIGHT_LIMIT, i.e. 16321 to 16383.
     */
    private static final int LAYER_HEIGHT_LIMIT = 16384;
    private static final int LAYER_ROUNDING = 64;
    private boolean hasObserver = false;
    /**
     * Id of the message this view currently shows; incoming images, render results and parse
     * results are checked against it.
     */
    private String activeMid;
    /**
     * Parse output; a non-null fullHTML makes renderMessage skip re-parsing, and printing prefers
     * it over prunedHTML.
     */
    private String fullHTML;
    private String prunedHTML;
    private CCWebViewDelegate ccDelegate;
    private CCRenderStateBlock renderStateBlock;
    private boolean firstRun = true;
    private boolean scrolledToBottom;
    private boolean scrolledToTop;
    /**
     * Set to true when the message changes and then overwritten by the parse result; a newsletter
     * is always shown in full.
     */
    private boolean isNewsletter;
    private boolean zoomed = false;
    /**
     * Set true by setActiveMid and false while a parse is queued; when false, image swaps are also
     * kept in jsTasks.
     */
    public boolean ready;
    private boolean isReady;

    //region Constuctor
    public CCWebView(Context context) {
        super(context);
        // initialize repeats this call, so every constructor ends with the same setting.
        WebView.setWebContentsDebuggingEnabled(false);
        initialize();
    }

    public CCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CCWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }
    //endregion

    //region Printing
    private void createWebPrintJob(WebView webView) {
        // Needs a current activity both for the print service and to anchor the print dialog; the
        // same job name labels the adapter and the job.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            String jobName = "2131953379 Document";

            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

            // An empty attributes builder fixes no page size or margins here.
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        });
    }

    /**
     * Prints from a separate off-screen WebView so the visible message is left unchanged.
     */
    private void printHtml(String html) {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setAllowFileAccess(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The print job starts only here, once the page has loaded, so the adapter is
                    // built over the finished page.
                    CCLog.i("[PRINT]", "page finished loading " + url);
                    createWebPrintJob(view);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Returning false lets this print view handle navigation itself instead of
                    // opening links outside the app.
                    return false;
                }
            });

            // The load is posted through this view so it runs on the UI thread after the client
            // above is in place.
            post(() -> {
                String mimeType = "text/HTML";
                String encoding = "UTF-8";
                webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
            });
        });
    }

    /**
     * Builds a centered header (optional bold subject, a sender or recipient line, and the
     * received date), puts it above the message HTML with a rule under it, and prints the result.
     */
    public void printForSender(CCHeader header) {
        String headLine = "";
        if (header.subject != null) {
            headLine += "<div style=\"font-size: 11px !important; font-family: '-apple-system', 'HelveticaNeue' !important; text-align:center !important; color:black !important; line-height: 200% !important\"><span style=\"font-size: 13px !important\">" +
                    "<b>" + escapeText(header.subject) + "</b>" + "</span>" +
                    "<br/>";
        } else {
            headLine += "<div style=\"font-size: 11px !important; font-family: '-apple-system', 'HelveticaNeue' !important; text-align:center !important; color:black !important; line-height: 200% !important\">";
        }
        // The first branch needs only non-null sender and recipients, even an empty recipient
        // list; a recipient-only line needs a non-empty list; with neither, no address line is
        // added.
        if (header.sender() != null && header.receipients() != null) {
            headLine += "<span>" + escapeText(header.sender().getAddress()) + " To " + escapeText(header.getCleanRecipients()) + "</span>" +
                    "</br>";
        } else if (header.receipients() != null && !header.receipients().isEmpty()) {
            headLine += "<span>" +
                    "<b>To </b> " + escapeText(header.getCleanRecipients()) +
                    "</span>" +
                    "</br>";
        } else if (header.sender() != null) {
            headLine += "<span>" +
                    escapeText(header.sender().getAddress()) +
                    "</span>" +
                    "</br>";
        }

        // receivedTime is in seconds; the pattern gives a zero-padded day, month and four-digit
        // year.
        Date d = TimeConverter.getInstance().secondsToDate(header.receivedTime);
        String sDate = new SimpleDateFormat("dd/MM/yyyy").format(d);
        headLine += "<span style=\"font-size: 10px !important\">" + sDate + "</span>" +
                "</br>";

        headLine += "</div>";
        headLine += "<hr>";

        // Falls back to the pruned HTML when the full body has not been parsed.
        String html = fullHTML != null ? fullHTML : prunedHTML;

        //fix invert
        Document document = Jsoup.parse(html);
        // Every element matched by the invert id is removed before printing, even when the mail
        // repeats that id.
        Elements invertEle = document.select("#canary-invert");
        if(!invertEle.isEmpty()) {
            for( Element e : invertEle) {
                e.remove();
            }
        }

         // our custom HTML code
        document.body().prepend(headLine);

        // document.html() serializes the whole document, including the header prepended to the
        // body.
        printHtml(document.html());
    }

    /**
     * String.valueOf turns null into the text "null", and Entities.escape turns markup characters
     * into entities, so "A<B" becomes "A&lt;B" and header values cannot add tags.
     */
    private static String escapeText(Object value) {
        return Entities.escape(String.valueOf(value));
    }
    //endregion

    private void showToastForMessage(String msg) {
        // Toasts are shown on the main thread, using the current activity as context.
        Executor.executeOnMainThread(() -> {
            Context context = CanaryCorePanesManager.kPanes().getCurrentActivity();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        });
    }

    public boolean isScrolledToBottom() {
        return scrolledToBottom;
    }

    public boolean isScrolledToTop() {
        return scrolledToTop;
    }

    /**
     * Maintained by onScaleChanged in the client set up in initialize.
     */
    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Until this is called, every scale change is taken as the new baseline and zoomed stays
     * false.
     */
    public void allowCheckForZoom() {
        canCheckScale = true;
    }

    @Override
    public boolean canPromptForPassword() {
        // Only a thread message view holder delegate can allow a password prompt; any other
        // delegate, or none, gives false.
        if (ccDelegate instanceof  ThreadMessageViewHolder) {
            ThreadMessageViewHolder vh = (ThreadMessageViewHolder)ccDelegate;
            return vh.canPromptForPassword();
        }
        return false;
    }

    /**
     * Adds Open, Copy and Share items (ids 1 to 3) for a link; each listener logs and swallows its
     * own exceptions and returns false, so the menu is not marked as consumed.
     */
    public void contextMenuForUri(ContextMenu menu, String uri) {
        menu.setHeaderTitle(uri);
        MenuItem openLink =
                menu.add(
                        Menu.NONE,
                        1,
                        0,
                        CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Open_Link)));
        openLink.setOnMenuItemClickListener(
                item -> {
                    try {
                        CanaryCoreContextManager.kContext().openUri(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
        MenuItem copyLink =
                menu.add(
                        Menu.NONE,
                        2,
                        0,
                        CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Copy_Link)));
        copyLink.setOnMenuItemClickListener(
                item -> {
                    try {
                        CanaryCorePanesManager.kPanes().copyToClipboard("Url", uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
        MenuItem shareLink =
                menu.add(
                        Menu.NONE, 3, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Share)));
        shareLink.setOnMenuItemClickListener(
                item -> {
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, uri);
                        // Started from the application context, which is not an activity, so
                        // FLAG_ACTIVITY_NEW_TASK is required.
                        CanaryCoreContextManager.kApplicationContext()
                                .startActivity(
                                        Intent
                                                .createChooser(sendIntent, "Share Link")
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
    }

    /**
     * Lazily creates the synchronized set so callers never get null here.
     */
    public Set getJsTasks() {
        if (jsTasks == null) {
            jsTasks = Collections.synchronizedSet(new HashSet<>());
        }
        return jsTasks;
    }

    public boolean haveAccessToDownloadFolder() {
        // From Android Q, saving goes through MediaStore Downloads and needs no storage
        // permission; older versions need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        int permissionCheck = ActivityCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PERMISSION_GRANTED;
    }

    @Override
    public void imageAttachmentDidDownload(
            CCAttachment attachment, String file, String uri) {
        // Images for another message are dropped; an attachment with a null mid is always applied.
        if (attachment.mid != null && !attachment.mid.equals(activeMid)) {
            CCLog.d("[HTML]", "Image mismatch");
            return;
        }
        // Every element carrying the attachment's temporary key as a class gets the local image
        // URL as its src, so repeated inline uses of one image are all updated.
        String imageUrl = CCHTMLParser.generateURLForPath(uri);
        String js =
                "Array.from(document.getElementsByClassName('"
                        + attachment.tempKey()
                        + "')).forEach(function(item, index) { item.src=\"" + imageUrl + "\"; });";
        // The posted task holds this view only through a weak reference.
        WeakReference<CCWebView> weakSelf = new WeakReference<>(this);
        Runnable task = () -> { weakSelf.get().evaluateJavascript(js, null); };
        // When the page is ready the swap is just posted; otherwise it is posted and also kept in
        // jsTasks.
        if (ready) {
            CCLog.d("[HTML]", "Swapping in image");
            post(task);
        } else {
            CCLog.d("[HTML]", "Queue image swap since webview isn't ready: " + uri);
            post(task);
            jsTasks.add(task);
        }
    }

    public void initialize() {
        setWebContentsDebuggingEnabled(false);

        // Together with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the view.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setAllowFileAccess(true);

        setLayerType(LAYER_TYPE_NONE, null);
        // A transparent background lets the container's color show behind the message.
        setBackgroundColor(Color.TRANSPARENT);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onScaleChanged(WebView view, float oldScale, float newScale) {
                        // Example: with a baseline of 1.0, zooming to 2.0 sets zoomed, going back
                        // to 1.5 keeps it, and reaching 1.0 or below clears it.
                        if (!canCheckScale) {
                            initScale = newScale;
                            zoomed = false;
                        } else {
                            if (newScale > oldScale) {
                                zoomed = true;
                            } else {
                                if (newScale <= initScale) zoomed = false;
                            }
                        }
                        super.onScaleChanged(view, oldScale, newScale);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        // Each navigation with a URL is handed to the context manager to open and
                        // returns true, so the message page itself never navigates away.
                        if (request.getUrl() != null) {
                            CanaryCoreContextManager.kContext().openUri(request.getUrl());
                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, request);
                    }
                });
    }

    /**
     * Resets the load flags, stamps the start time, and loads the body or a placeholder page when
     * it is null.
     */
    public void loadHtml(String body) {
        userInteractionEnabled = false;
        isLoaded = false;
        startTime = (long)(System.currentTimeMillis()/1000);
        post(() -> loadDataWithBaseURL(null, body != null ? body : "<html><body> Empty Content </body></html>", "text/html", "UTF-8", null));
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // Plain links get the link menu; any hit that is neither a link nor an image gets no
        // items.
        HitTestResult result = getHitTestResult();
        if (result == null ||
                (result.getType() != HitTestResult.SRC_IMAGE_ANCHOR_TYPE &&
                        result.getType() != HitTestResult.IMAGE_TYPE)) {
            if (result != null && result.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                contextMenuForUri(menu, result.getExtra());
                return;
            }
            return;
        }

        if (result.getExtra().startsWith("file://")) {
            MenuItem openLink =
                    menu.add(
                            Menu.NONE,
                            1,
                            0,
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Save_to_Downloads)));
            openLink.setOnMenuItemClickListener(
                    item -> {
                        saveFileToDownload(result.getExtra());
                        return false;
                    });
            MenuItem shareLink =
                    menu.add(
                            Menu.NONE,
                            2,
                            0,
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Share)));
            shareLink.setOnMenuItemClickListener(
                    item -> {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            Uri sourceUri;

                            File imageFile = new File(URI.create(result.getExtra()));
                            if (imageFile.exists()) {
                                shareIntent.setType(Files.probeContentType(imageFile.toPath()));

                                sourceUri = FileProvider.getUriForFile(CanaryCoreContextManager.kApplicationContext(), "io.dallelin.android.fileprovider", imageFile);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, sourceUri);
                                CanaryCoreContextManager.kApplicationContext().startActivity(Intent.createChooser(shareIntent, "Share File").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CCLog.d("[CCWebView]", e.getMessage());
                        }
                        return false;
                    });
        } else {
            contextMenuForUri(menu, result.getExtra());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = getMeasuredHeight();
        // Example: a measured height of 16350 falls in the window and is raised to 16384, while
        // 16000 or 20000 returns unchanged.
        if (height <= LAYER_HEIGHT_LIMIT - LAYER_ROUNDING || height >= LAYER_HEIGHT_LIMIT) {
            return; // nothing to do
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only when the parent allows at least the limit (UNSPECIFIED, or AT_MOST no smaller than
        // 16384); an EXACTLY spec is left alone.
        if (heightMode == MeasureSpec.UNSPECIFIED
                || (heightMode == MeasureSpec.AT_MOST
                && MeasureSpec.getSize(heightMeasureSpec) >= LAYER_HEIGHT_LIMIT)) {

            // Keeps the state bits of the measured height and replaces only its size bits with
            // LAYER_HEIGHT_LIMIT.
            setMeasuredDimension(
                    getMeasuredWidthAndState(),
                    (getMeasuredHeightAndState() & ~MEASURED_SIZE_MASK) | LAYER_HEIGHT_LIMIT);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Bottom means an exact match: with a range of 3000, a height of 800 and t of 2200, diff
        // is 0; one pixel short gives false.
        int diff = (computeVerticalScrollRange() - (getHeight() + t));

        if (diff == 0) {
            scrolledToBottom = true;
        } else {
            scrolledToBottom = false;
        }

        int topDiff = getScrollY();
        // A zero or negative scroll offset counts as the top.
        if (topDiff <= 0) {
            scrolledToTop = true;
        } else {
            scrolledToTop = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void parsingTaskCompleted(CCParsingTask task) {
        // Results arriving after the view was cleared, or for a different message, are dropped.
        if (activeMid == null) {
            return;
        }

        if (!CCNullSafety.nullOrEquals(task.mid, activeMid)) {
            return;
        }

        isNewsletter = task.isNewsletter;
        fullHTML = task.fullHtml;
        prunedHTML = task.prunedHtml;
        showViewAllButton = task.didPrune;
        attachmentsToIgnore = task.attachmentsToIgnore;
        // Refreshed after attachmentsToIgnore is replaced, so the holder reads the new list.
        if (ccDelegate instanceof ThreadMessageViewHolder) {
            ((ThreadMessageViewHolder) ccDelegate).refreshAttachments();
        }

        ignoreInvert = task.ignoreInvert;

        if (ccDelegate != null) {
            ccDelegate.webViewInvertUpdated(task.didUseInvertCss);
        }

        // Newsletters load the full HTML at once; other mail loads the pruned HTML, and the button
        // switches to the full version only when something was pruned.
        if (isNewsletter) {
            if (showMoreButton != null) {
                showMoreButton.setVisibility(GONE);
            }
            showFullMail();
        } else {
            if (showMoreButton != null && showViewAllButton) {
                showMoreButton.setVisibility(VISIBLE);
                showMoreButton.setOnClickListener(
                        (v) -> {
                            showFullMail();
                            showMoreButton.setVisibility(GONE);
                            showViewAllButton = false;
                        });
            }

            showPrunedMail();
        }

        // Cleared after the load is posted, so a later render callback for this message is skipped
        // by the fullHTML check.
        isParsing = false;

        if (ccDelegate != null) {
            ccDelegate.hideProgress();
            ccDelegate.canShowMoreOption(true);
        }
    }

    /**
     * Failure takes the same path as success: the state block is posted to the UI thread and the
     * message carried by the render is still handed to renderMessage.
     */
    @Override
    public void renderDidFail(CCRender render, Error error) {
        if (renderStateBlock != null) {
            post(() -> renderStateBlock.call(render));
        }
        renderMessage(render.msg);
    }

    @Override
    public void renderDidSucceed(CCRender render) {
        if (renderStateBlock != null) {
            post(() -> renderStateBlock.call(render));
        }
        renderMessage(render.msg);
    }

    public void showFullMail() {
        // Posted so the load runs on the UI thread.
        post(() -> loadDataWithBaseURL(null, fullHTML, "text/html", "UTF-8", null));
    }

    @Override
    public void showProgressBarForCanaryCrypt(boolean show) {
    }

    /**
     * Runs on the main thread and queues a parse only when no full HTML exists yet, the message
     * matches activeMid, it has a full HTML representation, and no parse is already running;
     * otherwise it logs which checks failed.
     */
    public void renderMessage(CCMessage msg) {
        Executor.executeOnMainThread(() -> {
            boolean shouldParse = fullHTML == null && msg != null && activeMid != null && activeMid.equals(msg.uniqueMessageId()) && msg.fullHtmlRepresentation() != null
                    && !isParsing;
            if (shouldParse) {
                isParsing = true;
                // Marks the page not ready and starts a new jsTasks set, so image swaps arriving
                // during the parse are queued.
                ready = false;
                jsTasks = Collections.synchronizedSet(new HashSet<>());
                CCParsingTask task = new CCParsingTask();
                task.mid = activeMid;
                task.blockTrackers = !allowsGlobalTracking;
                task.blockCanaryTrackers = !allowsTracking;
                task.blockRemoteContent = blockRemoteContent;
                task.message = msg;
                // The parser reports back through parsingTaskCompleted on this view.
                task.parsingDelegate = this;

                CanaryCoreParsingManager.kParser().queueTask(task);
            } else {
                CCLog.d(
                        "[WebView]",
                        ("Could not render message ["
                                + (msg != null ? msg.uniqueMessageId() : null)
                                + "] [hasFullHTML="
                                + (fullHTML != null)
                                + ", midMatch="
                                + (msg != null
                                && activeMid != null
                                && activeMid.equals(msg.uniqueMessageId()))
                                + ", hasBody="
                                + (msg != null && msg.htmlData != null)
                                + ", isParsing="
                                + isParsing
                                + "]"));
            }
        });
    }

    /**
     * Clearing the HTML and the parse flag lets the next renderMessage for the same message parse
     * it again; activeMid is kept.
     */
    public void resetRendering() {
        fullHTML = null;
        prunedHTML = null;
        isParsing = false;
    }

    public void saveFileToDownload(String uri) {

        // Called with the permission result; false only shows the permission-denied toast.
        CompletionBlock saveFileBlock = success -> {
            if (success) {
                try {

                    File file = new File(URI.create(uri));

                  if(!file.exists()){
                      String msg = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed));
                      showToastForMessage(msg);
                      return;
                  }

                    // The whole file is read into memory before the target is opened.
                    FileInputStream fis = new FileInputStream(file);
                    byte[] data = IOUtils.toByteArray(fis);
                    fis.close();

                    ContentResolver resolver = CanaryCoreContextManager.kApplicationContext().getContentResolver();

                    Uri targetUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, Files.probeContentType(file.toPath()));
                        // The relative path puts the new MediaStore entry under the Downloads
                        // directory.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                        targetUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    } else {
                        File targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File targetFile = new File(targetPath, file.getName());
                        targetUri = FileProvider.getUriForFile(CanaryCoreContextManager.kApplicationContext(), "io.dallelin.android.fileprovider", targetFile);
                    }

                    // A null target, a missing source file, or any exception during the copy ends
                    // with the download-failed toast.
                    if (targetUri != null) {
                        OutputStream stream = resolver.openOutputStream(targetUri);
                        stream.write(data);
                        stream.close();
                        String msg = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Saved_to_downloads));
                        showToastForMessage(msg);
                    } else {
                        String msg = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed));
                        showToastForMessage(msg);
                    }

                } catch (Exception e) {
                    CCLog.d("[CCWebView]", e.getMessage());
                    e.printStackTrace();
                    String msg = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed));
                    showToastForMessage(msg);
                }

            } else {
                String msg = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Permission_denied));
                showToastForMessage(msg);
            }
        };

        // With access the block runs at once; otherwise the permission manager calls it with the
        // user's answer.
        if (haveAccessToDownloadFolder()) {
            saveFileBlock.call(true);
        } else {
            CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, saveFileBlock);
        }

    }

    public void setActiveMid(String activeMid) {
        // Only a change of message drops the parsed HTML; re-selecting the same message keeps it,
        // and renderMessage then skips re-parsing.
        if (!CCNullSafety.nullOrEquals(activeMid, this.activeMid)) {
            fullHTML = null;
            prunedHTML = null;
            isNewsletter = true;

            isParsing = false;
        }

        this.activeMid = activeMid;

        allowsGlobalTracking =
                !CanaryCorePreferencesManager.kPreferences()
                        .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_BLOCK_TRACKING);

        // Requesting a render makes the render manager call renderDidSucceed or renderDidFail on
        // this view.
        isReady = false;
        ready = true;

        if (this.activeMid != null) {
            CanaryCoreRenderManager.kRender().renderMid(this.activeMid, this);
            CanaryCoreRelationsManager.kRelations().summaryForMid(this.activeMid);
        }

        jsTasks = Collections.synchronizedSet(new HashSet<>());
        // With no message selected, the view is blanked.
        if (this.activeMid == null) {
            loadHtml("");
        }
    }

    public void setCCDelegate(CCWebViewDelegate delegate) {
        ccDelegate = delegate;
    }

    /**
     * The block is posted to the UI thread with each render result.
     */
    public void setRenderStateBlock(CCRenderStateBlock block) {
        renderStateBlock = block;
    }

    public void showPrunedMail() {
        // Posted so the load runs on the UI thread.
        post(() -> loadDataWithBaseURL(null, prunedHTML, "text/html", "UTF-8", null));
    }
}
