/*
 * Gives typed, non-null references to the views of the view_holder_thread_message layout, so
 * callers avoid repeated id lookups. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or passes an already inflated root straight to bind.
 * bind resolves each child by id in a fixed order inside a labeled block. It builds the instance
 * only when every lookup succeeds, and turns the first id that comes back empty into a
 * NullPointerException naming that id. The resulting object holds only final fields and is not
 * changed after construction.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;
import core.webviews.CCWebView;

import io.dallelin.android.R;

/**
 * Instances come only from bind, because the constructor is private, so every reference a caller
 * reads has already passed the null checks there.
 */
public final class ViewHolderThreadMessageBinding implements ViewBinding {
  /**
   * Backing field for getRoot. Its CardView type comes from the cast in bind, so a root of any
   * other class fails there with ClassCastException before an instance exists.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView attachmentsRv;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final ChipGroup bcc;

  @NonNull
  public final ConstraintLayout bccGroup;

  @NonNull
  public final MaterialTextView bccTag;

  @NonNull
  public final MaterialButton btnShowMore;

  @NonNull
  public final ChipGroup cc;

  @NonNull
  public final ConstraintLayout ccGroup;

  @NonNull
  public final MaterialTextView ccTag;

  @NonNull
  public final MaterialTextView date;

  @NonNull
  public final MaterialTextView details;

  @NonNull
  public final ConstraintLayout expandedHeader;

  @NonNull
  public final ChipGroup from;

  @NonNull
  public final ConstraintLayout fromGroup;

  @NonNull
  public final MaterialTextView fromTag;

  @NonNull
  public final ConstraintLayout infoHolder;

  @NonNull
  public final MaterialTextView loadContent;

  @NonNull
  public final AppCompatImageButton moreOption;

  /**
   * Not a child lookup: bind assigns the root itself here, so msgCard and getRoot() refer to the
   * same CardView.
   */
  @NonNull
  public final CardView msgCard;

  @NonNull
  public final ConstraintLayout openHeader;

  @NonNull
  public final MaterialTextView preview;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView readBy;

  @NonNull
  public final ConstraintLayout readByView;

  @NonNull
  public final MaterialButton readByViewClick;

  @NonNull
  public final MaterialTextView recipients;

  @NonNull
  public final AppCompatImageButton reply;

  @NonNull
  public final ConstraintLayout secureBox;

  @NonNull
  public final ShapeableImageView secureIcon;

  @NonNull
  public final ShapeableImageView secureSetting;

  @NonNull
  public final MaterialTextView secureTag;

  @NonNull
  public final MaterialTextView sender;

  @NonNull
  public final MaterialTextView time;

  @NonNull
  public final ChipGroup to;

  @NonNull
  public final ConstraintLayout toGroup;

  @NonNull
  public final MaterialTextView toTag;

  @NonNull
  public final MaterialTextView toText;

  @NonNull
  public final MaterialButton viewAll;

  @NonNull
  public final CCWebView webview;

  /**
   * Stores the references it is given and does no lookups or checks of its own, so the argument
   * order must match the field list exactly; swapping two arguments of the same type, such as
   * ccGroup and bccGroup, would still compile but bind the wrong views.
   */
  private ViewHolderThreadMessageBinding(@NonNull CardView rootView,
      @NonNull RecyclerView attachmentsRv, @NonNull RoundedImageView avatar, @NonNull ChipGroup bcc,
      @NonNull ConstraintLayout bccGroup, @NonNull MaterialTextView bccTag,
      @NonNull MaterialButton btnShowMore, @NonNull ChipGroup cc, @NonNull ConstraintLayout ccGroup,
      @NonNull MaterialTextView ccTag, @NonNull MaterialTextView date,
      @NonNull MaterialTextView details, @NonNull ConstraintLayout expandedHeader,
      @NonNull ChipGroup from, @NonNull ConstraintLayout fromGroup,
      @NonNull MaterialTextView fromTag, @NonNull ConstraintLayout infoHolder,
      @NonNull MaterialTextView loadContent, @NonNull AppCompatImageButton moreOption,
      @NonNull CardView msgCard, @NonNull ConstraintLayout openHeader,
      @NonNull MaterialTextView preview, @NonNull ProgressBar progress,
      @NonNull RecyclerView readBy, @NonNull ConstraintLayout readByView,
      @NonNull MaterialButton readByViewClick, @NonNull MaterialTextView recipients,
      @NonNull AppCompatImageButton reply, @NonNull ConstraintLayout secureBox,
      @NonNull ShapeableImageView secureIcon, @NonNull ShapeableImageView secureSetting,
      @NonNull MaterialTextView secureTag, @NonNull MaterialTextView sender,
      @NonNull MaterialTextView time, @NonNull ChipGroup to, @NonNull ConstraintLayout toGroup,
      @NonNull MaterialTextView toTag, @NonNull MaterialTextView toText,
      @NonNull MaterialButton viewAll, @NonNull CCWebView webview) {
    this.rootView = rootView;
    this.attachmentsRv = attachmentsRv;
    this.avatar = avatar;
    this.bcc = bcc;
    this.bccGroup = bccGroup;
    this.bccTag = bccTag;
    this.btnShowMore = btnShowMore;
    this.cc = cc;
    this.ccGroup = ccGroup;
    this.ccTag = ccTag;
    this.date = date;
    this.details = details;
    this.expandedHeader = expandedHeader;
    this.from = from;
    this.fromGroup = fromGroup;
    this.fromTag = fromTag;
    this.infoHolder = infoHolder;
    this.loadContent = loadContent;
    this.moreOption = moreOption;
    this.msgCard = msgCard;
    this.openHeader = openHeader;
    this.preview = preview;
    this.progress = progress;
    this.readBy = readBy;
    this.readByView = readByView;
    this.readByViewClick = readByViewClick;
    this.recipients = recipients;
    this.reply = reply;
    this.secureBox = secureBox;
    this.secureIcon = secureIcon;
    this.secureSetting = secureSetting;
    this.secureTag = secureTag;
    this.sender = sender;
    this.time = time;
    this.to = to;
    this.toGroup = toGroup;
    this.toTag = toTag;
    this.toText = toText;
    this.viewAll = viewAll;
    this.webview = webview;
  }

