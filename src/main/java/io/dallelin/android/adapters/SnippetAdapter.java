/*
 * Shows either message templates or signatures as rows whose HTML is rendered into a WebView, with
 * String entries shown as section headers. The row list lives in an AsyncListDiffer: refresh
 * builds it from the templates, signatures or accounts managers, and every read goes through the
 * differ's current list. When a row is bound, createHtmlDocument wraps the item's HTML in a full
 * page. Outside compose the page is editable and reports edits through a JavaScript bridge; the
 * adapter then saves them locally and to Firestore when the WebView's focus changes. In compose,
 * tapping a template row hands its quoted HTML to the caller's block and goes back.
 */
package io.dallelin.android.adapters;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreAccountsManager.kAccounts;
import static managers.CanaryCoreFirestoreManager.kFirestore;
import static managers.CanaryCoreTemplatesManager.kTemplates;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_SIG_PER_ACCOUNT;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static managers.signatures.CanaryCoreSignatureManager.kSignatures;
import static objects.CCNullSafety.ifNullThenDefault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import com.google.common.io.Resources;

import io.dallelin.android.R;
import io.dallelin.android.holders.SectionViewHolder;
import io.dallelin.android.holders.SnippetViewHolder;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.blocks.CCOnChangeBlock;
import io.dallelin.android.objects.blocks.CCUpdateTemplateBlock;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import objects.CCSignature;
import objects.CCTemplate;

