/*
 * Lists signatures or templates by name, with a footer row under each signature, for picking from
 * compose or for opening the signature editor. refresh builds the rows: signatures are sorted by
 * name without regard to case and each is followed by its footer String, while templates come in
 * manager order. In compose a "no signature" or "no template" placeholder comes first. String
 * entries use the footer layout and everything else the name layout. Tapping a row in compose
 * hands the item to the caller's block and goes back; outside compose, tapping a signature opens
 * its editor.
 */
package io.dallelin.android.adapters;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreTemplatesManager.kTemplates;
import static managers.signatures.CanaryCoreSignatureManager.kSignatures;
import static objects.CCNullSafety.newSet;
import static objects.CCNullSafety.nullOrEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.SnippetFooterViewHolder;
import io.dallelin.android.holders.SnippetNameViewHolder;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.blocks.CCSnippetObjectBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import objects.CCSignature;
import objects.CCTemplate;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class SnippetAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    boolean fromCompose;
    boolean isSignature;

    public boolean didAppTemplate = false;

    /**
     * Holds the current rows and diffs each submitted list off the main thread.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);

    /**
     * Receives the picked item in compose: a quoted signature, or a CCTemplate object.
     */
    private CCSnippetObjectBlock snippetObjectBlock;

    /**
     * Any two footers match as the same row. Together with areContentsTheSame returning false for
     * them, a footer is rebound in place rather than removed and inserted again.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if (oldItem instanceof String && newItem instanceof String)
                return true;
            else
                return oldItem.equals(newItem);
        }

        // Signatures compare uuid strictly, but name and HTML through nullOrEquals, so a null
        // value on both sides counts as equal.
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            if (oldItem instanceof CCTemplate && newItem instanceof CCTemplate) {
                CCTemplate oTemplate = (CCTemplate) oldItem;
                CCTemplate nTemplate = (CCTemplate) newItem;
                if (oTemplate.getUuid().equals(nTemplate.getUuid()) && oTemplate.getHtml().equals(nTemplate.getHtml()))
                    return true;
            } else if (oldItem instanceof CCSignature && newItem instanceof CCSignature) {
                CCSignature oSig = (CCSignature) oldItem;
                CCSignature nSig = (CCSignature) newItem;

                if (oSig.uuid.equals(nSig.uuid) && nullOrEquals(oSig.name(), nSig.name()) && nullOrEquals(oSig.getHtml(), nSig.getHtml()))
                    return true;
            } else if (oldItem instanceof String && newItem instanceof String) {
                // Footers are always rebound
                return false;
            }

            return oldItem.equals(newItem);

        }
    };

    /**
     * refresh runs before context is set; it does not use the context.
     */
    public SnippetAdapterV2(Context context, boolean isSignature, boolean fromCompose, CCSnippetObjectBlock snippetObjectBlock) {
        this.fromCompose = fromCompose;

        this.snippetObjectBlock = snippetObjectBlock;

        this.isSignature = isSignature;

        refresh();

        this.context = context;

    }

    /**
     * The new signature has an empty email set. Its editor opens by uuid, and refresh then adds it
     * to the rows.
     */
    public void addNewSignature() {
        CCSignature signature = kSignatures().createNewSignatureForEmails(newSet());

        kPanes().showNewSignatureFragment(signature.uuid);

        refresh();
    }

    public void addNewTemplate() {
        kTemplates().createNewTemplate();

        didAppTemplate = true;

        refresh();
    }

    public Object getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * String entries (footers) get type 1 and everything else gets type 0, which matches the
     * layouts in onCreateViewHolder.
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

        if (holder instanceof SnippetNameViewHolder) {

            SnippetNameViewHolder sh = (SnippetNameViewHolder) holder;

            if (isSignature) {

                CCSignature signature = (CCSignature) mDiffer.getCurrentList().get(position);

                sh.signature = signature;

                sh.updateWithName(signature.name());

                // In compose the "no_signature" placeholder is bound like any other signature, so
                // its quoted() value goes to the block.
                if (fromCompose) {

                    sh.outlets.buttonOverlay.setOnClickListener((view) -> {
                        snippetObjectBlock.call(signature.quoted());
                        kPanes().withCurrentActivity(CCActivity::onBackPressed);
                    });

                } else {

                    // Opens the editor for this signature's uuid; the placeholder exists only in
                    // compose, so it never reaches this branch.
                    sh.outlets.buttonOverlay.setOnClickListener((view) -> {
                        kPanes().showNewSignatureFragment(signature.uuid);
                    });
                }

            } else {

                CCTemplate template = (CCTemplate) mDiffer.getCurrentList().get(position);

                sh.template = template;

                sh.updateWithName(template.templateTitle);

                // Unlike a signature, the template object itself is passed on, not its quoted
                // text. Outside compose template rows get no click handler here.
                if (fromCompose) {

                    sh.outlets.buttonOverlay.setOnClickListener((view) -> {
                        snippetObjectBlock.call(template);
                        kPanes().withCurrentActivity(CCActivity::onBackPressed);
                    });

                }

            }

        } else {

            SnippetFooterViewHolder sh = (SnippetFooterViewHolder) holder;

            if (mDiffer.getCurrentList().get(position) instanceof String) {
                sh.updateWithFooter((String) mDiffer.getCurrentList().get(position));
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_snippet_name, parent, false);
            return new SnippetNameViewHolder(view, isSignature);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_snippet_footer, parent, false);
            return new SnippetFooterViewHolder(view);
        }

    }

    /**
     * Rebuilds the rows as all templates only, with no placeholder and no footers.
     */
    public void performSwipeForRow() {
        ArrayList<CCTemplate> list = kTemplates().allTemplates();
        mDiffer.submitList(list);
    }

    /**
     * For example, signatures named "beta" and "Alpha" in compose give [No Signature, Alpha,
     * footer(Alpha), beta, footer(beta)].
     */
    public void refresh() {
        ArrayList<Object> list = new ArrayList<>();
        if (isSignature) {
            List<CCSignature> signaturesToAdd = kSignatures().allSignatures();

            Collections.sort(signaturesToAdd, (s1, s2) -> {
                return String.CASE_INSENSITIVE_ORDER.compare(s1.name(), s2.name());
            });

            if (fromCompose) {
                // A new placeholder object is built on each refresh and is not saved through the
                // signatures manager.
                CCSignature noSignature = new CCSignature();
                noSignature.setUuid("no_signature");
                noSignature.setName(CCLocalizationManager.STR(LocalStrings.No_Signature));
                list.add(noSignature);
            }

            for (CCSignature signature : signaturesToAdd) {
                list.add(signature);
                list.add(signature.footerForSignature());
            }

        } else {

            if (fromCompose) {
                // A placeholder built here, with a localized title and a fixed uuid, is listed
                // ahead of the stored templates.
                CCTemplate template = new CCTemplate();
                template.setTitle(CCLocalizationManager.STR(LocalStrings.No_Template));
                template.setUuid("no_template");
                // Compose reads the chosen template's attachments, as for any stored template.
                template.attIdToName = new HashMap<>();
                list.add(template);
            }

            list.addAll(kTemplates().allTemplates());

        }

        submitNewList(list);
    }

    /**
     * Once submitted, the list belongs to the differ and must not be changed afterwards.
     */
    public void submitNewList(ArrayList list) {
        mDiffer.submitList(list);
    }

}
