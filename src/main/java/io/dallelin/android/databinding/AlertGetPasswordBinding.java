/*
 * Gives typed access to the alert_get_password layout: a text view for the email address, the
 * passcode input, two checkboxes and a passphrase warning. Inflation and binding are split, so a
 * view tree inflated elsewhere can also be wrapped through bind, while both inflate overloads end
 * in the same bind call. bind is all-or-nothing: it returns only after all five lookups succeed.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to emailAddress, passcode, saveToKeychain, saveToTimedCache and
 * warningPGPPassphrase of alert_get_password under a ConstraintLayout root.
 */
public final class AlertGetPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView emailAddress;

  @NonNull
  public final TextInputEditText passcode;

  @NonNull
  public final CheckBox saveToKeychain;

  @NonNull
  public final CheckBox saveToTimedCache;

  @NonNull
  public final MaterialTextView warningPGPPassphrase;

  private AlertGetPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView emailAddress, @NonNull TextInputEditText passcode,
      @NonNull CheckBox saveToKeychain, @NonNull CheckBox saveToTimedCache,
      @NonNull MaterialTextView warningPGPPassphrase) {
    this.rootView = rootView;
    this.emailAddress = emailAddress;
    this.passcode = passcode;
    this.saveToKeychain = saveToKeychain;
    this.saveToTimedCache = saveToTimedCache;
    this.warningPGPPassphrase = warningPGPPassphrase;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertGetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertGetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout parameters and never attaches; attaching is
    // left to the following branch so the root is added at most once.
    View root = inflater.inflate(R.layout.alert_get_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertGetPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // emailAddress is looked up first; id is reassigned before every lookup so that at any break
      // it names exactly the view that came back null.
      id = R.id.emailAddress;
      MaterialTextView emailAddress = ViewBindings.findChildViewById(rootView, id);
      if (emailAddress == null) {
        break missingId;
      }

      id = R.id.passcode;
      TextInputEditText passcode = ViewBindings.findChildViewById(rootView, id);
      if (passcode == null) {
        break missingId;
      }

      id = R.id.saveToKeychain;
      CheckBox saveToKeychain = ViewBindings.findChildViewById(rootView, id);
      if (saveToKeychain == null) {
        break missingId;
      }

      id = R.id.saveToTimedCache;
      CheckBox saveToTimedCache = ViewBindings.findChildViewById(rootView, id);
      if (saveToTimedCache == null) {
        break missingId;
      }

      id = R.id.warningPGPPassphrase;
      MaterialTextView warningPGPPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (warningPGPPassphrase == null) {
        break missingId;
      }

      // All five references are non-null here, matching the @NonNull fields; the root is cast to
      // ConstraintLayout, which fails with ClassCastException if the layout's top element is
      // another type.
      return new AlertGetPasswordBinding((ConstraintLayout) rootView, emailAddress, passcode,
          saveToKeychain, saveToTimedCache, warningPGPPassphrase);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException signals a layout that lacks a required id; for example, a layout
    // without saveToTimedCache yields a message ending in id/saveToTimedCache after the first
    // three lookups succeed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