  /**
   * Returns the same view that was passed to bind or produced by inflate, held in the private
   * field.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the inflater gets no container to build layout params from, and
   * nothing is attached, so the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static ViewHolderThreadMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with attachToParent true and a null
   * parent, the addView call below throws NullPointerException. Passing a parent while not
   * attaching still lets the inflater build the root's layout params from that parent.
   */
  @NonNull
  public static ViewHolderThreadMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Attaching is done by hand below so that bind
    // receives the layout's own root; LayoutInflater returns the parent instead when it attaches
    // itself.
    View root = inflater.inflate(R.layout.view_holder_thread_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing child id makes this throw, so a layout edit that drops or renames an id shows up
    // when the layout is inflated rather than later as a null field.
    return bind(root);
  }

  /**
   * Also accepts a view inflated elsewhere from the same layout. It must be that layout's root,
   * because lookups search below it and it is cast to CardView.
   */
  @NonNull
  public static ViewHolderThreadMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // break missingId jumps past the return to the throw at the end, with id still holding the
    // failed lookup. The order of checks decides which id is reported when several are absent: if
    // both bcc and webview are missing, only bcc is named.
    missingId: {
      id = R.id.attachments_rv;
      // findChildViewById is generic, so this assignment casts implicitly; a view with this id but
      // of another class throws ClassCastException here instead of taking the break path.
      RecyclerView attachmentsRv = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsRv == null) {
        break missingId;
      }

      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bcc;
      ChipGroup bcc = ViewBindings.findChildViewById(rootView, id);
      if (bcc == null) {
        break missingId;
      }

      id = R.id.bcc_group;
      ConstraintLayout bccGroup = ViewBindings.findChildViewById(rootView, id);
      if (bccGroup == null) {
        break missingId;
      }

      id = R.id.bcc_tag;
      MaterialTextView bccTag = ViewBindings.findChildViewById(rootView, id);
      if (bccTag == null) {
        break missingId;
      }

      id = R.id.btn_show_more;
      MaterialButton btnShowMore = ViewBindings.findChildViewById(rootView, id);
      if (btnShowMore == null) {
        break missingId;
      }

      id = R.id.cc;
      ChipGroup cc = ViewBindings.findChildViewById(rootView, id);
      if (cc == null) {
        break missingId;
      }

      id = R.id.cc_group;
      ConstraintLayout ccGroup = ViewBindings.findChildViewById(rootView, id);
      if (ccGroup == null) {
        break missingId;
      }

      id = R.id.cc_tag;
      MaterialTextView ccTag = ViewBindings.findChildViewById(rootView, id);
      if (ccTag == null) {
        break missingId;
      }

      id = R.id.date;
      MaterialTextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.details;
      MaterialTextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.expandedHeader;
      ConstraintLayout expandedHeader = ViewBindings.findChildViewById(rootView, id);
      if (expandedHeader == null) {
        break missingId;
      }

      id = R.id.from;
      ChipGroup from = ViewBindings.findChildViewById(rootView, id);
      if (from == null) {
        break missingId;
      }

