/*
 * Binds the alert_generate_pgp_key layout to five typed fields so dialog code can read the two
 * text inputs and the checkbox and show the two warning texts. The inflate overloads produce the
 * view tree and pass its root to bind. bind resolves each id in a fixed order and either returns a
 * fully populated instance or throws, so a constructed binding never holds a null field.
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
 * Typed handles to passcode, saveToKeychain, username, warningPGPPassphrase and warningPGPUsername
 * of alert_generate_pgp_key under a ConstraintLayout root.
 */
public final class AlertGeneratePgpKeyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText passcode;

  @NonNull
  public final CheckBox saveToKeychain;

  @NonNull
  public final TextInputEditText username;

  @NonNull
  public final MaterialTextView warningPGPPassphrase;

  @NonNull
  public final MaterialTextView warningPGPUsername;

  /**
   * Private so instances only come out of bind, after every view has been found.
   */
  private AlertGeneratePgpKeyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText passcode, @NonNull CheckBox saveToKeychain,
      @NonNull TextInputEditText username, @NonNull MaterialTextView warningPGPPassphrase,
      @NonNull MaterialTextView warningPGPUsername) {
    this.rootView = rootView;
    this.passcode = passcode;
    this.saveToKeychain = saveToKeychain;
    this.username = username;
    this.warningPGPPassphrase = warningPGPPassphrase;
    this.warningPGPUsername = warningPGPUsername;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertGeneratePgpKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, because the root is added through
   * parent.addView; with the one-argument overload the root stays detached.
   */
  @NonNull
  public static AlertGeneratePgpKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.alert_generate_pgp_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertGeneratePgpKeyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run passcode, saveToKeychain, username, warningPGPPassphrase, warningPGPUsername;
      // if both username and warningPGPUsername were absent, only username would be reported,
      // since the first failing check breaks out.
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

      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.warningPGPPassphrase;
      MaterialTextView warningPGPPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (warningPGPPassphrase == null) {
        break missingId;
      }

      id = R.id.warningPGPUsername;
      MaterialTextView warningPGPUsername = ViewBindings.findChildViewById(rootView, id);
      if (warningPGPUsername == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ConstraintLayout; any other root type ends
      // in a ClassCastException instead of the missing-view error.
      return new AlertGeneratePgpKeyBinding((ConstraintLayout) rootView, passcode, saveToKeychain,
          username, warningPGPPassphrase, warningPGPUsername);
    }
    // Reached only through a break, so id holds the resource of the view that failed, which
    // getResourceName turns into a package:id/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
