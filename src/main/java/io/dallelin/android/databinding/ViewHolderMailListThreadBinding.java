/*
 * Wraps the view_holder_mail_list_thread row layout in a holder that exposes eighteen child views
 * as public final fields. inflate creates the view tree, optionally attaches it to a parent, and
 * passes the root to bind. bind searches the root for each child id in a fixed order, and on the
 * first miss it leaves the labeled block and throws with the missing id's resource name. When all
 * lookups succeed, the views go into the private constructor and never change after that.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.CCRoundedImageViewWithStatus;
import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

/**
 * Holds references only; callers read the public fields to fill in the row, and the instance does
 * not track or refresh what the views show.
 */
public final class ViewHolderMailListThreadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout accountColor;

  @NonNull
  public final ConstraintLayout avatarView;

  @NonNull
  public final CCRoundedImageViewWithStatus avatarViewWithStatus;

  @NonNull
  public final MaterialTextView desc;

  @NonNull
  public final ImageView indicatorImagePrimary;

  @NonNull
  public final ImageView indicatorImageSecondary;

  @NonNull
  public final MaterialTextView metadataButton;

  @NonNull
  public final ImageView metadataImage;

  @NonNull
  public final MaterialTextView metadataTitle;

  @NonNull
  public final ConstraintLayout msgCntView;

  @NonNull
  public final MaterialTextView msgCount;

  @NonNull
  public final RecyclerView readBy;

  @NonNull
  public final ConstraintLayout readByView;

  @NonNull
  public final ImageView replyForwardIndicator;

  @NonNull
  public final RoundedImageView selectedAvatar;

  @NonNull
  public final MaterialTextView subject;

  @NonNull
  public final MaterialTextView timestamp;

  @NonNull
  public final MaterialTextView title;

  /**
   * bind passes the eighteen children by position, matching this parameter order; several share a
   * type, such as the MaterialTextView and ImageView groups, so swapping two arguments would
   * compile and quietly bind the wrong views.
   */
  private ViewHolderMailListThreadBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout accountColor, @NonNull ConstraintLayout avatarView,
      @NonNull CCRoundedImageViewWithStatus avatarViewWithStatus, @NonNull MaterialTextView desc,
      @NonNull ImageView indicatorImagePrimary, @NonNull ImageView indicatorImageSecondary,
      @NonNull MaterialTextView metadataButton, @NonNull ImageView metadataImage,
      @NonNull MaterialTextView metadataTitle, @NonNull ConstraintLayout msgCntView,
      @NonNull MaterialTextView msgCount, @NonNull RecyclerView readBy,
      @NonNull ConstraintLayout readByView, @NonNull ImageView replyForwardIndicator,
      @NonNull RoundedImageView selectedAvatar, @NonNull MaterialTextView subject,
      @NonNull MaterialTextView timestamp, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.accountColor = accountColor;
    this.avatarView = avatarView;
    this.avatarViewWithStatus = avatarViewWithStatus;
    this.desc = desc;
    this.indicatorImagePrimary = indicatorImagePrimary;
    this.indicatorImageSecondary = indicatorImageSecondary;
    this.metadataButton = metadataButton;
    this.metadataImage = metadataImage;
    this.metadataTitle = metadataTitle;
    this.msgCntView = msgCntView;
    this.msgCount = msgCount;
    this.readBy = readBy;
    this.readByView = readByView;
    this.replyForwardIndicator = replyForwardIndicator;
    this.selectedAvatar = selectedAvatar;
    this.subject = subject;
    this.timestamp = timestamp;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot build layout parameters for the root, so layout_width and
   * layout_height on the layout's root element are not applied at this point.
   */
  @NonNull
  public static ViewHolderMailListThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderMailListThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout parameters only; attaching is decided below, and
    // attachToParent true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.view_holder_mail_list_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderMailListThreadBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    // Each lookup assigns the found view to a local of its declared type and, if null, records the
    // id and breaks out. Example: a layout missing both desc and title stops at desc, the fourth
    // check, and the message names desc; title is never searched.
    missingId: {
      ConstraintLayout accountColor = ViewBindings.findChildViewById(rootView, R.id.account_color);
      if (accountColor == null) {
        id = R.id.account_color;
        break missingId;
      }
      ConstraintLayout avatarView = ViewBindings.findChildViewById(rootView, R.id.avatar_view);
      if (avatarView == null) {
        id = R.id.avatar_view;
        break missingId;
      }
      // findChildViewById is generic, so the result is cast to CCRoundedImageViewWithStatus on
      // assignment; if the view with this id is a different class, this line throws
      // ClassCastException instead of reaching the null check.
      CCRoundedImageViewWithStatus avatarViewWithStatus = ViewBindings.findChildViewById(rootView,
          R.id.avatar_view_with_status);
      if (avatarViewWithStatus == null) {
        id = R.id.avatar_view_with_status;
        break missingId;
      }
      MaterialTextView desc = ViewBindings.findChildViewById(rootView, R.id.desc);
      if (desc == null) {
        id = R.id.desc;
        break missingId;
      }
      ImageView indicatorImagePrimary = ViewBindings.findChildViewById(rootView,
          R.id.indicator_image_primary);
      if (indicatorImagePrimary == null) {
        id = R.id.indicator_image_primary;
        break missingId;
      }
      ImageView indicatorImageSecondary = ViewBindings.findChildViewById(rootView,
          R.id.indicator_image_secondary);
      if (indicatorImageSecondary == null) {
        id = R.id.indicator_image_secondary;
        break missingId;
      }
      // metadataButton is looked up as a MaterialTextView, not a button class, so the layout
      // element with this id must be a MaterialTextView or a subclass.
      MaterialTextView metadataButton = ViewBindings.findChildViewById(rootView, R.id.metadataButton);
      if (metadataButton == null) {
        id = R.id.metadataButton;
        break missingId;
      }
      ImageView metadataImage = ViewBindings.findChildViewById(rootView, R.id.metadataImage);
      if (metadataImage == null) {
        id = R.id.metadataImage;
        break missingId;
      }
      MaterialTextView metadataTitle = ViewBindings.findChildViewById(rootView, R.id.metadataTitle);
      if (metadataTitle == null) {
        id = R.id.metadataTitle;
        break missingId;
      }
      // msgCntView and msgCount are distinct ids: the first is a ConstraintLayout container, the
      // second a MaterialTextView, and each is checked separately.
      ConstraintLayout msgCntView = ViewBindings.findChildViewById(rootView, R.id.msgCntView);
      if (msgCntView == null) {
        id = R.id.msgCntView;
        break missingId;
      }
      MaterialTextView msgCount = ViewBindings.findChildViewById(rootView, R.id.msg_count);
      if (msgCount == null) {
        id = R.id.msg_count;
        break missingId;
      }
      RecyclerView readBy = ViewBindings.findChildViewById(rootView, R.id.readBy);
      if (readBy == null) {
        id = R.id.readBy;
        break missingId;
      }
      ConstraintLayout readByView = ViewBindings.findChildViewById(rootView, R.id.readByView);
      if (readByView == null) {
        id = R.id.readByView;
        break missingId;
      }
      ImageView replyForwardIndicator = ViewBindings.findChildViewById(rootView,
          R.id.reply_forward_indicator);
      if (replyForwardIndicator == null) {
        id = R.id.reply_forward_indicator;
        break missingId;
      }
      RoundedImageView selectedAvatar = ViewBindings.findChildViewById(rootView, R.id.selected_avatar);
      if (selectedAvatar == null) {
        id = R.id.selected_avatar;
        break missingId;
      }
      MaterialTextView subject = ViewBindings.findChildViewById(rootView, R.id.subject);
      if (subject == null) {
        id = R.id.subject;
        break missingId;
      }
      MaterialTextView timestamp = ViewBindings.findChildViewById(rootView, R.id.timestamp);
      if (timestamp == null) {
        id = R.id.timestamp;
        break missingId;
      }
      MaterialTextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }
      // The root is cast to ConstraintLayout to match getRoot's return type; a layout with another
      // root type throws ClassCastException here, after all eighteen lookups have passed.
      return new ViewHolderMailListThreadBinding((ConstraintLayout) rootView, accountColor,
          avatarView, avatarViewWithStatus, desc, indicatorImagePrimary, indicatorImageSecondary,
          metadataButton, metadataImage, metadataTitle, msgCntView, msgCount, readBy, readByView,
          replyForwardIndicator, selectedAvatar, subject, timestamp, title);
    }
    // id is definitely assigned on this path, because the only way past the labeled block without
    // returning is one of the eighteen breaks, each of which sets it first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
