/*
 * Drives the signature editor screen as a RecyclerView whose rows come from refresh: a name field,
 * an HTML editor web view, a section header, an optional "All" toggle, one toggle row per entry
 * from listAllAccountsWithAliases, and a delete row. getItemViewType maps each item to a type from
 * 0 to 4, onCreateViewHolder inflates the matching holder, and onBindViewHolder wires each holder
 * so user edits write directly into the one CCSignature the adapter holds. The editor row receives
 * content through a JavaScript bridge into a pending HTML string, which is copied into the
 * signature only on a focus change, using the shared needsUpdate flag. Toggle rows subscribe to
 * notifications when bound, resync when attached and unsubscribe when detached.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.CCSection;

import com.google.common.io.Resources;

import io.dallelin.android.R;
import io.dallelin.android.fragments.CCFragment;
import io.dallelin.android.fragments.NewSignatureFragment;
import io.dallelin.android.holders.NewSnippetViewHolder;
import io.dallelin.android.holders.SignatureDefaultViewHolder;
import io.dallelin.android.holders.SignatureDeleteViewHolder;
import io.dallelin.android.holders.SignatureNameViewHolder;
import io.dallelin.android.holders.SignatureSectionViewHolder;
import io.dallelin.android.objects.CCEditorToolBarController;
import io.dallelin.android.objects.blocks.CCOnChangeBlock;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import managers.CanaryCoreNotificationService;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCAlias;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCSignature;
import objects.CCTemplate;

import org.apache.commons.io.Charsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import shared.CCLocalizationManager;

public class NewSignatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Identity and content both use equals, so a row is kept only when its item equals an item in
     * the old list; the fixed marker strings match each other across refreshes this way.
     */
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() { @Override public boolean areItemsTheSame(Object oldItem, Object newItem) { return oldItem.equals(newItem); } @Override public boolean areContentsTheSame(Object oldItem, Object newItem) { return oldItem.equals(newItem); } };
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    private Context context;
    private CCEditorToolBarController toolbarController;

    /**
     * Shared by every bound row: the name field, the editor, the toggles and the delete row all
     * read or write this same object.
     */
    private CCSignature signature;
    private CCFragment fragment;
    /**
     * A single flag for the whole adapter, not one per holder. The bridge callback sets it when
     * the web view reports new content, and the focus listener clears it after copying that
     * content into signature.html.
     */
    boolean needsUpdate;

    public NewSignatureAdapter(Context context, CCEditorToolBarController toolbarController, CCSignature signature, CCFragment fragment) {
        super();
        this.context = context;
        this.toolbarController = toolbarController;
        this.signature = signature;
        this.fragment = fragment;
        refresh();
    }

    private void postSwitchStateChangeNotification(String email, boolean selected){
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("mailbox", email);
        userInfo.put("switchState", selected);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange, userInfo);
    }

    /**
     * Wraps the editable HTML of a CCTemplate, or of any other object cast to CCSignature, in a
     * complete page. When editable() is null, the text "Empty Template" or "Empty Signature" is
     * used instead.
     */
    public Document createHtmlDocument(Object object) {

        // Body Content
        String str = "<html><head></head>" +
                "<body>" +
                ( object instanceof CCTemplate ? (String) CCNullSafety.ifNullThenDefault(((CCTemplate) object).editable(), "Empty Template") : (String) CCNullSafety.ifNullThenDefault(((CCSignature) object).editable(), "Empty Signature")) +
                "</body></html>";

        // Build Document
        Document doc = Jsoup.parse(str);
        // The viewport meta makes the page lay out at device width with no initial zoom.
        doc.head().prependChild(new Element("meta").attr("name", "viewport").attr("content", "width=device-width, initial-scale=1.0"));
        // The whole body becomes the editable region with id "text". A fully transparent
        // tap-highlight colour stops taps from flashing.
        doc.body().attr("contenteditable", "true").attr("style", "font-family:Helvetica;-webkit-tap-highlight-color: rgba(0,0,0,0);").attr("id", "text");

        // Inject JS
        URL url_change_notifier_file = Resources.getResource("res/raw/web_view_change_notifier.js");
        // If reading the script fails, the stack trace is printed and the document is returned
        // without the script.
        try {
            String javascript = Resources.toString(url_change_notifier_file, Charsets.UTF_8);
            doc.body().prependChild(new Element("script").html(javascript));
        } catch (IOException exception) { exception.printStackTrace(); }

        return doc;
    }

    @Override
    public int getItemCount() { return mDiffer.getCurrentList().size(); }

    /**
     * Example with two account entries: the list is ["Signature Name", "Signature", section,
     * "All", acct1, acct2, "Delete"], giving types 0, 1, 2, 3, 3, 3, 4. The "All" marker and every
     * account entry fall through to type 3.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        if (mDiffer.getCurrentList().get(position) instanceof String) {
            String object = (String) mDiffer.getCurrentList().get(position);
            if (object.equals("Signature Name")) { return 0; }
            else if (object.equals("Signature")) { return 1; }
            else if (object.equals("Delete")) { return 4; }
        }
        else if (mDiffer.getCurrentList().get(position) instanceof CCSection) {
            return 2;
        }
        return 3;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_signature_name, parent, false);
            return new SignatureNameViewHolder(view);
        }
        else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_new_snippet, parent, false);
            return new NewSnippetViewHolder(view, true, toolbarController);
        }

        else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_signature_section, parent, false);
            return new SignatureSectionViewHolder(view);
        }

        else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_signature_default, parent, false);
            return new SignatureDefaultViewHolder(view, context);
        }

        else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_signature_delete, parent, false);
            return new SignatureDeleteViewHolder(view);
        }
        // Reached only for a type outside 0 to 4, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The name row shows the current name. When the field loses focus, its text is written
        // back, and null or empty text becomes "Untitled".
        if (holder instanceof SignatureNameViewHolder) {
            SignatureNameViewHolder signatureNameViewHolder = (SignatureNameViewHolder) holder;
            signatureNameViewHolder.updateWithName(signature.name());
            // Each bind replaces the focus listener, so a recycled holder writes only into this
            // adapter's signature.
            signatureNameViewHolder.outlets.textField.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    String text = signatureNameViewHolder.outlets.textField.getText().toString();
                    signature.setName(CCNullSafety.nullOrEmpty(text) ? "Untitled" : text);
                }
            });
        }

        else if (holder instanceof NewSnippetViewHolder) {
            NewSnippetViewHolder newSnippetViewHolder = (NewSnippetViewHolder) holder;
            Document doc = createHtmlDocument(signature);
            // Page script calls contentChanged on the object exposed as "Android". The callback
            // only stores the HTML on the holder and raises needsUpdate, and the signature stays
            // unchanged until the next focus change.
            newSnippetViewHolder.outlets.webview.addJavascriptInterface(new WebViewChangeInterface(newSnippetViewHolder.itemView.getContext(), str -> {
                // Unescape angle brackets in the content reported by the web view
                newSnippetViewHolder.html = str.replace("&lt;", "<").replace("&gt;", ">");
                needsUpdate = true;
            }), "Android");

            // Runs on any focus change, whether gained or lost. Example: a pending
            // "<body><script>…</script>Hi</body>" loses its script tags, so only "Hi" is stored
            // and the injected notifier script never reaches signature.html.
            newSnippetViewHolder.outlets.webview.setOnFocusChangeListener((v, hasFocus) -> {
                if (needsUpdate) {
                    Document d = Jsoup.parse(newSnippetViewHolder.html);
                    d.getElementsByTag("script").remove();
                    signature.html = d.body().html();
                    needsUpdate = false;
                }
            });
            // The bridge is registered before this call because a WebView exposes added JavaScript
            // interfaces only to pages loaded after they are added.
            newSnippetViewHolder.updateWithDoc(doc);
        }

        else if (holder instanceof SignatureSectionViewHolder) {
            SignatureSectionViewHolder signatureSectionViewHolder = (SignatureSectionViewHolder) holder;
            signatureSectionViewHolder.updateWithSection("Default Signature for");
        }

        else if (holder instanceof SignatureDefaultViewHolder) {
            // isSelected holds only for the row just before "Delete", and isAll only at position
            // 3, where refresh places "All". With two accounts (size 7), "All" is at 3 and
            // isSelected is at 5. With one account (size 5, no "All"), position 3 is that account,
            // and both flags are true.
            SignatureDefaultViewHolder signatureDefaultViewHolder = (SignatureDefaultViewHolder) holder;
            boolean isSelected = position == getItemCount() - 2;
            boolean isAll = position == 3;
            // A CCSession or CCAlias item binds as that account, and anything else, which here is
            // the "All" marker, binds as the all-accounts row.
            if (mDiffer.getCurrentList().get(position) instanceof CCSession) { signatureDefaultViewHolder.updateWithSession((CCSession) mDiffer.getCurrentList().get(position)); }
            else if (mDiffer.getCurrentList().get(position) instanceof CCAlias) { signatureDefaultViewHolder.updateWithAlias((CCAlias) mDiffer.getCurrentList().get(position)); }
            else { signatureDefaultViewHolder.updateWithAll(); }
            signatureDefaultViewHolder.setupNotifications();
            signatureDefaultViewHolder.updateBackground(isAll, isSelected);
            // The holder's mailbox is compared with the localized "All" string. That row reflects
            // whether the manager counts the signature as covering all accounts, and every other
            // row reflects whether its mailbox is in signature.emails().
            if (signatureDefaultViewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {
                signatureDefaultViewHolder.outlets.switchMaterial.setChecked(CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature));
            }
            else {
                signatureDefaultViewHolder.outlets.switchMaterial.setChecked(signature.emails().contains(signatureDefaultViewHolder.mailbox));
            }
            // The payload differs by row: the All row posts a Boolean for the new switch state,
            // while a single mailbox row posts the Integer 1 or 0 depending on whether the
            // signature now covers all accounts. Observers must accept both types.
            signatureDefaultViewHolder.outlets.switchMaterial.setOnClickListener(v -> {
                if (v != null) {
                    if (signatureDefaultViewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {
                        // CompoundButton toggles itself before calling the click listener, so
                        // isChecked already gives the new state.
                        if (((SwitchCompat) v).isChecked()) {
                            // Turning on All adds every mailbox of every account and alias to the
                            // signature, and turning it off removes all of them, including ones
                            // that were enabled one by one.
                            signature.emails().addAll(CanaryCoreSignatureManager.kSignatures().listMailboxesForAllAccountsAndAliases());
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange, true);
                        } else {
                            signature.emails().removeAll(CanaryCoreSignatureManager.kSignatures().listMailboxesForAllAccountsAndAliases());
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange, false);
                        }
                    }
                    else {
                        if (((SwitchCompat) v).isChecked()) { signature.emails().add(signatureDefaultViewHolder.mailbox); }
                        else { signature.emails().remove(signatureDefaultViewHolder.mailbox); }
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange, CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature) ? 1 : 0);
                    }
                }
            });
        }

        else if (holder instanceof SignatureDeleteViewHolder) {
            // The delete row casts fragment to NewSignatureFragment, so this adapter must be
            // hosted by that fragment for the click to work.
            SignatureDeleteViewHolder signatureDeleteViewHolder = (SignatureDeleteViewHolder) holder;
            signatureDeleteViewHolder.outlets.getRoot().setOnClickListener(v -> {
                // The signature is deleted through the manager, the fragment's signatureCopy is
                // cleared, and only then does the screen go back.
                CanaryCoreSignatureManager.kSignatures().deleteSignature(signature);
                ((NewSignatureFragment) fragment).signatureCopy = null;
                fragment.getActivity().onBackPressed();
            });
        }
    }

    /**
     * Clicks on other rows can change signature.emails() while this row is off screen, for example
     * turning All on or off. So the switch is rechecked against the signature each time the row
     * reattaches.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof SignatureDefaultViewHolder) {
            SignatureDefaultViewHolder signatureDefaultViewHolder = (SignatureDefaultViewHolder) holder;
            if (signatureDefaultViewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {
                signatureDefaultViewHolder.outlets.switchMaterial.setChecked(CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature));
            }
            else {
                signatureDefaultViewHolder.outlets.switchMaterial.setChecked(signature.emails().contains(signatureDefaultViewHolder.mailbox));
            }
            signatureDefaultViewHolder.updateNotifications();
        }
    }

    /**
     * Pairs with the notification setup done at bind time, so detached toggle rows stop receiving
     * notifications.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof SignatureDefaultViewHolder) {
            SignatureDefaultViewHolder signatureDefaultViewHolder = (SignatureDefaultViewHolder) holder;
            signatureDefaultViewHolder.unSetupNotifications();
        }
    }

    /**
     * The order here is what getItemViewType and the position checks in onBindViewHolder rely on.
     * "All" is added only when there is more than one account or alias entry, which keeps it at
     * position 3.
     */
    public void refresh() {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        arrayList.add("Signature Name");
        arrayList.add("Signature");
        arrayList.add(new CCSection("Default Signature for"));
        if (CanaryCoreSignatureManager.kSignatures().listAllAccountsWithAliases().size() > 1) {
            arrayList.add("All");
        }
        arrayList.addAll(CanaryCoreSignatureManager.kSignatures().listAllAccountsWithAliases());
        arrayList.add("Delete");
        // AsyncListDiffer.submitList must be called on the main thread, so the submission is
        // posted there.
        Executor.executeOnMainThread(() -> mDiffer.submitList(arrayList));
    }

    class WebViewChangeInterface {
        Context mContext;
        CCOnChangeBlock changeBlock;
        WebViewChangeInterface(Context c, CCOnChangeBlock onChangeBlock) {
            this.mContext = c;
            this.changeBlock = onChangeBlock;
        }
        /**
         * WebView runs bridge calls on its own background thread, not the UI thread, so
         * changeBlock also runs off the UI thread.
         */
        @JavascriptInterface
        public void contentChanged(String editable) {
            changeBlock.call(editable);
        }
    }
}
