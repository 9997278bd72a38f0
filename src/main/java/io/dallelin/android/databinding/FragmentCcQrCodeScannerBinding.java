/*
 * Binds the fragment_cc_qr_code_scanner layout to a holder for its camera preview and toolbar.
 * inflate builds the tree, optionally attaches it, and passes the root to bind. bind resolves the
 * PreviewView first and the toolbar second; the first one absent ends the lookups and is named in
 * the exception.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentCcQrCodeScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PreviewView cameraView;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentCcQrCodeScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView cameraView, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCcQrCodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCcQrCodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_cc_qr_code_scanner, parent, false);
    // bind runs after attaching, so a failed lookup leaves the root already added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCcQrCodeScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.camera_view;
      // The view under camera_view must be a PreviewView, or the implicit cast of the lookup
      // result throws ClassCastException.
      PreviewView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      // Reached only when the preview exists; if both are missing, the message names camera_view,
      // not toolbar.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentCcQrCodeScannerBinding((ConstraintLayout) rootView, cameraView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