import org.apache.commons.io.Charsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SnippetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;

    /**
     * True for the compose picker, where rows are read-only and tapping inserts them; false makes
     * rows editable in place.
     */
    boolean fromCompose;
    /**
     * Fixed at construction; decides which manager refresh reads and whether bound items are cast
     * to CCSignature or CCTemplate.
     */
    boolean isSignature;

    /**
     * Set by addNewTemplate; nothing in this adapter reads it.
     */
    public boolean didAppTemplate = false;

    /**
     * One flag for the whole adapter, not per row: any row's change callback sets it, and
     * whichever focus listener fires next saves and clears it.
     */
    boolean needsUpdate;

    /**
     * Diffs each new list against the current one off the main thread and then dispatches the row
     * updates to this adapter.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);

    CCUpdateTemplateBlock updateTemplateBlock;

    /**
     * Items count as the same row only when equals holds, so a fresh object that is not equal to
     * an old one is treated as a removal plus an insertion.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        // A template pair or a signature pair with equal uuid and equal html is unchanged; any
        // other pair falls back to equals.
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            if (oldItem instanceof CCTemplate && newItem instanceof CCTemplate) {
                CCTemplate oTemplate = (CCTemplate) oldItem;
                CCTemplate nTemplate = (CCTemplate) newItem;
                if (oTemplate.uuid.equals(nTemplate.uuid) && oTemplate.html.equals(nTemplate.html))
                    return true;
            } else if (oldItem instanceof CCSignature && newItem instanceof CCSignature) {
                CCSignature oSig = (CCSignature) oldItem;
                CCSignature nSig = (CCSignature) newItem;

                if (oSig.uuid.equals(nSig.uuid) && oSig.html.equals(nSig.html))
                    return true;
            }

            return oldItem.equals(newItem);

        }
    };

    /**
     * Only templates are loaded here; a signature adapter stays empty until refresh is called.
     */
    public SnippetAdapter(Context context, boolean isSignature, boolean fromCompose, CCUpdateTemplateBlock updateTemplateBlock) {
        this.fromCompose = fromCompose;

        this.updateTemplateBlock = updateTemplateBlock;

        this.isSignature = isSignature;

        if (!isSignature) {
            mDiffer.submitList(kTemplates().allTemplates());
        }

        this.context = context;
    }

    /**
     * The new template is created through the manager, and refresh rebuilds the row list from it.
     */
    public void addNewTemplate() {
        kTemplates().createNewTemplate();

        didAppTemplate = true;

        refresh();
    }

    /**
     * A null editable() body becomes the text "Empty Template"; any item that is not a CCTemplate
     * is cast to CCSignature. The viewport meta tag makes the page lay out at the device width.
     */
    public Document createHtmlDocument(Object item) {

        String htmlStuff = "<html><head></head><body>";

        if (item instanceof CCTemplate) {
            htmlStuff += ifNullThenDefault((((CCTemplate) item).editable()), "Empty Template");
        } else {
            htmlStuff += ifNullThenDefault((((CCSignature) item).editable()), "Empty Template");
        }

        htmlStuff += "</body></html>";

        Document doc = Jsoup.parse(htmlStuff);

        Element headTag = new Element("meta").attr("name", "viewport").attr("content", "width=device-width, initial-scale=1.0");

        doc.head().prependChild(headTag);

        // In compose the body is left non-editable and no script is added, because rows are only
        // tapped, never edited.
        if (fromCompose) {
            doc.body().attr("style", "font-family:Helvetica;-webkit-tap-highlight-color: rgba(0,0,0,0);").attr("id", "text");
        } else {

            doc.body().attr("contenteditable", "true").attr("style", "font-family:Helvetica;-webkit-tap-highlight-color: rgba(0,0,0,0);").attr("id", "text");

            // Inject the script that reports content changes back to the app
            URL url = Resources.getResource("res/raw/web_view_change_notifier.js");

            // If the resource cannot be read, the trace is printed and the page is returned
            // without the notifier script, so its edits are not reported back.
            try {
                String text = Resources.toString(url, Charsets.UTF_8);

                Element newScript = new Element("script").html(text);

                doc.body().prependChild(newScript);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return doc;

    }

    public Object getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * Must agree with onCreateViewHolder: String entries get type 1 (section layout), and every
     * other entry gets type 0 (snippet layout).
     */
    @Override
    public int getItemViewType(int position) {

        if (mDiffer.getCurrentList().get(position) instanceof String)
            return 1;
        else
            return 0;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SnippetViewHolder) {

            SnippetViewHolder sh = (SnippetViewHolder) holder;

            if (isSignature) {

                CCSignature signature = (CCSignature) mDiffer.getCurrentList().get(position);

                Document doc = createHtmlDocument(signature);

                // The bridge is exposed to the page's JavaScript under the name "Android". Its
                // callback writes into this holder, not into the signature, so nothing is saved
                // until focus changes.
                sh.outlets.webview.addJavascriptInterface(new WebViewChangeInterface(context, (html) -> {
                    // The reported HTML carries escaped angle brackets; "&lt;b&gt;" becomes "<b>"
                    // so real tags are stored.
                    sh.html = html.replace("&lt;", "<").replace("&gt;", ">");
                    needsUpdate = true;
                }), "Android");

                // Runs on focus gain or loss alike. The script tags are stripped so that the
                // injected notifier is not saved into the signature's HTML.
                sh.outlets.webview.setOnFocusChangeListener((view, b) -> {
                    if (needsUpdate) {
                        CCSignature signatureToSave = sh.signature;
                        Document parsedDocument = Jsoup.parse(sh.html);
                        parsedDocument.getElementsByTag("script").remove();
                        signatureToSave.html = parsedDocument.body().html();
                        kSignatures().saveSignature(signatureToSave);
                        kFirestore().updatedItem(signatureToSave);
                        needsUpdate = false;
                    }
                });

                // The focus listener reads sh.signature when it fires, so a recycled holder saves
                // the item it is bound to at that time.
                sh.signature = signature;

                sh.updateWithDoc(doc);

            } else {

                CCTemplate template = (CCTemplate) mDiffer.getCurrentList().get(position);

                Document doc = createHtmlDocument(template);

                // The compose picker gets no bridge or focus listener, so its templates can't be
                // edited or saved from here.
                if (!fromCompose) {

                    sh.outlets.webview.addJavascriptInterface(new WebViewChangeInterface(context, (html) -> {
                        sh.html = html.replace("&lt;", "<").replace("&gt;", ">");
                        needsUpdate = true;
                    }), "Android");

                    sh.outlets.webview.setOnFocusChangeListener((view, b) -> {
                        if (needsUpdate) {
                            CCTemplate tempToSave = sh.template;
                            Document parsedDocument = Jsoup.parse(sh.html);
                            parsedDocument.getElementsByTag("script").remove();
                            tempToSave.html = parsedDocument.body().html();
                            kTemplates().saveTemplate(tempToSave);
                            kFirestore().updatedItem(tempToSave);
                            needsUpdate = false;
                        }
                    });

                } else {

                    // The caller receives template.quoted(), and the back press then closes the
                    // picker.
                    sh.outlets.webViewOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SnippetAdapter.this.updateTemplateBlock.call(template.quoted());
                            kPanes().withCurrentActivity(CCActivity::onBackPressed);
                        }
                    });

                }

                sh.template = template;

                sh.updateWithDoc(doc);

            }

        } else {

            // Only String entries reach this branch, because of getItemViewType.
            SectionViewHolder sh = (SectionViewHolder) holder;

            if (mDiffer.getCurrentList().get(position) instanceof Integer) {
                sh.updateWithSection(new CCSection((int)mDiffer.getCurrentList().get(position)));
            } else {
                sh.updateWithSection(new CCSection((String) mDiffer.getCurrentList().get(position)));
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_snippet, parent, false);
            return new SnippetViewHolder(view, isSignature);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section, parent, false);
            return new SectionViewHolder(view);
        }

    }

    /**
     * Replaces the rows with all templates, whatever isSignature is set to.
     */
    public void performSwipeForRow() {
        ArrayList<CCTemplate> list = kTemplates().allTemplates();
        mDiffer.submitList(list);
    }

    /**
     * With a signature per account, each enabled account adds its display name as a header
     * followed by its used signature; two accounts give [nameA, sigA, nameB, sigB]. Otherwise one
     * signature is looked up, using KEY_PREFS_SIG_PER_ACCOUNT as its id.
     */
    public void refresh() {
        ArrayList<Object> list = new ArrayList<>();
        if (!isSignature) {
            list.addAll(kTemplates().allTemplates());
        } else {
            if (kPreferences().boolForKey(KEY_PREFS_SIG_PER_ACCOUNT)) {
                kAccounts().enabledAccounts().forEach(session -> {

                    list.add(session.displayName);
                    list.add(session.usedSignature());

                });
            } else {
                list.add(kSignatures().signatureForId(KEY_PREFS_SIG_PER_ACCOUNT));
            }

        }

        submitNewList(list);
    }

    /**
     * Once submitted, the list belongs to the differ and must not be changed afterwards.
     */
    public void submitNewList(ArrayList list) {
        mDiffer.submitList(list);
    }

    /**
     * Bridge object that the page script calls; it forwards each reported HTML string to the block
     * it was built with.
     */
    class WebViewChangeInterface {

        Context mContext;
        CCTemplate template;
        CCOnChangeBlock changeBlock;

        WebViewChangeInterface(Context c, CCOnChangeBlock block) {
            mContext = c;
            changeBlock = block;
        }

        /**
         * The annotation is what lets page JavaScript call this method. Calls arrive on the
         * WebView's bridge thread, not on the main thread.
         */
        @JavascriptInterface
        public void contentChanged(String data) {
            changeBlock.call(data);
        }

    }

}
