/*
 * Shows a 40dp rounded contact avatar with a 16dp circular badge in its bottom-end corner, holding
 * a 10dp dot tinted by a mailbox's online status. The view registers with the link manager as a
 * status indicator when built and, if needed, again on attach, and it unregisters on detach while
 * clearing its mailbox. updateWithContact stores the contact's mailbox, tells the link manager
 * when that mailbox changed, then recolors the dot and passes the contact on to the avatar.
 * updateStatus hides the badge when the status is unavailable or a thread is selected.
 */
package core.classes.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;

import managers.CanaryCoreLinkManager;

import objects.CCContact;
import objects.CCNullSafety;

import shared.blocks.CCStatusIndicatorView;
import shared.enums.CCOnlineStatusType;

public class CCRoundedImageViewWithStatus
        extends ConstraintLayout implements CCStatusIndicatorView
{
    public CCRoundedImageViewWithStatus(Context context)
    {
        super(context);
        init();
    }

    public CCRoundedImageViewWithStatus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CCRoundedImageViewWithStatus(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Circular avatar image, filled from a contact through updateWithContact.
     */
    public RoundedImageView avatar;
    public ConstraintLayout statusView;
    public ImageView status;
    /**
     * Address whose status the dot shows; it is null after a detach and until the next
     * updateWithContact.
     */
    public String mailbox;

    /**
     * When true, updateStatus hides the badge whatever the mailbox's status is.
     */
    public boolean isThreadSelected;

    public void init()
    {
        avatar = new RoundedImageView(getContext());
        avatar.setId(View.generateViewId());

        // Converts 40dp to whole pixels; at a display density of 2.0 this gives 80px, and the int
        // cast drops any fraction.
        int avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        ConstraintLayout.LayoutParams avatarLayoutParams = new ConstraintLayout.LayoutParams(avatarSize, avatarSize);

        //pinning
        avatarLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        avatarLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

        //color
        Drawable drawable = CCResourceManagerAndroid.getDrawableForID(R.drawable.list_avatar);
        avatar.setBackground(drawable);

        // The avatar is added before the badge, so the badge is drawn on top of it.
        this.addView(avatar, avatarLayoutParams);
        //build ---------------------------------------------------------------------------------
        statusView = new ConstraintLayout(getContext());
        statusView.setId(View.generateViewId());

        int statusViewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ConstraintLayout.LayoutParams statusViewLayoutParams = new ConstraintLayout.LayoutParams(statusViewSize, statusViewSize);

        //pinning
        statusViewLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        statusViewLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        //color
        Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_background_shape);//Get solid color hole for stencil machine
        // The solid circle behind the dot gives it a backing ring where it overlaps the avatar.
        statusView.setBackground(backgroundDrawable);

        status = new ImageView(getContext());

        int statusSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        ConstraintLayout.LayoutParams statusLayoutParams = new ConstraintLayout.LayoutParams(statusSize, statusSize);

        //pinning
        statusLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        // Constraining the dot on all four sides of the badge centers it inside the badge.
        statusLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        statusLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        statusLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        //color
        Drawable statusDrawable = CCResourceManagerAndroid.getDrawableForID(R.drawable.circle_read_shape);
        // The dot starts green, the same tint updateStatus uses for online, until the first status
        // update changes it.
        statusDrawable.setTint(CCColorManagerAndroid.hexToColor("#2ECC40").toArgb());
        status.setImageDrawable(statusDrawable);

        statusView.addView(status, statusLayoutParams);
        // Margins are set on the params the dot was just added with; ConstraintLayout params
        // extend MarginLayoutParams, so the cast holds.
        ViewGroup.MarginLayoutParams statusParams = (ViewGroup.MarginLayoutParams) status.getLayoutParams();
        int statusMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // 3dp on each side plus the 10dp dot gives 3 + 10 + 3 = 16dp, the badge's full size.
        statusParams.setMargins(statusMargins, statusMargins, statusMargins, statusMargins);

        this.addView(statusView, statusViewLayoutParams);
        //With two spaces to stroke
        ViewGroup.MarginLayoutParams statusViewParams = (ViewGroup.MarginLayoutParams) statusView.getLayoutParams();
        int statusViewMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // Only left and top get 2dp; right and bottom stay zero so the badge stays flush with the
        // bottom-end corner.
        statusViewParams.setMargins(statusViewMargins, statusViewMargins, 0, 0);

        //init ----------------------------------------------------------------------------------
        avatar.setVisibility(View.VISIBLE);
        // Registration happens here while mailbox is still null; the link manager learns the
        // mailbox later through statusIndicatorMailboxDidChange.
        CanaryCoreLinkManager.kLinks().registerMailBox(this);
    }

    //CCStatusIndicatorView
    @Override
    public String mailbox()
    {
        return mailbox;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers again after a detach, because onDetachedFromWindow unregistered the view.
        CanaryCoreLinkManager.kLinks().registerMailBoxIfNeeded(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Unregistering and then clearing the mailbox makes the next updateWithContact treat any
        // contact as a change.
        CanaryCoreLinkManager.kLinks().unRegisterMailBox(this);
        mailbox = null;
    }

    @Override
    public void updateStatus()
    {
        // The status is looked up again for each comparison below rather than being stored once.
        if (CanaryCoreLinkManager.kLinks().getStatusForMailBox(mailbox) != CCOnlineStatusType.kStatusUnavailable
                && !isThreadSelected)
        {
            // Grey stays for any available status other than online or away.
            int color = CCColorManagerAndroid.hexToColor("#999999").toArgb();
            if (CanaryCoreLinkManager.kLinks().getStatusForMailBox(mailbox) == CCOnlineStatusType.kStatusOnline)
                color = CCColorManagerAndroid.hexToColor("#2ECC40").toArgb();
            else if (CanaryCoreLinkManager.kLinks().getStatusForMailBox(mailbox) == CCOnlineStatusType.kStatusAway)
                color = CCColorManagerAndroid.hexToColor("#FFDC00").toArgb();

            status.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            // Tints the drawable the dot currently holds, which init set.
            status.getDrawable().setTint(color);
        }
        else
        {
            status.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }
    }

    public void updateWithContact(CCContact contact, Context context)
    {
        // The null-or-empty check runs first, so equals is never called on a null mailbox; a
        // detached view, whose mailbox was cleared, takes this branch.
        if (CCNullSafety.nullOrEmpty(mailbox) || !this.mailbox.equals(contact.mailbox()))//at this time mark sure that we update it
        {
            this.mailbox = contact.mailbox();
            // The link manager is notified only when the mailbox really changed, so updating with
            // the same contact sends no extra notice.
            CanaryCoreLinkManager.kLinks().statusIndicatorMailboxDidChange();
        }

        // The status is refreshed after the mailbox is set, so the dot reflects the new contact.
        this.updateStatus();
        avatar.updateWithContact(contact, context);
    }
}