      id = R.id.from_group;
      ConstraintLayout fromGroup = ViewBindings.findChildViewById(rootView, id);
      if (fromGroup == null) {
        break missingId;
      }

      id = R.id.from_tag;
      MaterialTextView fromTag = ViewBindings.findChildViewById(rootView, id);
      if (fromTag == null) {
        break missingId;
      }

      id = R.id.infoHolder;
      ConstraintLayout infoHolder = ViewBindings.findChildViewById(rootView, id);
      if (infoHolder == null) {
        break missingId;
      }

      id = R.id.load_content;
      MaterialTextView loadContent = ViewBindings.findChildViewById(rootView, id);
      if (loadContent == null) {
        break missingId;
      }

      id = R.id.moreOption;
      AppCompatImageButton moreOption = ViewBindings.findChildViewById(rootView, id);
      if (moreOption == null) {
        break missingId;
      }

      // msgCard is taken from the root instead of looked up. findChildViewById searches only below
      // rootView and would not find the root itself. This step can never break to the exception,
      // and fails only with ClassCastException when the root is not a CardView.
      CardView msgCard = (CardView) rootView;

      id = R.id.openHeader;
      ConstraintLayout openHeader = ViewBindings.findChildViewById(rootView, id);
      if (openHeader == null) {
        break missingId;
      }

      id = R.id.preview;
      MaterialTextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.readBy;
      RecyclerView readBy = ViewBindings.findChildViewById(rootView, id);
      if (readBy == null) {
        break missingId;
      }

      id = R.id.readByView;
      ConstraintLayout readByView = ViewBindings.findChildViewById(rootView, id);
      if (readByView == null) {
        break missingId;
      }

      id = R.id.readByViewClick;
      MaterialButton readByViewClick = ViewBindings.findChildViewById(rootView, id);
      if (readByViewClick == null) {
        break missingId;
      }

      id = R.id.recipients;
      MaterialTextView recipients = ViewBindings.findChildViewById(rootView, id);
      if (recipients == null) {
        break missingId;
      }

      id = R.id.reply;
      AppCompatImageButton reply = ViewBindings.findChildViewById(rootView, id);
      if (reply == null) {
        break missingId;
      }

      id = R.id.secureBox;
      ConstraintLayout secureBox = ViewBindings.findChildViewById(rootView, id);
      if (secureBox == null) {
        break missingId;
      }

      id = R.id.secureIcon;
      ShapeableImageView secureIcon = ViewBindings.findChildViewById(rootView, id);
      if (secureIcon == null) {
        break missingId;
      }

      id = R.id.secureSetting;
      ShapeableImageView secureSetting = ViewBindings.findChildViewById(rootView, id);
      if (secureSetting == null) {
        break missingId;
      }

      id = R.id.secureTag;
      MaterialTextView secureTag = ViewBindings.findChildViewById(rootView, id);
      if (secureTag == null) {
        break missingId;
      }

      id = R.id.sender;
      MaterialTextView sender = ViewBindings.findChildViewById(rootView, id);
      if (sender == null) {
        break missingId;
      }

      id = R.id.time;
      MaterialTextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.to;
      ChipGroup to = ViewBindings.findChildViewById(rootView, id);
      if (to == null) {
        break missingId;
      }

      id = R.id.to_group;
      ConstraintLayout toGroup = ViewBindings.findChildViewById(rootView, id);
      if (toGroup == null) {
        break missingId;
      }

      id = R.id.to_tag;
      MaterialTextView toTag = ViewBindings.findChildViewById(rootView, id);
      if (toTag == null) {
        break missingId;
      }

      id = R.id.toText;
      MaterialTextView toText = ViewBindings.findChildViewById(rootView, id);
      if (toText == null) {
        break missingId;
      }

      id = R.id.view_all;
      MaterialButton viewAll = ViewBindings.findChildViewById(rootView, id);
      if (viewAll == null) {
        break missingId;
      }

      id = R.id.webview;
      CCWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so rootView and msgCard end up as the same
      // object under two names.
      return new ViewHolderThreadMessageBinding((CardView) rootView, attachmentsRv, avatar, bcc,
          bccGroup, bccTag, btnShowMore, cc, ccGroup, ccTag, date, details, expandedHeader, from,
          fromGroup, fromTag, infoHolder, loadContent, moreOption, msgCard, openHeader, preview,
          progress, readBy, readByView, readByViewClick, recipients, reply, secureBox, secureIcon,
          secureSetting, secureTag, sender, time, to, toGroup, toTag, toText, viewAll, webview);
    }
    // getResourceName returns the qualified form, e.g. "io.dallelin.android:id/webview", so the
    // message shows which layout id was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws rather than returning null, so its @NonNull result holds; the message is
    // the fixed prefix directly followed by the resource name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
