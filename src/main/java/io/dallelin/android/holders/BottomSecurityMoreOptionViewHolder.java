/*
 * Shows the revoke or re-authorize option for a secure message's link and flips it on tap. The
 * holder keeps the CCPGPRenderState and message id of the owning ThreadMessageViewHolder. It calls
 * the link manager, toggles the shared isLinkRevoked flag on success, then redraws its own title
 * and the owner's secure tag on the main thread.
 */
package io.dallelin.android.holders;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreEMLCache;

import core.shared.CCColorManagerAndroid;

import io.dallelin.android.databinding.ViewHolderBottomSecurityMoreOptionBinding;
import io.dallelin.android.fragments.blocks.CCSnoozeSuccessBlock;

import managers.CanaryCoreLinkManager;
import managers.render.CCPGPRenderState;

import objects.CCMessage;

public class BottomSecurityMoreOptionViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderBottomSecurityMoreOptionBinding outlets;

    ThreadMessageViewHolder threadMessageViewHolder;
    /**
     * Same object as the owning message holder's render state, so flipping isLinkRevoked here is
     * also visible through that holder.
     */
    CCPGPRenderState pgpRenderState;
    /**
     * Captured once in the constructor, so the holder stays tied to the message that was open when
     * it was built.
     */
    String mid;
    Runnable refresh;

    public BottomSecurityMoreOptionViewHolder(View itemView, ThreadMessageViewHolder threadMessageViewHolder) {
        super(itemView);

        this.threadMessageViewHolder = threadMessageViewHolder;
        this.pgpRenderState = this.threadMessageViewHolder.pgpRenderState;
        this.mid = threadMessageViewHolder.header.mid;

        this.outlets = ViewHolderBottomSecurityMoreOptionBinding.bind(itemView);
    }

    /**
     * status is the revoked state being requested, and authorize receives its negation. Trace:
     * link currently active, isLinkRevoked false; the tap passes status true, so authorize gets
     * false; on success isLinkRevoked becomes true. callback reports only whether the call
     * succeeded.
     */
    public void didPressRevoke(boolean status, CCSnoozeSuccessBlock callback) {

        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(mid);

        CanaryCoreLinkManager.kLinks().authorize(message.session, message.linkObjectId(), !status, (link, error) -> {
            if(error == null && link != null) {

                // Runs only when there is no error and a link object came back; the returned link
                // is recorded against this message id before the local flag flips.
                CanaryCoreLinkManager.kLinks().setMetadata(link, mid);

                pgpRenderState.isLinkRevoked = !pgpRenderState.isLinkRevoked;
                callback.call(true);
            } else {
                callback.call(false);
            }
        });
    }

    public void setRunnableRefresh(Runnable r) {
        this.refresh = r;
    }

    /**
     * true means revoked: the title becomes a blue "Re-Authorize" and the owner's tag reads
     * "Revoked". false gives a red "Revoke" and "Secure Email". The span covers the whole title
     * from 0 to its length.
     */
    public void updateStatusColor(boolean status){
        Spannable spannableString;
        if(status){
            int blueColor = Color.parseColor(CCColorManagerAndroid.BLUE_COLOR);
            spannableString = new SpannableString("Re-Authorize");
            spannableString.setSpan(new ForegroundColorSpan(blueColor), 0, spannableString.length(), 0);
            threadMessageViewHolder.outlets.secureTag.setText("Revoked");
        } else {
            int redColor = Color.parseColor("#FF0000");
            spannableString = new SpannableString("Revoke");
            spannableString.setSpan(new ForegroundColorSpan(redColor), 0, spannableString.length(), 0);
            threadMessageViewHolder.outlets.secureTag.setText("Secure Email");
        }
        this.outlets.textTitle.setText(spannableString);
    }

    public void updatewithItem() {
        this.outlets.textTitle.setVisibility(View.VISIBLE);
        updateStatusColor(pgpRenderState.isLinkRevoked);
        this.outlets.layout.setOnClickListener(click -> {
            // The callback's success value is ignored. The redraw reads isLinkRevoked again, so
            // after a failure the unchanged flag is redrawn. The authorize callback is not assumed
            // to run on the UI thread, so the redraw is posted to the main thread.
            this.didPressRevoke(!pgpRenderState.isLinkRevoked, (status) -> {
                Executor.executeOnMainThread(() -> {
                    this.updateStatusColor(pgpRenderState.isLinkRevoked);
                });
            });
        });
    }
}
