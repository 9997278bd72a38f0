/*
 * Shows HTML snippets in a rich-editor web view and adds link and image context menus plus a
 * save-to-Downloads action. loadHtml resets the load flags and posts the load onto the view's
 * queue, and loadCSS runs a bundled script that applies escaped CSS. Long-pressing a link or a
 * remote image offers open, copy and share. Long-pressing a file: image offers save and share
 * instead. saveFileToDownload makes sure it has storage access, asking for the permission first if
 * needed, then copies the file into the public Downloads folder, through MediaStore on Android Q
 * and later or through a provider URI on older versions.
 */
package core.webviews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import async.Executor;

import com.google.common.io.Resources;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.views.CCRichEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import managers.blocks.CompletionBlock;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;

public class CCSnippetWebView extends CCRichEditor   {

    public boolean ready;
    /**
     * Cleared by loadHtml at the start of each load.
     */
    public boolean isLoaded;
    public boolean ignoreInvert;
    /**
     * Recomputed on every scroll by onScrollChanged, together with scrolledToTop.
     */
    private boolean scrolledToBottom;
    private boolean scrolledToTop;

    /**
     * Set by loadHtml in whole seconds, because the milliseconds are divided by 1000 and the
     * remainder is dropped, so 12345678 ms is stored as 12345.
     */
    public long startTime;
    public boolean userInteractionEnabled;

    /**
     * Each constructor calls initialize after super, so every inflation path ends with the same
     * visibility and nested-scroll setup.
     */
    public CCSnippetWebView(Context context) {
        super(context);
        this.initialize();
    }

