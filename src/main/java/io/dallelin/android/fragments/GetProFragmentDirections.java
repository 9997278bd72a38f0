/*
 * Supplies the navigation action to the login purchase fragment as argument-free NavDirections;
 * the private constructor keeps the class static-only.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class GetProFragmentDirections {
  private GetProFragmentDirections() {
  }

  @NonNull
  public static NavDirections toPurchaseFragmentLogin() {
    return new ActionOnlyNavDirections(R.id.toPurchaseFragment_Login);
  }
}
