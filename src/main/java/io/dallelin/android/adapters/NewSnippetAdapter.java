/*
 * Lists either signatures or templates in a RecyclerView, chosen once by the isSignature flag.
 * refresh builds the list from the signature or template manager and submits it to an
 * AsyncListDiffer. Signatures are sorted by name, each followed by its footer string, while
 * templates are added as returned. String items render as footer rows and all other items as name
 * rows. In signature mode, tapping a row either hands the quoted signature back and closes the
 * screen (when opened from compose) or opens the signature editor. addNewSignature and
 * addNewTemplate create an item through the managers and then call refresh.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.SnippetFooterViewHolder;
import io.dallelin.android.holders.SnippetNameViewHolder;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.blocks.CCUpdateTemplateBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreTemplatesManager;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCNullSafety;
import objects.CCSignature;
import objects.CCTemplate;

public class NewSnippetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any two Strings count as the same item, so footers are rebound in place instead of being
     * removed and inserted. Their contents never match, so every submit rebinds them. Templates
     * match in content on uuid and html, and signatures on uuid, name and html using nullOrEquals.
     * Otherwise the result falls back to equals.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldObject, Object newObject) {
            if (oldObject instanceof String && newObject instanceof String) { return true; }
            else return oldObject.equals(newObject);
        }
        @Override
        public boolean areContentsTheSame(Object oldObject, Object newObject) {
            if (oldObject instanceof CCTemplate && newObject instanceof CCTemplate) {
                CCTemplate snippet = (CCTemplate) oldObject;
                CCTemplate newSnippet = (CCTemplate) newObject;
                // This branch compares html with equals rather than nullOrEquals, so the old
                // template's html must not be null here.
                if (snippet.uuid.equals(newSnippet.uuid) && (snippet.html.equals(newSnippet.html))) { return true; }
            }
            else if (oldObject instanceof CCSignature && newObject instanceof CCSignature) {
                CCSignature signature = (CCSignature) oldObject;
                CCSignature newSignature = (CCSignature) newObject;
                if (signature.uuid.equals(newSignature.uuid) && (CCNullSafety.nullOrEquals(signature.name(), newSignature.name()) && CCNullSafety.nullOrEquals(signature.html, newSignature.html))) { return true; }
            }
            else if (oldObject instanceof String && newObject instanceof String) { return false; }
            return oldObject.equals(newObject);
        }
    };

    private final AsyncListDiffer mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    private CCUpdateTemplateBlock updateTemplateBlock;
    private Context context;
    /**
     * Set by addNewTemplate and never cleared within this adapter.
     */
    public boolean didAppTemplate;
    boolean fromCompose;
    boolean isSignature;

    public NewSnippetAdapter(Context context, boolean isSignature, boolean fromCompose, CCUpdateTemplateBlock updateTemplateBlock) {
        super();
        this.fromCompose = fromCompose;
        this.updateTemplateBlock = updateTemplateBlock;
        this.isSignature = isSignature;
        // isSignature is assigned before this call because refresh uses it to choose between
        // signatures and templates.
        refresh();
        this.context = context;
    }

    /**
     * The new signature starts with an empty email set, so no mailbox uses it by default. Its
     * editor opens by uuid before the list is refreshed.
     */
    public void addNewSignature(){
        CCSignature signature = CanaryCoreSignatureManager.kSignatures().createNewSignatureForEmails(CCNullSafety.newSet());
        CanaryCorePanesManager.kPanes().showNewSignatureFragment(signature.uuid);
        refresh();
    }

    /**
     * The new template gets a random UUID and starter HTML. It is saved locally and reported to
     * the Firestore manager before the list is refreshed to include it.
     */
    public void addNewTemplate(){
        CCTemplate template = new CCTemplate();
        template.uuid = UUID.randomUUID().toString();
        template.html = "Hi,<br/>";
        CanaryCoreTemplatesManager.kTemplates().saveTemplate(template);
        CanaryCoreFirestoreManager.kFirestore().updatedItem(template);
        didAppTemplate = true;
        refresh();
    }

    /**
     * Returns the raw item at that position, which may be a signature, a template or a footer
     * string.
     */
    public Object getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    @Override
    public int getItemCount() { return mDiffer.getCurrentList().size(); }

    @Override
    public int getItemViewType(int position) {
        if (mDiffer.getCurrentList().get(position) instanceof String) { return 1; }
        else {
            return 0;
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_snippet_name, parent, false);
            return new SnippetNameViewHolder(view, isSignature);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_snippet_footer, parent, false);
            return new SnippetFooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SnippetNameViewHolder) {
            SnippetNameViewHolder snippetNameViewHolder = (SnippetNameViewHolder) holder;
            // In signature mode every non-String item is cast to CCSignature, and in template mode
            // to CCTemplate.
            if (isSignature) {
                CCSignature signature = (CCSignature) mDiffer.getCurrentList().get(position);
                snippetNameViewHolder.signature = signature;
                snippetNameViewHolder.updateWithName(signature.name());
                // From compose, the quoted signature goes to the update block and the current
                // activity is sent back. Otherwise the tap opens the editor for this signature's
                // uuid.
                if (fromCompose) { snippetNameViewHolder.outlets.buttonOverlay.setOnClickListener(v -> { updateTemplateBlock.call(signature.quoted()); CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::onBackPressed); }); }
                else { snippetNameViewHolder.outlets.buttonOverlay.setOnClickListener(v -> { CanaryCorePanesManager.kPanes().showNewSignatureFragment(signature.uuid); }); }
            }
            else {
                // Template rows only store their template on the holder, and no click listener is
                // set here.
                snippetNameViewHolder.template = (CCTemplate) mDiffer.getCurrentList().get(position);
            }
        }
        else {
            SnippetFooterViewHolder snippetFooterViewHolder = (SnippetFooterViewHolder) holder;
            if (mDiffer.getCurrentList().get(position) instanceof String) {
                snippetFooterViewHolder.updateWithFooter((String) mDiffer.getCurrentList().get(position));
            }
        }
    }

    /**
     * Replaces the list with every template as returned by the manager, without the sorting or
     * footers that refresh builds.
     */
    public void performSwipeForRow() {
        ArrayList<CCTemplate> arrayList = CanaryCoreTemplatesManager.kTemplates().allTemplates();
        mDiffer.submitList(arrayList);
    }

    public void refresh() {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        if (isSignature) {
            List<CCSignature> snippets = CanaryCoreSignatureManager.kSignatures().allSignatures();
            // Sorts by name, ignoring case. For example, "beta" and "Alpha" become "Alpha",
            // "beta".
            Collections.sort(snippets, (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.name(), o2.name()));
            for (CCSignature snippet : snippets) {
                arrayList.add(snippet);
                // Each signature is followed by its footer, so signatures sit at even positions
                // and footers at odd ones. Two signatures give four rows.
                arrayList.add(snippet.footerForSignature());
            }
        }
        else {
            arrayList.addAll(CanaryCoreTemplatesManager.kTemplates().allTemplates());
        }
        submitNewList(arrayList);
    }

    /**
     * Unlike NewSignatureAdapter.refresh, there is no thread switch here, so callers must already
     * be on the main thread, as AsyncListDiffer requires.
     */
    public void submitNewList(ArrayList list) {
        mDiffer.submitList(list);
    }
}
