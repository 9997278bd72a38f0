/*
 * Navigation directions from this fragment; toKeyInfo returns the argument-free action with id
 * toKeyInfo.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class PGPKeysFragmentDirections {
  private PGPKeysFragmentDirections() {
  }

  @NonNull
  public static NavDirections toKeyInfo() {
    return new ActionOnlyNavDirections(R.id.toKeyInfo);
  }
}
