/*
 * Shows a signature or template snippet as HTML in an editor web view. The three-argument
 * constructor also hands that web view to the toolbar controller as its editor, so the controller
 * must be non-null there; the two-argument form leaves the controller unset. updateWithDoc styles
 * the view with a grey colour and a rounded background drawable, then loads the document's full
 * HTML from its root.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderNewSnippetBinding;
import io.dallelin.android.objects.CCEditorToolBarController;

import objects.CCSignature;
import objects.CCTemplate;

import org.jsoup.nodes.Document;

public class NewSnippetViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderNewSnippetBinding outlets;
    public CCSignature signature;
    public CCTemplate template;
    /**
     * Set only by the constructors; in this class it changes no rendering.
     */
    public boolean isSignature;
    public String html;
    private CCEditorToolBarController toolbarController;

    public NewSnippetViewHolder(View itemView, boolean isSignature) {
        super(itemView);
        this.isSignature = isSignature;
        outlets = ViewHolderNewSnippetBinding.bind(itemView);
    }

    public NewSnippetViewHolder(View itemView, boolean isSignature, CCEditorToolBarController toolbarController) {
        super(itemView);
        this.isSignature = isSignature;
        this.toolbarController = toolbarController;

        outlets = ViewHolderNewSnippetBinding.bind(itemView);
        this.toolbarController.setEditor(outlets.webview);
    }

    public void updateWithDoc(Document doc) {
        outlets.webview.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.browser_actions_bg_grey));
        outlets.webview.setBackground(CCResourceManagerAndroid.getDrawableForID(R.drawable.rounded_webview));
        outlets.webview.setHtml(doc.root().outerHtml());
    }
}
