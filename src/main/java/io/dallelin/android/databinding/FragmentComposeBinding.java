/*
 * Binds the fragment_compose layout to a holder for 24 views: three NachoTextView fields, text and
 * edit fields, several layouts, two dividers, two scroll containers, a list, a web view, and a
 * toolbar with a button and a title. inflate builds the tree and hands its root to bind, which
 * resolves each view in a fixed sequence. The first lookup that returns null ends the sequence and
 * is reported by resource name. The holder is created only when all 24 are present, so none of its
 * fields is ever null.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.hootsuite.nachos.NachoTextView;

import core.webviews.CCComposeWebView;

import io.dallelin.android.R;

public final class FragmentComposeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Despite its name, this field is a LinearLayoutCompat. The LinearLayout type of editToolbar and
   * the other rows is android.widget.LinearLayout, which Java still resolves as a type in
   * declarations.
   */
  @NonNull
  public final LinearLayoutCompat LinearLayout;

  @NonNull
  public final RecyclerView attachments;

  /**
   * Typed as plain View, so any view class under bcc_divider is accepted.
   */
  @NonNull
  public final View bccDivider;

  @NonNull
  public final TextView bccText;

  @NonNull
  public final View ccDivider;

  @NonNull
  public final TextView ccText;

  @NonNull
  public final LinearLayout editToolbar;

  @NonNull
  public final LinearLayout editToolbarEncryption;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  /**
   * A CCComposeWebView from core.webviews; its lookup throws ClassCastException if the layout puts
   * a different view class under msg_webview.
   */
  @NonNull
  public final CCComposeWebView msgWebview;

  /**
   * A second ConstraintLayout, separate from rootView and found by id below it.
   */
  @NonNull
  public final ConstraintLayout scrollConstraint;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout textBccParent;

  @NonNull
  public final LinearLayout textCcParent;

  @NonNull
  public final TextInputEditText textSub;

  @NonNull
  public final LinearLayout textToParent;

  @NonNull
  public final TextView toText;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayoutCompat toolbarLayout;

  @NonNull
  public final MaterialButton toolbarSubtitle;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final NachoTextView txtBcc;

  @NonNull
  public final NachoTextView txtCc;

  @NonNull
  public final NachoTextView txtTo;

  /**
   * Many parameters share a type: five LinearLayout, four TextView, three NachoTextView, two View
   * and two LinearLayoutCompat. A call that swaps two of the same type still compiles, so the
   * arguments must follow this exact order.
   */
  private FragmentComposeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat LinearLayout, @NonNull RecyclerView attachments,
      @NonNull View bccDivider, @NonNull TextView bccText, @NonNull View ccDivider,
      @NonNull TextView ccText, @NonNull LinearLayout editToolbar,
      @NonNull LinearLayout editToolbarEncryption, @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull CCComposeWebView msgWebview, @NonNull ConstraintLayout scrollConstraint,
      @NonNull ScrollView scrollView, @NonNull LinearLayout textBccParent,
      @NonNull LinearLayout textCcParent, @NonNull TextInputEditText textSub,
      @NonNull LinearLayout textToParent, @NonNull TextView toText, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayoutCompat toolbarLayout, @NonNull MaterialButton toolbarSubtitle,
      @NonNull TextView toolbarTitle, @NonNull NachoTextView txtBcc, @NonNull NachoTextView txtCc,
      @NonNull NachoTextView txtTo) {
    // Every field is final and set only here, so the holder's views cannot be replaced after bind
    // returns.
    this.rootView = rootView;
    this.LinearLayout = LinearLayout;
    this.attachments = attachments;
    this.bccDivider = bccDivider;
    this.bccText = bccText;
    this.ccDivider = ccDivider;
    this.ccText = ccText;
    this.editToolbar = editToolbar;
    this.editToolbarEncryption = editToolbarEncryption;
    this.horizontalScrollView = horizontalScrollView;
    this.msgWebview = msgWebview;
    this.scrollConstraint = scrollConstraint;
    this.scrollView = scrollView;
    this.textBccParent = textBccParent;
    this.textCcParent = textCcParent;
    this.textSub = textSub;
    this.textToParent = textToParent;
    this.toText = toText;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarTitle = toolbarTitle;
    this.txtBcc = txtBcc;
    this.txtCc = txtCc;
    this.txtTo = txtTo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentComposeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from one and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build matching layout params. Attaching is done
    // below, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentComposeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this order and the first miss wins. For example, if attachments and txt_to
      // are both absent, only attachments is reported.
      id = R.id.LinearLayout;
      LinearLayoutCompat LinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout == null) {
        break missingId;
      }

      id = R.id.attachments;
      RecyclerView attachments = ViewBindings.findChildViewById(rootView, id);
      if (attachments == null) {
        break missingId;
      }

      id = R.id.bcc_divider;
      View bccDivider = ViewBindings.findChildViewById(rootView, id);
      if (bccDivider == null) {
        break missingId;
      }

      id = R.id.bcc_text;
      // The lookup returns the view cast to the declared local type, so a non-TextView under
      // bcc_text throws ClassCastException instead of reaching the null check.
      TextView bccText = ViewBindings.findChildViewById(rootView, id);
      if (bccText == null) {
        break missingId;
      }

      id = R.id.cc_divider;
      View ccDivider = ViewBindings.findChildViewById(rootView, id);
      if (ccDivider == null) {
        break missingId;
      }

      id = R.id.cc_text;
      TextView ccText = ViewBindings.findChildViewById(rootView, id);
      if (ccText == null) {
        break missingId;
      }

      id = R.id.editToolbar;
      // Declared as android.widget.LinearLayout, not the LinearLayoutCompat held in the local
      // named LinearLayout above.
      LinearLayout editToolbar = ViewBindings.findChildViewById(rootView, id);
      if (editToolbar == null) {
        break missingId;
      }

      id = R.id.editToolbarEncryption;
      LinearLayout editToolbarEncryption = ViewBindings.findChildViewById(rootView, id);
      if (editToolbarEncryption == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.msg_webview;
      CCComposeWebView msgWebview = ViewBindings.findChildViewById(rootView, id);
      if (msgWebview == null) {
        break missingId;
      }

      id = R.id.scroll_constraint;
      // Only views below the root are searched, so this id never matches rootView itself, even
      // though both are ConstraintLayouts.
      ConstraintLayout scrollConstraint = ViewBindings.findChildViewById(rootView, id);
      if (scrollConstraint == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.text_bcc_parent;
      LinearLayout textBccParent = ViewBindings.findChildViewById(rootView, id);
      if (textBccParent == null) {
        break missingId;
      }

      id = R.id.text_cc_parent;
      LinearLayout textCcParent = ViewBindings.findChildViewById(rootView, id);
      if (textCcParent == null) {
        break missingId;
      }

      id = R.id.text_sub;
      // Must be a TextInputEditText; a plain EditText under text_sub fails the implicit cast.
      TextInputEditText textSub = ViewBindings.findChildViewById(rootView, id);
      if (textSub == null) {
        break missingId;
      }

      id = R.id.text_to_parent;
      LinearLayout textToParent = ViewBindings.findChildViewById(rootView, id);
      if (textToParent == null) {
        break missingId;
      }

      id = R.id.to_text;
      TextView toText = ViewBindings.findChildViewById(rootView, id);
      if (toText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      LinearLayoutCompat toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_subtitle;
      // The view under toolbar_subtitle is bound as a MaterialButton, so a TextView there fails
      // the cast.
      MaterialButton toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.txt_bcc;
      NachoTextView txtBcc = ViewBindings.findChildViewById(rootView, id);
      if (txtBcc == null) {
        break missingId;
      }

      id = R.id.txt_cc;
      NachoTextView txtCc = ViewBindings.findChildViewById(rootView, id);
      if (txtCc == null) {
        break missingId;
      }

      id = R.id.txt_to;
      // txt_to is checked last, so it is reported only when all 23 earlier views were found.
      NachoTextView txtTo = ViewBindings.findChildViewById(rootView, id);
      if (txtTo == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout; a layout whose root is another type throws
      // ClassCastException here, after all 24 lookups have passed.
      return new FragmentComposeBinding((ConstraintLayout) rootView, LinearLayout, attachments,
          bccDivider, bccText, ccDivider, ccText, editToolbar, editToolbarEncryption,
          horizontalScrollView, msgWebview, scrollConstraint, scrollView, textBccParent,
          textCcParent, textSub, textToParent, toText, toolbar, toolbarLayout, toolbarSubtitle,
          toolbarTitle, txtBcc, txtCc, txtTo);
    }
    // id still holds the value from the failed step, for example R.id.txt_cc, giving a message
    // that ends in a name like package:id/txt_cc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