    public CCSnippetWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public CCSnippetWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    /**
     * Posts the toast to the main thread so any thread can call this, for example the completion
     * block in saveFileToDownload. The current activity from the panes manager is used as the
     * toast's context.
     */
    private void showToastForMessage(String message){
        Executor.executeOnMainThread(() -> Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Adds three items to the menu: open, copy and share, with the raw URI as the menu header.
     * Each handler catches and prints its own exception, so a failure leaves the menu without
     * crashing.
     */
    public void contextMenuForUri(ContextMenu menu, final String uri){
        menu.setHeaderTitle(uri);
        menu.add(0, 1, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Open_Link)))
                .setOnMenuItemClickListener(item -> {
                    try {
                        CanaryCoreContextManager.kContext().openUri(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves the click unconsumed, so normal menu processing
                    // continues after the handler.
                    return false;
                });
        menu.add(0, 2, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Copy_Link)))
                .setOnMenuItemClickListener(item -> {
                    try {
                        CanaryCorePanesManager.kPanes().copyToClipboard("Url", uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
        menu.add(0, 3, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Share)))
                .setOnMenuItemClickListener(item -> {
                    try {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, uri);
                        // The activity is started from the application context rather than an
                        // activity, which is why FLAG_ACTIVITY_NEW_TASK is added to the chooser
                        // intent.
                        CanaryCoreContextManager.kApplicationContext().startActivity(Intent.createChooser(shareIntent, "Share Link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
    }

    /**
     * From API 29 (Q) on, the MediaStore Downloads insert used by saveFileToDownload needs no
     * storage permission, so this returns true without checking. Below Q it reports whether
     * WRITE_EXTERNAL_STORAGE has been granted.
     */
    public boolean haveAccessToDownloadFolder(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            return true;
        }else{
            return ActivityCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void initialize(){
        this.setVisibility(VISIBLE);

        // Disabling nested scrolling stops this view from passing its scroll deltas to a
        // nested-scrolling parent.
        this.setNestedScrollingEnabled(false);
    }

    @Override
    public void loadCSS(String css) {
        String load_css = null;
        try {
            // Reads the script from the classpath as a UTF-8 string. If the read fails, the
            // exception is printed and execution continues.
            URL url = Resources.getResource("res/raw/load_css.js");
            load_css = Resources.toString(url, Charsets.UTF_8);
        } catch(IOException e){
            e.printStackTrace();
        }
        // The script text is sent first, followed by a call to load_css with the CSS as a
        // double-quoted JS string. escapeEcmaScript keeps quotes and newlines from ending that
        // string early: a{content:"x"} is sent as a{content:\"x\"}.
        this.exec("javascript:" + load_css + "load_css(\"" + StringEscapeUtils.escapeEcmaScript(css) + "\");");
    }

    public void loadHtml(String html) {
        this.userInteractionEnabled = false;
        this.isLoaded = false;

        this.startTime = System.currentTimeMillis() / 1000L;
        WebView self = this;
        // Posting defers the load until the view's queue runs it on the UI thread. A null html is
        // replaced by a placeholder page, and the base URL and history URL are both null.
        this.post(() -> self.loadDataWithBaseURL(null, (html != null) ? html : "<html><body> Empty Content </body></html>", "text/html", "UTF-8", null));
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        final WebView.HitTestResult result = this.getHitTestResult();
        // An image hit, with or without an enclosing anchor, has its image URL in getExtra. Only
        // file: URLs get the save and share items; any other image URL gets the link menu.
        if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            if(result.getExtra().startsWith("file://")){
                // show save, share
                menu.add(0, 1, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Save_to_Downloads)))
                    .setOnMenuItemClickListener(item -> {
                        this.saveFileToDownload(result.getExtra());
                        return false;
                    });
                menu.add(0, 2, 0, CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Share)))
                    .setOnMenuItemClickListener(item -> {
                        try {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The file: URI becomes a File, its MIME type is guessed from the
                            // path, and it is wrapped in a FileProvider content URI so the
                            // receiving app can read it. If the file does not exist, nothing is
                            // shared.
                            File file = new File(URI.create(result.getExtra()));
                            if(file.exists()){
                                sendIntent.setType(Files.probeContentType(file.toPath()));
                                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        CanaryCoreContextManager.kApplicationContext(),
                                        "io.dallelin.android.fileprovider",
                                        file));
                                CanaryCoreContextManager.kApplicationContext().startActivity(Intent.createChooser(sendIntent, "Share File")
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                            CCLog.d("[CCWebView]", e.getMessage());
                        }
                        return false;
                    });
                // Returning here keeps the link items from also being added for a local image.
                return;
            }
            this.contextMenuForUri(menu, result.getExtra());
            return;
        }
        // A plain link, meaning an anchor that is not an image, gets the same open, copy and share
        // menu.
        if (result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            this.contextMenuForUri(menu, result.getExtra());
            
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        final int scrollY = getScrollY();
        final int contentHeight = computeVerticalScrollRange();
        // Bottom counts only on an exact match. With a range of 3000, a height of 800 and t at
        // 2200, the difference is 0 and the flag is true. Overscroll that makes the difference
        // negative gives false.
        if (contentHeight - (this.getHeight() + t) == 0) {
            // scrolled to bottom
            this.scrolledToBottom = true;
        } else {
            // not scrolled to bottom
            this.scrolledToBottom = false;
        }
        // Top uses getScrollY, so it is true at 0 and also while overscrolled above the content.
        if (scrollY <= 0) {
            // scrolled to top
            this.scrolledToTop = true;
        } else {
            // not scrolled to top
            this.scrolledToTop = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Expects a file: URI string. The completion block holds all of the copy logic and is either
     * called directly or handed to the permission manager, which calls it with the user's answer.
     */
    public void saveFileToDownload(final String path){
        CompletionBlock completionBlock = success -> {
            if(success){
                try {

                    File file = new File(URI.create(path));
                    if(!file.exists()){
                        showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed)));
                        return;
                    }
                    FileInputStream is = new FileInputStream(file);

                    // The whole file is read into memory and the input is closed before any
                    // destination is opened.
                    byte[] bytes = IOUtils.toByteArray(is);
                    is.close();

                    ContentResolver resolver = CanaryCoreContextManager.kApplicationContext().getContentResolver();
                    Uri uri;
                    // On Q and later, inserting a row into MediaStore Downloads with a name, a
                    // MIME type and a relative path creates the destination entry. The resolver
                    // may return null, which is handled below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, Files.probeContentType(file.toPath()));
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    }else{
                        // Below Q, the destination is a file of the same name in the public
                        // Downloads directory, reached through the FileProvider URI that the
                        // resolver writes to.
                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File dest = new File(downloadDir, file.getName());
                        uri = FileProvider.getUriForFile(CanaryCoreContextManager.kApplicationContext(), "io.dallelin.android.fileprovider", dest);
                    }

                    if(uri != null){
                        // try-with-resources closes the stream even when the write throws. Any
                        // failure here shows the download-failed toast.
                        try (OutputStream output = resolver.openOutputStream(uri)) {
                            output.write(bytes);
                            output.close();
                            showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Saved_to_downloads)));
                        } catch (Exception e) {
                            CCLog.d("[CCWebView]", e.getMessage());
                            e.printStackTrace();
                            showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed)));
                        }
                    }else{
                        showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed)));
                    }
                } catch(Exception e){
                    CCLog.d("[CCWebView]", e.getMessage());
                    e.printStackTrace();
                    showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Download_failed)));
                }
            }else{
                // The block was called with false, meaning the permission was refused, so only the
                // denial toast is shown.
                showToastForMessage(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Permission_denied)));
            }
        };
        // When access is already available, the block runs synchronously on the calling thread.
        // Otherwise it runs when the permission request completes.
        if(this.haveAccessToDownloadFolder()){
            completionBlock.call(true);
        }else{
            CanaryCorePermissionsManager.kPermissions().requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, completionBlock);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // Drawable backgrounds are sent to the editor base class's setBackgroundWithDrawable.
        super.setBackgroundWithDrawable(background);
    }

    @Override
    public void setBackground(String url) {
        // Both the string setter and the resource setter pass an empty string to exec instead of
        // calling the superclass, so they skip View's own background path.
        this.exec("");
    }

    @Override
    public void setBackgroundResource(int resid) {
        this.exec("");
    }
}
