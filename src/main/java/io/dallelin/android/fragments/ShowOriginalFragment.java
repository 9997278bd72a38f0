/*
 * Shows a message's raw EML text next to a rendered version of the message and lets the user
 * forward the raw message as an attachment. The constructor loads the EML text from the cache by
 * message ID. onCreateView puts a size-limited copy into a text view and asks the render manager
 * to render the message with this fragment as delegate. A successful render queues a parsing task
 * whose full HTML is then loaded into the web view, and downloaded images for the same message are
 * swapped in by script. Forwarding writes the full EML text to a temp file in the cache directory
 * and opens compose with it attached.
 */
package io.dallelin.android.fragments;

import static async.Executor.executeOnMainThread;
import static caches.CanaryCoreEMLCache.kEML;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreParsingManager.kParser;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static managers.render.CanaryCoreRenderManager.kRender;
import static shared.CCAnalyticsManager.kAnalytics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import core.webviews.CCWebView;

import io.dallelin.android.databinding.FragmentShowOriginalBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import managers.render.CCRender;
import managers.render.CCRenderDelegate;

import objects.CCComposeData;
import objects.CCNullSafety;
import objects.CCParsingTask;
import objects.attachments.CCAttachment;
import objects.blocks.CCParsingDelegate;

import shared.CCLog;

import webviews.CCHTMLParser;
import webviews.CCWebViewDelegate;

public class ShowOriginalFragment extends CCFragment implements CCRenderDelegate, CCParsingDelegate, CCWebViewDelegate {

    private String mid;
    private String emlData;

    //Outlets
    FragmentShowOriginalBinding outlets;
    /**
     * At most 51,200 characters (50 × 1024) go into the text view; longer text is cut and a marker
     * is appended.
     */
    int maxLength = 50 * 1024;

    //Empty Constructor
    public ShowOriginalFragment(){}

    //Constructor
    public ShowOriginalFragment(String mid){
        this.mid = mid;
        // The EML text is fetched once here; the empty constructor leaves mid and emlData null, so
        // the text view then stays empty.
        this.emlData = kEML().emlForMessageID(mid);
    }

    //Helpers
    private boolean blockRemoteContent(){
        // Remote content is blocked unless the stored preference is true.
        return !kPreferences().boolForKey(KEY_PREFS_REMOTE_CONTENT);
    }
    /**
     * Writes data to a new file in the cache directory, treating null data as an empty file. If
     * creating the file fails, the IOException is printed and null is returned.
     */
    private File createTempFile(String prefix, String suffix, String data){

        //check
        if(data == null){
            data = "";
        }

        //write
        File file = null;
        try{
            file = File.createTempFile(prefix, suffix, getContext().getCacheDir());
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        }catch(IOException e){
            e.printStackTrace();
        }

        //return
        return file;

    }

    //CCRenderDelegate
    @Override
    public void renderDidSucceed(CCRender x) {

        //setup the parsing task
        CCParsingTask task = new CCParsingTask();
        task.mid = this.mid;
        // The chained assignment sets both tracker flags to true.
        task.blockTrackers = task.blockCanaryTrackers = true;
        task.blockRemoteContent = blockRemoteContent();
        task.message = x.msg;
        // The parser reports back through parsingTaskCompleted on this fragment.
        task.parsingDelegate = this;
        task.ignoreInvert = true;
        task.keepOriginal = true;

        // start
        kParser().queueTask(task);

    }
    @Override
    public boolean canPromptForPassword() {
        // This render never prompts for a password.
        return false;
    }
    @Override
    public void renderDidFail(CCRender x, Error error) {
        // Failures are only logged, with a fallback message when the error is null; the web view
        // stays empty.
        CCLog.e("[Render]", error != null ? error.getMessage() : "Failed to show original");
    }

    //CCParsingDelegate
    @Override
    public void parsingTaskCompleted(CCParsingTask task) {
        // Loads the parsed HTML into the web view, where imageAttachmentDidDownload later swaps in
        // images.
        outlets.webview.loadHtml(task.fullHtml);
    }

    //Utils
    @Override
    public void showProgressBarForCanaryCrypt(boolean show) {}
    @Override
    public void hideProgress(){}
    @Override
    public void canShowMoreOption(boolean show) {}

    //Setup
    public String getEmlData(){
        String data = emlData != null ? emlData : "";
        // For example, a 60,000-character message shows its first 51,200 characters followed by
        // the truncation marker.
        return data.length() > maxLength ? data.substring(0, maxLength) + "\n...[Content Truncated Due to Size]..." : data;
    }
    @Override
    public void webViewInvertUpdated(boolean inverted){}

    //CCWebViewDelegate
    @Override
    public void imageAttachmentDidDownload(CCAttachment x, String cid, String path){

        // ignore images of other messages
        if(x.mid != null && !x.mid.equals(this.mid)){
            // Downloads that belong to another message are skipped; a null mid on the attachment
            // passes through.
            CCLog.d("[HTML]", "Image mismatch");
            return;
        }

        //setup
        String url = CCHTMLParser.generateURLForPath(path);

        // javascript
        String javascript = "Array.from(document.getElementsByClassName('" + x.tempKey() + "')).forEach(function(item, index) { item.src=\"" + url + "\"; });";
        // The script runnable holds the web view only weakly, since it may wait in the web view's
        // task queue.
        WeakReference<CCWebView> reference = new WeakReference<>(outlets.webview);
        // When the web view is ready the script is posted once. Otherwise it is both posted now
        // and added to getJsTasks, so it runs again once the page is ready.
        Runnable webRunnable = () -> reference.get().evaluateJavascript(javascript, null);

        //good
        if(outlets.webview.ready){

            //log
            CCLog.d("[HTML]", "Swapping in image");

            //replace src in an immediate fashion
            outlets.webview.post(webRunnable);

        }

        // webview not ready yet
        else{

            //log
            CCLog.d("[HTML]", "Queue image swap since webview isn't ready: " + path);

            //replace src in an immediate fashion
            outlets.webview.post(webRunnable);

            // queue for when the webview is ready
            outlets.webview.getJsTasks().add(webRunnable);

        }

    }

    //Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //setup
        outlets = FragmentShowOriginalBinding.inflate(inflater, container, false);

        //good
        outlets.textView.setText(getEmlData());

        //setup render
        kRender().renderMid(mid, this);

        //listener
        outlets.back.setOnClickListener(view -> {
            // Guards against the fragment no longer being attached to an activity.
            if(getActivity() != null){
                getActivity().onBackPressed();
            }
        });
        outlets.webview.setBackgroundColor(Color.WHITE);
        outlets.forward.setOnClickListener(view -> {
            // The full emlData is written here, not the truncated text, using the prefix canary
            // and the suffix .eml.
            File tempFile = createTempFile("canary", ".eml", emlData);
            executeOnMainThread(() -> {
                CCComposeData composeData = new CCComposeData();
                // The temp file becomes the only attachment of the new compose data.
                composeData.atts = CCNullSafety.newList(new File[]{tempFile});
                kPanes().showComposePaneForDataObject(composeData);
            });
        });

        return outlets.getRoot();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Screens are tracked by the class's simple name.
        kAnalytics().trackScreen(getClass().getSimpleName(), getContext());
    }

}
