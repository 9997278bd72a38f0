/*
 * Gives typed access to the thread-action customization layout: a NestedScrollView root with a
 * toolbar preview and ten text views. inflate builds the view tree from
 * R.layout.fragment_customize_thread_actions and passes it to bind. bind resolves the eleven
 * children in declaration order. Only a complete set reaches the private constructor. A missing
 * child ends bind with a NullPointerException carrying that child's resource name.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentCustomizeThreadActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView labelAction1;

  @NonNull
  public final TextView labelAction2;

  @NonNull
  public final TextView labelAction3;

  @NonNull
  public final TextView labelAction4;

  /**
   * The only field not typed as TextView; bind assigns its lookup to a MaterialToolbar variable.
   */
  @NonNull
  public final MaterialToolbar preview;

  @NonNull
  public final TextView previewSection;

  @NonNull
  public final TextView textViewAction1;

  @NonNull
  public final TextView textViewAction2;

  @NonNull
  public final TextView textViewAction3;

  @NonNull
  public final TextView textViewAction4;

  @NonNull
  public final TextView textViewSection;

  /**
   * Only bind calls this, and only once all eleven views have been found, so none of the fields
   * can be null.
   */
  private FragmentCustomizeThreadActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView labelAction1, @NonNull TextView labelAction2, @NonNull TextView labelAction3,
      @NonNull TextView labelAction4, @NonNull MaterialToolbar preview,
      @NonNull TextView previewSection, @NonNull TextView textViewAction1,
      @NonNull TextView textViewAction2, @NonNull TextView textViewAction3,
      @NonNull TextView textViewAction4, @NonNull TextView textViewSection) {
    this.rootView = rootView;
    this.labelAction1 = labelAction1;
    this.labelAction2 = labelAction2;
    this.labelAction3 = labelAction3;
    this.labelAction4 = labelAction4;
    this.preview = preview;
    this.previewSection = previewSection;
    this.textViewAction1 = textViewAction1;
    this.textViewAction2 = textViewAction2;
    this.textViewAction3 = textViewAction3;
    this.textViewAction4 = textViewAction4;
    this.textViewSection = textViewSection;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomizeThreadActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root without container layout
    // parameters until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomizeThreadActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attachToRoot is false so that root is the
    // layout's own top view. It is added to parent by hand afterwards, which requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_customize_thread_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomizeThreadActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Checks stop at the first miss: if labelAction2 and textViewAction4 were both absent, id
      // would hold R.id.labelAction2 and only that name would be reported.
      id = R.id.labelAction1;
      TextView labelAction1 = ViewBindings.findChildViewById(rootView, id);
      if (labelAction1 == null) {
        break missingId;
      }

      id = R.id.labelAction2;
      TextView labelAction2 = ViewBindings.findChildViewById(rootView, id);
      if (labelAction2 == null) {
        break missingId;
      }

      id = R.id.labelAction3;
      TextView labelAction3 = ViewBindings.findChildViewById(rootView, id);
      if (labelAction3 == null) {
        break missingId;
      }

      id = R.id.labelAction4;
      TextView labelAction4 = ViewBindings.findChildViewById(rootView, id);
      if (labelAction4 == null) {
        break missingId;
      }

      id = R.id.preview;
      // findChildViewById takes its result type from this variable, so a view with this id that is
      // not a MaterialToolbar fails here with ClassCastException rather than with the missing-view
      // error.
      MaterialToolbar preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewSection;
      TextView previewSection = ViewBindings.findChildViewById(rootView, id);
      if (previewSection == null) {
        break missingId;
      }

      id = R.id.textViewAction1;
      TextView textViewAction1 = ViewBindings.findChildViewById(rootView, id);
      if (textViewAction1 == null) {
        break missingId;
      }

      id = R.id.textViewAction2;
      TextView textViewAction2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewAction2 == null) {
        break missingId;
      }

      id = R.id.textViewAction3;
      TextView textViewAction3 = ViewBindings.findChildViewById(rootView, id);
      if (textViewAction3 == null) {
        break missingId;
      }

      id = R.id.textViewAction4;
      TextView textViewAction4 = ViewBindings.findChildViewById(rootView, id);
      if (textViewAction4 == null) {
        break missingId;
      }

      id = R.id.textViewSection;
      TextView textViewSection = ViewBindings.findChildViewById(rootView, id);
      if (textViewSection == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated or supplied view is not a
      // NestedScrollView.
      return new FragmentCustomizeThreadActionsBinding((NestedScrollView) rootView, labelAction1,
          labelAction2, labelAction3, labelAction4, preview, previewSection, textViewAction1,
          textViewAction2, textViewAction3, textViewAction4, textViewSection);
    }
    // id still holds the failed lookup's resource id, and its package:type/entry name is appended
    // to the message, for example ending in id/previewSection.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
