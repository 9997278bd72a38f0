/*
 * Holds typed references to the twenty-one named views of the fragment_edit_template layout, plus
 * its ConstraintLayout root, so callers can reach them without repeating id lookups. Either
 * inflate overload builds the view tree and passes it to bind. bind finds each view by id under
 * the root and hands them all to the private constructor. Because bind checks every lookup before
 * it constructs anything, each public field is non-null on any instance. The fields are final, so
 * they keep pointing at the same views for the binding's whole life.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
import com.google.android.material.textfield.TextInputLayout;
import com.hootsuite.nachos.NachoTextView;

import core.webviews.CCComposeWebView;

import io.dallelin.android.R;

/**
 * Implements ViewBinding, so code that accepts any binding can still call getRoot on this one.
 */
public final class FragmentEditTemplateBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same view that was passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView attachments;

  @NonNull
  public final TextInputLayout bccTextInputLayout;

  /**
   * Bound on its own id, separately from bccTextInputLayout; bind needs both to be present in the
   * layout.
   */
  @NonNull
  public final NachoTextView bccTextView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final TextInputLayout ccTextInputLayout;

  @NonNull
  public final NachoTextView ccTextView;

  @NonNull
  public final LinearLayout editToolbar;

  @NonNull
  public final LinearLayout editToolbarEncryption;

  @NonNull
  public final View focusLine;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  /**
   * Typed as CCComposeWebView, so the view at msg_webview must be that class or a subclass; a view
   * of another class there makes bind throw ClassCastException at its lookup.
   */
  @NonNull
  public final CCComposeWebView msgWebview;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextInputEditText subject;

  @NonNull
  public final TextInputLayout subjectLayout;

  @NonNull
  public final TextInputEditText templateName;

  @NonNull
  public final TextInputLayout templateNameLayout;

  @NonNull
  public final TextInputLayout toTextInputLayout;

  @NonNull
  public final NachoTextView toTextView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayoutCompat toolbarLayout;

  /**
   * Private, so bind is the only way to get an instance; it just stores views that bind has
   * already checked and does no validation of its own.
   */
  private FragmentEditTemplateBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView attachments, @NonNull TextInputLayout bccTextInputLayout,
      @NonNull NachoTextView bccTextView, @NonNull MaterialButton cancel,
      @NonNull TextInputLayout ccTextInputLayout, @NonNull NachoTextView ccTextView,
      @NonNull LinearLayout editToolbar, @NonNull LinearLayout editToolbarEncryption,
      @NonNull View focusLine, @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull CCComposeWebView msgWebview, @NonNull MaterialButton save,
      @NonNull ScrollView scrollView, @NonNull TextInputEditText subject,
      @NonNull TextInputLayout subjectLayout, @NonNull TextInputEditText templateName,
      @NonNull TextInputLayout templateNameLayout, @NonNull TextInputLayout toTextInputLayout,
      @NonNull NachoTextView toTextView, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayoutCompat toolbarLayout) {
    this.rootView = rootView;
    this.attachments = attachments;
    this.bccTextInputLayout = bccTextInputLayout;
    this.bccTextView = bccTextView;
    this.cancel = cancel;
    this.ccTextInputLayout = ccTextInputLayout;
    this.ccTextView = ccTextView;
    this.editToolbar = editToolbar;
    this.editToolbarEncryption = editToolbarEncryption;
    this.focusLine = focusLine;
    this.horizontalScrollView = horizontalScrollView;
    this.msgWebview = msgWebview;
    this.save = save;
    this.scrollView = scrollView;
    this.subject = subject;
    this.subjectLayout = subjectLayout;
    this.templateName = templateName;
    this.templateNameLayout = templateNameLayout;
    this.toTextInputLayout = toTextInputLayout;
    this.toTextView = toTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout parameters from the XML have no parent to resolve
    // against, and the returned tree is not attached anywhere; the caller must add getRoot to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always passes false, so the root gets layout parameters made for that
    // parent without being attached yet; the explicit addView below does the attaching instead.
    View root = inflater.inflate(R.layout.fragment_edit_template, parent, false);
    // attachToParent true with a null parent fails with NullPointerException at addView, so
    // callers that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment happens before bind, so if bind then throws for a missing view, the root has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentEditTemplateBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    // id always holds the last id tried, so after a break it names the absent view. For example,
    // if cancel is missing, id is R.id.cancel, after attachments, bcc_text_input_layout and
    // bcc_text_view were all found.
    missingId: {
      id = R.id.attachments;
      // findChildViewById searches below rootView rather than matching rootView itself, and
      // returns null when the id is absent; that null is what triggers each break.
      RecyclerView attachments = ViewBindings.findChildViewById(rootView, id);
      if (attachments == null) {
        break missingId;
      }

      id = R.id.bcc_text_input_layout;
      TextInputLayout bccTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (bccTextInputLayout == null) {
        break missingId;
      }

      id = R.id.bcc_text_view;
      NachoTextView bccTextView = ViewBindings.findChildViewById(rootView, id);
      if (bccTextView == null) {
        break missingId;
      }

      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.cc_text_input_layout;
      TextInputLayout ccTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (ccTextInputLayout == null) {
        break missingId;
      }

      id = R.id.cc_text_view;
      NachoTextView ccTextView = ViewBindings.findChildViewById(rootView, id);
      if (ccTextView == null) {
        break missingId;
      }

      id = R.id.editToolbar;
      LinearLayout editToolbar = ViewBindings.findChildViewById(rootView, id);
      if (editToolbar == null) {
        break missingId;
      }

      id = R.id.editToolbarEncryption;
      LinearLayout editToolbarEncryption = ViewBindings.findChildViewById(rootView, id);
      if (editToolbarEncryption == null) {
        break missingId;
      }

      id = R.id.focusLine;
      View focusLine = ViewBindings.findChildViewById(rootView, id);
      if (focusLine == null) {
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

      id = R.id.save;
      // Lookup order decides which id is reported: when both cancel and save are absent, the
      // message names cancel, because it is checked earlier.
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.subject;
      TextInputEditText subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.subject_layout;
      TextInputLayout subjectLayout = ViewBindings.findChildViewById(rootView, id);
      if (subjectLayout == null) {
        break missingId;
      }

      id = R.id.template_name;
      TextInputEditText templateName = ViewBindings.findChildViewById(rootView, id);
      if (templateName == null) {
        break missingId;
      }

      id = R.id.template_name_layout;
      TextInputLayout templateNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (templateNameLayout == null) {
        break missingId;
      }

      id = R.id.to_text_input_layout;
      TextInputLayout toTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (toTextInputLayout == null) {
        break missingId;
      }

      id = R.id.toTextView;
      NachoTextView toTextView = ViewBindings.findChildViewById(rootView, id);
      if (toTextView == null) {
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

      // The cast assumes the layout's root is a ConstraintLayout; a root of any other View type
      // throws ClassCastException here, but only after all twenty-one lookups have succeeded.
      return new FragmentEditTemplateBinding((ConstraintLayout) rootView, attachments,
          bccTextInputLayout, bccTextView, cancel, ccTextInputLayout, ccTextView, editToolbar,
          editToolbarEncryption, focusLine, horizontalScrollView, msgWebview, save, scrollView,
          subject, subjectLayout, templateName, templateNameLayout, toTextInputLayout, toTextView,
          toolbar, toolbarLayout);
    }
    // getResourceName turns the numeric id into a package:type/entry string for the message, for
    // example ending in id/toolbar when toolbar was missing; if the id is unknown to rootView's
    // resources, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as an unchecked NullPointerException, so a caller that does not
    // catch it fails at inflate or bind time, before any half-filled binding exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
