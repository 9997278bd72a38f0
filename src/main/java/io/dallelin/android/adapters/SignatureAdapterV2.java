/*
 * Builds the edit screen for one signature as a RecyclerView of mixed rows. The rows are a name
 * field, an HTML editor, a section header, one default-mailbox switch row per account or alias
 * (plus an "All" row when there is more than one), and a delete row. refresh builds the row list,
 * and the type of each entry (a marker string, a CCSection or any other object) decides its view
 * type. The list is submitted to an AsyncListDiffer on the main thread. Edits write straight into
 * the shared CCSignature: the name on focus loss, the HTML on the web view's focus change, and the
 * mailbox set through switches, which also post switch-state notifications. Switch rows subscribe
 * to notifications while attached to the window and unsubscribe when detached.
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
import io.dallelin.android.fragments.SignatureFragmentV2;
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

public class SignatureAdapterV2 extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //-------------------------------------------------
    // region DiffUtil Stuff
    //-------------------------------------------------

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            // Rows are matched by equals, which for the marker strings means equal text.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull  Object newItem) {

            // Same test as identity, so rows are only ever inserted, removed or moved, never
            // reported changed.
            return oldItem.equals(newItem);
        }

    };

    /**
     * Holds the row list; getItemViewType and onBindViewHolder both index into its current list.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    //endregion

    //-------------------------------------------------
    // region vars
    //-------------------------------------------------

    private Context context;
    /**
     * Passed to each NewSnippetViewHolder to drive the editor's toolbar.
     */
    private CCEditorToolBarController toolbarController;
    /**
     * The signature being edited; every row reads from it and writes into it directly.
     */
    private CCSignature signature;
    /**
     * Used to leave the screen after deleting; the delete handler casts it to SignatureFragmentV2.
     */
    private CCFragment fragment;

    //endregion

    //-------------------------------------------------
    // region Init and misc
    //-------------------------------------------------

    public SignatureAdapterV2(Context context, CCEditorToolBarController controller, CCSignature signature, CCFragment fragment) {

        this.context = context;
        this.toolbarController = controller;
        this.signature = signature;
        // Fields are set before refresh, which posts the list submission to the main thread.
        this.fragment = fragment;

        //--------------
        // do initial refresh

        this.refresh();
    }

    /**
     * Wraps a mailbox and its switch state into a map payload for the switch-state notification.
     */
    private void postSwitchStateChangeNotification(String mailbox,boolean state) {

        HashMap notifyEntry = new HashMap();
        notifyEntry.put("mailbox", mailbox);
        notifyEntry.put("switchState", state);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange,notifyEntry);
    }

    //endregion

    //-------------------------------------------------
    // region Make Document
    //-------------------------------------------------

    public Document createHtmlDocument(Object object) {

        // Wraps the stored editable HTML in a minimal page so that Jsoup parses it as a body; a
        // null template body becomes the text "Empty Template", and a null signature body becomes
        // "Empty Signature".
        String htmlString = "<html><head></head><body>";
        String htmlBody = "";

        // Any object that is not a CCTemplate is cast to CCSignature, so other types throw
        // ClassCastException.
        if (object instanceof CCTemplate) {
            CCTemplate template = (CCTemplate)object;
            htmlBody = (String)CCNullSafety.ifNullThenDefault(template.editable(),"Empty Template");
        } else {
            CCSignature signature = (CCSignature)object;
            htmlBody = (String)CCNullSafety.ifNullThenDefault(signature.editable(),"Empty Signature");
        }

        htmlString += htmlBody;
        htmlString += "</body></html>";

        Document document = Jsoup.parse(htmlString);

        //--------------
        // Sets up the viewport meta tag in the head

        Element header = new Element("meta");
        header.attr("name","viewport");
        header.attr("content", "width=device-width, initial-scale=1.0");
        // Prepended so the viewport tag comes first in head and the page scales to the device
        // width.
        document.head().prependChild(header);

        //--------------
        // The Body

        document.body().attr("contenteditable","true");
        document.body().attr("style","font-family:Helvetica;-webkit-tap-highlight-color: rgba(0,0,0,0);");
        document.body().attr("id", "text");

        //-----------------
        // The JS file to get change notifications

        URL url= Resources.getResource("res/raw/web_view_change_notifier.js");

        try {

            // The notifier script is read from the classpath as UTF-8 and inlined at the top of
            // body; if reading fails, the stack trace is printed and the document is returned
            // without the script.
            String fileContent = Resources.toString(url, Charsets.UTF_8);
            Element script = new Element("script").html(fileContent);
            document.body().prependChild(script);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return document;
    }

    //endregion

    //-------------------------------------------------
    // region Adapter contracts
    //-------------------------------------------------

    @Override
    public int getItemCount() {

        return mDiffer.getCurrentList().size();
    }

    /** Gets the view type for this item
     *
     * @param position position
     * @return type
     */
    @Override
    public int getItemViewType(int position) {
        // The value from super is discarded; the type comes only from the checks below.
        super.getItemViewType(position);

        // Mapping: "Signature Name" gives 0, "Signature" gives 1, a CCSection gives 2, "Delete"
        // gives 4, and anything else gives 3.
        Object object = mDiffer.getCurrentList().get(position);

        if (object instanceof String) {

            if (((String) object).equals("Signature Name")) {

                return 0;

            } else if (((String) object).equals("Signature")) {

                return 1;

            } else if (((String) object).equals("Delete")) {

                return 4;
            }

        } else if (object instanceof CCSection) {

            return 2;
        }

        // Reached for sessions, aliases and the "All" string, which match none of the marker
        // texts, so they all become switch rows.
        return 3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //----------------
        // create view holder

        if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_signature_name, parent, false);

            return new SignatureNameViewHolder(view);

        } else if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_new_snippet, parent, false);

            // The editor row gets the shared toolbar controller so toolbar actions apply to this
            // web view.
            return new NewSnippetViewHolder(view, true, toolbarController);

        } else if (viewType == 2) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_signature_section, parent, false);

            return new SignatureSectionViewHolder(view);

        } else if (viewType == 3) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_signature_default, parent, false);

            // Switch rows get the context as well.
            return new SignatureDefaultViewHolder(view,context);

        } else if (viewType == 4) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_signature_delete, parent, false);

            return new SignatureDeleteViewHolder(view);
        }

        // Only reached for a type outside 0 to 4, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //---------------
        // Bind to data

        if (holder instanceof SignatureNameViewHolder) {

            SignatureNameViewHolder viewHolder = (SignatureNameViewHolder) holder;

            // The field starts with the signature's current name on every bind.
            viewHolder.updateWithName(this.signature.name());

            viewHolder.outlets.textField.setOnFocusChangeListener((v1, v2)-> {

                // The name is saved only when the field loses focus, and null or empty text is
                // stored as "Untitled".
                if (!v2) {
                    String updatedName = viewHolder.outlets.textField.getText().toString();

                    if (CCNullSafety.nullOrEmpty(updatedName)) {
                        updatedName = "Untitled";
                    }

                    signature.setName(updatedName);
                }
            });

        } else if (holder instanceof NewSnippetViewHolder) {

            NewSnippetViewHolder viewHolder = (NewSnippetViewHolder) holder;
            // A fresh document is built from the signature's editable content on each bind.
            Document document = createHtmlDocument(signature);

            viewHolder.outlets.webview.setOnFocusChangeListener((View v,boolean hasFocus)-> {
                // On any focus change, gained or lost, the web view's HTML is reparsed, script
                // elements (including the inlined notifier) are removed, and the body's inner HTML
                // is stored into signature.html.
                Document updatedDocument = Jsoup.parse(viewHolder.outlets.webview.getHtml());
                updatedDocument.getElementsByTag("script").remove();
                signature.html = updatedDocument.body().html();
            });
            // Loaded after the listener is attached, so the editor shows the freshly built
            // document.
            viewHolder.updateWithDoc(document);

        } else if (holder instanceof SignatureSectionViewHolder) {

            ((SignatureSectionViewHolder) holder).updateWithSection("Default Signature for");

        } else if (holder instanceof SignatureDefaultViewHolder) {

            SignatureDefaultViewHolder viewHolder = (SignatureDefaultViewHolder) holder;

            // Delete is always last, so the last switch row sits at index count minus 2; with 8
            // rows (indexes 0 to 7), isLast is true at 6.
            boolean isLast = (position == ((getItemCount() -1) -1)); // -1 because second to last
            // Index 3 is the first row after the name, editor and section header.
            boolean isFirst = (position == 3);

            //-------------
            // Set to All or to the alias

            if (mDiffer.getCurrentList().get(position) instanceof CCSession) {

                // The row is filled from whichever kind of entry it holds: a session or an alias.
                viewHolder.updateWithSession((CCSession) mDiffer.getCurrentList().get(position));

            } else if (mDiffer.getCurrentList().get(position) instanceof CCAlias) {

                viewHolder.updateWithAlias((CCAlias) mDiffer.getCurrentList().get(position));

            } else {

                // Any other entry, in practice the "All" string, gives the combined row.
                viewHolder.updateWithAll();
            }


            viewHolder.setupNotifications();
            // First and last flags let the holder round the ends of the group of switch rows.
            viewHolder.updateBackground(isFirst,isLast);


            //--------------
            // Set the switch to checked if the signature is used for this mailbox

            if (viewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {

                // The "All" row is checked when the manager reports that the signature covers
                // every account; any other row is checked when the signature's emails contain its
                // mailbox.
                viewHolder.outlets.switchMaterial.setChecked(CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature));

            } else {

                viewHolder.outlets.switchMaterial.setChecked(signature.emails().contains(viewHolder.mailbox));
            }

            //-------------
            // Get call back when switch is flip

            viewHolder.outlets.switchMaterial.setOnClickListener((view)-> {

                //--------------
                // Do nothing if it is null

                if (view == null) {
                    return;
                }

                if (viewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {

                    if (((SwitchCompat)view).isChecked()) {

                        // Turning "All" on adds every mailbox of all accounts and aliases, turning
                        // it off removes them all, and the new state is posted as a Boolean.
                        signature.emails().addAll(CanaryCoreSignatureManager.kSignatures().listMailboxesForAllAccountsAndAliases());
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange,true);

                    } else {

                        signature.emails().removeAll(CanaryCoreSignatureManager.kSignatures().listMailboxesForAllAccountsAndAliases());
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange,false);
                    }

                } else {

                    if (((SwitchCompat)view).isChecked()) {

                        // A single row only adds or removes its own mailbox.
                        signature.emails().add(viewHolder.mailbox);

                    } else {

                        signature.emails().remove(viewHolder.mailbox);
                    }

                    // Posts 1 or 0 as an Integer, depending on whether the signature now covers
                    // all accounts, so receivers see either a Boolean or an Integer payload.
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwitchStateChange,
                            CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature) ? 1 : 0);
                }
            });

        } else if (holder instanceof SignatureDeleteViewHolder) {

            SignatureDeleteViewHolder viewHolder = (SignatureDeleteViewHolder) holder;
            viewHolder.outlets.getRoot().setOnClickListener((view) -> {

                // Removes the signature through the manager, clears the fragment's signatureCopy
                // and then goes back, so the fragment must be a SignatureFragmentV2.
                CanaryCoreSignatureManager.kSignatures().deleteSignature(signature);
                ((SignatureFragmentV2) fragment).signatureCopy = null;
                fragment.getActivity().onBackPressed();
            });
        }
    }



    /**
     * The switch state is re-read on attach because toggling the "All" row can change a row's
     * mailbox while that row is off screen.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        //----------------
        // Reset for recycling

        if(holder instanceof SignatureDefaultViewHolder) {

            SignatureDefaultViewHolder viewHolder = (SignatureDefaultViewHolder) holder;

            if (viewHolder.mailbox.equals(CCLocalizationManager.STR(R.string.All))) {

                viewHolder.outlets.switchMaterial.setChecked(CanaryCoreSignatureManager.kSignatures().isSignatureForAllAccounts(signature));
            } else {

                viewHolder.outlets.switchMaterial.setChecked(signature.emails().contains(viewHolder.mailbox));
            }

            // Refreshes the holder's notification subscriptions each time it returns to the
            // window.
            viewHolder.updateNotifications();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof  SignatureDefaultViewHolder) {

            SignatureDefaultViewHolder viewHolder = (SignatureDefaultViewHolder) holder;
            // Pairs with the setup done in bind and on attach, so detached rows do not react to
            // notifications.
            viewHolder.unSetupNotifications();
        }
    }

    //endregion

    //-------------------------------------------------
    // region Refresh Data
    //-------------------------------------------------

    /** Refresh signature rows
     *
     */
    public void refresh() {

        //---------------
        // Set rows

        ArrayList list = new ArrayList();

        // signature name
        list.add("Signature Name");
        // signature
        list.add("Signature");
        // section
        list.add(new CCSection("Default Signature for"));

        //----------------
        // add all if there is more than one account or alias

        if (CanaryCoreSignatureManager.kSignatures().listAllAccountsWithAliases().size() > 1) {

            // The "All" row appears only for more than one account or alias; with one account and
            // no alias the rows are name, editor, header, that account and Delete.
            list.add("All");
        }

        // One switch row per account or alias, in the order the manager returns them.
        list.addAll(CanaryCoreSignatureManager.kSignatures().listAllAccountsWithAliases());
        list.add("Delete");

        // The list is built on the calling thread, but it is handed to the differ on the main
        // thread.
        Executor.executeOnMainThread(() -> mDiffer.submitList(list));
    }

    //endregion

    class WebViewChangeInterface {
        Context mContext;
        /**
         * Receives every HTML string the page reports through contentChanged.
         */
        CCOnChangeBlock changeBlock;

        /** Instantiate the interface and set the context
         *
         */
        WebViewChangeInterface(Context c, CCOnChangeBlock block) {

            this.mContext = c;
            // The block is stored as given and called on each content change.
            this.changeBlock = block;
        }

        @JavascriptInterface
        public void contentChanged(String html) {

            changeBlock.call(html);
        }
    }
}
