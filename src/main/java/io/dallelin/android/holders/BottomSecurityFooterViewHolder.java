/*
 * Renders the footer row of the bottom security list from a CCFooter's text. Footers that begin
 * with the SecureSend phrase are parsed as HTML with tappable links and tinted with the section
 * colour; any other footer is shown as plain text.
 */
package io.dallelin.android.holders;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderBottomSecurityFooterBinding;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.objects.CCFooter;

public class BottomSecurityFooterViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderBottomSecurityFooterBinding outlets;

    /**
     * Stored from the constructor; no method in this class reads it.
     */
    ComposeFragment composeFragment;

    public BottomSecurityFooterViewHolder(View itemView, ComposeFragment composeFragment) {
        super(itemView);

        this.composeFragment = composeFragment;

        this.outlets = ViewHolderBottomSecurityFooterBinding.bind(itemView);
    }

    public void updatewithItem(CCFooter item) {

        // The prefix test decides the rendering, so a footer must start with exactly "With
        // SecureSend" for its markup to be parsed rather than shown as literal tags.
        if(item.footer.startsWith("With SecureSend")) {
            String finalTextFooter = "<html>"+item.footer+"</html>";
            // LinkMovementMethod is what lets the anchors produced by Html.fromHtml respond to
            // taps instead of rendering as inert styled text.
            this.outlets.textInfo.setMovementMethod(LinkMovementMethod.getInstance());
            this.outlets.textInfo.setText(Html.fromHtml(finalTextFooter));
            this.outlets.textInfo.setTextColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.sectionColor));
            this.outlets.textInfo.setVisibility(View.VISIBLE);
        }else{
            this.outlets.textInfo.setVisibility(View.VISIBLE);
            this.outlets.textInfo.setText(item.footer);
        }
    }
}
