/*
 * Renders a snippet's HTML inside the row's web view.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSnippetBinding;

import objects.CCSignature;
import objects.CCTemplate;

import org.jsoup.nodes.Document;

public class SnippetViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSnippetBinding outlets;

    public boolean isSignature;
    public String html;

    public CCSignature signature;
    public CCTemplate  template;

    public SnippetViewHolder(@NonNull View itemView, boolean isSignature) {
        super(itemView);

        this.isSignature = isSignature;

        outlets = ViewHolderSnippetBinding.bind(itemView);
    }

    /**
     * Background set to 0, fully transparent, so the row shows through; the document is serialized
     * from its root element and kept in html, so the exact string loaded can be read back.
     */
    public void updateWithDoc(Document doc) {
        outlets.webview.setBackgroundColor(0);
        html = doc.root().outerHtml();
        outlets.webview.loadHtml(html);
    }
}
