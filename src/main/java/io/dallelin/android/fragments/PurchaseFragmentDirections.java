/*
 * Static factory for the single navigation action from the purchase screen to the free-trial
 * screen, with no arguments.
 */
package io.dallelin.android.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class PurchaseFragmentDirections {
  private PurchaseFragmentDirections() {
  }

  public static NavDirections toFreeTrialFragment() {
    return new ActionOnlyNavDirections(R.id.toFreeTrialFragment);
  }
}
